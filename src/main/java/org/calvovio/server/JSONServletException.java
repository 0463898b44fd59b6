package org.calvovio.server;

/**
 * A failure that is answered with its own HTTP status code and message.
 */
@SuppressWarnings("serial")
public class JSONServletException extends Exception {
	private final int code;
	private final boolean printStackTrace;

	public JSONServletException(int code, String message, boolean printStackTrace) {
		super(message);
		this.code = code;
		this.printStackTrace = printStackTrace;
	}

	public int getCode() {
		return code;
	}

	public boolean shouldPrintStackTrace() {
		return printStackTrace;
	}
}
