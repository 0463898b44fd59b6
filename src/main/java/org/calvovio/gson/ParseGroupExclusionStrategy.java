/*
 * Gson exclusion rule that lets a field marked with ParseGroup through only when its listed names
 * include this strategy's group; unmarked fields always pass.
 */
package org.calvovio.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import org.calvovio.client.parser.ParseGroup;

public class ParseGroupExclusionStrategy implements ExclusionStrategy {
	private final String parseGroup;
	
	public ParseGroupExclusionStrategy() {
		this.parseGroup = "";
	}

	public ParseGroupExclusionStrategy(String parseGroup) {
		this.parseGroup = parseGroup;
	}
	
	@Override
	public boolean shouldSkipClass(Class<?> klass) {
		return false;
	}

	@Override
	public boolean shouldSkipField(FieldAttributes f) {
		ParseGroup group = f.getAnnotation(ParseGroup.class);
		
		if (group == null) return false;
		
		for (String name:group.value()) {
			// For example, a field tagged {"full"} is written for group "full" but skipped for the
			// default empty group.
			if (name.equals(parseGroup)) return false;
		}
		
		return true;
	}

}
