/*
 * Converts Objectify Ref fields to and from JSON by writing the referenced value inline instead of
 * the reference itself.
 */
package org.calvovio.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.googlecode.objectify.Ref;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class GsonRefSerializer implements JsonSerializer<Ref>, JsonDeserializer<Ref> {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Ref deserialize(JsonElement elem, Type type,
			JsonDeserializationContext context) throws JsonParseException {
		if (type instanceof ParameterizedType) {
			ParameterizedType pType = (ParameterizedType)type;
			Type vType = pType.getActualTypeArguments()[0];
			// The first type argument, e.g. Foo in Ref<Foo>, is read from the element and wrapped
			// in a new Ref; a raw Ref type yields null.
			return Ref.create((Object)context.deserialize(elem, vType));
		}
		return null;
	}

	@Override
	public JsonElement serialize(Ref ref, Type type,
			JsonSerializationContext context) {
		// Both a missing Ref and one whose get() returns null become JSON null.
		if (ref == null || ref.get() == null) { return JsonNull.INSTANCE; }
		return context.serialize(ref.get());
	}

}
