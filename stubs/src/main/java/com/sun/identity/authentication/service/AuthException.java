/* Stand-in for the OpenAM server's API. */
package com.sun.identity.authentication.service;

public class AuthException extends Exception {
	private static final long serialVersionUID = 1L;

	public AuthException(String message) {
		super(message);
	}
}
