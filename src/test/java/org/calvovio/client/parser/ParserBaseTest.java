/*
 * Checks that ParserBase looks up parsers by the exact class, and that write and parse give null
 * where no parser applies.
 */
package org.calvovio.client.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.google.gwt.json.client.JSONValue;

public class ParserBaseTest {

	static class Item {
		String name = "box";
	}

	/**
	 * Has no parser of its own, so writing one gives null even though its superclass has a parser.
	 */
	static class SpecialItem extends Item {
	}

	/** The caller's part: a registry with one parser. */
	static class ItemParsers extends ParserBase {
		ItemParsers() {
			parsers.put(Item.class, new JSONParser<Item>() {
				public Item parse(JSONValue value) {
					// Parse is reached only for classes without a parser, so this never runs here.
					throw new AssertionError("not reached on the JVM");
				}

				public void write(StringBuilder builder, Item object) {
					builder.append("{\"name\":\"").append(object.name).append("\"}");
				}
			});
		}
	}

	@Test
	public void writesRegisteredTypeOnly() {
		ParserBase parsers = new ItemParsers();
		assertEquals("{\"name\":\"box\"}", parsers.write(new Item()));
		assertNull(parsers.write(new SpecialItem()));
		assertNull(parsers.write("text"));
		assertNull(parsers.write(null));
	}

	@Test
	public void parseWithoutParserGivesNull() {
		ParserBase parsers = new ItemParsers();
		assertNull(parsers.parse(String.class, "{}"));
		// A null class or null text gives null instead of throwing.
		assertNull(parsers.parse(null, "{}"));
		assertNull(parsers.parse(Item.class, null));
	}
}
