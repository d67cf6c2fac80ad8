/*
 * Presents a request as if its session had ended: it sets the session.timeout attribute to true
 * and hides the authentication cookies from getCookies.
 */
package ru.org.dalbemex.web;

import com.sun.identity.authentication.service.AuthUtils;

import java.util.ArrayList;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.httpdump.Dump;

public class SessionTimeoutRequestWrapper extends HttpServletRequestWrapper {

	final static Logger logger = LoggerFactory.getLogger(SessionTimeoutRequestWrapper.class.getName());

	public SessionTimeoutRequestWrapper(HttpServletRequest request) {
		super(request);
		
		request.setAttribute("session.timeout", true);
	}
	Cookie[] cookies = null;
	
	@Override
	public Cookie[] getCookies() {
		// Filtered once and cached. Cookies matching either AuthUtils cookie name, ignoring case,
		// are dropped and logged, and a request with no cookies yields an empty array rather than
		// null.
		if (cookies == null) {
			Cookie[] cookiesParent = ((HttpServletRequest)getRequest()).getCookies();
			ArrayList<Cookie> cookiesRes = new ArrayList<Cookie>();
			if (cookiesParent != null)
				for(Cookie cookie : cookiesParent) {
					if (!cookie.getName().equalsIgnoreCase(AuthUtils.getAuthCookieName()) &&
						!cookie.getName().equalsIgnoreCase(AuthUtils.getCookieName())) {
						cookiesRes.add(cookie);
					} else
						logger.info("session timeout {}", cookie.getName());
				}
			cookies = cookiesRes.toArray(new Cookie[0]);
		}
		return cookies;
	}
	
	@Override
	public String toString() {
		return Dump.toString(getRequest());
	}	
}
