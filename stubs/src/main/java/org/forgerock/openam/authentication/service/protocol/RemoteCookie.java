/* Stand-in for the OpenAM server's API: a cookie set on a remote response. */
package org.forgerock.openam.authentication.service.protocol;

import javax.servlet.http.Cookie;

public class RemoteCookie extends Cookie {
	private static final long serialVersionUID = 1L;

	public RemoteCookie(Cookie cookie) {
		super(cookie.getName(), cookie.getValue());
		setComment(cookie.getComment());
		if (cookie.getDomain() != null)
			setDomain(cookie.getDomain());
		setMaxAge(cookie.getMaxAge());
		setPath(cookie.getPath());
		setSecure(cookie.getSecure());
		setVersion(cookie.getVersion());
	}
}
