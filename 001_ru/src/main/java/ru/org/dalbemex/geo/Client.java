/*
 * Gives the request's remote address as reported by the servlet container.
 */
package ru.org.dalbemex.geo;

import javax.servlet.http.HttpServletRequest;

/**
 * Адрес клиента
 */
public class Client {

	public static String get(HttpServletRequest request) {
		return request.getRemoteAddr();
	}
}
