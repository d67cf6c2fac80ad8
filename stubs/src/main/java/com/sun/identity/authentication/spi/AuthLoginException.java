/* Stand-in for the OpenAM server's API. */
package com.sun.identity.authentication.spi;

import javax.security.auth.login.LoginException;

/**
 * A login exception whose message is either the given text or the cause's string form, with that
 * cause attached.
 */
public class AuthLoginException extends LoginException {
	private static final long serialVersionUID = 1L;

	public AuthLoginException(String message) {
		super(message);
	}

	public AuthLoginException(Throwable cause) {
		super(String.valueOf(cause));
		initCause(cause);
	}
}
