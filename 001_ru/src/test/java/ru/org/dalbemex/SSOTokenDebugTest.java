/*
 * Logs in a test account through a local auth context, sets a token property and checks that the
 * SSOTokenDebug text starts with the session id and then contains both the account's UserToken and
 * that property.
 */
package ru.org.dalbemex;

import static org.junit.Assert.assertTrue;

import com.meltatra.sso.SSOToken;
import com.meltatra.sso.providers.dpro.SSOTokenDebug;
import com.sun.identity.authentication.server.AuthContextLocal;

import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.junit.Test;

/**
 * A live token in readable form.
 */
public class SSOTokenDebugTest {

	@Test
	public void liveToken() throws Exception {
		AuthContextLocal ac = new AuthContextLocal("ldap", "clients", "/ok", "/fail");
		javax.security.auth.callback.Callback[] callbacks = ac.getRequirements(false);
		((NameCallback) callbacks[0]).setName("petrov");
		((PasswordCallback) callbacks[1]).setPassword("petrov123".toCharArray());
		ac.submitRequirements(callbacks, "127.0.0.1");
		SSOToken token = ac.getSSOToken();
		token.setProperty("am.protected.get", "00");
		String text = new SSOTokenDebug(token).toString();
		// The text has to open with token=(session id) followed by the session properties in
		// braces.
		assertTrue(text, text.startsWith("token=(" + ac.getSessionID() + ") session=({"));
		assertTrue(text, text.contains("UserToken=petrov") && text.contains("am.protected.get=00"));
	}
}
