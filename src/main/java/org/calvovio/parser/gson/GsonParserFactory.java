/*
 * Builds Gson-backed parsers that write dates as "yyyy-MM-dd HH:mm:ss", serialize Ref values
 * through GsonRefSerializer and skip fields marked with Parent. Each parser also applies a
 * ParseGroupExclusionStrategy. Callers with no parse group all share one prebuilt parser, while
 * each named group gets a freshly built parser on every request.
 */
package org.calvovio.parser.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.GsonBuilder;
import com.googlecode.objectify.Ref;
import com.googlecode.objectify.annotation.Parent;

import org.calvovio.logger.Log;
import org.calvovio.parser.Parser;
import org.calvovio.parser.ParserFactory;

public class GsonParserFactory implements ParserFactory {
	private final static Parser defaultParser = createParser();
	private static final Parser createParser() {
		return new GsonParser(createBuilder().setExclusionStrategies(new ExclusionStrategy[] {
				new AnnotationExclusionStrategy(Parent.class), new ParseGroupExclusionStrategy() }).create());
	}

	private static final Parser createParser(String parseGroup) {
		return new GsonParser(createBuilder().setExclusionStrategies(new ExclusionStrategy[] {
				new AnnotationExclusionStrategy(Parent.class), new ParseGroupExclusionStrategy(parseGroup) }).create());
	}

	private static final GsonBuilder createBuilder() {
		return new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").
				registerTypeAdapter(Ref.class, new GsonRefSerializer());
	}
	
	@Override
	public Parser create(String parseGroup) {
		// A null or empty group returns the shared static parser; any other value builds a new
		// Gson instance per call, with nothing cached.
		if (parseGroup == null || parseGroup.equals("")) return defaultParser;
		Log.debug("Request " + parseGroup + " parser");
		return createParser(parseGroup);
	}
}
