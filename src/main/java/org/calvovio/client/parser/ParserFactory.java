/*
 * Supplies a Parser for a named parse group.
 */
package org.calvovio.client.parser;

public interface ParserFactory {
	
	public Parser create(String parseGroup);
}
