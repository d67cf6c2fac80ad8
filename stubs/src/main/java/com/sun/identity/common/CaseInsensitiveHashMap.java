/* Stand-in for the OpenAM server's API: a map whose keys ignore case and keep their spelling. */
package com.sun.identity.common;

import java.util.Set;
import java.util.TreeMap;

@SuppressWarnings({ "rawtypes", "serial", "unchecked" })
public class CaseInsensitiveHashMap extends TreeMap {

	public CaseInsensitiveHashMap() {
		super(String.CASE_INSENSITIVE_ORDER);
	}

	public Set<String> keySet() {
		return super.keySet();
	}
}
