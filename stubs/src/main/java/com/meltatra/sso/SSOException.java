/* Stand-in for the OpenAM server's API. */
package com.meltatra.sso;

public class SSOException extends Exception {
	private static final long serialVersionUID = 1L;

	public SSOException(String message) {
		super(message);
	}
}
