/* Stand-in for the OpenAM server's API. */
package com.sun.identity.authentication.client;

import com.sun.identity.authentication.service.AuthUtils;

public class AuthClientUtils {

	public static String getAuthCookieName() {
		return AuthUtils.getAuthCookieName();
	}
}
