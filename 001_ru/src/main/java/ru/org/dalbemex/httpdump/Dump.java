/*
 * Builds a one-line log description of a request: the method, the full URL with its query string,
 * the remote address, then each header name with all of its values shown as a list.
 */
package ru.org.dalbemex.httpdump;

import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Запрос в читаемом виде для журнала: метод, URL, адрес клиента и заголовки. Параметры не
 * читаются, чтобы не расходовать тело запроса.
 */
public class Dump {

	public static String toString(ServletRequest req) {
		// Anything that is not an HTTP request, null included, falls back to String.valueOf, which
		// gives "null" for null.
		if (!(req instanceof HttpServletRequest))
			return String.valueOf(req);
		HttpServletRequest request = (HttpServletRequest) req;
		StringBuilder res = new StringBuilder();
		res.append(request.getMethod()).append(' ').append(request.getRequestURL());
		if (request.getQueryString() != null)
			res.append('?').append(request.getQueryString());
		res.append(" from ").append(request.getRemoteAddr()).append(" headers={");
		// getHeaderNames may return null when the container denies access to headers, and then the
		// braces stay empty.
		for (Enumeration<String> names = request.getHeaderNames(); names != null && names.hasMoreElements();) {
			String name = names.nextElement();
			// The separator goes only between entries, so none follows the last header.
			res.append(name).append('=').append(Collections.list(request.getHeaders(name))).append(names.hasMoreElements() ? ", " : "");
		}
		return res.append('}').toString();
	}
}
