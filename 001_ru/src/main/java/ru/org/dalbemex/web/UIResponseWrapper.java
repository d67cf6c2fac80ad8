/*
 * Wraps each response passing UIFilter. It records the cookies it sees and whether a
 * WWW-Authenticate header was set. Redirects are turned into an HTML page with a script, a meta
 * refresh, a link and a Location header. The static replayCookies copies cookies and Set-Cookie
 * headers from a RemoteHttpServletResponse onto another response.
 */
package ru.org.dalbemex.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.forgerock.openam.authentication.service.protocol.RemoteCookie;
import org.forgerock.openam.authentication.service.protocol.RemoteHttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.xss.XSSRequestWrapper;

public class UIResponseWrapper extends HttpServletResponseWrapper {

	static final Logger logger = LoggerFactory.getLogger(UIResponseWrapper.class.getName());

	final HttpServletRequest request;
	final UIFilter filter;

	public UIResponseWrapper(final UIFilter filter, final HttpServletRequest request, final HttpServletResponse response) {
		super(response);

		this.request = request;
		this.filter = filter;
		Version.getRevision(request, response);
	}

	/**
	 * Returns the wrapper UIFilter stored on the request, or null when the request did not pass
	 * that filter.
	 */
	public static UIResponseWrapper get(final HttpServletRequest request) {
		return (UIResponseWrapper) request.getAttribute(UIResponseWrapper.class.getName());
	}

	public static void replayCookies(final HttpServletResponse from, final HttpServletResponse to) {
		// Any other response type is ignored. The domain is copied only when set, and the other
		// cookie attributes are copied as they are.
		if (from instanceof RemoteHttpServletResponse) {
			final RemoteHttpServletResponse remoteResponse = (RemoteHttpServletResponse) from;

			if (remoteResponse != null) {
				if (remoteResponse.getCookies() != null) {
					for (final RemoteCookie remoteCookie : remoteResponse.getCookies()) {
						final Cookie cookie = new Cookie(remoteCookie.getName(), remoteCookie.getValue());

						cookie.setComment(remoteCookie.getComment());

						if (remoteCookie.getDomain() != null) {
							cookie.setDomain(remoteCookie.getDomain());
						}

						cookie.setMaxAge(remoteCookie.getMaxAge());
						cookie.setPath(remoteCookie.getPath());
						cookie.setSecure(remoteCookie.getSecure());
						cookie.setVersion(remoteCookie.getVersion());

						to.addCookie(cookie);
					}
				}

				if (remoteResponse.getHeaders() != null) {
					for (String headerName : remoteResponse.getHeaders().keySet()) {
						// Only Set-Cookie headers, matched in any case, are copied. A String value
						// is added once, and a Set or List goes through a HashSet, which drops
						// duplicates and loses the order.
						if (StringUtils.equalsIgnoreCase("set-cookie", headerName)) {
							final Object headerValues = remoteResponse.getHeaders().get(headerName);

							if (headerValues instanceof String) {
								to.addHeader(headerName, (String) headerValues);
							} else if (remoteResponse.getHeaders().get(headerName) instanceof Set || remoteResponse.getHeaders().get(headerName) instanceof List) {
								for (String headerValue : new HashSet<String>((Collection<String>) remoteResponse.getHeaders().get(headerName))) {
									to.addHeader(headerName, headerValue);
								}
							} else {
								logger.warn("unknown header type {} {}", headerName, headerValues == null ? "null" : headerValues.getClass().getName());
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void resetBuffer() {
		// Skipped once the response is committed, where the servlet API would otherwise throw
		// IllegalStateException.
		if (!isCommitted()) {
			super.resetBuffer();
		}
	}

	public final HashMap<String, Cookie> cookies = new HashMap<String, Cookie>();

	@Override
	public void addCookie(final Cookie cookie) {
		// Keyed by name, so a later cookie with the same name replaces the earlier one in the map,
		// though both are still sent.
		cookies.put(cookie.getName(), cookie);

		((HttpServletResponse) getResponse()).addCookie(cookie);
	}

	/*
	 * Remembers cookies passed as raw headers, e.g.
	 * SET-COOKIE: com.meltatra.am.directory.host=203.0.113.10;path=/
	 */
	@Override
	public void addHeader(final String name, final String value) {
		try {

			if (name.equalsIgnoreCase("SET-COOKIE")) {
				try {
					// Only the name=value part before the first ';' is kept. The limit of 2 keeps
					// any '=' inside the value, so "a=b=c;path=/" records a cookie a with value
					// "b=c". A value with no '=' fails here, is logged, and is still sent.
					String[] data = value.split(";")[0].split("=", 2);
					cookies.put(data[0], new Cookie(data[0], data[1]));
				} catch (final Throwable e) {
					logger.warn("error parse {}={}: {}", name, value, e.toString());
				}
			}

			((HttpServletResponse) getResponse()).addHeader(name.replace("SET-COOKIE", "Set-Cookie"), value);
		} catch (final Throwable e) {
			logger.error("addHeader", e);
		}
	}

	/**
	 * Becomes true once WWW-Authenticate is set through setHeader, and nothing here resets it.
	 */
	boolean isAuthz = false;

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponseWrapper#setHeader(java.lang.String, java.lang.String)
	 * HTTP/1.1 401 Unauthorized 
	WWW-Authenticate: Negotiate 
	WWW-Authenticate: Basic realm="Citrix Access Gateway"
	 */
	@Override
	public void setHeader(final String name, final String value) {
		if (StringUtils.equalsIgnoreCase("WWW-Authenticate", name)) {
			isAuthz = true;
		}

		super.setHeader(name, value);
	}

	@Override
	public void sendRedirect(final String location) throws IOException {
		// When either response is already committed, the redirect is dropped silently.
		if (!isCommitted() && !((HttpServletResponse) getResponse()).isCommitted()) {

			resetBuffer();

			String locationTrusted;

			{
				// The SafeURL.ignore attribute skips the URL check. When the check returns null,
				// the target falls back to the context path, or to "/" when that is empty.
				locationTrusted = request.getAttribute("SafeURL.ignore") != null ? location : XSSRequestWrapper.getSafeURL(request, "sendRedirect", location);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("sendRedirect: {}", locationTrusted);
			}

			if (locationTrusted == null) {
				locationTrusted = StringUtils.isEmpty(request.getContextPath()) ? "/" : request.getContextPath();
			}

			setContentType("text/html; charset=utf-8");

			// HTML escaping is used for the meta refresh and the link, and ECMAScript escaping for
			// the script string.
			final String locationHtml = StringEscapeUtils.escapeHtml4(locationTrusted);
			final String locationScript = StringEscapeUtils.escapeEcmaScript(locationTrusted);

			PrintWriter out = getWriter();

			out.println("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"><noscript><meta http-equiv=\"refresh\" content=\"1; url=" + locationHtml + "\"></noscript><title>Переадресация</title></head>");
			out.println("<body><script id=\"redirect\" type=\"text/javascript\">");
			out.println("<!--");
			out.println("location.href=\"" + locationScript + "\";");
			out.println("//-->");
			out.println("</script><a href=\"" + locationHtml + "\">Нажмите на ссылку, если переход не произошел автоматически</a></body></html>");

			setHeader("Cache-Control", "no-cache, no-store");
			setHeader("Pragma", "no-cache");
			setDateHeader("Expires", -1);
			setHeader("Location", locationTrusted);

			// with client302 only /cdcservlet redirects get the 302 status, others rely on the page body
			if (!filter.client302 || locationTrusted.contains("/cdcservlet")) {
				super.setStatus(SC_MOVED_TEMPORARILY);
			}
			// Closed only now: closing commits the response, and headers set later would be lost.
			out.close();
		}
	}
}
