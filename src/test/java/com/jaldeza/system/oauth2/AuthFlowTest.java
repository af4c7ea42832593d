/*
 * Runs the whole sign-in cycle of AuthFilter and BaseJWTAuthService in an embedded Jetty with
 * Jersey, against an AuthServerStub reached on the port it reports. start builds one server that
 * all tests share. get sends a single request through the instance's CookieManager and leaves the
 * status, Location header and body in fields that the next assertions read, so each test walks a
 * redirect chain one hop at a time. roundTrip covers sign-in, register, login, logout and token
 * parameters, errorPaths covers refused callbacks and which paths the filter lets through, and
 * concurrentRedirectsKeepTheirHost checks redirect targets under parallel load.
 */
package com.jaldeza.system.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.jaldeza.stubs.AuthServerStub;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sign-in flow in Jetty with Jersey against the auth server stand-in, driven by an HTTP client
 * that keeps cookies and follows each redirect by hand.
 */
public class AuthFlowTest {

	/** The application's subclass: keeps the token response in the session. */
	@Path("auth")
	public static class AppAuthService extends BaseJWTAuthService {
		/**
		 * Stores the received JSON as its string form under the session attribute "user"; Pages
		 * prints it and roundTrip extracts the token from it.
		 */
		@Override
		protected void loadUserData(HttpSession session, JsonObject json) {
			session.setAttribute("user", json.toString());
		}
	}

	/** The application's pages: echo the path and what loadUserData put in the session. */
	public static class Pages extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// getSession(false) keeps page rendering from creating a session; a request without a
			// session prints null for the user.
			HttpSession s = req.getSession(false);
			resp.getWriter().print("page " + req.getRequestURI() + " " + (s == null ? null : s.getAttribute("user")));
		}
	}

	/**
	 * Shared by all tests: set once in start and released in stop.
	 */
	static AuthServerStub stub;
	static Server jetty;
	/**
	 * Both base URLs end in "/": auth is the stub's /api/ root and app is the /app/ context on
	 * Jetty's bound port.
	 */
	static String auth;
	static String app;

	/**
	 * JUnit 4 creates a new instance for each test method, so every test starts with an empty
	 * cookie jar.
	 */
	final CookieManager cookies = new CookieManager();
	/**
	 * Results of the last get, overwritten by each call.
	 */
	int status;
	String location;
	String body;

	@BeforeClass
	public static void start() throws Exception {
		stub = new AuthServerStub(0, "app", "s3cret");
		auth = "http://127.0.0.1:" + stub.getPort() + "/api/";

		// Port 0 lets the OS choose a free port; the actual port is read from the connector after
		// start.
		jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		// SESSIONS turns on HttpSession support, which the JSESSIONID cookie checked by the tests
		// depends on.
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.setContextPath("/app");
		ctx.setInitParameter("authServerAddress", auth);
		ctx.setInitParameter("clientId", "app");
		ctx.setInitParameter("clientSecret", "s3cret");
		// Relative to the context, so the callback resolves to app + "api/auth/redirect", the same
		// URL that callback() encodes.
		ctx.setInitParameter("localRedirectEndpoint", "api/auth/redirect");
		ctx.setInitParameter("homePage", "home.xhtml");
		ctx.setInitParameter("logoutExt", "true");
		ctx.setInitParameter("mainTitle", "My App");
		// Registered for REQUEST dispatches only, so forwards and includes inside the application
		// are not filtered a second time.
		FilterHolder filter = ctx.addFilter(AuthFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		// freePages and loginPage decide what passes without sign-in; errorPaths probes these
		// rules.
		filter.setInitParameter("freePages", "redirect,register");
		filter.setInitParameter("loginPage", "start.xhtml");
		ctx.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig(AppAuthService.class))), "/api/*");
		ctx.addServlet(Pages.class, "/");
		jetty.setHandler(ctx);
		jetty.start();
		// Built only after start, because the port is known only once the connector is bound.
		app = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/app/";
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		stub.stop();
	}

	/** One GET with the cookie jar, no redirect followed; sets status, location and body. */
	void get(String url) throws IOException {
		URI uri = URI.create(url);
		HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
		// Redirects are not followed, so the status and Location of each hop can be asserted.
		c.setInstanceFollowRedirects(false);
		// CookieManager.get returns request headers, normally "Cookie", for the stored cookies
		// matching this URI; each value is added as its own header.
		for (Map.Entry<String, List<String>> h : cookies.get(uri, new HashMap<>()).entrySet()) {
			for (String v : h.getValue()) {
				c.addRequestProperty(h.getKey(), v);
			}
		}
		status = c.getResponseCode();
		// Stores the response's Set-Cookie headers against the request URI, so later requests to
		// the same host send them back.
		cookies.put(uri, c.getHeaderFields());
		location = c.getHeaderField("Location");
		// For 4xx and 5xx responses getInputStream throws, so the error stream is read instead; it
		// can be null when there is no body.
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			// The \\A delimiter makes next() return the whole stream as one token; an empty stream
			// has no token, which gives the empty string.
			Scanner sc = in == null ? null : new Scanner(in, "UTF-8").useDelimiter("\\A");
			body = sc != null && sc.hasNext() ? sc.next() : "";
		}
	}

	/** The application's session id in the cookie jar, or null. */
	String session() {
		return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("JSESSIONID")).map(HttpCookie::getValue)
				.findFirst().orElse(null);
	}

	/**
	 * The callback as it appears percent-encoded inside redirect query strings, for example ':' as
	 * %3A and '/' as %2F.
	 */
	String callback() throws IOException {
		return URLEncoder.encode(app + "api/auth/redirect", "UTF-8");
	}

	@Test
	public void roundTrip() throws Exception {
		get(app + "home.xhtml");
		// No session yet, so the filter redirects to the stub's authorize endpoint with client id,
		// encoded callback, title (its space encoded as '+') and a state value.
		assertEquals(302, status);
		assertTrue(location, location.startsWith(auth + "jwt/authorize?client_id=app&redirect_uri=" + callback() + "&mainTitle=My+App&state="));

		get(location);
		assertEquals(302, status);
		// The stub answers with the application's callback carrying a code.
		assertTrue(location, location.startsWith(app + "api/auth/redirect?code="));

		// The callback must replace this id: the session id held before sign-in may not be the one
		// that is signed in.
		String before = session();
		get(location);
		// A successful exchange ends in a 307 to the homePage init parameter.
		assertEquals(307, status);
		assertEquals(app + "home.xhtml", location);
		assertTrue("sign-in keeps the session id " + before, before != null && !before.equals(session()));

		get(location);
		assertEquals(200, status);
		assertTrue(body, body.startsWith("page /app/home.xhtml {\"token\":\""));
		// Keeps only the token value from the printed JSON, for the token-parameter checks further
		// down.
		String token = body.replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");

		get(app + "api/auth/register");
		assertEquals(307, status);
		// Register goes to the stub's register.html at its root, not under /api/, and carries no
		// title.
		assertEquals("http://127.0.0.1:" + stub.getPort() + "/register.html?client_id=app&redirect_uri=" + callback(), location);
		get(location);
		assertEquals(200, status);

		get(app + "api/auth/login");
		assertEquals(307, status);
		// Login starts a new authorize redirect even though the session is already signed in.
		assertTrue(location, location.startsWith(auth + "jwt/authorize?client_id=app&redirect_uri="));

		get(app + "api/auth/logout");
		assertEquals(307, status);
		// Logout passes the encoded homePage, so the stub knows where to send the browser back.
		assertEquals(auth + "aaserver/logout?client_id=app&redirect_uri=" + callback() + "&mainTitle=My+App&homePage="
				+ URLEncoder.encode(app + "home.xhtml", "UTF-8"), location);
		get(location);
		// Back on the home page after logout the session is signed out, so the next request goes
		// to authorize again.
		assertEquals(app + "home.xhtml", location);
		get(location);
		assertEquals(302, status);
		assertTrue(location, location.startsWith(auth + "jwt/authorize?"));

		// a token the server issued, given as a parameter, opens a session of its own
		cookies.getCookieStore().removeAll();
		get(app + "other.xhtml?token=" + token);
		// With an empty jar, only the token parameter can have signed this request in.
		assertEquals(200, status);
		get(app + "other.xhtml");
		// No parameter this time: only the session cookie issued by the previous request lets the
		// page through.
		assertEquals(200, status);
		// and beside a session that holds no token, as a failed callback leaves one
		cookies.getCookieStore().removeAll();
		get(app + "api/auth/redirect?code=never-issued");
		// A refused callback still leaves a session cookie, and this captures its id.
		before = session();
		get(app + "other.xhtml?token=" + token);
		assertEquals(200, status);
		// Signing in by token must also replace the id of an existing session that holds no token.
		assertTrue("sign-in keeps the session id " + before, before != null && !before.equals(session()));
	}

	/** Signed-out requests at once through two host names: each redirect names its own. */
	@Test
	public void concurrentRedirectsKeepTheirHost() throws Exception {
		// The same server under a second host name, so half of the requests carry a different Host
		// header.
		String local = app.replace("127.0.0.1", "localhost");
		ExecutorService pool = Executors.newFixedThreadPool(16);
		List<Future<String>> results = new ArrayList<>();
		for (int i = 0; i < 10000; i++) {
			String base = i % 2 == 0 ? app : local;
			results.add(pool.submit(() -> {
				HttpURLConnection c = (HttpURLConnection) new URL(base + "home.xhtml").openConnection();
				c.setInstanceFollowRedirects(false);
				// getHeaderField sends the request; with no cookies every request is signed out
				// and gets redirected.
				String loc = c.getHeaderField("Location");
				c.disconnect();
				// The empty string marks a redirect whose encoded callback contains this request's
				// own base; anything else returns a description for the failure message.
				return loc.contains(URLEncoder.encode(base, "UTF-8")) ? "" : base + " -> " + loc;
			}));
		}
		pool.shutdown();
		// Future.get rethrows any exception raised in a task, which also fails the test.
		for (Future<String> r : results) {
			assertEquals("", r.get());
		}
	}

	@Test
	public void errorPaths() throws Exception {
		get(app + "api/auth/redirect");
		// A callback without a code parameter answers 500.
		assertEquals("no code", 500, status);
		get(app + "api/auth/redirect?code=never-issued");
		assertEquals("refused exchange", 500, status);
		get(auth + "jwt/authorize?client_id=app&redirect_uri=" + callback());
		get(location);
		// The code is fetched straight from the stub with no sign-in started through the filter in
		// this jar, so the callback refuses it.
		assertEquals("a code for a sign-in this session did not start", 500, status);
		get(app + "home.xhtml");
		// After these refused callbacks the home page still redirects to sign-in.
		assertEquals("a failed exchange signs no one in", 302, status);

		cookies.getCookieStore().removeAll();
		get(app + "home.xhtml?token=unknown");
		assertEquals(302, status);
		// An unknown token parameter signs nothing in and falls back to the authorize redirect.
		assertTrue(location, location.startsWith(auth + "jwt/authorize?"));

		// path parameters make no page a resource, and a free page's name frees no page in another folder
		for (String page : new String[] { "reports/summary;.css", "home;v=2.js", "admin/start.xhtml" }) {
			get(app + page);
			// A ';' parameter after a page name and a free page name inside another folder both
			// still require sign-in.
			assertEquals(page, 302, status);
		}
		for (String free : new String[] { "start.xhtml", "css/site.css", "css/site.css;jsessionid=ABC",
				"javax.faces.resource/app.js.xhtml?ln=x" }) {
			get(app + free);
			// Each of these reaches Pages unsigned: the login page, a stylesheet with and without
			// a ;jsessionid parameter, and a javax.faces.resource path.
			assertEquals(free, 200, status);
		}
	}
}
