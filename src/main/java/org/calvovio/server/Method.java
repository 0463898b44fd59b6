/*
 * Cached Objectify entity that pairs a method name, used as its key, with a parse group name.
 */
package org.calvovio.server;

import com.googlecode.objectify.annotation.Cache;
import com.googlecode.objectify.annotation.Entity;
import com.googlecode.objectify.annotation.Id;

@Entity
@Cache
public class Method {
	@Id private String name;
	private String parseGroup;
	
	@SuppressWarnings("unused")
	Method() {
	}
	
	public Method(String name, String parseGroup) {
		this.name = name;
		this.parseGroup = parseGroup;
	}
		
	public String getName() {
		return name;
	}

	public String getParseGroup() {
		return parseGroup;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParseGroup(String parseGroup) {
		this.parseGroup = parseGroup;
	}
}
