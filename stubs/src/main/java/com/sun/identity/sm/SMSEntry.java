/* Stand-in for the OpenAM server's API: the directory's root suffix. */
package com.sun.identity.sm;

public class SMSEntry {

	public static String getRootSuffix() {
		return "dc=default";
	}
}
