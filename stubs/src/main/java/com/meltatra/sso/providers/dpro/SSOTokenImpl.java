/* Stand-in for the OpenAM server's API: a token over the in-memory session it names. */
package com.meltatra.sso.providers.dpro;

import com.meltatra.dpro.session.Session;
import com.meltatra.dpro.session.SessionID;
import com.meltatra.dpro.session.service.InternalSession;
import com.meltatra.dpro.session.service.SessionState;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;

import java.security.Principal;

public class SSOTokenImpl implements SSOToken {
	private final Session session;

	public SSOTokenImpl(Session session) {
		this.session = session;
	}

	public SessionID getTokenID() {
		return session.getID();
	}

	InternalSession internal(boolean ignoreState) throws SSOException {
		InternalSession internal = InternalSession.get(session.getID());
		if (internal == null || !ignoreState && (internal.getState() != SessionState.VALID || internal.isTimedOut()))
			throw new SSOException("invalid session " + session.getID());
		return internal;
	}

	public Principal getPrincipal() throws SSOException {
		final String name = getProperty("Principal");
		return new Principal() {
			public String getName() {
				return name;
			}

			public String toString() {
				return name;
			}
		};
	}

	public String getProperty(String name) throws SSOException {
		return getProperty(name, false);
	}

	public String getProperty(String name, boolean ignoreState) throws SSOException {
		return internal(ignoreState).getProperty(name);
	}

	/**
	 * Any name may be set here, Principal and Host included; the real token refuses to change
	 * protected properties such as these.
	 */
	public void setProperty(String name, String value) throws SSOException {
		internal(false).putProperty(name, value);
	}

	public String toString() {
		return String.valueOf(session.getID());
	}
}
