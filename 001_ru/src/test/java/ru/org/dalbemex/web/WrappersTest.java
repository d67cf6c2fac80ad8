/*
 * Unit tests for the login-page wrappers, run on Spring mock requests and responses instead of a
 * live server. Each test wraps a fresh mock and checks two things: what the wrapper reports, and
 * the attributes it writes back onto the wrapped request, which is how failure details are handed
 * on. Two tests touch shared state: the view-bean test runs a real AuthContextLocal login attempt,
 * and the FQDN test sets a JVM-wide system property that stays set afterwards.
 */
package ru.org.dalbemex.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.identity.authentication.UI.LoginViewBean;
import com.sun.identity.authentication.server.AuthContextLocal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.servlet.http.Cookie;

import org.forgerock.openam.authentication.service.protocol.RemoteHttpServletResponse;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import ru.org.dalbemex.servlets.RequestWrapperFQDN;

/**
 * The login-page wrappers.
 */
public class WrappersTest {

	@Test
	public void loginFailedRequestWithService() {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/UI/Login");
		request.setParameter("org", "clients");
		request.setParameter("IDToken1", "ivanov");
		request.setParameter("IDButton", "Войти");
		request.setParameter("goto", "/x");
		// The second argument is the service name. getParameter("SERVICE") finds it, yet the name
		// list below spells it "service".
		LoginFailedRequestWrapper wrapper = new LoginFailedRequestWrapper(request, "otp");
		// The wrapper reports GET whatever method the wrapped request had.
		assertEquals("GET", wrapper.getMethod());
		assertEquals("otp", wrapper.getParameter("SERVICE"));
		assertEquals("clients", wrapper.getParameter("org"));
		// A TreeSet sorts the names, so the check does not depend on enumeration order. IDToken1
		// and IDButton are gone; only goto, org and service remain.
		assertEquals(Arrays.asList("goto", "org", "service"), new ArrayList<Object>(new TreeSet<Object>(Collections.list(wrapper.getParameterNames()))));
		// The dropped user name is still kept on the wrapped request, under the wrapper's class
		// name plus ".IDToken1".
		assertEquals("ivanov", request.getAttribute(LoginFailedRequestWrapper.class.getName() + ".IDToken1"));
	}

	@Test
	public void loginFailedRequestFromViewBean() {
		// A wrong password is submitted first, so the context carries a login error for the view
		// bean to expose.
		AuthContextLocal ac = new AuthContextLocal("ldap", "clients", "/ok", "/fail");
		javax.security.auth.callback.Callback[] callbacks = ac.getRequirements(false);
		((NameCallback) callbacks[0]).setName("ivanov");
		((PasswordCallback) callbacks[1]).setPassword("wrong".toCharArray());
		ac.submitRequirements(callbacks, "127.0.0.1");
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/UI/Login");
		// Building the wrapper from a view bean copies the error code, the message and the login
		// exception onto the request. Each goes under prefix.Class.method.
		LoginFailedRequestWrapper wrapper = new LoginFailedRequestWrapper(request, new LoginViewBean(ac));
		String prefix = LoginFailedRequestWrapper.class.getName();
		assertEquals("102", request.getAttribute(prefix + ".LoginState.getErrorCode"));
		assertEquals("Неверное имя пользователя или пароль", request.getAttribute(prefix + ".LoginState.getErrorMessage"));
		assertEquals(ac.getLoginException(), request.getAttribute(prefix + ".AuthContextLocal.getLoginException"));
		// service and org come from the index name and organization the context was built with.
		assertEquals("ldap", wrapper.getParameter("service"));
		assertEquals("clients", wrapper.getParameter("org"));
		// With a null context, service is null rather than an exception.
		assertNull(new LoginFailedRequestWrapper(request, new LoginViewBean(null)).getParameter("service"));
	}

	@Test
	public void loginFailedResponseKeepsError() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		MockHttpServletResponse response = new MockHttpServletResponse();
		// sendError on the wrapper stores status and message in the standard servlet error
		// attributes instead of sending them, so the mock response keeps its default 200.
		new LoginFailedResponseWrapper(request, response).sendError(406, "cookie required");
		assertEquals(406, request.getAttribute("javax.servlet.error.status_code"));
		assertEquals("cookie required", request.getAttribute("javax.servlet.error.message"));
		assertEquals(200, response.getStatus());
	}

	@Test
	public void sessionTimeoutHidesAuthCookies() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setCookies(new Cookie("amauthcookie", "1"), new Cookie("iPlanetDirectoryPro", "2"), new Cookie("amlbcookie", "01"));
		// Both authentication cookies are hidden and amlbcookie passes through. Building the
		// wrapper also sets session.timeout=true on the request.
		SessionTimeoutRequestWrapper wrapper = new SessionTimeoutRequestWrapper(request);
		assertEquals(true, request.getAttribute("session.timeout"));
		assertEquals(1, wrapper.getCookies().length);
		assertEquals("amlbcookie", wrapper.getCookies()[0].getName());
		// A request without cookies yields an empty array, not null.
		assertEquals(0, new SessionTimeoutRequestWrapper(new MockHttpServletRequest()).getCookies().length);
	}

	@Test
	public void fqdnFromProperty() {
		// The property is not cleared, so later tests in the same JVM still see it.
		System.setProperty("com.meltatra.am.server.host", "sso.example.ru");
		assertEquals("sso.example.ru", new RequestWrapperFQDN(new MockHttpServletRequest()).getServerName());
	}

	@Test
	public void replayCookies() {
		// Cookies and headers are recorded on a RemoteHttpServletResponse, then replayCookies
		// copies them to a second response.
		RemoteHttpServletResponse remote = new RemoteHttpServletResponse(new MockHttpServletResponse());
		Cookie cookie = new Cookie("iPlanetDirectoryPro", "sid");
		cookie.setDomain("example.ru");
		cookie.setPath("/");
		cookie.setMaxAge(60);
		remote.addCookie(cookie);
		remote.addHeader("Set-Cookie", "a=1");
		// Set-Cookie is added twice with the same value. The filtered assert expects exactly one
		// "a=1", so the duplicate must be collapsed.
		remote.addHeader("Set-Cookie", "a=1");
		remote.setHeader("X-Other", "x");
		MockHttpServletResponse to = new MockHttpServletResponse();
		UIResponseWrapper.replayCookies(remote, to);
		assertEquals("sid", to.getCookie("iPlanetDirectoryPro").getValue());
		assertEquals("example.ru", to.getCookie("iPlanetDirectoryPro").getDomain());
		// Domain and max age survive the replay along with the value.
		assertEquals(60, to.getCookie("iPlanetDirectoryPro").getMaxAge());
		assertArrayEquals(new Object[] { "a=1" }, to.getHeaders("Set-Cookie").stream().filter(h -> h.equals("a=1")).toArray());
		// Headers other than cookies are not replayed.
		assertNull(to.getHeader("X-Other"));
	}
}
