/* Stand-in for the OpenAM server's API: the decisions for a resource, by action. */
package com.sun.identity.policy;

import java.util.HashMap;
import java.util.Map;

public class PolicyDecision {
	final Map<String, ActionDecision> actionDecisions = new HashMap<String, ActionDecision>();

	public Map<String, ActionDecision> getActionDecisions() {
		return actionDecisions;
	}

	public String toString() {
		return actionDecisions.values().toString();
	}
}
