/* Stand-in for the OpenAM server's API. */
package com.sun.identity.common;

public class DNUtils {

	/** The value of the first part of a DN: "o=clients,dc=default" gives "clients". */
	public static String DNtoName(String dn) {
		if (dn == null || dn.indexOf('=') < 0)
			return null;
		return dn.split(",")[0].split("=", 2)[1].trim();
	}
}
