/*
 * Wraps a response so sendError with a message sends nothing to the client. It only records the
 * code and message in the javax.servlet.error request attributes that Error reads.
 */
package ru.org.dalbemex.web;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class LoginFailedResponseWrapper extends HttpServletResponseWrapper {

	final HttpServletRequest request;

	public LoginFailedResponseWrapper(final HttpServletRequest request, final HttpServletResponse response) {
		super(response);
		this.request = request;
	}	
	
	@Override
	public void sendError(int sc, String msg) throws IOException {
		request.setAttribute("javax.servlet.error.status_code", sc);
		request.setAttribute("javax.servlet.error.message", msg);
	}
	
}
