/*
 * Maps four levels onto one logger named org.calvovio: debug to FINE, info to INFO, warn to
 * WARNING and error to SEVERE.
 */
package org.calvovio.client.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static logging shared by the client and server classes, over java.util.logging.
 */
public class Log {
	private static final Logger logger = Logger.getLogger("org.calvovio");

	/**
	 * FINE is below the INFO level that java.util.logging uses by default, so these messages
	 * appear only once a level is lowered.
	 */
	public static void debug(String message) {
		logger.fine(message);
	}

	public static void info(String message) {
		logger.info(message);
	}

	public static void warn(String message) {
		logger.warning(message);
	}

	/**
	 * The exception's toString becomes the message, and the Throwable is attached so handlers can
	 * print its stack trace; a null argument throws NullPointerException.
	 */
	public static void warn(Throwable caught) {
		logger.log(Level.WARNING, caught.toString(), caught);
	}

	public static void error(String message) {
		logger.severe(message);
	}

	public static void error(Throwable caught) {
		logger.log(Level.SEVERE, caught.toString(), caught);
	}
}
