/* Stand-in for the OpenAM server's API: tokens for the in-memory sessions. */
package com.meltatra.sso;

import com.meltatra.am.util.SystemProperties;
import com.meltatra.dpro.session.Session;
import com.meltatra.dpro.session.SessionID;
import com.meltatra.dpro.session.service.InternalSession;
import com.meltatra.dpro.session.service.SessionState;
import com.meltatra.sso.providers.dpro.SSOTokenImpl;
import com.sun.identity.authentication.service.AuthUtils;
import com.sun.identity.shared.encode.CookieUtils;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

public class SSOTokenManager {
	static final SSOTokenManager instance = new SSOTokenManager();

	public static SSOTokenManager getInstance() {
		return instance;
	}

	/** The valid session named by the iPlanetDirectoryPro cookie, used from the request's address. */
	public SSOToken createSSOToken(HttpServletRequest request) throws SSOException {
		String sid = CookieUtils.getCookieValueFromReq(request, AuthUtils.getCookieName());
		if (sid == null)
			throw new SSOException("no session cookie");
		return createSSOToken(sid, request.getRemoteAddr());
	}

	/**
	 * Refused when the session is not valid, or, with com.meltatra.am.clientIPCheckEnabled, when
	 * the client's address is not the session's Host.
	 */
	public SSOToken createSSOToken(String sid, String clientIP) throws SSOException {
		SSOToken token = createSSOToken(sid);
		InternalSession session = InternalSession.get(new SessionID(sid));
		if (session.getState() != SessionState.VALID || session.isTimedOut())
			throw new SSOException("invalid session " + sid);
		if (SystemProperties.getAsBoolean("com.meltatra.am.clientIPCheckEnabled") && !Objects.equals(clientIP, session.getProperty("Host")))
			throw new SSOException("Invalid client IP address " + clientIP);
		session.touch();
		return token;
	}

	/** Any session that still exists, valid or not. */
	public SSOToken createSSOToken(String sid) throws SSOException {
		return new SSOTokenImpl(Session.getSession(new SessionID(sid)));
	}

	public boolean isValidToken(SSOToken token) {
		InternalSession session = InternalSession.get(token.getTokenID());
		return session != null && session.getState() == SessionState.VALID && !session.isTimedOut();
	}

	public void destroyToken(SSOToken token) throws SSOException {
		InternalSession session = InternalSession.get(token.getTokenID());
		if (session == null)
			throw new SSOException("no session " + token.getTokenID());
		session.destroy();
	}
}
