/*
 * Common HttpServlet base that Authentificate extends; it adds no behavior.
 */
package ru.org.dalbemex.servlets;

import javax.servlet.http.HttpServlet;

public class BaseServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

}
