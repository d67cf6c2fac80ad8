/*
 * Checks the login UI filter: how its init parameters parse, which request parameters
 * UIRequestWrapper hides, keeps or adds, how it treats the service and auth cookies of an existing
 * session, which redirect targets count as safe, and the redirect page that UIResponseWrapper
 * writes.
 */
package ru.org.dalbemex.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltatra.dpro.session.service.InternalSession;
import com.sun.identity.authentication.server.AuthContextLocal;

import java.util.Map;

import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import ru.org.dalbemex.xss.XSSRequestWrapper;

/**
 * The rules that the login UI filter's jobs rest on: its init parameters, the parameter rules of
 * UIRequestWrapper, and the redirect page of UIResponseWrapper with its safe URL.
 */
public class UIRulesTest {

	/**
	 * Arguments are name/value pairs; an odd last name is ignored.
	 */
	static UIFilter filter(String... params) throws Exception {
		MockFilterConfig config = new MockFilterConfig();
		for (int i = 0; i + 1 < params.length; i += 2)
			config.addInitParameter(params[i], params[i + 1]);
		UIFilter filter = new UIFilter();
		filter.init(config);
		return filter;
	}

	/**
	 * Builds a request to /UI/Login with servlet path /UI and path info /Login, for the given
	 * server name and client address.
	 */
	static MockHttpServletRequest login(String method, String host, String remoteAddr, String... params) {
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/UI/Login");
		request.setServletPath("/UI");
		request.setPathInfo("/Login");
		request.setServerName(host);
		request.setRemoteAddr(remoteAddr);
		for (int i = 0; i + 1 < params.length; i += 2)
			request.addParameter(params[i], params[i + 1]);
		return request;
	}

	@SuppressWarnings("unchecked")
	static Map<String, String[]> params(UIFilter filter, MockHttpServletRequest request) {
		return new UIRequestWrapper(filter, request).getParameterMap();
	}

	@Test
	public void initParameters() throws Exception {
		// "*" leaves restrict_paths empty; client302 stays false for TRUE and turns on only for
		// true in the next config.
		UIFilter filter = filter("restrict.paths", "*", "client302", "TRUE", "host2service", "a.ru=b=c;x.ru=y\\nA.RU=d");
		// host2service entries split on ';' or on the literal two characters backslash and n; keys
		// compare without case, so the later A.RU entry wins.
		assertTrue(filter.restrict_paths.isEmpty());
		assertFalse(filter.client302);
		assertEquals("d", filter.host2service.get("a.ru"));
		// The excluded organisations hold CLIENTS even without a parameter for them.
		assertTrue(filter.hide_login_get_exclude_org.contains("CLIENTS"));
		// Each exclusion rule names a param, a value and comma-separated net prefixes; the line
		// without a param is not counted, so two rules remain.
		filter = filter("restrict.paths", "/Login,/Logout", "client302", "true", "hide.hosts.getParameter.exclude", "param=realm;value=root;net=10.1.,10.2.\\nparam=user;value=guest\\nvalue=x");
		assertEquals(2, filter.restrict_paths.size());
		assertTrue(filter.client302);
		// Rules are found by parameter and value without regard to case.
		assertEquals(2, filter.excludeHeaders.get("REALM").get("ROOT").ip_prefix.size());
		assertTrue(filter.excludeHeaders.get("user").get("guest").ip_prefix.isEmpty());
		assertEquals(2, filter.excludeHeaders.size());
	}

	@Test
	public void hiddenAndAddedParameters() throws Exception {
		UIFilter filter = filter("hide.hosts", "sso.example.ru", "hide.hosts.getParameter.exclude", "param=realm;value=root;net=10.1.\\nparam=user;value=guest",
				"host2service", "sso.example.ru=otp");
		Map<String, String[]> inside = params(filter, login("GET", "sso.example.ru", "10.1.2.3", "realm", "root", "user", "guest", "module", "LDAP", "org", "clients", "IDToken1", "a", "idbutton", "b"));
		assertArrayEquals(new String[] { "root" }, inside.get("realm"));
		assertArrayEquals(new String[] { "guest" }, inside.get("user"));
		assertArrayEquals(new String[] { "clients" }, inside.get("org"));
		assertNull(inside.get("module"));
		assertNull(inside.get("IDToken1"));
		assertNull(inside.get("IDButton"));
		assertArrayEquals(new String[] { "otp" }, inside.get("service"));
		assertArrayEquals(new String[] { "UTF-8" }, inside.get("gx_charset"));

		// From an address outside the rule's net, realm is hidden, and org is hidden because
		// partners is not excluded.
		Map<String, String[]> outside = params(filter, login("GET", "sso.example.ru", "192.0.2.1", "realm", "root", "org", "partners"));
		assertNull(outside.get("realm"));
		assertNull(outside.get("org"));

		// On a host that is not hidden, a POST keeps realm and IDToken1; arg is dropped, no
		// service is added for an unmapped host, and gx_charset is replaced by UTF-8.
		Map<String, String[]> post = params(filter, login("POST", "other.example.ru", "192.0.2.1", "realm", "root", "IDToken1", "a", "arg", "newsession", "gx_charset", "cp1251"));
		assertArrayEquals(new String[] { "root" }, post.get("realm"));
		assertArrayEquals(new String[] { "a" }, post.get("IDToken1"));
		assertNull(post.get("arg"));
		assertNull(post.get("service"));
		assertArrayEquals(new String[] { "UTF-8" }, post.get("gx_charset"));
	}

	@Test
	public void compositeAdviceAndService() throws Exception {
		// A completed login gives the session cookie a session whose Service property the filter
		// can compare.
		AuthContextLocal ac = new AuthContextLocal("ldap", "clients", "/ok", "/fail");
		javax.security.auth.callback.Callback[] callbacks = ac.getRequirements(false);
		((NameCallback) callbacks[0]).setName("ivanov");
		((PasswordCallback) callbacks[1]).setPassword("ivanov123".toCharArray());
		ac.submitRequirements(callbacks, "127.0.0.1");
		UIFilter filter = filter();
		for (int build = 1; build <= 17; build++) {
			MockHttpServletRequest request = login("GET", "localhost", "127.0.0.1", "sunamcompositeadvice", "x", "service", "ldap");
			request.setCookies(new Cookie("iPlanetDirectoryPro", ac.getSessionID().toString()));
			Map<String, String[]> params = params(filter, request);
			assertEquals("build " + build, build >= 7 && build < 17, params.containsKey("ForceAuth"));
			assertEquals("build " + build, build >= 17, params.containsKey("arg"));
			assertTrue(params.containsKey("service"));
		}
		// A service equal to the session's own service is removed from the parameters.
		MockHttpServletRequest request = login("GET", "localhost", "127.0.0.1", "service", "LDAP");
		request.setCookies(new Cookie("iPlanetDirectoryPro", ac.getSessionID().toString()));
		assertFalse(params(filter, request).containsKey("service"));

		// Without a Service property in the session, getService finds no service.
		InternalSession.get(ac.getSessionID()).getProperties().remove("Service");
		request = login("GET", "localhost", "127.0.0.1");
		request.setCookies(new Cookie("iPlanetDirectoryPro", ac.getSessionID().toString()));
		assertNull(UIRequestWrapper.getService(request));
	}

	/** The auth cookie of a login in progress is hidden when the service changes or the login timed out. */
	@Test
	public void authCookieHidden() throws Exception {
		// AMAuthCookie carries the id of a login still in progress.
		AuthContextLocal ac = new AuthContextLocal("ldap", "clients", "/ok", "/fail");
		UIFilter filter = filter();
		Cookie cookie = new Cookie("AMAuthCookie", ac.getSessionID().toString());
		MockHttpServletRequest same = login("GET", "localhost", "127.0.0.1", "service", "LDAP");
		same.setCookies(cookie);
		// The cookie stays while the service is unchanged and is hidden when another service is
		// asked for.
		assertEquals(1, new UIRequestWrapper(filter, same).getCookies().length);
		MockHttpServletRequest changed = login("GET", "localhost", "127.0.0.1", "service", "otp");
		changed.setCookies(cookie);
		assertEquals(0, new UIRequestWrapper(filter, changed).getCookies().length);
		// A maximum idle time of -1 minutes makes the login in progress count as timed out: only
		// the auth cookie is hidden and session.timeout is set on the request; the finally block
		// removes the property so later tests see the default.
		System.setProperty("com.meltatra.am.session.maxIdleMinutes", "-1");
		try {
			MockHttpServletRequest timedOut = login("GET", "localhost", "127.0.0.1");
			timedOut.setCookies(cookie, new Cookie("amlbcookie", "01"));
			assertEquals("amlbcookie", new UIRequestWrapper(filter, timedOut).getCookies()[0].getName());
			assertEquals(1, new UIRequestWrapper(filter, timedOut).getCookies().length);
			assertEquals(true, timedOut.getAttribute("session.timeout"));
		} finally {
			System.clearProperty("com.meltatra.am.session.maxIdleMinutes");
		}
	}

	@Test
	public void safeUrls() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setServerName("sso.example.ru");
		// Paths and bare relative names pass unchanged, and the host compares without case.
		assertEquals("/oauthselfcare?a=1", XSSRequestWrapper.getSafeURL(request, "test", "/oauthselfcare?a=1"));
		assertEquals("Login", XSSRequestWrapper.getSafeURL(request, "test", "Login"));
		assertEquals("https://SSO.example.ru/x", XSSRequestWrapper.getSafeURL(request, "test", "https://SSO.example.ru/x"));
		// Another host, a scheme-relative //, a javascript: URL and any scheme other than http or
		// https all give null.
		assertNull(XSSRequestWrapper.getSafeURL(request, "test", "http://evil.example/x"));
		assertNull(XSSRequestWrapper.getSafeURL(request, "test", "//evil.example/x"));
		assertNull(XSSRequestWrapper.getSafeURL(request, "test", "javascript:alert(1)"));
		assertNull(XSSRequestWrapper.getSafeURL(request, "test", "ftp://sso.example.ru/x"));
	}

	static MockHttpServletResponse redirect(UIFilter filter, MockHttpServletRequest request, String location) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		new UIResponseWrapper(filter, request, response).sendRedirect(location);
		return response;
	}

	@Test
	public void redirectPage() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setServerName("sso.example.ru");
		request.setContextPath("/sso");
		// The Location header keeps the target as given, the link escapes & as &amp;, and the
		// script string escapes / and ' with backslashes.
		MockHttpServletResponse res = redirect(filter(), request, "/sso/x?a=1&b='2'");
		assertEquals(302, res.getStatus());
		assertEquals("/sso/x?a=1&b='2'", res.getHeader("Location"));
		assertTrue(res.getContentAsString().contains("<a href=\"/sso/x?a=1&amp;b='2'\">"));
		assertTrue(res.getContentAsString().contains("location.href=\"\\/sso\\/x?a=1&b=\\'2\\'\";"));
		// An unsafe target is replaced by the context path.
		assertEquals("/sso", redirect(filter(), request, "http://evil.example/").getHeader("Location"));

		// With client302 an ordinary target gets a 200 page in place of a 302, while a cdcservlet
		// target still gets a 302.
		UIFilter client302 = filter("client302", "true");
		assertEquals(200, redirect(client302, request, "/sso/x").getStatus());
		assertEquals(302, redirect(client302, request, "/sso/cdcservlet?x").getStatus());
		// The SafeURL.ignore attribute lets a foreign target through unchanged.
		request.setAttribute("SafeURL.ignore", true);
		assertEquals("http://evil.example/", redirect(client302, request, "http://evil.example/").getHeader("Location"));
	}
}
