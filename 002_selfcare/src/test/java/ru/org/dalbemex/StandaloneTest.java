/*
 * Starts the web application with the standalone property set, then drives the self-care pages
 * through a browser that never signs in. It reads the application list and its JSON, creates an
 * application by form and follows the Location of the answer, then checks that application's scope
 * page, a scope request and its API description. The server is stopped in finally whatever the
 * assertions do.
 */
package ru.org.dalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

/**
 * With -Dstandalone the same pages run on the in-memory applications, without sign-in.
 */
public class StandaloneTest {

	@Test
	public void pagesWithoutSignIn() throws Exception {
		System.setProperty("standalone", "true");
		WebApp app;
		try {
			app = new WebApp();
		} finally {
			// Cleared right after the constructor, which starts the server, so later code in the
			// same JVM does not see the property.
			System.clearProperty("standalone");
		}
		try {
			WebApp.Browser browser = app.browser();
			assertTrue(browser.get("/oauthselfcare").body().contains("Мое приложение 2"));
			assertTrue(browser.get("/oauthselfcare/api").body().contains("\"client_id\":\"1234123412356\""));
			String location = browser.post("/oauthselfcare/create/", "name", "Новое", "email", "a@example.ru", "category", "").headers().firstValue("Location").get();
			assertEquals(200, browser.get(location).statusCode());
			assertTrue(browser.get("/oauthselfcare").body().contains("Новое"));
			String check = location.replace("/edit/", "/check/");
			String page = browser.get(check).body();
			assertTrue(page.contains("charset=utf-8") && page.contains("value=\"profile,email,phone,address,offline\""));
			assertTrue(browser.post(check, "action", "requestscopes", "requestscopes", "phone,offline").body().contains("<li>phone:"));
			HttpResponse<String> description = browser.get(location.replace("/edit/", "/api-description/"));
			assertEquals(200, description.statusCode());
			// The regex keeps the segment after /edit/: for a Location ending in /edit/abc/ it
			// yields abc, so the page must hold client_id=abc&amp;.
			assertTrue(description.body().contains("client_id=" + location.replaceAll(".*/edit/([^/]+)/", "$1") + "&amp;"));
		} finally {
			app.server.stop();
		}
	}
}
