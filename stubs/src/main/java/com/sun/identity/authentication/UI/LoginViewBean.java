/* Stand-in for the OpenAM server's API: the login page's view of one login. */
package com.sun.identity.authentication.UI;

import com.sun.identity.authentication.server.AuthContextLocal;
import com.sun.identity.authentication.service.AuthUtils;

public class LoginViewBean {
	private final AuthContextLocal ac;

	public LoginViewBean(AuthContextLocal ac) {
		this.ac = ac;
	}

	/** The page template's path. */
	private String getFileName(String fileName) {
		return AuthUtils.templatePath + fileName;
	}
}
