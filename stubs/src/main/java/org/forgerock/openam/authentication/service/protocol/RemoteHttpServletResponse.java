/*
 * Stand-in for the OpenAM server's API: a response for another server, which records the cookies
 * and headers set on it instead of sending them.
 */
package org.forgerock.openam.authentication.service.protocol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class RemoteHttpServletResponse extends HttpServletResponseWrapper {
	final List<RemoteCookie> cookies = new ArrayList<RemoteCookie>();
	/** A name set once holds a String; a name added to holds a List of them. */
	final Map<String, Object> headers = new LinkedHashMap<String, Object>();

	public RemoteHttpServletResponse(HttpServletResponse response) {
		super(response);
	}

	public void addCookie(Cookie cookie) {
		cookies.add(new RemoteCookie(cookie));
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	@SuppressWarnings("unchecked")
	public void addHeader(String name, String value) {
		Object old = headers.get(name);
		List<String> values = old instanceof List ? (List<String>) old : new ArrayList<String>();
		if (old instanceof String)
			values.add((String) old);
		values.add(value);
		headers.put(name, values);
	}

	public List<RemoteCookie> getCookies() {
		return cookies;
	}

	public Map<String, Object> getHeaders() {
		return headers;
	}
}
