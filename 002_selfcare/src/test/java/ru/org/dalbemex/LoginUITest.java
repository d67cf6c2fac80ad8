package ru.org.dalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jcifs.ntlmssp.Type2Message;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The login UI filter in front of the stand-in's login page, the error pages,
 * CustomProperties and the example of the base servlets, over HTTP.
 */
public class LoginUITest {
	static WebApp app;

	@BeforeClass
	public static void start() throws Exception {
		app = new WebApp();
	}

	@AfterClass
	public static void stop() throws Exception {
		app.server.stop();
	}

	static String status(String raw) {
		// The first line of a raw response is everything before the first CRLF. A response without
		// CRLF makes indexOf return -1, and substring then throws.
		return raw.substring(0, raw.indexOf("\r\n"));
	}

	/** s.pt as a page would make it: the encrypted id in the URL-safe Base64 alphabet. */
	static String spt(String sid) throws Exception {
		// The AES-128 key is the first 16 bytes of the SHA-256 of the password that
		// customPropertiesApplied expects in am.encryption.pwd.
		byte[] key = MessageDigest.getInstance("SHA-256").digest("change-me".getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
		// Standard Base64 is made URL-safe by mapping + to -, / to _ and = to ~. For example, a
		// one-block, 16-byte cipher text encodes to 24 characters ending in ==, which are sent as
		// ~~.
		return Base64.getEncoder().encodeToString(cipher.doFinal(sid.getBytes(StandardCharsets.UTF_8))).replace("+", "-").replace("/", "_").replace("=", "~");
	}

	@Test
	public void uiRedirects() throws Exception {
		// /UI/ and /UI/null both redirect to the login page, and the query string is kept.
		assertEquals(app.base + "/UI/Login", app.browser().get("/UI/").headers().firstValue("Location").get());
		assertEquals(app.base + "/UI/Login?a=1", app.browser().get("/UI/null?a=1").headers().firstValue("Location").get());
	}

	/** The form POST checks, in order: cookies, User-Agent, Referer or Accept-Language, test.noscript. */
	@Test
	public void formChecks() throws Exception {
		// An empty form POST; each case appends a different set of headers to it.
		String post = "POST /UI/Login HTTP/1.1\nHost: localhost\nContent-Type: application/x-www-form-urlencoded\nContent-Length: 0\n";
		// No cookie gives 406 with the cookies message and a support request id.
		String noCookies = app.raw("127.0.0.1", post + "User-Agent: x\nReferer: y\n");
		assertTrue(status(noCookies).contains(" 406 ") && noCookies.contains("Выключены cookies") && noCookies.contains("Код запроса для обращения в службу поддержки"));
		String noAgent = app.raw("127.0.0.1", post + "Cookie: a=b\nReferer: y\n");
		assertTrue(status(noAgent).contains(" 406 ") && noAgent.contains("Доступ с данного устройства ограничен"));
		// Cookie and User-Agent without Referer or Accept-Language still give 406. Adding Referer
		// passes every check, and the login page answers 401.
		assertTrue(status(app.raw("127.0.0.1", post + "Cookie: a=b\nUser-Agent: x\n")).contains(" 406 "));
		assertTrue(status(app.raw("127.0.0.1", post + "Cookie: a=b\nUser-Agent: x\nReferer: y\n")).contains(" 401 "));
		// A fresh browser has no cookies, so the cookie check fires before the noscript one.
		String noScript = app.browser().post("/UI/Login?test.noscript=1").body();
		assertTrue(noScript.contains("Выключены cookies"));
		WebApp.Browser browser = app.browser();
		// This GET gets the server to set cookies, so the following POST gets past the cookie
		// check and reaches the noscript check.
		browser.get("/UI/Login");
		HttpResponse<String> script = browser.post("/UI/Login", "test.noscript", "1");
		assertEquals(406, script.statusCode());
		assertTrue(script.body().contains("Выключена поддержка JavaScript"));
	}

	@Test
	public void ntlmChallenge() throws Exception {
		// An NTLM Type 1 message from jcifs. The server must answer 401 with a Type 2 message
		// carrying an 8-byte challenge.
		String type1 = Base64.getEncoder().encodeToString(new jcifs.ntlmssp.Type1Message().toByteArray());
		String res = app.raw("127.0.0.1", "POST /UI/Login HTTP/1.1\nHost: localhost\nContent-Type: application/x-www-form-urlencoded\nContent-Length: 0\nAuthorization: NTLM " + type1 + "\n");
		assertTrue(status(res).contains(" 401 "));
		Matcher m = Pattern.compile("WWW-Authenticate: NTLM (\\S+)").matcher(res);
		assertTrue(res, m.find());
		assertEquals(8, new Type2Message(Base64.getDecoder().decode(m.group(1))).getChallenge().length);
	}

	@Test
	public void ipChange() throws Exception {
		String sid = app.browser().login("ivanov", "ivanov123").cookie("iPlanetDirectoryPro");
		String moved = app.raw("127.0.0.2", "GET /UI/Login HTTP/1.1\nHost: localhost\nCookie: iPlanetDirectoryPro=" + sid + "\n");
		assertTrue(status(moved).contains(" 403 "));
		assertTrue(moved.contains("Доступ для аккаунта [id=ivanov,ou=user,o=clients,dc=default] запрещен"));
		// From the new address, arg=newsession starts a fresh login (401). From the original
		// address the session still reaches the login page.
		assertTrue(status(app.raw("127.0.0.2", "GET /UI/Login?arg=newsession HTTP/1.1\nHost: localhost\nCookie: iPlanetDirectoryPro=" + sid + "\n")).contains(" 401 "));
		assertTrue(status(app.raw("127.0.0.1", "GET /UI/Login HTTP/1.1\nHost: localhost\nCookie: iPlanetDirectoryPro=" + sid + "\n")).contains(" 401 "));
	}

	@Test
	public void sptContinuesLoginOrReroutes() throws Exception {
		WebApp.Browser first = app.browser();
		first.get("/UI/Login?service=ldap");
		// AMAuthCookie holds an in-progress login. Encrypting it into s.pt lets a second browser
		// continue that login without being given a new AMAuthCookie.
		String loginSid = first.cookie("AMAuthCookie");
		HttpResponse<String> continued = app.browser().get("/UI/Login?s.pt=" + spt(loginSid));
		assertEquals(401, continued.statusCode());
		assertFalse(continued.headers().allValues("Set-Cookie").toString().contains("AMAuthCookie"));

		String validSid = app.browser().login("ivanov", "ivanov123").cookie("iPlanetDirectoryPro");
		String url = "/UI/Login?s.pt=" + spt(validSid);
		// A full session id sent with amlbcookie=02 is redirected to the same URL with amlbcookie
		// reset to 01. Sending 01 instead reaches the login page.
		String rerouted = app.raw("127.0.0.1", "GET " + url + " HTTP/1.1\nHost: localhost\nCookie: amlbcookie=02\n");
		assertTrue(status(rerouted).contains(" 302 "));
		assertTrue(rerouted.contains("Set-Cookie: amlbcookie=01"));
		assertTrue(rerouted.contains("Location: http://localhost" + url));
		assertTrue(status(app.raw("127.0.0.1", "GET " + url + " HTTP/1.1\nHost: localhost\nCookie: amlbcookie=01\n")).contains(" 401 "));
	}

	/** With the IP check on, the sixth plain GET with a session disables its address. */
	@Test
	public void recycleCounter() throws Exception {
		// Counting starts from this login, with a ForceAuth request between the fifth and sixth
		// plain GETs. The sixth plain GET still gets 401; the next one gets 403.
		WebApp.Browser petrov = app.browser().login("petrov", "petrov123");
		for (int i = 1; i <= 5; i++)
			assertEquals("GET " + i, 401, petrov.get("/UI/Login").statusCode());
		assertEquals(401, petrov.get("/UI/Login?ForceAuth=true").statusCode());
		assertEquals(401, petrov.get("/UI/Login").statusCode());
		assertEquals(403, petrov.get("/UI/Login").statusCode());
	}

	@Test
	public void restrictPaths() throws Exception {
		// Paths under /UI other than the login page are refused with 403.
		assertEquals(403, app.browser().get("/UI/Other").statusCode());
	}

	@Test
	public void hiddenTokensOnGet() throws Exception {
		WebApp.Browser browser = app.browser();
		browser.get("/UI/Login");
		// IDToken1 and IDToken2 in a GET query do not sign in: the page answers 401 and no session
		// cookie appears.
		assertEquals(401, browser.get("/UI/Login?IDToken1=ivanov&IDToken2=ivanov123").statusCode());
		assertNull(browser.cookie("iPlanetDirectoryPro"));
	}

	@Test
	public void serviceChangeStartsNewLogin() throws Exception {
		WebApp.Browser browser = app.browser();
		browser.get("/UI/Login?service=ldap");
		String first = browser.cookie("AMAuthCookie");
		// Asking for the same service keeps the login cookie. Switching to otp shows that
		// service's page and issues a new AMAuthCookie.
		assertFalse(browser.get("/UI/Login?service=ldap").headers().allValues("Set-Cookie").toString().contains("AMAuthCookie"));
		assertTrue(browser.get("/UI/Login?service=otp").body().contains("Вход (otp)"));
		assertNotEquals(first, browser.cookie("AMAuthCookie"));
	}

	@Test
	public void redirectToOtherHostGoesHome() throws Exception {
		WebApp.Browser browser = app.browser();
		browser.get("/UI/Login");
		// A goto pointing at another host is replaced by "/", both in Location and in the link in
		// the body.
		HttpResponse<String> res = browser.post("/UI/Login", "IDToken1", "ivanov", "IDToken2", "ivanov123", "goto", "http://evil.example/x");
		assertEquals(302, res.statusCode());
		assertEquals("/", res.headers().firstValue("Location").get());
		assertTrue(res.body().contains("<a href=\"/\">"));
		// A signed-in browser posting a local goto still gets a page titled as the login page.
		HttpResponse<String> local = app.browser().login("ivanov", "ivanov123").post("/UI/Login", "goto", "/oauthselfcare");
		assertTrue(local.body().contains("<title>Вход"));
	}

	@Test
	public void errorPageLogsSupportId() throws Exception {
		// The red support id shown on the 404 page must also reach target/webapp-test.log, after
		// the servlet name and the status text.
		HttpResponse<String> res = app.browser().get("/nothing-here");
		assertEquals(404, res.statusCode());
		assertTrue(res.body().contains("Страница не обнаружена"));
		Matcher id = Pattern.compile("color:red;\">([^<]+)<").matcher(res.body());
		assertTrue(id.find());
		assertTrue(new String(Files.readAllBytes(Paths.get("target/webapp-test.log")), StandardCharsets.UTF_8).contains("ru.org.dalbemex.servlets.Error.404 - Not Found:" + id.group(1) + ":"));
	}

	@Test
	public void customPropertiesApplied() {
		// CustomProperties has already set these when the class starts. The IP check being on is
		// what the ipChange and recycleCounter cases rely on.
		assertEquals("true", System.getProperty("com.meltatra.am.clientIPCheckEnabled"));
		assertEquals("change-me", System.getProperty("am.encryption.pwd"));
	}

	@Test
	public void exampleServlet() throws Exception {
		HttpResponse<String> anonymous = app.browser().get("/example");
		assertEquals(302, anonymous.statusCode());
		// goto carries the absolute URL of the page, URL-encoded.
		assertEquals(app.base + "/UI/Login?goto=" + java.net.URLEncoder.encode(app.base + "/example", "UTF-8"), anonymous.headers().firstValue("Location").get());
		assertTrue(app.browser().login("ivanov", "ivanov123").get("/example").body().contains("Здравствуйте, id=ivanov,ou=user,o=clients,dc=default"));
		// A signed-in account that the policy refuses gets 403, with its DN in the message.
		HttpResponse<String> refused = app.browser().login("petrov", "petrov123").get("/example");
		assertEquals(403, refused.statusCode());
		assertTrue(refused.body().contains("Доступ для аккаунта [id=petrov,ou=user,o=clients,dc=default] запрещен"));
	}
}
