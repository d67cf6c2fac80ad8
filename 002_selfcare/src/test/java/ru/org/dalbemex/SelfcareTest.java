/*
 * End-to-end tests of the selfcare pages and the JSON API, on a WebApp server shared by the class,
 * with browsers signed in through app.browser().login. Applications created here last for the
 * whole class. So tests pick out their own client_id or count only what their own account owns.
 * Pages are driven by form posts and checked by HTML substrings. The API is driven by PUT, GET and
 * DELETE, with bodies parsed by the one shared ObjectMapper.
 */
package ru.org.dalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The selfcare pages, the JSON API and the access rules, signed in through the
 * stand-in's login page.
 */
public class SelfcareTest {
	static WebApp app;
	static final ObjectMapper mapper = new ObjectMapper();

	@BeforeClass
	public static void start() throws Exception {
		app = new WebApp();
	}

	@AfterClass
	public static void stop() throws Exception {
		app.server.stop();
	}

	/** Creates an application through the form and gives its client_id. */
	static String create(WebApp.Browser browser, String name) throws Exception {
		// A valid create answers 303 to /oauthselfcare/edit/<client_id>/, and the id is cut out of
		// that Location. Without the header, get() would throw.
		HttpResponse<String> res = browser.post("/oauthselfcare/create/", "name", name, "email", "", "category", "Бизнес");
		assertEquals(303, res.statusCode());
		Matcher m = Pattern.compile("/oauthselfcare/edit/([^/]+)/").matcher(res.headers().firstValue("Location").get());
		assertTrue(m.find());
		return m.group(1);
	}

	static HttpResponse<String> upload(WebApp.Browser browser, String id, String fileName, byte[] content) throws Exception {
		String boundary = "b0undary";
		// The multipart body is built by hand: a part header with the file name, the raw bytes,
		// then the closing boundary.
		byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		// The three arraycopy calls place the parts end to end. With "hello" the body is
		// head.length + 5 + tail.length bytes.
		byte[] body = new byte[head.length + content.length + tail.length];
		System.arraycopy(head, 0, body, 0, head.length);
		System.arraycopy(content, 0, body, head.length, content.length);
		System.arraycopy(tail, 0, body, head.length + content.length, tail.length);
		return browser.send(browser.request("/oauthselfcare/edit/" + id + "/imapgeupload").header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body)));
	}

	@Test
	public void pages() throws Exception {
		WebApp.Browser ivanov = app.browser().login("ivanov", "ivanov123");
		// The create form is prefilled with the account's mail.
		assertTrue(ivanov.get("/oauthselfcare/create/").body().contains("value=\"ivanov@example.ru\""));
		// A space-only name fails @NotBlank, so the form comes back with 200 and an error message
		// instead of a 303.
		HttpResponse<String> blank = ivanov.post("/oauthselfcare/create/", "name", " ", "email", "", "category", "");
		assertEquals(200, blank.statusCode());
		assertTrue(blank.body().contains("Укажите название приложения"));

		String id = create(ivanov, "Погода");
		String list = ivanov.get("/oauthselfcare").body();
		// The list shows the client_id followed by the @app.b2b.example suffix.
		assertTrue(list.contains("Погода") && list.contains(id + "@app.b2b.example"));
		String edit = ivanov.get("/oauthselfcare/edit/" + id + "/").body();
		// The edit page shows the owner name HTML-escaped, with its quotes as &laquo; and &raquo;.
		assertTrue(edit.contains("value=\"ivanov@example.ru\"") && edit.contains("ООО &laquo;Ромашка&raquo;"));

		// Saving answers 200 rather than redirecting. The reload below confirms the values were
		// stored.
		HttpResponse<String> saved = ivanov.post("/oauthselfcare/edit/" + id + "/", "client_secret", "s3cret", "name", "Погода 2", "email", "app@example.ru", "category", "Музыка",
				"domains", "example.ru", "redirectURL", "http://example.ru/cb", "policyURL", "http://example.ru/p", "agreementURL", "http://example.ru/a");
		assertEquals(200, saved.statusCode());
		edit = ivanov.get("/oauthselfcare/edit/" + id + "/").body();
		assertTrue(edit.contains("value=\"s3cret\"") && edit.contains("value=\"Погода 2\"") && edit.contains("value=\"http://example.ru/cb\""));

		// A non-image upload is still answered with 303, but no image appears. A PNG with an
		// upper-case extension is then shown as a data URI.
		assertEquals(303, upload(ivanov, id, "note.txt", "hello".getBytes()).statusCode());
		assertFalse(ivanov.get("/oauthselfcare/edit/" + id + "/").body().contains("<img"));
		byte[] png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGP4z8DwHwAFAAH/iZk9HQAAAABJRU5ErkJggg==");
		assertEquals(303, upload(ivanov, id, "LOGO.PNG", png).statusCode());
		assertTrue(ivanov.get("/oauthselfcare/edit/" + id + "/").body().contains("<img src=\"data:image/png;base64,"));

		// New applications start disabled. action=enableapp switches the state both ways.
		assertTrue(ivanov.get("/oauthselfcare/check/" + id + "/").body().contains("Приложение выключено"));
		assertTrue(ivanov.post("/oauthselfcare/check/" + id + "/", "action", "enableapp", "enabled", "true").body().contains("Приложение включено"));
		assertTrue(ivanov.post("/oauthselfcare/check/" + id + "/", "action", "enableapp", "enabled", "false").body().contains("Приложение выключено"));
		// requestscopes takes a comma-separated list, and each requested scope then appears as its
		// own list item.
		ivanov.post("/oauthselfcare/check/" + id + "/", "action", "requestscopes", "requestscopes", "phone,profile");
		String check = ivanov.get("/oauthselfcare/check/" + id + "/").body();
		assertTrue(check.contains("<li>phone:") && check.contains("<li>profile:"));

		// The secret and redirect URI are embedded in the description, the URI URL-encoded and the
		// & HTML-escaped.
		assertTrue(ivanov.get("/oauthselfcare/api-description/" + id + "/").body().contains("client_secret=s3cret&amp;redirect_uri=http%3A%2F%2Fexample.ru%2Fcb"));
		assertTrue(ivanov.get("/oauthselfcare/statistics/" + id + "/").body().contains("/statistics/" + id + "@app.b2b.example/reports"));
		// The reports endpoint returns JSON with auth and api arrays whose first entries carry
		// counts.
		JsonNode reports = mapper.readTree(ivanov.get("/oauthselfcare/statistics/" + id + "/reports").body());
		assertTrue(reports.get("auth").get(0).has("auth_count") && reports.get("api").get(0).has("api_calls_count"));
	}

	/** createApplication leaves three scopes of scopes.json out of the default set. */
	@Test
	public void defaultScopes() throws Exception {
		// scopes.json is read from the classpath as a map keyed by scope id, and a new application
		// gets all but three of them. The local app hides the static field. If no entry's
		// client_id starts with the id, the loop asserts nothing.
		WebApp.Browser ivanov = app.browser().login("ivanov", "ivanov123");
		String id = create(ivanov, "Скоупы");
		JsonNode app = mapper.readTree(ivanov.get("/oauthselfcare/api").body());
		for (JsonNode a : app)
			if (a.get("client_id").asText().startsWith(id))
				assertEquals(mapper.readValue(getClass().getResource("/oauthselfcare/scopes.json"), Map.class).size() - 3, a.get("scope").size());
	}

	@Test
	public void api() throws Exception {
		WebApp.Browser petrov = app.browser().login("petrov", "petrov123");
		// The same builder is reused and given a new body for each PUT.
		HttpRequest.Builder put = petrov.request("/oauthselfcare/api").header("Content-Type", "application/json");
		// A PUT without client_id creates the application. The response fills email and ownerName
		// from the account.
		JsonNode created = mapper.readTree(petrov.send(put.PUT(HttpRequest.BodyPublishers.ofString("{\"name\":\"API\",\"category\":\"Игры\"}"))).body());
		String id = created.get("client_id").asText();
		assertEquals("petrov@example.ru", created.get("email").asText());
		assertEquals("ИП Петров", created.get("ownerName").asText());

		// A PUT with client_id edits the application. Fields left out keep their values, as
		// category shows.
		JsonNode edited = mapper.readTree(petrov.send(put.PUT(HttpRequest.BodyPublishers.ofString("{\"client_id\":\"" + id + "\",\"name\":\"API 2\"}"))).body());
		assertEquals("API 2", edited.get("name").asText());
		assertEquals("Игры", edited.get("category").asText());
		// An empty name is rejected with 400.
		assertEquals(400, petrov.send(put.PUT(HttpRequest.BodyPublishers.ofString("{\"client_id\":\"" + id + "\",\"name\":\"\"}"))).statusCode());

		JsonNode list = mapper.readTree(petrov.get("/oauthselfcare/api").body());
		// This account owns only this application, and another account's list must not contain it.
		assertEquals(1, list.size());
		assertEquals(0, mapper.readTree(app.browser().login("ivanov", "ivanov123").get("/oauthselfcare/api").body()).findValues("name").stream().filter(n -> n.asText().equals("API 2")).count());

		// DELETE takes the client_id in the query string.
		assertEquals(200, petrov.send(petrov.request("/oauthselfcare/api?client_id=" + id).DELETE()).statusCode());
		assertEquals(0, mapper.readTree(petrov.get("/oauthselfcare/api").body()).size());

		HttpResponse<String> anonymous = app.browser().get("/oauthselfcare/api");
		// The API answers anonymous callers with 401, while pages redirect with 303.
		assertEquals(401, anonymous.statusCode());
	}

	@Test
	public void access() throws Exception {
		HttpResponse<String> anonymous = app.browser().get("/oauthselfcare/create/");
		// Anonymous page access redirects to login with goto=/oauthselfcare, not to the page asked
		// for.
		assertEquals(303, anonymous.statusCode());
		assertEquals(app.base + "/UI/Login?goto=%2Foauthselfcare", anonymous.headers().firstValue("Location").get());

		// An account without a mail is sent to the oauth-confirm-email service with ForceAuth.
		// goto keeps the full path and query, URL-encoded.
		HttpResponse<String> noMail = app.browser().login("sidorov", "sidorov123").get("/oauthselfcare/check/x/?a=1");
		assertEquals(app.base + "/UI/Login?service=oauth-confirm-email&ForceAuth=true&goto=%2Foauthselfcare%2Fcheck%2Fx%2F%3Fa%3D1", noMail.headers().firstValue("Location").get());

		HttpResponse<String> missing = app.browser().login("ivanov", "ivanov123").get("/oauthselfcare/edit/none/");
		// An unknown client_id gives a plain-text 404.
		assertEquals(404, missing.statusCode());
		assertEquals("text/plain", missing.headers().firstValue("Content-Type").get());
		assertEquals("HTTP 404 Not Found", missing.body());
	}
}
