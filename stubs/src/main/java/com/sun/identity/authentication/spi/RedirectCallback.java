/* Stand-in for the OpenAM server's API: a login step that sends the browser elsewhere. */
package com.sun.identity.authentication.spi;

import java.util.Map;

import javax.security.auth.callback.Callback;

public class RedirectCallback implements Callback {
	final String redirectUrl;
	final Map<String, String> redirectData;

	public RedirectCallback(String redirectUrl, Map<String, String> redirectData) {
		this.redirectUrl = redirectUrl;
		this.redirectData = redirectData;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public Map<String, String> getRedirectData() {
		return redirectData;
	}
}
