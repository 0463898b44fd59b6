/*
 * Holds one server method parameter's declared name and generic type, and recognises AsyncCallback
 * parameters.
 */
package org.calvovio.rebind;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.calvovio.client.server.AsyncCallback;

public class ServerParameter {
	private final Type type;
	private final String name;

	public ServerParameter(String name, Type type) {
		this.name = name;
		this.type = type;
	}
	
	public boolean isCallback() {
		// Matches a raw AsyncCallback or a parameterized AsyncCallback<X> only; subtypes,
		// wildcards and type variables give false.
		if (type instanceof Class) {
			return type.equals(AsyncCallback.class);
		}
		if (type instanceof ParameterizedType) {
			final Type clazz = ((ParameterizedType)type).getRawType();
			return clazz.equals(AsyncCallback.class);
		}
		return false;
	}
	
	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}
}
