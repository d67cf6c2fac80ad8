/* Stand-in for the OpenAM server's API: the administrator's token, for a valid in-memory session. */
package com.sun.identity.security;

import com.meltatra.dpro.session.service.InternalSession;
import com.meltatra.dpro.session.service.SessionState;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;
import com.sun.identity.sm.SMSEntry;

import java.security.PrivilegedAction;

public class AdminTokenAction implements PrivilegedAction<SSOToken> {
	static final AdminTokenAction instance = new AdminTokenAction();
	InternalSession session;

	public static AdminTokenAction getInstance() {
		return instance;
	}

	public synchronized SSOToken run() {
		if (InternalSession.get(session == null ? null : session.getID()) == null) {
			session = InternalSession.create();
			// The administrator is fixed as amadmin here, unlike OpenAM, which uses its configured
			// administrator.
			session.putProperty("Principal", "id=amadmin,ou=user," + SMSEntry.getRootSuffix());
			session.putProperty("UserToken", "amadmin");
			session.setState(SessionState.VALID);
		}
		try {
			return SSOTokenManager.getInstance().createSSOToken(session.getID().toString());
		} catch (SSOException e) {
			throw new IllegalStateException(e);
		}
	}
}
