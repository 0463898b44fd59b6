/*
 * Hands JSON parsing and writing to per-type JSONParser instances held in a map keyed by exact
 * type; a type without an entry yields null.
 */
package org.calvovio.client.parser;

import com.google.gwt.json.client.JSONValue;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ParserBase implements Parser {
	/**
	 * Starts empty, so parse and write return null until entries are put here.
	 */
	protected Map<Type, JSONParser> parsers = new HashMap<Type, JSONParser>();
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T parse(Type type, String string) {
		if (type == null || string == null) return null;
		
		if (parsers.containsKey(type)) {
			final JSONValue value = com.google.gwt.json.client.JSONParser.parseStrict(string);
			final JSONParser parser = parsers.get(type);
			return (T)parser.parse(value);
		}
		
		return null;
	}
	
	@Override
	public String write(Object object) {
		if (object == null) return null;
		
		// The lookup uses the runtime class exactly, so a subclass of a registered type finds no
		// parser.
		if (parsers.containsKey(object.getClass())) {
			StringBuilder builder = new StringBuilder();
			final JSONParser parser = parsers.get(object.getClass());
			parser.write(builder, object);
			return builder.toString();
		}
		return null;
	}
}
