/*
 * Base servlet that runs a subclass's handle() for each GET or POST and writes the returned object
 * as JSON with the Parser given to the constructor. doGet stores the incoming request in a
 * thread-local before calling handle(), so the request proxy and the parameter and header helpers
 * read that request, and it clears the thread-local afterwards. A JSONServletException sets the
 * response status and message; any other exception gives status 500.
 */
package org.calvovio.server;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.calvovio.client.logger.Log;
import org.calvovio.client.parser.Parser;

@SuppressWarnings("serial")
public abstract class JSONServlet extends HttpServlet {
	/**
	 * Reads through to the request of the current thread, so it is usable only while handle() is
	 * running.
	 */
	protected HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
			HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
			(proxy, method, args) -> {
				try {
					// The InvocationTargetException is unwrapped so callers see the exception the
					// real request threw.
					return method.invoke(this.currentRequest.get(), args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			});
	private final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();
	private final Parser parser;
	
	public JSONServlet(Parser parser) {
		this.parser = parser;
	}

	protected abstract Object handle() throws JSONServletException;
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			Log.info("Request: "+request.getRequestURL());
			for (String key:request.getParameterMap().keySet()) {
				Log.info("Request: "+key+"="+request.getParameter(key));
			}
			// Must be set before handle() runs, since every helper below reads the request from
			// this thread-local.
			currentRequest.set(request);
			Object result = handle();
			response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
			response.setContentType("application/json");
			response.getWriter().write(parser.write(result));
			Log.info("Response: "+parser.write(result));
    		response.getWriter().flush();
		} catch (JSONServletException e) {
			response.setStatus(e.getCode());
			response.getWriter().write(e.getMessage());
			if (e.shouldPrintStackTrace()) {
				e.printStackTrace(response.getWriter());
			}
			Log.error(e);
		} catch (Exception e) {
			// Other failures set only the status and write no body.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			Log.error(e);
		} finally {
			// Cleared even on failure so a reused worker thread never sees a previous request.
			currentRequest.remove();
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}
	
	protected <T> T get(Class<T> clazz, String parameter) {
		String value = currentRequest.get().getParameter(parameter);
		Log.info(parameter+" = "+value);
		if (value != null) {
			return parser.parse(clazz, value);
		}
		return null;
	}
	
	protected String getHeader(String header) {
		return currentRequest.get().getHeader(header);
	}
	
	protected String getIPAddress() {
		return currentRequest.get().getRemoteAddr();
	}
	
	protected String getParameter(String parameter) {
		String result = currentRequest.get().getParameter(parameter);
		// Drops the first and last character when the value starts with a quote, e.g. the value
		// "abc" including its quotes gives abc; a lone quote character is returned unchanged
		// because of the length check.
		if (result != null && result.length() > 1 && result.startsWith("\"") ) {
			return result.substring(1,result.length()-1);
		}
		return result;
	}
	
	protected boolean hasParameter(String parameter) {
		if (currentRequest.get().getParameter(parameter) != null) {
			return true;
		}
		return false;
	}
	
	protected <T> T parse(Class<T> clazz, String parameter) {
		String value = currentRequest.get().getParameter(parameter);
		if (value != null) {
			return parser.parse(clazz, value);
		}
		return null;
	}
	
}
