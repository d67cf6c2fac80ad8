/* Stand-in for the OpenAM server's API: ties a login's auth context to its JAAS login context. */
package com.sun.identity.authentication.service;

import com.sun.identity.authentication.jaas.LoginContext;
import com.sun.identity.authentication.server.AuthContextLocal;

public class AMLoginContext {
	private final AuthContextLocal authContext;
	private final LoginContext jlc;

	public AMLoginContext(AuthContextLocal authContext, LoginContext jlc) {
		this.authContext = authContext;
		this.jlc = jlc;
	}
}
