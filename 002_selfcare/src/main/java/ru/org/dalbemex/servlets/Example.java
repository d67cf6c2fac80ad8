/*
 * Protected example servlet built on Authorize. It names context path plus /UI/Login as its login
 * page and writes an HTML greeting containing the user principal.
 */
package ru.org.dalbemex.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Пример защищенного сервлета: пускает только по действующей сессии и разрешению политики.
 */
public class Example extends Authorize {
	private static final long serialVersionUID = 1L;

	@Override
	public String getLoginURL(ServletRequest req) {
		return ((HttpServletRequest) req).getContextPath() + "/UI/Login";
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setContentType("text/html; charset=utf-8");
		// String.valueOf turns a null principal into "null". escapeHtml4 encodes markup characters
		// before they reach the page.
		resp.getWriter().println("<html><body><h3>Здравствуйте, " + StringEscapeUtils.escapeHtml4(String.valueOf(getUserPrincipal(req))) + "</h3></body></html>");
	}
}
