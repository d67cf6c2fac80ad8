/*
 * Checks how ExceptionUtils turns a failure inside an authentication module into an
 * AuthLoginException, and the one-line text it builds for an exception.
 */
package ru.org.dalbemex.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.identity.authentication.server.AuthContextLocal;
import com.sun.identity.authentication.spi.AMLoginModule;
import com.sun.identity.authentication.spi.AuthLoginException;
import com.sun.identity.authentication.spi.MessageLoginException;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Errors of authentication modules.
 */
public class ExceptionUtilsTest {

	@Test
	public void authLoginException() {
		AuthContextLocal ac = new AuthContextLocal("ldap", "clients", "/ok", "/fail");
		MockHttpServletRequest json = new MockHttpServletRequest("POST", "/json/authenticate");
		IllegalStateException cause = new IllegalStateException("нет связи");
		// For a module serving the /json/authenticate path, a foreign cause becomes a
		// MessageLoginException whose message is toStringWithCause of that cause.
		AuthLoginException res = ExceptionUtils.getAuthLoginException(new AMLoginModule(json, ac.getSessionID().toString()), cause);
		assertTrue(res instanceof MessageLoginException);
		assertEquals(ExceptionUtils.toStringWithCause(cause), res.getMessage());
		// The same call stores the module's auth context on the request under the AuthContextLocal
		// class name.
		assertSame(ac, json.getAttribute(AuthContextLocal.class.getName()));

		AMLoginModule ui = new AMLoginModule(new MockHttpServletRequest("POST", "/UI/Login"), ac.getSessionID().toString());
		AuthLoginException own = new AuthLoginException("своя");
		// An AuthLoginException is returned as the same instance, while any other cause is wrapped
		// with the cause kept, also for a module without a request or session.
		assertSame(own, ExceptionUtils.getAuthLoginException(ui, own));
		assertSame(cause, ExceptionUtils.getAuthLoginException(ui, cause).getCause());
		assertSame(cause, ExceptionUtils.getAuthLoginException(new AMLoginModule(null, null), cause).getCause());
	}

	@Test
	public void toStringWithCause() {
		Exception e = new Exception("x");
		// The text is the exception's toString, then ": ", then its first stack frame; null gives
		// "null: ".
		assertEquals("java.lang.Exception: x: " + e.getStackTrace()[0], ExceptionUtils.toStringWithCause(e));
		assertEquals("null: ", ExceptionUtils.toStringWithCause(null));
	}
}
