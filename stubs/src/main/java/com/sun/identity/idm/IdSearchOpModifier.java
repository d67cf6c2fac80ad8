/* Stand-in for the OpenAM server's API. */
package com.sun.identity.idm;

public enum IdSearchOpModifier {
	AND
}
