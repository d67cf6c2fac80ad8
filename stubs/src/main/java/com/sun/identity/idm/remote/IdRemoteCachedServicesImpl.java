/* Stand-in for the OpenAM server's API: the cached remote store, which the stand-in never uses. */
package com.sun.identity.idm.remote;

import com.sun.identity.idm.IdServices;

import java.util.Set;

public class IdRemoteCachedServicesImpl implements IdServices {

	public void dirtyCache(String universalId, int type, boolean cacheNotification, boolean idDeleted, Set<String> attrNames) {
	}
}
