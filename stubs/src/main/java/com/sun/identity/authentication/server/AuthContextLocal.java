/*
 * Stand-in for the OpenAM server's API: a login in progress. It owns an INVALID session; a
 * password that matches the user's userPassword in the login's realm makes that session VALID.
 */
package com.sun.identity.authentication.server;

import com.meltatra.dpro.session.SessionID;
import com.meltatra.dpro.session.service.InternalSession;
import com.meltatra.dpro.session.service.SessionState;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;
import com.sun.identity.authentication.AuthContext;
import com.sun.identity.authentication.service.LoginState;
import com.sun.identity.authentication.spi.AuthLoginException;
import com.sun.identity.authentication.spi.PagePropertiesCallback;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.AMIdentityRepository;
import com.sun.identity.idm.IdSearchControl;
import com.sun.identity.idm.IdType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

public class AuthContextLocal {
	private boolean inSubmitRequirements = false;
	final LoginState loginState;
	final InternalSession session;
	final String successURL, failureURL;
	Callback[] requirements;
	AuthContext.Status status = AuthContext.Status.IN_PROGRESS;
	AuthLoginException loginException;

	/** Starts a login for the service (index name) in the org, in a new INVALID session. */
	public AuthContextLocal(String indexName, String orgName, String successURL, String failureURL) {
		loginState = new LoginState(indexName, orgName);
		this.successURL = successURL;
		this.failureURL = failureURL;
		// The same three callbacks for any service or org; the real class gets them from the login
		// modules configured for the chosen service.
		requirements = new Callback[] { new PagePropertiesCallback("DataStore", "Вход в систему", 120), new NameCallback("Пользователь"), new PasswordCallback("Пароль", false) };
		session = InternalSession.create();
		session.setAuthContext(this);
	}

	public SessionID getSessionID() {
		return session.getID();
	}

	public LoginState getLoginState() {
		return loginState;
	}

	/** Null when the login's session no longer exists. */
	public SSOToken getSSOToken() {
		try {
			return SSOTokenManager.getInstance().createSSOToken(session.getID().toString());
		} catch (SSOException e) {
			return null;
		}
	}

	/** With the page properties first; null once the login has ended. */
	public Callback[] getRequirements() {
		return requirements;
	}

	/** Without the page properties unless noFilter. */
	public Callback[] getRequirements(boolean noFilter) {
		if (requirements == null || noFilter)
			return requirements;
		List<Callback> filtered = new ArrayList<Callback>(Arrays.asList(requirements));
		filtered.removeIf(callback -> callback instanceof PagePropertiesCallback);
		return filtered.toArray(new Callback[0]);
	}

	/** Checks the name and password callbacks; host is the client's address for the session. */
	public void submitRequirements(Callback[] info, String host) {
		inSubmitRequirements = true;
		try {
			String name = null, password = null;
			for (Callback callback : info)
				if (callback instanceof NameCallback)
					name = ((NameCallback) callback).getName();
				else if (callback instanceof PasswordCallback && ((PasswordCallback) callback).getPassword() != null)
					password = new String(((PasswordCallback) callback).getPassword());
			IdSearchControl control = new IdSearchControl();
			control.setMaxResults(2);
			// No login module runs here: the name is searched in the realm and the password is
			// compared with the user's userPassword values, as is or after {CLEAR}. A name with *
			// or with two matches fails, unlike the real class, which runs the configured modules.
			Set<AMIdentity> found = name == null || password == null || name.contains("*") ? null
					: new AMIdentityRepository(null, loginState.getRealm()).searchIdentities(IdType.USER, name, control).getSearchResults();
			if (found != null && found.size() == 1) {
				AMIdentity user = found.iterator().next();
				Set<String> passwords = user.getAttribute("userPassword");
				if (passwords.contains(password) || passwords.contains("{CLEAR}" + password)) {
					succeed(user, host);
					return;
				}
			}
			fail("102", "Неверное имя пользователя или пароль", "login_failed_template.jsp");
		} catch (Exception e) {
			fail("100", e.toString(), "login_failed_template.jsp");
		} finally {
			inSubmitRequirements = false;
		}
	}

	void succeed(AMIdentity user, String host) {
		loginState.succeed(user);
		session.putProperty("Principal", user.getUniversalId());
		session.putProperty("UserToken", user.getName());
		session.putProperty("Service", loginState.getIndexName());
		session.putProperty("Organization", loginState.getRealm());
		session.putProperty("Host", host);
		session.setState(SessionState.VALID);
		session.touch();
		status = AuthContext.Status.SUCCESS;
		requirements = null;
	}

	void fail(String code, String message, String template) {
		loginState.fail(code, message, template);
		status = AuthContext.Status.FAILED;
		requirements = null;
		loginException = new AuthLoginException(message);
	}

	public AuthContext.Status getStatus() {
		return status;
	}

	public String getErrorCode() {
		return loginState.getErrorCode();
	}

	public String getErrorMessage() {
		return loginState.getErrorMessage();
	}

	public AuthLoginException getLoginException() {
		return loginException;
	}

	public String getSuccessURL() {
		return successURL;
	}

	public String getFailureURL() {
		return failureURL;
	}

	/**
	 * Always null, as this stub never locks an account; the real class gives a lockout message
	 * when one applies.
	 */
	public String getLockoutMsg() {
		return null;
	}
}
