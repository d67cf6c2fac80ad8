/*
 * Renders the error page for requests the servlet container forwards here on an error. It reads
 * the standard javax.servlet.error.* request attributes, stamps the request with a support id,
 * logs the failure with a request dump, and sets the response status. It then redirects, stops
 * without a body, or writes a small Russian HTML page chosen by status code and message. Every
 * HTTP method delegates to doGet, so the page is produced whatever method the failed request used.
 */
package ru.org.dalbemex.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.httpdump.Dump;
import ru.org.dalbemex.web.Version;

public class Error extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared by all requests; it only feeds the five-digit random suffix of the support id.
	 */
	final static Random random = new Random();

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The support id joins the revision, the time as month-day, hour-minute and seconds with
		// milliseconds (pattern MMdd-HHmm-ssSSS), and five random digits (letters off, numbers
		// on), with dashes between them. It is stored as an attribute so the log line and the page
		// show the same value.
		request.setAttribute(Error.class.getName() + ".id", Version.getRevision(request, response) + "-" + new SimpleDateFormat("MMdd-HHmm-ssSSS").format(new Date()) + "-" + RandomStringUtils.random(5, 0, 0, false, true, null, random));

		Throwable throwable = (Throwable) request.getAttribute("javax.servlet.error.exception");
		String statusCode = request.getAttribute("javax.servlet.error.status_code").toString();
		String servletName = (String) request.getAttribute("javax.servlet.error.servlet_name");
		String servletMesssage = (String) request.getAttribute("javax.servlet.error.message");
		if (servletName == null)
			servletName = "Unknown";
		String requestUri = (String) request.getAttribute("javax.servlet.error.request_uri");
		if (requestUri == null)
			requestUri = "Unknown";
		// The logger name ends with the status code, for example the class name plus .404, so
		// logging can be tuned per code. The throwable is null when the error came from a status
		// rather than an exception.
		LoggerFactory.getLogger(Error.class.getName() + "." + statusCode).error(MessageFormat.format(
				"{0}:{1}:{2}:{3}-------------------------------\n{4}",
				servletMesssage,
				request.getAttribute(Error.class.getName() + ".id"),
				servletName,
				requestUri,
				Dump.toString(request)
				), throwable);
		
		try {
			// A status code that parseInt rejects falls back to 200.
			response.setStatus(Integer.parseInt(statusCode));
		} catch(NumberFormatException e) {
			response.setStatus(HttpServletResponse.SC_OK);
		}
		// A 401 that carries a redirect target is answered with a redirect instead of a page.
		if ("401".equals(statusCode) &&
				request.getAttribute("javax.servlet.error.redirect") != null) {
			response.sendRedirect(request.getAttribute("javax.servlet.error.redirect").toString());
			return;
		}
		// With the disableUI attribute set, the status and log entry stay but no body is written.
		if (request.getAttribute(Error.class.getName() + ".disableUI") != null)
			return;
		
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();

		out.println("<!doctype html public \"-//w3c//dtd html 4.0 transitional//en\">\n");
		// 406 cases are told apart by exact message text, so any other 406 message gets the
		// generic access-restricted page.
		if ("404".equals(statusCode)) {
			//not found
			out.println("<html><head><title>Страница не обнаружена</title></head><body>\n");
			out.println("<center><h3>Страница не обнаружена :(</h3></center>");
		} else if ("406".equals(statusCode) && "cookie required".equals(servletMesssage)) {
			//cookie check
			out.println("<html><head><title>Выключены cookies</title></head><body>\n");
			out.println("<center><h3>Браузер не поддерживает cookies :(</h3></center>");
		} else if ("406".equals(statusCode) && "JavaScript required".equals(servletMesssage)) {
			//JavaScript check
			out.println("<html><head><title>Выключена поддержка JavaScript</title></head><body>\n");
			out.println("<center><h3>Браузер блокирует JavaScript :(</h3></center>");
		} else if ("406".equals(statusCode)) {
			out.println("<html><head><title>Доступ запрещен</title></head><body>\n");
			out.println("<center><h3>Доступ с данного устройства ограничен :(</h3></center>");
		} else if ("403".equals(statusCode)) {
			out.println("<html><head><title>Доступ запрещен</title></head><body>\n");
			// Any throwable while looking up the rejected account, including a missing principal,
			// drops to the line without an account name.
			try {
				out.println("<center><h3>Доступ для аккаунта [" +
						(Authentificate.getTokenBad(request) == null
								? "" : Authentificate.getTokenBad(request).getPrincipal().getName()												
								) + "] запрещен :(</h3></center>");
			} catch (Throwable e) {
				out.println("<center><h3>Доступ для аккаунта запрещен :(</h3></center>");
			}
		} else {
			//error
			out.println("<html><head><title>Ошибка " + statusCode + "</title></head><body>\n");
			out.println("<center><h3>Произошла ошибка " + statusCode + " :(</h3></center>");
		}
		// Shows the same id that was logged, so a user report can be matched to its log entry.
		out.println("<center><h4>Код запроса для обращения в службу поддержки: <font style=\"font-weight: bold;color:red;\">" + request.getAttribute(Error.class.getName() + ".id") + "</font></h4></center>");
		out.println("<center><a href=\"" + request.getContextPath() + "\">Перейти на главную страницу</a></center>");
		out.println("</body></html>");
		out.close();
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	@Override
	protected void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	@Override
	protected void doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	@Override
	protected void doTrace(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
