/* Stand-in for the OpenAM server's API: an authentication module, bound to its login's request. */
package com.sun.identity.authentication.spi;

import javax.servlet.http.HttpServletRequest;

public class AMLoginModule {
	final HttpServletRequest request;
	final String sessionId;

	public AMLoginModule(HttpServletRequest request, String sessionId) {
		this.request = request;
		this.sessionId = sessionId;
	}

	public HttpServletRequest getHttpServletRequest() {
		return request;
	}

	/** The id of the login's session, as the auth cookie carries it. */
	public String getSessionId() {
		return sessionId;
	}
}
