/*
 * Holds the callback array a client sends back for an authentication step.
 */
package ru.org.dalbemex.rest.data;

public class AuthContextInput {
	public Callback[] callbacks;

	public AuthContextInput() {
	}

	public AuthContextInput(Callback[] callbacks) {
		this.callbacks = callbacks;
	}
}
