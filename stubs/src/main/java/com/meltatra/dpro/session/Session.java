/* Stand-in for the OpenAM server's API: the client's view of an in-memory session. */
package com.meltatra.dpro.session;

import com.meltatra.dpro.session.service.InternalSession;
import com.meltatra.sso.SSOException;

import java.util.Map;

public class Session {
	private final SessionID sessionID;
	/** The live properties of the session. */
	private final Map<String, String> sessionProperties;

	Session(SessionID sessionID, Map<String, String> sessionProperties) {
		this.sessionID = sessionID;
		this.sessionProperties = sessionProperties;
	}

	public static Session getSession(SessionID sid) throws SSOException {
		InternalSession internal = InternalSession.get(sid);
		if (internal == null)
			throw new SSOException("session not found " + sid);
		return new Session(sid, internal.getProperties());
	}

	public SessionID getID() {
		return sessionID;
	}
}
