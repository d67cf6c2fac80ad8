/* Stand-in for the OpenAM server's API: the in-memory store has no remote cache. */
package com.sun.identity.idm;

public class IdServicesFactory {
	static final IdServices local = new IdServices() {
	};

	public static IdServices getDataStoreServices() {
		return local;
	}
}
