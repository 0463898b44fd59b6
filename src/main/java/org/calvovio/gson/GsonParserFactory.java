/*
 * Builds Gson-backed Parsers that drop @Parent fields, write dates as year-month-day
 * hour:minute:second, pass Ref values through GsonRefSerializer and filter @ParseGroup fields by
 * group. A null or empty group gets one shared parser, while each named group gets a newly built
 * one.
 */
package org.calvovio.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.googlecode.objectify.Ref;
import com.googlecode.objectify.annotation.Parent;

import java.lang.reflect.Type;

import org.calvovio.client.logger.Log;
import org.calvovio.client.parser.Parser;
import org.calvovio.client.parser.ParserFactory;

public class GsonParserFactory implements ParserFactory {
	private static class GsonParser implements Parser {
		private final Gson gson;
		
		public GsonParser() {
			// The no-argument strategy checks against the empty group, so a field tagged with
			// ParseGroup is left out unless its list includes an empty name.
			gson = createBuilder().setExclusionStrategies(new ExclusionStrategy[] { new AnnotationExclusionStrategy(Parent.class), new ParseGroupExclusionStrategy() }).create();
		}
		
		public GsonParser(String parseGroup) {
			gson = createBuilder()
					.setExclusionStrategies(new ExclusionStrategy[] { new AnnotationExclusionStrategy(Parent.class),
							new ParseGroupExclusionStrategy(parseGroup) })
					.create();
		}
		
		private static final GsonBuilder createBuilder() {
			return new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss")
					.registerTypeAdapter(Ref.class, new GsonRefSerializer());
		}

		@SuppressWarnings("unchecked")
		@Override 
		public <T> T parse(Type type, String string) {
			return (T) gson.fromJson(string, type);
		}
		
		@Override
		public String write(Object object) {
			return gson.toJson(object);
		}
		
	}
	
	private static final GsonParser defaultParser = new GsonParser();
	
	@Override
	public Parser create(String parseGroup) {
		if (parseGroup == null || parseGroup.equals("")) {
			Log.info("Request default parser");
			return defaultParser;
		} else {
			Log.info("Request "+parseGroup+" parser");
			// A new Gson is built on every call for a named group; nothing is cached.
			return new GsonParser(parseGroup);
		}
	}

}
