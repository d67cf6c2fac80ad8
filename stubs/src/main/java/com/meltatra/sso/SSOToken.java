/* Stand-in for the OpenAM server's API: a handle on one session. */
package com.meltatra.sso;

import com.meltatra.dpro.session.SessionID;

import java.security.Principal;

public interface SSOToken {

	SessionID getTokenID();

	Principal getPrincipal() throws SSOException;

	String getProperty(String name) throws SSOException;

	/** With ignoreState the property is read from a session that is not valid (yet). */
	String getProperty(String name, boolean ignoreState) throws SSOException;

	void setProperty(String name, String value) throws SSOException;
}
