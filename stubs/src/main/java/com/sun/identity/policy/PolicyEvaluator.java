/*
 * Stand-in for the OpenAM server's API: decides per HTTP method from the seed's policy lines
 * "policy|PATH-PREFIX|METHODS|USERS-OR-GROUPS": allow when a rule for the URL's path and the
 * method names the token's user or a group holding him, deny when such rules exist but none
 * names him, and no decision when no rule covers the URL and method.
 */
package com.sun.identity.policy;

import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.AMIdentityRepository;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdSearchControl;
import com.sun.identity.idm.IdType;
import com.sun.identity.idm.IdUtils;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PolicyEvaluator {
	/** The seed's lines, read once. */
	static final List<String[]> seed = AMIdentityRepository.seed();

	public PolicyEvaluator(String orgName, String serviceName) {
	}

	public PolicyDecision getPolicyDecision(SSOToken token, String resource, Set<String> actions, Map<String, Set<Object>> env) throws SSOException, IdRepoException {
		AMIdentity user = IdUtils.getIdentity(token);
		String path = URI.create(resource).getPath();
		PolicyDecision decision = new PolicyDecision();
		for (String[] rule : seed) {
			if (rule.length < 4 || !"policy".equals(rule[0]) || path == null || !path.startsWith(rule[1]))
				continue;
			for (String action : actions)
				if (Arrays.asList(rule[2].split(",")).contains(action)) {
					boolean allow = allows(rule[3].split(","), user) || decision.actionDecisions.containsKey(action) && decision.actionDecisions.get(action).getValues().contains("allow");
					decision.actionDecisions.put(action, new ActionDecision(action, Collections.singleton(allow ? "allow" : "deny")));
				}
		}
		return decision;
	}

	static boolean allows(String[] subjects, AMIdentity user) throws SSOException, IdRepoException {
		for (String subject : subjects) {
			if (subject.equalsIgnoreCase(user.getName()))
				return true;
			IdSearchControl control = new IdSearchControl();
			for (AMIdentity group : new AMIdentityRepository(null, user.getRealm()).searchIdentities(IdType.GROUP, subject, control).getSearchResults())
				if (group.getMembers(IdType.USER).contains(user))
					return true;
		}
		return false;
	}
}
