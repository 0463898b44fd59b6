/*
 * Starts embedded Jetty on a free loopback port and serves GreetingServlet at /api/greet. It then
 * builds a GreetingService proxy with JSONServerHandler, whose @Prefix and @Request values give
 * the same path. The servlet builds a Greeting from the name parameter, and the callback prints
 * what the proxy parsed. The server is stopped in a finally block whether the call succeeds or
 * throws.
 */
package org.calvovio.example;

import org.calvovio.client.server.AsyncCallback;
import org.calvovio.client.server.Prefix;
import org.calvovio.client.server.Request;
import org.calvovio.client.server.RequestParam;
import org.calvovio.gson.GsonParserFactory;
import org.calvovio.server.JSONServerExtended;
import org.calvovio.server.JSONServerHandler;
import org.calvovio.server.JSONServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The caller's part: a JSONServlet on embedded Jetty and a client interface that calls it.
 */
public class Example {

	public static class Greeting {
		String text;
		int length;
	}

	@SuppressWarnings("serial")
	public static class GreetingServlet extends JSONServlet {
		public GreetingServlet() {
			// As GsonParserFactoryTest shows, create(null) gives the default parse group's parser.
			super(new GsonParserFactory().create(null));
		}

		@Override
		protected Greeting handle() {
			Greeting greeting = new Greeting();
			// Reads the value the proxy sent under the @RequestParam name "name".
			greeting.text = "Hello, " + getParameter("name");
			greeting.length = greeting.text.length();
			return greeting;
		}
	}

	@Prefix("api")
	public interface GreetingService extends JSONServerExtended {
		@Request("greet")
		void greet(@RequestParam("name") String name, AsyncCallback<Greeting> callback);
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port; getLocalPort reads it back.
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new GreetingServlet()), "/api/greet");
		server.setHandler(context);
		server.start();
		try {
			GreetingService service = JSONServerHandler.createServer(GreetingService.class, new GsonParserFactory().create(null));
			// Must come after server.start, because only then has the connector bound the port
			// that getLocalPort returns.
			service.setHostURL("http://127.0.0.1:" + connector.getLocalPort() + "/");
			// JSONServerHttpTest reads results right after such calls return, so the callback has
			// run before finally stops the server.
			service.greet("world", new AsyncCallback<Greeting>() {
				@Override
				public void onSuccess(Greeting result) {
					System.out.println("Received: text=" + result.text + ", length=" + result.length);
				}

				@Override
				public void onFailure(Throwable caught) {
					System.out.println("Failed: " + caught);
				}
			});
		} finally {
			server.stop();
		}
	}
}
