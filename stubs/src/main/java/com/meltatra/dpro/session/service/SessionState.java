/* Stand-in for the OpenAM server's API: INVALID while a login is in progress, VALID after it. */
package com.meltatra.dpro.session.service;

public enum SessionState {
	INVALID, VALID, DESTROYED
}
