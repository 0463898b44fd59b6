package org.calvovio.server;

import org.calvovio.client.server.AsyncCallback;

/**
 * A callback that knows when it last received its result; a non-zero time is sent as
 * If-Modified-Since.
 */
public abstract class ModifiedCallback<T> extends AsyncCallback<T> {

	public abstract long getLastModified();
}
