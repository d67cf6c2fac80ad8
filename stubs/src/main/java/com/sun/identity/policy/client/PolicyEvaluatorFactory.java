/* Stand-in for the OpenAM server's API. */
package com.sun.identity.policy.client;

public class PolicyEvaluatorFactory {
	static final PolicyEvaluatorFactory instance = new PolicyEvaluatorFactory();

	public static PolicyEvaluatorFactory getInstance() {
		return instance;
	}

	public PolicyEvaluator getPolicyEvaluator(String serviceName) {
		return new PolicyEvaluator(serviceName);
	}
}
