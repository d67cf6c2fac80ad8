/* Stand-in for the OpenAM server's API. */
package com.sun.identity.idm;

import java.util.Set;

public class IdSearchResults {
	final Set<AMIdentity> results;

	IdSearchResults(Set<AMIdentity> results) {
		this.results = results;
	}

	public Set<AMIdentity> getSearchResults() {
		return results;
	}
}
