/* Stand-in for the OpenAM server's API. */
package com.sun.identity.authentication;

public class AuthContext {

	/** The state of a login. */
	public enum Status {
		IN_PROGRESS, SUCCESS, FAILED
	}
}
