/*
 * Lets servlet requests through only with a valid SSO token and redirects other callers to a login
 * URL. getToken resolves the token once per request, first from the request itself and then from
 * Bearer entries in the Authorization header. It caches the token, a token set, any error and a
 * fallback "bad" token as request attributes. Most helpers call getToken themselves, so they can
 * be used in any order. service runs authentificate before delegating, and subclasses must
 * override getLoginURL.
 */
package ru.org.dalbemex.servlets;

import com.meltatra.dpro.session.Session;
import com.meltatra.dpro.session.SessionID;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.geo.Client;
import ru.org.dalbemex.web.UIRequestWrapper;

public class Authentificate extends BaseServlet {
	private static final long serialVersionUID = 1L;
	static final Logger logger = LoggerFactory.getLogger(Authentificate.class.getName());

	/**
	 * This base version always throws, so On401 answers with a plain 401 error unless a subclass
	 * supplies a login URL.
	 */
	public String getLoginURL(ServletRequest req) {
		throw new RuntimeException("need ovveride: public String getLoginURL(ServletRequest req)");
	}

	/**
	 * Rebuilds the full URL with its query string; for example, "/app/x" with query "a=1" gives
	 * "/app/x?a=1".
	 */
	public static String getRequestURL(ServletRequest req) {
		return ((HttpServletRequest) req).getRequestURL().toString()
				+ (((HttpServletRequest) req).getQueryString() == null ? ""
						: "?" + ((HttpServletRequest) req).getQueryString());
	}

	/**
	 * Lazily creates a per-request set stored as an attribute. Every token passed to setToken is
	 * added, so the set holds several tokens when the header lists several Bearer values.
	 */
	static public Set<SSOToken> getTokens(ServletRequest req) {
		@SuppressWarnings("unchecked")
		Set<SSOToken> tokens = (Set<SSOToken>) req.getAttribute(SSOToken.class.getName().concat(".set"));
		if (tokens == null) {
			tokens = new HashSet<SSOToken>();
			req.setAttribute(SSOToken.class.getName().concat(".set"), tokens);
		}
		return tokens;
	}

	static public SSOToken getToken(ServletRequest req) {
		if (req == null)
			return null;
		// The ".tested" flag is set before any lookup, so resolution runs at most once per request
		// even when it fails; later calls only read the cached attribute.
		if (req.getAttribute(SSOToken.class.getName() + ".tested") == null) {
			String sid = null;
			try {
				req.setAttribute(SSOToken.class.getName() + ".tested", true);
				try {
					setToken(req, SSOTokenManager.getInstance().createSSOToken((HttpServletRequest) req));
				} catch (Exception e) {
					String authorizationHeader = ((HttpServletRequest) req).getHeader("Authorization");
					if (StringUtils.isNotBlank(authorizationHeader))
						for (String authorization : new HashSet<String>(Arrays.asList(authorizationHeader.split(",|;")))) {
							authorization = StringUtils.stripToEmpty(authorization);
							if (StringUtils.startsWithIgnoreCase(authorization, "Bearer")) {
								sid = authorization.replaceFirst("(?i)Bearer\\s+", "");
								setToken(req, SSOTokenManager.getInstance().createSSOToken(sid, req.getRemoteAddr()));
							} else
								throw new SSOException("unknown " + authorization);
						}
					// If the header produced no token, the exception from the first attempt is
					// rethrown.
					if (getTokens(req).isEmpty())
						throw e;
				}
				if (logger.isDebugEnabled())
					logger.debug("authentificate as {}", getUserPrincipal(req));
			} catch (Exception e) {
				// On failure the sid and exception are stored for getError. A token for the
				// session, if one can still be built, is kept under ".bad".
				req.setAttribute(SSOToken.class.getName() + ".error.sid", sid);
				req.setAttribute(SSOToken.class.getName() + ".error", e);
				try {
					Session session = Session.getSession(
							sid != null ? new SessionID(sid) : new SessionID((HttpServletRequest) req));
					if (session != null)
						req.setAttribute(SSOToken.class.getName() + ".bad",
								SSOTokenManager.getInstance().createSSOToken(session.getID().toString()));
				} catch (Exception e1) {
				}
			}
		}
		return (SSOToken) req.getAttribute(SSOToken.class.getName());
	}

	public static SSOToken getTokenBad(ServletRequest req) {
		// Prefers the resolved token and falls back to the one saved for a session that failed
		// resolution.
		return getToken(req) != null ? getToken(req) : (SSOToken) req.getAttribute(SSOToken.class.getName() + ".bad");
	}

	public static Exception getError(ServletRequest req) {
		if (req == null)
			return null;
		if (req.getAttribute(SSOToken.class.getName() + ".tested") == null)
			getToken(req);
		return (Exception) req.getAttribute(SSOToken.class.getName() + ".error");
	}

	public static String whois(ServletRequest req) {
		Principal p = ((HttpServletRequest) req).getUserPrincipal();
		Principal u = getUserPrincipal(req);
		// Gives "(svc behalf alice/" plus the client string when both a container principal and a
		// token principal exist, and "(anonymous/" plus the client string when neither does.
		return "(" + (p != null ? p.getName() + (u != null ? " behalf " : "") : u == null ? "anonymous" : "")
				+ (u != null && u.getName() != null ? u.getName() : "") + "/" + Client.get((HttpServletRequest) req)
				+ ")";
	}

	public static AMIdentity getIdentity(ServletRequest req) {
		SSOToken token = getToken(req);
		try {
			return token == null ? null : IdUtils.getIdentity(token);
		} catch (Exception e) {
			logger.warn("getIdentity ", e);
			return null;
		}
	}

	public static String getService(ServletRequest req) {
		return UIRequestWrapper.getService(req);
	}

	public static void setToken(ServletRequest req, SSOToken token) {
		if (req != null && token != null) {
			req.setAttribute(SSOToken.class.getName(), token);
			getTokens(req).add(token);
			// A successful token clears any earlier ".bad" fallback.
			req.setAttribute(SSOToken.class.getName() + ".bad", null);
		}
	}

	public static Principal getUserPrincipal(ServletRequest req) {
		try {
			return getToken(req) == null ? null : getToken(req).getPrincipal();
		} catch (SSOException e) {
			return null;
		}
	}

	public boolean isValid(ServletRequest req) {
		try {
			SSOToken token = getToken(req);
			return token != null && SSOTokenManager.getInstance().isValidToken(token);
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * No-cache headers are set before the validity check, so both the passed-through response and
	 * the redirect carry them. It returns false after On401 has already written the response.
	 */
	public boolean authentificate(ServletRequest req, ServletResponse res) throws IOException {
		if (res != null) {
			((HttpServletResponse) res).setHeader("Cache-Control", "no-cache,no-store,must-revalidate");
			((HttpServletResponse) res).setHeader("Pragma", "no-cache");
			((HttpServletResponse) res).setDateHeader("Expires", -1);
		}
		if (isValid(req))
			return true;
		On401(req, res);
		return false;
	}

	public void On401(ServletRequest req, ServletResponse res) throws IOException {
		String url = null;
		clearCache(res);
		try {
			url = getLoginURL(req);
		} catch (Throwable e2) {
			((HttpServletResponse) res).sendError(HttpServletResponse.SC_UNAUTHORIZED, e2.getMessage());
			return;
		}
		// A goto parameter pointing back at the current request URL is appended unless the login
		// URL already has one.
		if (!url.contains("goto="))
			url = url + (url.contains("?") ? "&goto=" : "?goto=") + URLEncoder.encode(getRequestURL(req), "UTF-8");
		if (logger.isDebugEnabled())
			logger.debug("send for login to {}", url);
		((HttpServletResponse) res).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		((HttpServletResponse) res).sendRedirect(url);
	}

	public static void clearCache(ServletResponse resp) {
		((HttpServletResponse) resp).setHeader("Cache-Control", "no-cache, no-store");
		((HttpServletResponse) resp).setHeader("Pragma", "no-cache");
		((HttpServletResponse) resp).setDateHeader("Expires", -1);
	}

	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		if (authentificate(req, res))
			super.service(req, res);
	}

}
