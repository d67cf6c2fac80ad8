/* Stand-in for the OpenAM server's API: the identity data store. */
package com.sun.identity.idm;

public interface IdServices {
}
