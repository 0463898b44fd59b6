/*
 * Describes a server interface method for dispatch: its request path, its parameters with their
 * @Named names and types, and its parse group. getMethods builds one per declared method and keys
 * them by path, and invoke calls the underlying method reflectively on a service object.
 */
package org.calvovio.rebind;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calvovio.client.logger.Log;
import org.calvovio.client.server.Named;
import org.calvovio.client.server.Request;

public class ServerMethod {

	public static Map<String,ServerMethod> getMethods(Class<?> serverInterface) {
		String prefix = "/";
		Map<String,ServerMethod> methods = new HashMap<String,ServerMethod>();
		// getDeclaredMethods covers only methods declared directly on the interface; a later
		// method whose path matches an earlier one replaces it in the map.
		for (Method method:serverInterface.getDeclaredMethods()) {
			ServerMethod serverMethod = new ServerMethod(prefix,method);
			Log.info("Setup: "+method.getName()+" method added as "+serverMethod.getPath());
			methods.put(serverMethod.getPath(),serverMethod);
		}
		return methods;
	}
	
	private Method method;
	private String path;
	private final List<ServerParameter> parameters = new ArrayList<ServerParameter>();

	public ServerMethod(String prefix, Method method) {
		this.method = method;
		this.path = prefix+method.getName();
		
		Request request = method.getAnnotation(Request.class);
		if (request != null) {
			// A Request annotation replaces the method name, e.g. value "list" gives path "/list".
			this.path = prefix+request.value();
		}
		
		Type[] types = method.getGenericParameterTypes();
		Annotation[][] annotations = method.getParameterAnnotations();
		
		for (int i = 0; i < types.length; i++) {
			ServerParameter param = new ServerParameter(getName(annotations[i]),types[i]);
			// Callback parameters need no name, so only unnamed non-callback parameters draw a
			// warning; they are still added with a null name.
			if (param.getName() == null && !param.isCallback()) {
				Log.warn("Setup: "+method.getName()+" failed to get parameter name for "+param.getType());
			}
			parameters.add(param);
		}
	}

	private static String getName(Annotation[] annotations) {
		for (Annotation annotation:annotations) {
			if (annotation instanceof Named) {
				return ((Named)annotation).value();
			}
		}
		return null;
	}
	
	public String getParseGroup() {
		Request request = method.getAnnotation(Request.class);
		
		if (request == null) return null;
		
		return request.parseGroup();
	}

	
	public Iterable<ServerParameter> getParameters() {
		return parameters;
	}

	public String getPath() {
		return path;
	}

	public void invoke(Object service, Object[] params) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// The method's return value is discarded.
		method.invoke(service, params);
	}
}
