package org.calvovio.client.parser;

import com.google.gwt.json.client.JSONValue;

/**
 * Reads one type from a parsed GWT JSONValue and writes it as JSON text.
 */
public interface JSONParser<T> {

	public T parse(JSONValue value);

	public void write(StringBuilder builder, T object);
}
