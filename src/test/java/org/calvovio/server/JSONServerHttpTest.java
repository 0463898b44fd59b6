package org.calvovio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.calvovio.client.parser.Parser;
import org.calvovio.client.server.AsyncCallback;
import org.calvovio.client.server.HTTPException;
import org.calvovio.client.server.Modified;
import org.calvovio.client.server.Prefix;
import org.calvovio.client.server.Request;
import org.calvovio.client.server.RequestParam;
import org.calvovio.gson.GsonParserFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client proxy, JSONServlet and JSONServerCallback over real HTTP on embedded Jetty.
 */
public class JSONServerHttpTest {
	/**
	 * One default-group parser shared by the servlets and the clients, so both sides write and
	 * read the same JSON.
	 */
	static final Parser parser = new GsonParserFactory().create(null);
	/**
	 * Lies 500 ms past a whole second; HTTP dates carry only seconds, which the 304 checks depend
	 * on.
	 */
	static final long STAMP = 1700000000500L;
	/**
	 * Counts requests that reach EchoServlet, for checking whether a proxy call was sent at all.
	 */
	static final AtomicInteger hits = new AtomicInteger();
	/**
	 * Counted down once the first concurrent request is inside handle.
	 */
	static final CountDownLatch firstIn = new CountDownLatch(1);
	/**
	 * Starts with no permits, so the first request waits until the second one releases a permit.
	 */
	static final Semaphore secondIn = new Semaphore(0);
	static Server server;
	static String host;

	public static class Item {
		String name;
		int count;
	}

	public static class Echo {
		String method, path, query, q;
		Item item;
	}

	public static class DateStamp {
		String name = "date";
		@Modified public Date getModified() { return new Date(STAMP); }
	}

	public static class LongStamp {
		@Modified public long getModified() { return STAMP; }
	}

	/** A caller's JSONServlet: answers with what it was sent, or fails with the code it is sent. */
	@SuppressWarnings("serial")
	public static class EchoServlet extends JSONServlet {
		public EchoServlet() {
			super(parser);
		}

		@Override
		protected Object handle() throws JSONServletException {
			hits.incrementAndGet();
			// The first request signals that it has arrived and then waits, so two requests are
			// inside this servlet at once.
			if (hasParameter("first")) {
				firstIn.countDown();
				secondIn.acquireUninterruptibly();
			} else if (hasParameter("second")) {
				secondIn.release();
			}
			// A non-numeric code makes parseInt throw NumberFormatException, which
			// servletAnswersErrors expects as a 500 with an empty body.
			if (hasParameter("code")) {
				throw new JSONServletException(Integer.parseInt(getParameter("code")), "refused", false);
			}
			Echo echo = new Echo();
			echo.method = request.getMethod();
			// Includes the context path and prefix, e.g. /api/items/7.
			echo.path = request.getRequestURI();
			echo.query = request.getQueryString();
			echo.q = getParameter("q");
			// Parses the item parameter's JSON text into an Item.
			echo.item = get(Item.class, "item");
			return echo;
		}
	}

	/** A caller's servlet that answers through a JSONServerCallback. */
	@SuppressWarnings("serial")
	public static class CallbackServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) {
			JSONServerCallback<Object> callback = new JSONServerCallback<Object>(parser, request, response);
			// Each request here sends a kind; any value other than the three cases answers with a
			// DateStamp.
			switch (request.getParameter("kind")) {
			case "long": callback.onSuccess(new LongStamp()); break;
			case "coded": callback.onFailure(new JSONServletException(409, "conflict", false)); break;
			case "other": callback.onFailure(new IllegalStateException("broken")); break;
			default: callback.onSuccess(new DateStamp());
			}
		}
	}

	@Prefix("api")
	public interface EchoService extends JSONServerExtended {
		/**
		 * {id} is filled from the id parameter, and the find test expects no id= in the query
		 * string.
		 */
		@Request("items/{id}")
		void find(@RequestParam("id") String id, @RequestParam("q") String q, @RequestParam("item") Item item,
				AsyncCallback<Echo> callback);

		/**
		 * Sent as a POST, so the parameters travel in the body and the query string is null.
		 */
		@Request(value = "items", method = Request.Method.POST)
		void post(@RequestParam("q") String q, AsyncCallback<Echo> callback);

		void echo(@RequestParam("q") String q, AsyncCallback<Echo> callback);

		@Request("fail")
		void fail(@RequestParam("code") int code, AsyncCallback<Echo> callback);

		@Request("stamp")
		void stamp(@RequestParam("kind") String kind, AsyncCallback<DateStamp> callback);

		/**
		 * No parameters and no callback; the call still reaches the servlet.
		 */
		void ping();
	}

	/**
	 * Records each result or exception in arrival order; a non-zero lastModified is sent as
	 * If-Modified-Since.
	 */
	static class Recorder<T> extends ModifiedCallback<T> {
		final List<Object> received = new ArrayList<Object>();
		long lastModified;

		@Override
		public void onSuccess(T result) { received.add(result); }

		@Override
		public void onFailure(Throwable caught) { received.add(caught); }

		@Override
		public long getLastModified() { return lastModified; }
	}

	static class Response {
		int status;
		String body, cacheControl;
	}

	@BeforeClass
	public static void startJetty() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new EchoServlet()), "/api/*");
		context.addServlet(CallbackServlet.class, "/api/stamp");
		server.setHandler(context);
		server.start();
		// Read after start, once the connector has bound the port it was given.
		host = "http://127.0.0.1:" + connector.getLocalPort() + "/";
	}

	@AfterClass
	public static void stopJetty() throws Exception {
		server.stop();
	}

	/**
	 * Builds a new proxy on each call, pointed at the running server.
	 */
	static EchoService client() {
		EchoService service = JSONServerHandler.createServer(EchoService.class, parser);
		service.setHostURL(host);
		return service;
	}

	static Response fetch(String path, long ifModifiedSince) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(host + path).openConnection();
		// HttpURLConnection sends If-Modified-Since only when this value is non-zero, so 0 sends
		// no header.
		connection.setIfModifiedSince(ifModifiedSince);
		Response response = new Response();
		response.status = connection.getResponseCode();
		response.cacheControl = connection.getHeaderField("Cache-Control");
		// Statuses of 400 and above carry their body in the error stream, which may be null; null
		// is read as an empty body.
		InputStream stream = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
		response.body = stream == null ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		return response;
	}

	@Test
	public void clientCallsServiceThroughInterface() {
		Item item = new Item();
		item.name = "box";
		item.count = 3;
		Recorder<Echo> callback = new Recorder<Echo>();
		// The space and ampersand in q check that the value is encoded and then decoded back
		// unchanged.
		client().find("7", "a b&c", item, callback);

		Echo echo = (Echo) callback.received.get(0);
		assertEquals("GET", echo.method);
		assertEquals("/api/items/7", echo.path);
		assertEquals("a b&c", echo.q);
		assertEquals("box", echo.item.name);
		assertEquals(3, echo.item.count);
		// Passes the query itself as the failure message.
		assertTrue(echo.query, !echo.query.contains("id="));
	}

	@Test
	public void clientPostsFormAndNamesPathAfterMethod() {
		Recorder<Echo> callback = new Recorder<Echo>();
		client().post("a b&c", callback);
		client().echo("x", callback);

		Echo posted = (Echo) callback.received.get(0);
		assertEquals("POST", posted.method);
		assertEquals("/api/items", posted.path);
		// A POST carries its parameters in the form body, so the query string is null.
		assertNull(posted.query);
		assertEquals("a b&c", posted.q);
		assertEquals("/api/echo", ((Echo) callback.received.get(1)).path);
	}

	@Test
	public void clientReportsFailureAndStaysQuietOffline() {
		Recorder<Echo> callback = new Recorder<Echo>();
		client().fail(404, callback);
		// The 404 arrives at onFailure as an HTTPException carrying that code.
		assertEquals(404, ((HTTPException) callback.received.get(0)).getCode());

		EchoService offline = client();
		// Offline, the call is dropped: the hit count stays the same and the callback gets nothing
		// more.
		offline.setConnectionStatus(() -> false);
		int before = hits.get();
		offline.echo("x", callback);
		assertEquals(before, hits.get());
		assertEquals(1, callback.received.size());
	}

	@Test
	public void clientSendsCallWithoutParametersOrCallback() {
		int before = hits.get();
		client().ping();
		assertEquals(before + 1, hits.get());
	}

	@Test
	public void clientSendsIfModifiedSince() {
		Recorder<DateStamp> fresh = new Recorder<DateStamp>();
		// lastModified is 0, so no If-Modified-Since is sent and the full result comes back.
		client().stamp("date", fresh);
		assertEquals("date", ((DateStamp) fresh.received.get(0)).name);

		Recorder<DateStamp> cached = new Recorder<DateStamp>();
		cached.lastModified = STAMP;
		// Sending the stamp's own time makes the server answer 304, and the proxy then calls
		// onSuccess with null.
		client().stamp("date", cached);
		assertEquals(1, cached.received.size());
		assertNull(cached.received.get(0));
	}

	@Test
	public void servletAnswersJson() throws IOException {
		Response response = fetch("api/any?q=%22abc%22&item=%7B%22name%22:%22cup%22%7D", 0);
		assertEquals(200, response.status);
		// JSONServlet's answers forbid caching.
		assertEquals("no-store, no-cache, must-revalidate", response.cacheControl);
		Echo echo = parser.parse(Echo.class, response.body);
		assertEquals("abc", echo.q);
		assertEquals("cup", echo.item.name);
	}

	@Test
	public void servletKeepsConcurrentRequestsApart() throws Exception {
		// The first request runs on its own thread and waits inside handle until the second
		// arrives.
		FutureTask<Response> first = new FutureTask<Response>(() -> fetch("api/any?first=1", 0));
		new Thread(first).start();
		assertTrue(firstIn.await(5, TimeUnit.SECONDS));
		fetch("api/any?second=1", 0);
		// The first answer must still carry its own query, even though the second request was
		// handled while the first was waiting.
		assertEquals("first=1", parser.<Echo>parse(Echo.class, first.get().body).query);
	}

	@Test
	public void servletAnswersErrors() throws IOException {
		Response coded = fetch("api/any?code=409", 0);
		assertEquals(409, coded.status);
		assertEquals("refused", coded.body);
		Response broken = fetch("api/any?code=x", 0);
		assertEquals(500, broken.status);
		assertEquals("", broken.body);
	}

	@Test
	public void callbackAnswersJsonUnlessNotModified() throws IOException {
		Response full = fetch("api/stamp?kind=date", 0);
		assertEquals(200, full.status);
		assertEquals("date", parser.<DateStamp>parse(DateStamp.class, full.body).name);

		// Cuts STAMP to whole seconds: 1700000000500 becomes 1700000000000, the modified time as
		// an HTTP date.
		long second = STAMP / 1000 * 1000;
		// One second earlier is before the modified time, so the full answer comes back.
		assertEquals(200, fetch("api/stamp?kind=date", second - 1000).status);
		Response notModified = fetch("api/stamp?kind=date", second);
		assertEquals(304, notModified.status);
		assertEquals("", notModified.body);
		// A long from @Modified is compared the same way as a Date.
		assertEquals(304, fetch("api/stamp?kind=long", second).status);
		assertEquals(200, fetch("api/stamp?kind=long", second - 1000).status);
	}

	@Test
	public void callbackAnswersFailures() throws IOException {
		Response coded = fetch("api/stamp?kind=coded", 0);
		assertEquals(409, coded.status);
		assertEquals("conflict", coded.body);
		// An exception without its own code is answered with 500.
		assertEquals(500, fetch("api/stamp?kind=other", 0).status);
	}
}
