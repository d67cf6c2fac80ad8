/*
 * Adds policy authorization on top of Authentificate. A request proceeds only when its token is
 * valid and a policy evaluator grants the HTTP method on the full request URL, with the SOAPAction
 * header passed as an environment parameter. A denied but uncommitted response gets a 403, while
 * failed authentication has already been answered by On401.
 */
package ru.org.dalbemex.servlets;

import com.meltatra.am.util.SystemProperties;
import com.meltatra.sso.SSOToken;
import com.sun.identity.policy.ActionDecision;
import com.sun.identity.policy.PolicyDecision;
import com.sun.identity.policy.PolicyEvaluator;
import com.sun.identity.policy.client.PolicyEvaluatorFactory;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Authorize extends Authentificate {
	private static final long serialVersionUID = 2100035671607821018L;
	static final Logger logger = LoggerFactory.getLogger(Authorize.class.getName());

	static {
		// Runs once at class load and keeps any value already configured, defaulting the polling
		// interval to "1" and the cache mode to "self".
		SystemProperties.initializeProperties("com.sun.identity.agents.polling.interval",
				SystemProperties.get("com.sun.identity.agents.polling.interval", "1"));
		SystemProperties.initializeProperties("com.sun.identity.policy.client.cacheMode", SystemProperties
				.get("com.sun.identity.policy.client.cacheMode", "self"));
	}

	public static HashMap<String, Set<Object>> getEnvParamaters(HttpServletRequest req) {
		HashMap<String, Set<Object>> res = new HashMap<String, Set<Object>>();
		// The set always has exactly one element, which is null when the header is absent.
		res.put("SOAPAction", new HashSet<Object>(Arrays.asList(req.getHeader("SOAPAction"))));
		return res;
	}

	/**
	 * Returns true only when the decision for this method contains "allow". A deny is logged as a
	 * warning, and any thrown error is logged and also yields false.
	 */
	public static boolean allow(SSOToken token, String url, String method, HashMap<String, Set<Object>> params) {
		try {
			PolicyDecision policyDecision;
			try {
				PolicyEvaluator policyEvaluator = new PolicyEvaluator("/", "iPlanetAMWebAgentService");
				policyDecision = policyEvaluator.getPolicyDecision(token, url,
						new HashSet<String>(Arrays.asList(method)), params == null ? new HashMap<String, Set<Object>>(0)
								: params);
			} catch (NoClassDefFoundError e) {
				// fall back to the client-side policy evaluator when the server one is not on the classpath
				com.sun.identity.policy.client.PolicyEvaluator policyEvaluator = PolicyEvaluatorFactory.getInstance()
						.getPolicyEvaluator("iPlanetAMWebAgentService");
				policyDecision = policyEvaluator.getPolicyDecision(token, url,
						new HashSet<String>(Arrays.asList(method)), params == null ? new HashMap<String, Set<Object>>(0)
								: params);
			}

			if (logger.isDebugEnabled())
				logger.debug("decision: ({})", policyDecision.toString().replace("\n", ""));
			// Decisions are keyed by method name, for example "GET", matching the single action
			// requested above.
			ActionDecision actionDecision = (ActionDecision) policyDecision.getActionDecisions().get(method);
			if (actionDecision != null && actionDecision.getValues().contains("allow"))
				return true;
			logger.warn("deny ({}) to {} {}", token.getPrincipal(), method, url);
		} catch (Throwable e) {
			logger.error("policy error", e);
		}
		return false;
	}

	public boolean authorize(ServletRequest req, ServletResponse res) throws IOException {
		// Short-circuits, so policy is evaluated only after authentication succeeds.
		return authentificate(req, res) && allow(getToken(req), getRequestURL(req), ((HttpServletRequest) req).getMethod(),
				getEnvParamaters((HttpServletRequest) req));
	}

	public void On403(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		clearCache(res);
		((HttpServletResponse) res).sendError(HttpServletResponse.SC_FORBIDDEN, MessageFormat
				.format("policy denied {0} {1} {2}", getUserPrincipal(req), ((HttpServletRequest) req).getMethod(), getRequestURL(req)));
	}

	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		// The isCommitted check keeps a 403 from being written over the redirect or error On401
		// already sent.
		if (authorize(req, res))
			super.service(req, res);
		else if (!res.isCommitted())
			On403(req, res);
	}

}
