package org.calvovio.client.server;

/**
 * A response whose status was neither 200 nor 304.
 */
@SuppressWarnings("serial")
public class HTTPException extends Exception {
	private final int code;

	public HTTPException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
