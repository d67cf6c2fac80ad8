/*
 * Turns exceptions raised inside a login module into an AuthLoginException whose form depends on
 * the request path. It also makes sure the module's auth context is cached on the request.
 */
package ru.org.dalbemex.exceptions;

import com.sun.identity.authentication.service.AuthException;
import com.sun.identity.authentication.spi.AMLoginModule;
import com.sun.identity.authentication.spi.AuthLoginException;
import com.sun.identity.authentication.spi.MessageLoginException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

import ru.org.dalbemex.web.UIRequestWrapper;

public class ExceptionUtils {
	public static String toStringWithCause(Throwable ex) {
		// Gives the exception text plus its top stack frame, e.g.
		// "java.lang.IllegalStateException: bad: Foo.bar(Foo.java:10)"; a null argument gives
		// "null: ".
		return String.valueOf(ex) + ": "
				+ ((ex != null) && (ex.getStackTrace().length > 0) ? ex.getStackTrace()[0].toString() : "");
	}

	public static AuthLoginException getAuthLoginException(AMLoginModule lm, Exception ex) {
		HttpServletRequest request = lm.getHttpServletRequest();
		if (request != null ) {
			try {
				// Caches the module's context only when the request has none yet; an AuthException
				// here is ignored so the conversion still happens.
				if (UIRequestWrapper.getAuthContextLocal(request) == null) {
					UIRequestWrapper.saveAuthContextLocalToCache(request, UIRequestWrapper.getAuthContextLocal(lm));
				}
			} catch (AuthException e) { }
		}
		// Requests ending in /json/authenticate get a MessageLoginException carrying the flattened
		// text; all others get ex itself if it is already an AuthLoginException, otherwise a
		// wrapper.
		if (request != null && StringUtils.endsWith(request.getRequestURI(), "/json/authenticate")) {
			return new MessageLoginException(toStringWithCause(ex));
		}
		else {
			if (ex instanceof AuthLoginException){
				return (AuthLoginException)ex;
			}
			else {
				return new AuthLoginException (ex);
			}
		}
	}
}
