/*
 * Checks the REST view of authentication built by AuthContextOutput for a fresh, a failed and a
 * successful login, the conversion of JAAS callbacks by Callback.get, and the text of Status.
 */
package ru.org.dalbemex.rest.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.meltatra.dpro.session.service.InternalSession;
import com.sun.identity.authentication.server.AuthContextLocal;
import com.sun.identity.authentication.spi.PagePropertiesCallback;
import com.sun.identity.authentication.spi.RedirectCallback;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.junit.Test;

/**
 * The REST authentication data of a login in progress in the stand-in.
 */
public class AuthContextOutputTest {

	/**
	 * Answers the first two callbacks, name and then password, and submits them from the loopback
	 * address.
	 */
	static AuthContextLocal login(String user, String password) {
		AuthContextLocal ac = new AuthContextLocal("ldap", "clients", "/ok", "/fail");
		javax.security.auth.callback.Callback[] callbacks = ac.getRequirements(false);
		((NameCallback) callbacks[0]).setName(user);
		((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
		ac.submitRequirements(callbacks, "127.0.0.1");
		return ac;
	}

	@Test
	public void loginInProgressAndItsEnd() {
		// A fresh context is in progress with two callbacks, with header, module and timeout taken
		// from the module setup, and has no redirect URL yet.
		AuthContextOutput output = new AuthContextOutput(new AuthContextLocal("ldap", "clients", "/ok", "/fail"));
		assertEquals("Вход в систему", output.header);
		assertEquals("DataStore", output.module);
		assertEquals(Integer.valueOf(120), output.timeout);
		assertEquals(2, output.callbacks.length);
		assertEquals("Пользователь", output.callbacks[0].prompt);
		assertEquals("IN_PROGRESS", output.status);
		assertNull(output.redirectURL);

		// A wrong password ends as FAILED with code 102, the failure URL, the exception's class
		// name as type, and no session kept.
		AuthContextLocal failed = login("ivanov", "wrong");
		output = new AuthContextOutput(failed);
		assertEquals("FAILED", output.status);
		assertEquals("102", output.error_code);
		assertEquals("Неверное имя пользователя или пароль", output.error_message);
		assertEquals("com.sun.identity.authentication.spi.AuthLoginException", output.error_type);
		assertEquals("/fail", output.redirectURL);
		assertNull(InternalSession.get(failed.getSessionID()));

		// Correct credentials give SUCCESS with the success URL and a live session.
		AuthContextLocal success = login("ivanov", "ivanov123");
		output = new AuthContextOutput(success);
		assertEquals("SUCCESS", output.status);
		assertEquals("/ok", output.redirectURL);
		assertNotNull(InternalSession.get(success.getSessionID()));
	}

	@Test
	public void callbacks() {
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put("a", "b c");
		data.put("d", "е");
		NameCallback name = new NameCallback("Имя", "гость");
		Callback[] res = Callback.get(new javax.security.auth.callback.Callback[] { new RedirectCallback("http://idp/x", data), name,
				new ConfirmationCallback("Да?", ConfirmationCallback.INFORMATION, new String[] { "да", "нет" }, 0), new PasswordCallback("Пароль", false) });
		// A redirect callback becomes its URL with the data appended as a form-encoded query,
		// where a space becomes +, and is flagged as a redirect.
		assertEquals("http://idp/x?a=b+c&d=%D0%B5", res[0].value);
		assertEquals(Boolean.TRUE, res[0].redirect);
		// A name callback shows its default until a name is set; the value is read at conversion
		// time.
		assertEquals("гость", res[1].value);
		name.setName("иван");
		assertEquals("иван", Callback.get(new javax.security.auth.callback.Callback[] { name })[0].value);
		// A confirmation callback carries its options array.
		assertEquals(2, ((String[]) res[2].value).length);
		// A password callback never carries a value.
		assertNull(res[3].value);
		// A null array gives null, and a callback type with no mapping throws a RuntimeException.
		assertNull(Callback.get(null));
		try {
			Callback.get(new javax.security.auth.callback.Callback[] { new PagePropertiesCallback("m", "h", 1) });
			fail();
		} catch (RuntimeException e) {
		}
	}

	@Test
	public void statusText() {
		Status status = new Status();
		status.maxIdleTimeout = 30L;
		// Status fields that were never set print as -1.
		assertEquals("maxIdleTimeout=(30) idleTimeLeft=(-1) maxSessionTime=(-1) sessionTimeLeft=(-1) TimeLeft=(-1)", status.toString());
	}
}
