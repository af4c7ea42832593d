/*
 * Runs the JSF base classes end to end. start() packs the main classes into a jar, launches Server
 * in a separate JVM with embedded Tomcat on a free local port, and waits for the port line in its
 * log. Client acts as one browser, with its own cookies and language, sending GETs and form posts
 * to test.xhtml and following redirects; out and click pull out the rendered #{t.out} text. Each
 * test drives page operations through the op query parameter and checks the returned fields.
 * stop() ends the server process after the class.
 */
package com.jaldeza.system.web;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaldeza.system.BaseBean;
import com.jaldeza.system.TestDb;
import com.jaldeza.system.utils.JSFUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JSF base classes in a running Mojarra application: src/test/webapp with the beans of this
 * package, in an embedded Tomcat 9 of its own JVM. The library goes into WEB-INF/lib as a jar, as
 * an application holds it, so its classes are loaded by Tomcat's web class loader (and its H2
 * cache and JPA unit are not shared with the other tests).
 */
public class JsfPagesTest {

	/**
	 * Captures the text of the f:out span up to the next tag.
	 */
	private static final String OUT = "<span id=\"f:out\">([^<]*)<";

	private static Process server;
	/**
	 * Page URL carrying the server's actual port. It stays null until the port line appears, and
	 * that ends the wait loop.
	 */
	private static String base;

	/** The server's JVM: args are the base dir, the document root, WEB-INF/classes and WEB-INF/lib. */
	public static final class Server {
		public static void main(String[] a) throws Exception {
			Tomcat tomcat = new Tomcat();
			tomcat.setBaseDir(a[0]);
			// Port 0 lets the system choose a free port. The real port is printed as JSF-PORT for
			// the parent to read.
			tomcat.setPort(0);
			tomcat.getConnector().setProperty("address", "127.0.0.1");
			Context ctx = tomcat.addWebapp("", a[1]);
			((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
			// Servlet container initializers whose class names match these Jersey and JAX-WS
			// patterns are excluded at startup.
			ctx.setContainerSciFilter("org.glassfish.jersey.*|com.sun.xml.ws.*");
			WebResourceRoot root = new StandardRoot(ctx);
			// The test class directory and the temp lib directory are mounted as WEB-INF/classes
			// and WEB-INF/lib, ahead of the document root's own resources.
			root.addPreResources(new DirResourceSet(root, "/WEB-INF/classes", a[2], "/"));
			root.addPreResources(new DirResourceSet(root, "/WEB-INF/lib", a[3], "/"));
			ctx.setResources(root);
			tomcat.start();
			System.out.println("JSF-PORT " + tomcat.getConnector().getLocalPort());
			while (System.in.read() >= 0) {
				// ends with the test's JVM
			}
			System.exit(0);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// The schema is created before the server starts, and the server receives the same
		// connection properties further below.
		TestDb.init();
		// Directory of the main classes, found from where BaseBean was loaded; the next line does
		// the same for the test classes.
		Path classes = Paths.get(BaseBean.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path testClasses = Paths.get(JsfPagesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// A fresh temp directory under target holds Tomcat's base dir, the library jar and the
		// server log.
		Path dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "jsf");
		Path lib = Files.createDirectory(dir.resolve("lib"));
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(lib.resolve("system.jar")));
				Stream<Path> files = Files.walk(classes)) {
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Entry names are paths relative to the classes directory with '/' separators, as
				// jar entries require.
				jar.putNextEntry(new JarEntry(classes.relativize(p).toString().replace(File.separatorChar, '/')));
				Files.copy(p, jar);
			}
		}
		// The child class path drops the main classes directory. Those classes are then found only
		// in WEB-INF/lib/system.jar and load through Tomcat's web class loader.
		String cp = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(e -> !Paths.get(e).toAbsolutePath().equals(classes)).collect(Collectors.joining(File.pathSeparator));
		List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp));
		for (String k : new String[] {"url", "username", "password"}) {
			// Passes the connection properties on, so the server JVM uses the database that TestDb
			// prepared.
			cmd.add("-Dhibernate.connection." + k + "=" + System.getProperty("hibernate.connection." + k));
		}
		cmd.addAll(Arrays.asList(Server.class.getName(), dir.toString(), Paths.get("src/test/webapp").toAbsolutePath().toString(),
				testClasses.toString(), lib.toString()));
		File log = dir.resolve("server.log").toFile();
		// Output and errors go to server.log, which the loop below rereads whole on each pass.
		server = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		// Polls every 200 ms for at most 600 rounds, about two minutes. It stops early if the
		// process dies without printing the port.
		for (int i = 0; i < 600 && base == null; i++) {
			Thread.sleep(200);
			Matcher m = Pattern.compile("JSF-PORT (\\d+)\n").matcher(new String(Files.readAllBytes(log.toPath()), UTF_8));
			if (m.find()) {
				base = "http://127.0.0.1:" + m.group(1) + "/test.xhtml";
			} else if (!server.isAlive()) {
				break;
			}
		}
		assertTrue("server did not start, see " + log, base != null);
	}

	@AfterClass
	public static void stop() throws InterruptedException {
		if (server != null) {
			// destroy ends the process, and waitFor blocks until it has exited.
			server.destroy();
			server.waitFor();
		}
	}

	/** One browser: its own cookies, so its own session. */
	private static final class Client {
		/**
		 * Maps each cookie name to its value, updated from every Set-Cookie header. Sending them
		 * back keeps one server session per Client.
		 */
		private final Map<String, String> cookies = new HashMap<>();
		private String lang = "bg";

		String call(String query, String form, String... headers) throws IOException {
			HttpURLConnection c = (HttpURLConnection) new URL(base + "?" + query).openConnection();
			c.setReadTimeout(120000);
			c.setInstanceFollowRedirects(false);
			c.setRequestProperty("Accept-Language", lang);
			c.setRequestProperty("Cookie", cookies.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
					.collect(Collectors.joining("; ")));
			// Extra headers arrive as name, value pairs.
			for (int i = 0; i < headers.length; i += 2) {
				c.setRequestProperty(headers[i], headers[i + 1]);
			}
			if (form != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream o = c.getOutputStream()) {
					o.write(form.getBytes(UTF_8));
				}
			}
			for (String s : c.getHeaderFields().getOrDefault("Set-Cookie", new ArrayList<>())) {
				// Keeps only the name=value part before the first ';'. For example,
				// JSESSIONID=abc; Path=/ stores JSESSIONID with value abc.
				String[] nv = s.split(";", 2)[0].split("=", 2);
				cookies.put(nv[0], nv[1]);
			}
			if (c.getResponseCode() == 302) {
				// A 302 is followed by hand as a GET of test.xhtml with only the query part of
				// Location. The cookies from the redirect are already stored at this point.
				return call(c.getHeaderField("Location").split("\\?", 2)[1], null);
			} else if (c.getResponseCode() != 200) {
				// Any other status fails the test and shows the error body.
				fail(c.getResponseCode() + " " + read(c.getErrorStream()));
			}
			return read(c.getInputStream());
		}

		/** #{t.out} of test.xhtml after a GET with the query. */
		String out(String query) throws IOException {
			return find(call(query, null), OUT);
		}

		/** #{t.out} after a click on the form's button (an ajax or a full postback) with the page. */
		String click(boolean ajax, String page) throws IOException {
			// A GET first renders the form, and its ViewState is posted back so the server
			// restores that view.
			String vs = find(call("", null), "name=\"javax.faces.ViewState\"[^>]*value=\"([^\"]*)\"");
			// f marks the form as submitted, f:b names the clicked button, and page is the form
			// field's value.
			String form = "f=f&f:b=x&page=" + page + "&javax.faces.ViewState=" + enc(vs);
			// The ajax variant adds the partial-request parameters and the Faces-Request header
			// and renders only f:out. The partial response still contains the span that OUT
			// matches.
			return ajax ? find(call("", form + "&javax.faces.partial.ajax=true&javax.faces.source=f:b&javax.faces.partial.execute=f:b"
					+ "&javax.faces.partial.render=f:out&javax.faces.behavior.event=action", "Faces-Request", "partial/ajax"),
					OUT) : find(call("", form), OUT);
		}
	}

	private static String read(InputStream in) {
		try (Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes the whole stream a single token, and an empty stream gives an
			// empty string.
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// A missing match fails the test and shows the regex and the whole text.
		assertTrue(regex + " not in " + text, m.find());
		return m.group(1);
	}

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	@Test
	public void baseBeanBundlesLanguageAndSession() throws Exception {
		Client a = new Client();
		// The fields use the default language 1. A missing bundle or key renders as the Unknown
		// ResourceBundle or Unknown ResourceKey text.
		assertEquals("TestSystemData|1|Zaglavie|Zdravei, {0}|Zdravei, X|nokey|false|true|Zdravei, Y"
				+ "|Unknown ResourceBundle !nob!|Unknown ResourceKey !nokey! ResourceBundle=msg", a.out("op=base"));
		a.lang = "en";
		// Switches to language 2 while sending an English Accept-Language. Only the first six
		// fields are compared after this.
		a.out("op=lang&v=2");
		assertEquals("TestSystemData|2|Title|Hello, {0}|Hello, X|nokey", String.join("|", Arrays.copyOf(a.out("op=base").split("\\|"), 6)));
		// the language is the session's
		assertTrue(new Client().out("op=base").startsWith("TestSystemData|1|"));
	}

	@Test
	public void jsfUtilsMessagesFlashAndCookies() throws Exception {
		Client a = new Client();
		String html = a.call("op=msg&v=r1", null);
		assertEquals("r1", find(html, OUT));
		// The global message g1 renders in the gm list with class I, and the error e1 renders in
		// the f:nm message.
		assertTrue(html, html.matches("(?s).*<ul id=\"gm\"><li class=\"I\">\\s*g1\\s*</li></ul>.*"));
		assertEquals("e1", find(html, "<span id=\"f:nm\"[^>]*>([^<]*)</span>"));
		// Fields with errors get a script that draws a red border. On a calendar component the
		// border goes on its _input element instead.
		assertTrue(html, html.contains("if($('#f\\\\:name').hasClass('ui-calendar')){  $('#f\\\\:name_input').css({'border-style': 'solid',"
				+ "'border-width': '1','border-color': 'red'});  } else { $('#f\\\\:name').css({'border-style': 'solid','border-width': '1',"
				+ "'border-color': 'red'}); }"));
		assertTrue(html, html.contains("$('#f\\\\:date_input').css("));
		// flashPut redirects to op=flashGet
		assertEquals("fv", a.out("op=flashPut&v=fv"));
		// Once the flash value has been read, the next request no longer sees it.
		assertEquals("null", a.out("op=flashGet"));
		a.out("op=cookieSave&v=" + enc("ä b;c"));
		assertEquals("ä b;c", a.out("op=cookieRead"));
		// A new client has no cookie, so reading gives an empty string.
		assertEquals("", new Client().out("op=cookieRead"));

		// The known MD5 of abc as 32 lowercase hex digits.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", JSFUtils.generateMD5Hash("abc"));
		assertEquals("d82d7ca255082e2ca8720d69da507ee1", JSFUtils.generateMD5Hash("ж"));
		// Both a null and an empty input must throw IllegalArgumentException.
		for (String s : new String[] {null, ""}) {
			try {
				JSFUtils.generateMD5Hash(s);
				fail();
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
	}

	@Test
	public void userDataAccessAndCheckRole() throws Exception {
		Client a = new Client();
		String login = a.out("op=login&v=ann");
		assertTrue(login, login.endsWith("|true|false|false|false|false"));
		// Page 9001 is allowed for this user and 9999 is denied. A plain GET sets neither of the
		// last two fields, while the button postbacks below set both.
		assertEquals("ok|false|false", a.out("op=check&page=9001"));
		assertEquals("denied|false|false", a.out("op=check&page=9999"));
		assertEquals("ok|true|true", a.click(true, "9001"));
		assertEquals("denied|true|true", a.click(true, "9999"));
		assertEquals("denied|true|true", a.click(false, "9999"));
	}

	@Test
	public void activeUsersAndResetFromPage() throws Exception {
		Client a = new Client();
		Client b = new Client();
		// The first field of a login result is the session id, which is used below to remove that
		// session from the active user list.
		String sa = a.out("op=login&v=a").split("\\|")[0];
		String sb = b.out("op=login&v=b").split("\\|")[0];
		String users = find(a.call("op=remove&sessionId=" + sa, null), "<span id=\"users\">([^<]*)<");
		assertFalse(users, users.contains("[" + sa + "]"));
		assertTrue(users, users.contains("[" + sb + "]"));
		users = find(a.call("op=removeId&sid=" + sb, null), "<span id=\"users\">([^<]*)<");
		assertFalse(users, users.contains("[" + sb + "]"));
		// Logging in again with the same cookies brings the same session id back into the list.
		a.out("op=login&v=a");
		assertTrue(find(a.call("", null), "<span id=\"users\">([^<]*)<").contains("[" + sa + "]"));
		// clear empties the list, leaving the span with no text.
		assertEquals("", find(a.call("op=clear", null), "<span id=\"users\">([^<]*)<"));

		// reset reports success as an info message; with fail=1 it reports a non-blank error
		// message instead.
		assertTrue(a.call("op=reset", null).matches("(?s).*<li class=\"I\">\\s*H2 reseted succesfully\\s*</li>.*"));
		assertTrue(a.call("op=reset&fail=1", null).matches("(?s).*<li class=\"E\">\\s*\\S+.*"));
	}
}
