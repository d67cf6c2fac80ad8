/* Stand-in for the OpenAM server's API: cookie names, logins by session id, template paths. */
package com.sun.identity.authentication.service;

import com.meltatra.dpro.session.SessionID;
import com.meltatra.dpro.session.service.InternalSession;
import com.sun.identity.authentication.server.AuthContextLocal;
import com.sun.identity.common.DNUtils;
import com.sun.identity.shared.encode.CookieUtils;
import com.sun.identity.sm.SMSEntry;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

public class AuthUtils {
	public static final String templatePath = "/config/auth/";

	/** Names a login in progress. */
	public static String getAuthCookieName() {
		return "AMAuthCookie";
	}

	/** Names a valid session. */
	public static String getCookieName() {
		return "iPlanetDirectoryPro";
	}

	public static String getlbCookieName() {
		return "amlbcookie";
	}

	public static String getAuthCookieValue(HttpServletRequest request) {
		return CookieUtils.getCookieValueFromReq(request, getAuthCookieName());
	}

	/** The login of the session with that id; null when there is none. */
	public static AuthContextLocal getAuthContext(HttpServletRequest request, String sid) throws AuthException {
		InternalSession session = AuthD.getSession(new SessionID(sid));
		return session == null ? null : session.getAuthContext();
	}

	public static void destroySession(AuthContextLocal authContext) {
		InternalSession session = AuthD.getSession(authContext.getSessionID());
		if (session != null)
			session.destroy();
	}

	public static SessionID getSessionIDFromRequest(HttpServletRequest request) {
		String sid = getAuthCookieValue(request);
		return sid == null ? null : new SessionID(sid);
	}

	public static String getIndexName(AuthContextLocal authContext) {
		return authContext.getLoginState().getIndexName();
	}

	public static String getClientType(HttpServletRequest request) {
		return "genericHTML";
	}

	public static String getFilePath(String clientType) {
		return "html";
	}

	/** The first value of each parameter. */
	public static Hashtable<String, String> parseRequestParameters(HttpServletRequest request) {
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			if (request.getParameter(name) != null)
				parameters.put(name, request.getParameter(name));
		}
		return parameters;
	}

	/** The DN of the org parameter's realm: "clients" gives "o=clients,dc=default". */
	public static String getDomainNameByRequest(HttpServletRequest request, Hashtable<String, String> parameters) {
		String org = parameters.get("org");
		return org == null || org.replace("/", "").isEmpty() ? SMSEntry.getRootSuffix() : "o=" + org.replaceAll("^/+", "").replace("/", ",o=") + "," + SMSEntry.getRootSuffix();
	}

	/** "" for the root, otherwise "/" and the org's name. */
	public static String getOrgFilePath(String orgDN) {
		return orgDN == null || orgDN.equalsIgnoreCase(SMSEntry.getRootSuffix()) ? "" : "/" + DNUtils.DNtoName(orgDN);
	}
}
