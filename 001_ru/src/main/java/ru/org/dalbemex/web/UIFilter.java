/*
 * Screens requests to the UI before they reach the rest of the filter chain. A bodiless
 * form-encoded request with an NTLM Type 1 header is answered directly with a Type 2 challenge.
 * Root paths are redirected to /Login. Login requests get header checks on form posts, handling of
 * the encrypted s.pt session parameter and a count of repeated plain GETs. Other paths are refused
 * when they are outside the configured list. init parses the filter parameters into the fields
 * below, and each request that gets through is wrapped in UIRequestWrapper and UIResponseWrapper,
 * both of which receive this filter.
 */
package ru.org.dalbemex.web;

import com.meltatra.am.util.SystemProperties;
import com.meltatra.dpro.session.SessionID;
import com.meltatra.dpro.session.service.InternalSession;
import com.meltatra.dpro.session.service.SessionState;
import com.meltatra.services.util.Crypt;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOTokenManager;
import com.sun.identity.authentication.service.AuthD;
import com.sun.identity.authentication.service.AuthUtils;
import com.sun.identity.shared.encode.CookieUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.util.Base64;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.auth.modules.Ntlm;
import ru.org.dalbemex.httpdump.Dump;
import ru.org.dalbemex.idm.User;
import ru.org.dalbemex.servlets.Authentificate;

/**
 * Проверка параметров запросов к UI
 */
public class UIFilter implements Filter {

	static final Logger logger = LoggerFactory.getLogger(UIFilter.class.getName());

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain fchain) throws IOException, ServletException {

		final HttpServletRequest request = ((HttpServletRequest) req);

		final HttpServletResponse response = ((HttpServletResponse) res);

		// May be null; StringUtils.startsWith then returns false, so the NTLM branch is skipped.
		final String msg = request.getHeader("Authorization");

		if (StringUtils.startsWith(msg, "NTLM ") //
				&& StringUtils.equalsIgnoreCase(request.getHeader("Content-Length"), "0") //
				&& StringUtils.equalsIgnoreCase(request.getHeader("Content-Type"), "application/x-www-form-urlencoded") //
		) {
			// substring(5) drops the "NTLM " prefix. In the NTLM message layout byte 8 comes right
			// after the 8-byte signature and holds the message type, and 1 marks a Type 1
			// negotiate message.
			final byte[] src = Base64.decode(msg.substring(5));
			if (src[8] == 1) {
				// Prepare a nonce challenge
				final byte[] serverChallenge = new byte[8];
				// A fresh 8-byte random challenge is made for each negotiation, using the random
				// source shared through Ntlm.rnd.
				Ntlm.rnd.nextBytes(serverChallenge);
				// client sent an NTLM Type 1 message, answer with a Type 2 message

				if (Ntlm.ntlmManager != null) {
					// Without an ntlmManager the client still gets the 401 below, but with no
					// challenge header.
					response.setHeader("WWW-Authenticate", "NTLM " + Base64.encode(Ntlm.ntlmManager.negotiateType2Message(src, serverChallenge).toByteArray()));
				}
				// Empty 401 and flushBuffer commit the response, and the return keeps the request
				// from going down the chain.
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				response.setContentLength(0);
				response.flushBuffer();
				return;
			}
		}

		// Created before the checks so the s.pt handling can set the auth cookie attribute on the
		// wrapper that the chain will see.
		final UIRequestWrapper requestUI = new UIRequestWrapper(this, request);
		try {

			// Both "/" and "/null" go to /Login with the query string kept, e.g. ?a=1 becomes
			// contextPath + servletPath + "/Login?a=1". An IOException from the redirect is
			// swallowed.
			if ("/".equals(request.getPathInfo()) || "/null".equals(request.getPathInfo())) {
				try {
					response.sendRedirect(request.getContextPath() + request.getServletPath() + "/Login" + (request.getQueryString() == null ? "" : ("?" + request.getQueryString())));
				} catch (final IOException e) {
				}
				return;

			} else

			if ("/Login".equals(request.getPathInfo()) || "/cdcservlet".equals(request.getServletPath())) {

				// The login page answers 401 by default; a query string containing "monitoring"
				// keeps the normal status.
				if (!StringUtils.contains(request.getQueryString(), "monitoring")) {
					response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				}
				final Exception eToken = Authentificate.getError(request);
				// An SSOException mentioning "IP address" ends in 403 unless arg=newsession is
				// present, which lets the client start over.
				if (eToken != null && eToken instanceof SSOException && !StringUtils.equalsIgnoreCase(req.getParameter("arg"), "newsession") //
						&& StringUtils.contains(eToken.getMessage(), "IP address") //
				) {
					logger.warn("ip change: {}", User.debug(Authentificate.getTokenBad(request), request));
					response.sendError(HttpServletResponse.SC_FORBIDDEN, eToken.getMessage());
					return;

				} else

				if (("POST".equals(request.getMethod()) || request.getAttribute("POST2GET") != null) //
						&& (StringUtils.containsIgnoreCase(request.getContentType(), "application/x-www-form-urlencoded") //
								|| StringUtils.containsIgnoreCase(request.getContentType(), "multipart/form-data"))
				//
				) {
					if (request.getCookies() == null || request.getCookies().length == 0) {
						response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "cookie required");
						return;

					} else if (StringUtils.isBlank(request.getHeader("User-Agent"))) {
						response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "User-Agent required");
						return;

					} else if (StringUtils.isBlank(request.getHeader("Referer")) && StringUtils.isBlank(request.getHeader("Accept-Language"))) {
						response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "Referer required");
						return;

					} else if (request.getParameter("test.noscript") != null) {
						response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "JavaScript required");
						return;
					}
				}

				// s.pt holds an encrypted session id in the URL-safe base64 form of
				// base64_url_encode. It is mapped back to plain base64 and then decrypted.
				String sid = request.getParameter("s.pt");

				if (sid != null) {
					try {
						sid = Crypt.decrypt(base64_url_decode(sid));
						if (sid != null) {
							final SessionID session = new SessionID(sid);
							final InternalSession internalSession = AuthD.getSession(session);

							// An INVALID session hands its id to later handlers as the auth cookie
							// attribute. When the session is missing or in another state, the
							// load-balancer cookie is compared with the session's server ID
							// instead.
							if (internalSession != null && internalSession.getState() == SessionState.INVALID) {
								requestUI.setAttribute(AuthUtils.getAuthCookieName(), sid);
								logger.info("found s.pt={} sid={}", request.getParameter("s.pt"), sid);
							} else {
								if (!StringUtils.equalsIgnoreCase(CookieUtils.getCookieValueFromReq(request, AuthUtils.getlbCookieName()), session.getSessionServerID())) {
									logger.info("re-route request s.pt={} sid={} {}->{}", request.getParameter("s.pt"), sid, CookieUtils.getCookieValueFromReq(request, AuthUtils.getlbCookieName()), session.getSessionServerID());

									// The cookie is set to the session's server ID and the same
									// login URL is requested again, so the next request carries
									// the matching value.
									response.addCookie(new Cookie(AuthUtils.getlbCookieName(), session.getSessionServerID()));

									response.sendRedirect(request.getContextPath() + request.getServletPath() + "/Login" + (request.getQueryString() == null ? "" : ("?" + request.getQueryString())));

									return;
								}
								// Reached when the cookie already matches, so the only action is a
								// log entry.
								logger.warn("expired s.pt={} sid={}", request.getParameter("s.pt"), sid);
							}
						} else {
							// Decryption gave null, so the request goes on without session
							// handling.
							logger.error("bad {}:{}", request.getParameter("s.pt"), Dump.toString(request));
						}
					} catch (final Exception e) {
						// Any failure in s.pt handling is only logged, and the request continues.
						logger.error("{}", Dump.toString(request), e);
					}
				}

				// Applies only to plain login GETs, which means no arg, no ForceAuth and no
				// POST2GET marker.
				if ("GET".equals(request.getMethod()) && request.getAttribute("POST2GET") == null && request.getParameter("arg") == null && request.getParameter("ForceAuth") == null) {
					if (SystemProperties.getAsBoolean("com.meltatra.am.clientIPCheckEnabled") && Authentificate.getToken(request) != null) {

						// The counter is the length of a string of zeros stored on the token. An
						// absent property has length 0, so the first such GET stores "0". At the
						// 6th and 7th GET the Host property is overwritten, and at the 8th the
						// token is destroyed.
						int getCount = StringUtils.length(Authentificate.getToken(request).getProperty("am.protected.get"));

						Authentificate.getToken(request).setProperty("am.protected.get", StringUtils.repeat("0", ++getCount));

						if (getCount > 7) {
							logger.warn("recycle: destroy token: {}", User.debug(Authentificate.getToken(request), request));

							SSOTokenManager.getInstance().destroyToken(Authentificate.getToken(request));

						} else if (getCount > 5) {
							logger.warn("recycle: disable ip: {}", User.debug(Authentificate.getToken(request), request));

							Authentificate.getToken(request).setProperty("Host", "127.127.127.127");
						}
					}
				}
			} else if (request.getPathInfo() != null && CollectionUtils.isNotEmpty(restrict_paths) && !restrict_paths.contains(request.getPathInfo())) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "wrong UI request path");
				return;
			}

		} catch (final Throwable e) {
			// Any Throwable from the checks is logged, and the request still proceeds to the
			// chain.
			logger.error("doFilter " + req, e);
		}

		final UIResponseWrapper responseUI = new UIResponseWrapper(this, requestUI, response);

		// Stored under the class names so that UIResponseWrapper.get and similar lookups can find
		// the wrappers from the request.
		requestUI.setAttribute(UIRequestWrapper.class.getName(), requestUI);
		requestUI.setAttribute(UIResponseWrapper.class.getName(), responseUI);

		fchain.doFilter(requestUI, responseUI);
	}

	@Override
	public void init(final FilterConfig fConfig) throws ServletException {

		// Each list parameter is lowercased and split on commas, and the default is used when the
		// parameter is absent. The sets compare case-insensitively.
		hide_hosts.addAll(Arrays.asList((fConfig.getInitParameter("hide.hosts") != null ? fConfig.getInitParameter("hide.hosts") : "").toLowerCase().split(",")));

		hide_hosts_getParameter.addAll(Arrays.asList((fConfig.getInitParameter("hide.hosts.getParameter") != null ? fConfig.getInitParameter("hide.hosts.getParameter") : "realm,user,module,org,authLevel,role,domain").toLowerCase().split(",")));

		hide_login_get_field.addAll(Arrays.asList((fConfig.getInitParameter("hide.LoginServlet.params") != null ? fConfig.getInitParameter("hide.LoginServlet.params") : "idbutton,idtoken").toLowerCase().split(",")));

		hide_login_get_exclude_service.addAll(Arrays.asList((fConfig.getInitParameter("hide.LoginServlet.excludeService") != null ? fConfig.getInitParameter("hide.LoginServlet.excludeService") : "monitoring").toLowerCase().split(",")));

		hide_login_get_exclude_org.addAll(Arrays.asList((fConfig.getInitParameter("hide.LoginServlet.excludeOrg") != null ? fConfig.getInitParameter("hide.LoginServlet.excludeOrg") : "clients").toLowerCase().split(",")));

		// A value of "*" or a blank value leaves restrict_paths empty, which turns the path check
		// in doFilter off.
		if (!"*".equals(fConfig.getInitParameter("restrict.paths")) && StringUtils.isNotBlank(fConfig.getInitParameter("restrict.paths"))) {
			restrict_paths.addAll(Arrays.asList(StringUtils.split(fConfig.getInitParameter("restrict.paths"), ",")));
		}

		// Only the exact string "true" enables client302.
		client302 = "true".equals(fConfig.getInitParameter("client302"));

		final String exclude = fConfig.getInitParameter("hide.hosts.getParameter.exclude");

		if (exclude != null) {
			// The regex matches a literal backslash followed by n, so lines are separated by the
			// two characters "\n" written in the parameter, not by real newlines.
			String[] lines = exclude.trim().split("\\\\n");

			for (String line : lines) {
				// Each line holds key=value pairs separated by ';', and a value may be a comma
				// list. For example, "param=service;value=monitoring" gives
				// excludeHeaders["service"]["monitoring"], a rule with an empty prefix set.
				String[] params = line.trim().split(";");

				Map<String, Set<String>> paramValues = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);

				for (String paramdata : params) {
					// Only the text between the first and second '=' is kept as the value.
					String[] data = paramdata.trim().split("=");
					if (data.length > 1) {
						Set<String> d = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
						d.addAll(Arrays.asList(data[1].trim().split(",")));
						paramValues.put(data[0].trim(), d);
					} else {
						logger.warn("error parse: {}", line);
					}
				}

				if (paramValues.size() > 0) {

					logger.info("new ignore rule: {}", paramValues);

					ExcludeData rule = new ExcludeData();

					if (paramValues.get("param") != null && paramValues.get("param").size() > 0) {

						if (paramValues.get("value") != null && paramValues.get("value").size() > 0) {

							// Only the first element of the param and value sets is used, taken in
							// case-insensitive sorted order.
							Map<String, ExcludeData> value2rule = excludeHeaders.get(paramValues.get("param").toArray(new String[] {})[0]);

							if (value2rule == null) {
								value2rule = new TreeMap<String, ExcludeData>(String.CASE_INSENSITIVE_ORDER);
								excludeHeaders.put(paramValues.get("param").toArray(new String[] {})[0], value2rule);
							}

							if (paramValues.get("net") != null) {
								// When net is given, its comma list replaces the rule's empty
								// prefix set.
								rule.ip_prefix = paramValues.get("net");
							}

							// A later rule with the same param and value replaces the earlier one.
							value2rule.put(paramValues.get("value").toArray(new String[] {})[0], rule);
						} else {
							logger.warn("missing [value] ignore rule: {}", line);
						}
					} else {
						logger.warn("missing [param] ignore rule: {}", line);
					}
				} else {
					logger.warn("empty ignore rule: {}", line);
				}
			}
		}

		final String host2service = fConfig.getInitParameter("host2service");

		if (host2service != null) {
			// Uses the same line and pair syntax as the exclude rules, and a repeated host keeps
			// its last service.
			String[] lines = host2service.trim().split("\\\\n");

			for (String line : lines) {
				String[] params = line.trim().split(";");

				for (String paramdata : params) {
					String[] data = paramdata.trim().split("=");
					if (data.length > 1) {
						this.host2service.put(data[0].trim(), data[1].trim());
					} else {
						logger.warn("error parse: {}", line);
					}
				}
			}

		}
	}

	/**
	 * Maps '+', '/' and '=' to '-', '_' and '~', e.g. "ab+/==" becomes "ab-_~~". base64_url_decode
	 * reverses the mapping exactly.
	 */
	public static String base64_url_encode(final String base64) {
		return base64.replace("+", "-").replace("/", "_").replace("=", "~");
	}

	public static String base64_url_decode(final String input) {
		return input.replace("-", "+").replace("_", "/").replace("~", "=");
	}

	final Set<String> hide_hosts = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

	final Set<String> hide_hosts_getParameter = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

	final Set<String> hide_login_get_field = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

	final Set<String> hide_login_get_exclude_service = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

	final Set<String> hide_login_get_exclude_org = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Unlike the other sets, this one compares paths case-sensitively.
	 */
	final Set<String> restrict_paths = new TreeSet<String>();

	final Map<String/* query key */, Map<String/* exclude if equals query value */, ExcludeData/* ignore request from */>> excludeHeaders = new TreeMap<String, Map<String, ExcludeData>>(String.CASE_INSENSITIVE_ORDER);

	final Map<String/* host */, String/* service */> host2service = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Holds the network prefixes attached to a single exclude rule.
	 */
	class ExcludeData {
		public Set<String> ip_prefix = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

		@Override
		public String toString() {
			return MessageFormat.format("cidr=[{0}]", ip_prefix);
		}
	}

	/**
	 * Read by UIResponseWrapper.sendRedirect to decide whether a redirect also gets the 302
	 * status.
	 */
	boolean client302 = false;
}
