package org.calvovio.client.server;

/**
 * Receives the result of a call, or the reason it failed.
 */
public abstract class AsyncCallback<T> {

	public abstract void onSuccess(T result);

	public abstract void onFailure(Throwable caught);
}
