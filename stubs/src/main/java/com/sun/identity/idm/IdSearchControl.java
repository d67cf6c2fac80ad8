/* Stand-in for the OpenAM server's API: the limit and the AND conditions of a search. */
package com.sun.identity.idm;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class IdSearchControl {
	int maxResults = 0;
	Map<String, Set<String>> modifiers = Collections.emptyMap();

	/** Every attribute is kept by the in-memory store, so what is returned is not narrowed. */
	public void setAllReturnAttributes(boolean all) {
	}

	public void setReturnAttributes(Set<String> attributes) {
	}

	/** 0 or less: no limit. */
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	/** Each attribute must hold one of its given values. */
	public void setSearchModifiers(IdSearchOpModifier modifier, Map<String, Set<String>> avPairs) {
		this.modifiers = avPairs;
	}
}
