/*
 * Converts between JSON strings and objects of a given reflective type.
 */
package org.calvovio.client.parser;

import java.lang.reflect.Type;

public interface Parser {

	public <T> T parse(Type clazz, String string);
	
	public String write(Object object);
}
