/* Stand-in for the OpenAM server's API: the authentication service. */
package com.sun.identity.authentication.service;

import com.meltatra.am.util.SystemProperties;
import com.meltatra.dpro.session.SessionID;
import com.meltatra.dpro.session.service.InternalSession;

import javax.servlet.ServletContext;

public class AuthD {
	static final AuthD auth = new AuthD();
	ServletContext servletContext;

	public static AuthD getAuth() {
		return auth;
	}

	public static InternalSession getSession(SessionID sid) {
		return InternalSession.get(sid);
	}

	public String getPlatformLocale() {
		return SystemProperties.get("com.meltatra.am.locale", "ru_RU");
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	/** Set by the login page when the web application starts. */
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
}
