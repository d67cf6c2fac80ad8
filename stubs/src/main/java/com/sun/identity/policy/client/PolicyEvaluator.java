/* Stand-in for the OpenAM server's API: the client's evaluator asks the server's one. */
package com.sun.identity.policy.client;

import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.policy.PolicyDecision;

import java.util.Map;
import java.util.Set;

public class PolicyEvaluator {
	final com.sun.identity.policy.PolicyEvaluator server;

	PolicyEvaluator(String serviceName) {
		server = new com.sun.identity.policy.PolicyEvaluator("/", serviceName);
	}

	public PolicyDecision getPolicyDecision(SSOToken token, String resource, Set<String> actions, Map<String, Set<Object>> env) throws SSOException, IdRepoException {
		// Evaluated in process here, unlike OpenAM's client, which asks the server remotely.
		return server.getPolicyDecision(token, resource, actions, env);
	}
}
