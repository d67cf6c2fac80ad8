/* Stand-in for the OpenAM server's API. */
package com.sun.identity.shared.encode;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class CookieUtils {

	/** The value of the first cookie of that name, or null. */
	public static String getCookieValueFromReq(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null)
			for (Cookie cookie : cookies)
				if (cookie.getName().equals(name))
					return cookie.getValue();
		return null;
	}
}
