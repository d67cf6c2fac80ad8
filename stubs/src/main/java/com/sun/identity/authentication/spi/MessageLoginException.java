/* Stand-in for the OpenAM server's API: a login error whose message is shown as it is. */
package com.sun.identity.authentication.spi;

public class MessageLoginException extends AuthLoginException {
	private static final long serialVersionUID = 1L;

	public MessageLoginException(String message) {
		super(message);
	}
}
