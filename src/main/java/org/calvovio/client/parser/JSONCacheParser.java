/*
 * Adds to JSONParser a way to get a string identifier for each value.
 */
package org.calvovio.client.parser;

public interface JSONCacheParser<T> extends JSONParser<T> {

	public String getID(T value);
}
