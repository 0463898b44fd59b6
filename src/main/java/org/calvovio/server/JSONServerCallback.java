/*
 * Turns the outcome of an asynchronous server call into an HTTP response. A failure sets a status
 * code and, for JSONServletException, writes its message and optionally its stack trace. A success
 * may answer 304 when the client sends If-Modified-Since and the result carries a @Modified
 * timestamp that is not newer. Otherwise the result is written as uncached JSON by the given
 * parser. The timestamp getter found for each class is cached in a map shared by all instances.
 */
package org.calvovio.server;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.calvovio.client.server.AsyncCallback;
import org.calvovio.client.server.Modified;
import org.calvovio.client.logger.Log;
import org.calvovio.client.parser.Parser;

public class JSONServerCallback<T> extends AsyncCallback<T> {

	private static final Map<Class<?>, Method> modifiedMethods = Collections.synchronizedMap(new HashMap<Class<?>, Method>());
	
	private HttpServletRequest request;
	private HttpServletResponse response;
	private Parser parser;
	
	public JSONServerCallback(Parser parser, HttpServletRequest request, HttpServletResponse response) {
		this.parser = parser;
		this.request = request;
		this.response = response;
	}
	
	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	@Override
	public void onFailure(Throwable caught) {
		try {
			if (caught instanceof JSONServletException) {
				JSONServletException e = (JSONServletException) caught;
				response.setStatus(e.getCode());
				response.getWriter().write(e.getMessage());
				if (e.shouldPrintStackTrace())
					e.printStackTrace(response.getWriter());
				Log.error(e);
			} else {
				// Other throwables get only a 500 status, with no body written.
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				Log.error(caught);
			}
		} catch (Exception e) {
			Log.error(e);
		}
	}
	
	@Override
	public void onSuccess(T result) {
		// getDateHeader gives milliseconds, or -1 when the header is absent, so the date > 0 test
		// skips the check for requests without it.
		long date = request.getDateHeader("If-Modified-Since");
		if (date > 0) {
			long itemDate = getModified(result);
			if (itemDate != 0) {
				// For example, 1500123 ms becomes 1500000 ms, so an item saved within the same
				// second as the header date still counts as unmodified.
				itemDate = (itemDate / 1000) * 1000; //date header has only second accuracy
				if (itemDate <= date) {
					response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					return;
				}
			}
		}
		
		try {
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Pragma", "no-cache");	
			response.setContentType("application/json");
			String resultJSON = parser.write(result);
			response.getWriter().write(resultJSON);
			Log.debug("Response: " + resultJSON);
			response.getWriter().flush();
		} catch (Exception e) {
			Log.error(e);
		}
	}
	
	/**
	 * Reads the timestamp through the cached getter, accepting Date, long or Long return types;
	 * any other type gives 0. A null result, a null return value or a failing invoke is logged as
	 * a warning and also gives 0, which onSuccess treats as "no timestamp".
	 */
	private long getModified(T object) {
		try {
			Method method = getModifiedMethod(object.getClass());
			if (method == null) return 0;
			if (method.getReturnType().equals(Date.class)) {
				return ((Date) method.invoke(object)).getTime();
			} else if (method.getReturnType().equals(long.class)) {
				return (Long) method.invoke(object);
			} else if (method.getReturnType().equals(Long.class)) {
				return (Long) method.invoke(object);
			} else {
				return 0;
			}
		} catch (Exception e) {
			Log.warn(e);
			return 0;
		}
	}
	
	private Method getModifiedMethod(Class<?> clazz) {
		if (modifiedMethods.containsKey(clazz)) {
			return modifiedMethods.get(clazz);
		}
		// Checks public methods, inherited ones included, and caches the first one carrying
		// @Modified.
		for (Method method : clazz.getMethods()) {
			if (method.isAnnotationPresent(Modified.class)) {
				modifiedMethods.put(clazz, method);
				return method;
			}
		}
		// Stores null as well, so classes without the annotation are not scanned again.
		modifiedMethods.put(clazz, null);
		return null;
	}
	
}
