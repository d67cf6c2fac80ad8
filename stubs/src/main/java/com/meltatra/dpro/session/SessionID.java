/* Stand-in for the OpenAM server's API: a session id, "<random>@<server id>". */
package com.meltatra.dpro.session;

import com.sun.identity.authentication.service.AuthUtils;
import com.sun.identity.shared.encode.CookieUtils;

import javax.servlet.http.HttpServletRequest;

public class SessionID {
	final String id;

	public SessionID(String id) {
		this.id = id;
	}

	/** The session named by the request's iPlanetDirectoryPro cookie. */
	public SessionID(HttpServletRequest request) {
		this(CookieUtils.getCookieValueFromReq(request, AuthUtils.getCookieName()));
	}

	public String getSessionServerID() {
		return id == null || id.indexOf('@') < 0 ? null : id.substring(id.lastIndexOf('@') + 1);
	}

	public String toString() {
		return id;
	}

	public boolean equals(Object o) {
		return o instanceof SessionID && String.valueOf(id).equals(String.valueOf(((SessionID) o).id));
	}

	public int hashCode() {
		return String.valueOf(id).hashCode();
	}
}
