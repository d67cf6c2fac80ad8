/*
 * Stand-in for the OpenAM server's login page, at /UI/Login. A GET starts a login for the
 * service and org parameters (an INVALID session named by the AMAuthCookie cookie) or shows the
 * one in progress; a POST of IDToken1 (user) and IDToken2 (password) checks them in the org's
 * realm (default "clients"), makes the session VALID, sets iPlanetDirectoryPro and redirects to
 * goto. A wrong password answers 401 with the form again.
 */
package com.sun.identity.authentication.UI;

import com.sun.identity.authentication.AuthContext;
import com.sun.identity.authentication.server.AuthContextLocal;
import com.sun.identity.authentication.service.AuthD;
import com.sun.identity.authentication.service.AuthException;
import com.sun.identity.authentication.service.AuthUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws ServletException {
		AuthD.getAuth().setServletContext(getServletContext());
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (!"/Login".equals(request.getPathInfo())) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String gotoURL = request.getParameter("goto") != null ? request.getParameter("goto") : request.getContextPath() + "/";
		String sid = AuthUtils.getAuthCookieValue(request);
		AuthContextLocal ac = null;
		try {
			ac = sid == null ? null : AuthUtils.getAuthContext(request, sid);
		} catch (AuthException e) {
		}
		String error = null;
		if (ac != null && ac.getStatus() == AuthContext.Status.IN_PROGRESS && request.getParameter("IDToken1") != null) {
			Callback[] callbacks = ac.getRequirements(false);
			for (Callback callback : callbacks)
				if (callback instanceof NameCallback)
					((NameCallback) callback).setName(request.getParameter("IDToken1"));
				else if (callback instanceof PasswordCallback)
					((PasswordCallback) callback).setPassword(String.valueOf(request.getParameter("IDToken2")).toCharArray());
			ac.submitRequirements(callbacks, request.getRemoteAddr());
			if (ac.getStatus() == AuthContext.Status.SUCCESS) {
				response.addCookie(cookie(AuthUtils.getCookieName(), ac.getSessionID().toString(), -1));
				response.addCookie(cookie(AuthUtils.getAuthCookieName(), "", 0));
				response.sendRedirect(request.getParameter("goto") != null ? gotoURL : ac.getSuccessURL());
				return;
			}
			error = ac.getErrorMessage();
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		}
		// A failed login, or none, is replaced here by a new one, so a wrong password answers 401
		// with a fresh form and cookie; the real login page shows its failure template instead.
		if (ac == null || ac.getStatus() != AuthContext.Status.IN_PROGRESS) {
			String org = request.getParameter("org") != null ? request.getParameter("org") : "clients";
			String service = request.getParameter("service") != null ? request.getParameter("service") : "ldap";
			ac = new AuthContextLocal(service, org, gotoURL, request.getParameter("gotoOnFail"));
			response.addCookie(cookie(AuthUtils.getAuthCookieName(), ac.getSessionID().toString(), -1));
		}
		AuthD.getSession(ac.getSessionID()).touch();
		response.setContentType("text/html; charset=utf-8");
		PrintWriter out = response.getWriter();
		// One fixed form with user and password fields, whatever the service; the real page is
		// built from JSP templates for the module's callbacks.
		out.println("<html><head><title>Вход</title></head><body><h3>Вход (" + escape(ac.getLoginState().getIndexName()) + ")</h3>");
		if (error != null)
			out.println("<p class=\"error\">" + escape(error) + "</p>");
		out.println("<form method=\"post\" action=\"" + escape(request.getContextPath() + "/UI/Login") + "\">");
		out.println("<input type=\"hidden\" name=\"goto\" value=\"" + escape(gotoURL) + "\">");
		out.println("<p>Пользователь <input name=\"IDToken1\"></p><p>Пароль <input type=\"password\" name=\"IDToken2\"></p>");
		out.println("<p><input type=\"submit\" value=\"Войти\"></p></form></body></html>");
	}

	static Cookie cookie(String name, String value, int maxAge) {
		Cookie cookie = new Cookie(name, value);
		cookie.setPath("/");
		cookie.setMaxAge(maxAge);
		return cookie;
	}

	static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
