package org.calvovio.server;

import org.calvovio.client.server.ConnectionStatus;
import org.calvovio.rebind.ServerMethod;

/**
 * What a service offers beside its own methods: where it is, whether it is reachable and the
 * parse group of each method.
 */
public interface JSONServerExtended {

	public void setHostURL(String url);

	public void setConnectionStatus(ConnectionStatus status);

	public String getParseGroup(ServerMethod serverMethod);
}
