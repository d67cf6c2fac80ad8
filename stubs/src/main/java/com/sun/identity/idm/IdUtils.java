/* Stand-in for the OpenAM server's API. */
package com.sun.identity.idm;

import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;

public class IdUtils {

	/** The identity that signed in with the token; its Principal is the universal id. */
	public static AMIdentity getIdentity(SSOToken token) throws IdRepoException, SSOException {
		return getIdentity(token, token.getPrincipal().getName());
	}

	public static AMIdentity getIdentity(SSOToken token, String universalId) throws IdRepoException {
		return new AMIdentity(token, universalId);
	}
}
