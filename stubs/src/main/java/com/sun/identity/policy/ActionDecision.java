/* Stand-in for the OpenAM server's API: the values decided for one action. */
package com.sun.identity.policy;

import java.util.Set;

public class ActionDecision {
	final String actionName;
	final Set<String> values;

	public ActionDecision(String actionName, Set<String> values) {
		this.actionName = actionName;
		this.values = values;
	}

	public Set<String> getValues() {
		return values;
	}

	public String toString() {
		return actionName + "=" + values;
	}
}
