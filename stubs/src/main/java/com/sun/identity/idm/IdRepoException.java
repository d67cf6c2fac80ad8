/* Stand-in for the OpenAM server's API. */
package com.sun.identity.idm;

public class IdRepoException extends Exception {
	private static final long serialVersionUID = 1L;

	public IdRepoException(String message) {
		super(message);
	}
}
