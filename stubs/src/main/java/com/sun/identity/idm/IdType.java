/* Stand-in for the OpenAM server's API. */
package com.sun.identity.idm;

public enum IdType {
	USER, GROUP;

	public String getName() {
		return name().toLowerCase();
	}
}
