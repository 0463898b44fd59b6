/*
 * Checks that ServerMethod.getMethods indexes an interface's methods by path, taken from the
 * @Request value or else the method name, with a leading slash. Also checks each parameter's name
 * and callback flag, the parse group, and that invoke passes an argument array to the target in
 * parameter order.
 */
package org.calvovio.rebind;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.calvovio.client.server.AsyncCallback;
import org.calvovio.client.server.Named;
import org.calvovio.client.server.Request;
import org.junit.Test;

public class ServerMethodTest {

	interface Service {
		@Request(value = "find", parseGroup = "full")
		void lookup(@Named("id") String id, @Named("tags") List<String> tags, AsyncCallback<String> callback);

		@SuppressWarnings("rawtypes")
		void plain(AsyncCallback callback);
	}

	@Test
	public void indexesAndInvokesServiceMethods() throws Exception {
		Map<String, ServerMethod> methods = ServerMethod.getMethods(Service.class);
		assertEquals(2, methods.size());
		ServerMethod find = methods.get("/find");
		ServerMethod plain = methods.get("/plain");

		List<String> names = new ArrayList<String>();
		List<Boolean> callbacks = new ArrayList<Boolean>();
		for (ServerParameter parameter : find.getParameters()) {
			names.add(parameter.getName());
			callbacks.add(parameter.isCallback());
		}
		// The callback has no @Named value, so its name is null.
		assertEquals(Arrays.asList("id", "tags", null), names);
		assertEquals(Arrays.asList(false, false, true), callbacks);
		assertEquals(true, plain.getParameters().iterator().next().isCallback());
		assertEquals("full", find.getParseGroup());
		// Without @Request the parse group is null, not the annotation's "" default.
		assertNull(plain.getParseGroup());

		// A one-element array lets the anonymous class record its arguments, since a captured
		// local must be effectively final.
		Object[][] received = new Object[1][];
		Service service = new Service() {
			public void lookup(String id, List<String> tags, AsyncCallback<String> callback) {
				received[0] = new Object[] { id, tags, callback };
			}

			@SuppressWarnings("rawtypes")
			public void plain(AsyncCallback callback) {
			}
		};
		// A null callback is passed on unchanged; assertArrayEquals then compares the arguments in
		// order.
		Object[] values = { "7", List.of("a"), null };
		find.invoke(service, values);
		assertArrayEquals(values, received[0]);
	}
}
