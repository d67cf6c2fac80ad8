/*
 * Calls the Error servlet directly with the error attributes a container would set, to cover its
 * redirect, disabled-page and message branches.
 */
package ru.org.dalbemex.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The branches of the error page that the web tests do not reach.
 */
public class ErrorTest {

	/**
	 * A null attribute name adds nothing beyond the status code and the message.
	 */
	static MockHttpServletResponse error(Object status, String message, String attribute, Object value) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/error");
		request.setAttribute("javax.servlet.error.status_code", status);
		request.setAttribute("javax.servlet.error.message", message);
		if (attribute != null)
			request.setAttribute(attribute, value);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new Error().service(request, response);
		return response;
	}

	@Test
	public void branches() throws Exception {
		// A redirect attribute makes the servlet send a redirect to that path.
		MockHttpServletResponse redirect = error(401, null, "javax.servlet.error.redirect", "/UI/Login");
		assertEquals("/UI/Login", redirect.getRedirectedUrl());
		// With the disableUI attribute the status is kept and the body stays empty.
		MockHttpServletResponse disabled = error(406, "x", Error.class.getName() + ".disableUI", true);
		assertEquals(406, disabled.getStatus());
		assertEquals("", disabled.getContentAsString());
		// A 406 with the "Referer required" message shows the device-restriction page.
		assertTrue(error(406, "Referer required", null, null).getContentAsString().contains("Доступ с данного устройства ограничен"));
		// An exception attribute gives a 500 page that also shows a request code.
		MockHttpServletResponse failed = error(500, null, "javax.servlet.error.exception", new IllegalStateException());
		assertEquals(500, failed.getStatus());
		assertTrue(failed.getContentAsString().contains("Произошла ошибка 500") && failed.getContentAsString().contains("Код запроса"));
		// A 403 names the account, which is empty here.
		assertTrue(error(403, null, null, null).getContentAsString().contains("Доступ для аккаунта [] запрещен"));
		// A status that is not a number leaves the response at 200.
		assertEquals(200, error("x", null, null, null).getStatus());
	}
}
