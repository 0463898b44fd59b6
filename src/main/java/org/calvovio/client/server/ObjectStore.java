package org.calvovio.client.server;

/**
 * Keeps objects by a String id.
 */
public interface ObjectStore {

	public String allocateID(Class<?> clazz);

	public <T> T get(Class<T> clazz, String id);

	public void store(Object object);
}
