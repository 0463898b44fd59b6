package org.calvovio.client.server;

/**
 * Tells the client whether requests can be made now.
 */
public interface ConnectionStatus {

	public boolean isOnline();
}
