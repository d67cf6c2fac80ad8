/*
 * Runs the web application in an embedded Jetty server with JSP compilation, and gives tests two
 * ways in. raw writes one hand-built HTTP request over a socket bound to a chosen local address,
 * and Browser sends requests through java.net.http.HttpClient. The constructor starts the server
 * and fixes base, and the caller stops server when done. Each Browser has its own cookie store, so
 * two browsers act as two separate visitors.
 */
package ru.org.dalbemex;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application of src/main/webapp as its web.xml joins it, on a free port of 127.0.0.1,
 * and a browser for it that keeps cookies and does not follow redirects.
 */
public class WebApp {
	public final Server server = new Server();
	public final String base;

	public WebApp() throws Exception {
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// Classes on the test's own classpath are loaded before those in the web application's
		// folders.
		context.setParentLoaderPriority(true);
		// JSP support: Jasper's initializer is listed under the attribute that
		// ServletContainerInitializersStarter reads, and SimpleInstanceManager creates the JSP
		// servlets' instances. All of these must be set before start, when the starter bean runs
		// the initializers.
		context.setAttribute("org.eclipse.jetty.containerInitializers", Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		context.addBean(new ServletContainerInitializersStarter(context), true);
		server.setHandler(context);
		server.start();
		// Read after start, since only then has the connector bound its port.
		base = "http://127.0.0.1:" + connector.getLocalPort();
	}

	/** One request as written, sent from the local address given; the whole answer as text. */
	public String raw(String localAddress, String request) throws Exception {
		try (java.net.Socket socket = new java.net.Socket()) {
			socket.bind(new java.net.InetSocketAddress(localAddress, 0));
			socket.connect(new java.net.InetSocketAddress("127.0.0.1", URI.create(base).getPort()));
			// Each \n becomes CRLF, and Connection: close plus the blank line that ends the
			// headers are appended. So request must end with a newline after its last header and
			// carry no body. With close, the server ends the stream after its answer, which
			// readAllBytes waits for.
			socket.getOutputStream().write((request.replace("\n", "\r\n") + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public Browser browser() {
		return new Browser();
	}

	public class Browser {
		public final CookieManager cookies = new CookieManager();
		/**
		 * Redirect answers come back as they are, so tests can read their status and Location
		 * header.
		 */
		final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(cookies).followRedirects(HttpClient.Redirect.NEVER).build();

		public HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
			return client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		}

		public HttpRequest.Builder request(String path) {
			// A path starting with http, such as a Location value, is used whole; anything else is
			// appended to base.
			return HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : base + path)).header("User-Agent", "test").header("Accept-Language", "ru");
		}

		public HttpResponse<String> get(String path) throws Exception {
			return send(request(path));
		}

		/** A form POST of name, value pairs. */
		public HttpResponse<String> post(String path, String... form) throws Exception {
			StringBuilder body = new StringBuilder();
			// Pairs are taken two at a time, and a last name without a value is dropped. Only
			// values are URL-encoded: post(p, "a", "x y") sends a=x+y, so names must already be
			// form-safe.
			for (int i = 0; i + 1 < form.length; i += 2)
				body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
			return send(request(path).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString())));
		}

		/** Signs in through the login page. */
		public Browser login(String user, String password) throws Exception {
			get("/UI/Login");
			// The GET first opens a login whose cookie this POST carries. Success is the 302
			// redirect, which this client does not follow.
			if (post("/UI/Login", "IDToken1", user, "IDToken2", password).statusCode() != 302)
				throw new IllegalStateException("login failed for " + user);
			return this;
		}

		public String cookie(String name) {
			// The first stored cookie with that name, whatever its domain or path, or null.
			return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals(name)).map(c -> c.getValue()).findFirst().orElse(null);
		}
	}
}
