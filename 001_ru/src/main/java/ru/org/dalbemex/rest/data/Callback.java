/*
 * Maps standard login callbacks (name, password, confirmation, redirect) into one flat
 * prompt/value/redirect shape, and converts whole arrays of them for output.
 */
package ru.org.dalbemex.rest.data;

import com.sun.identity.authentication.spi.RedirectCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Map;

import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.apache.commons.lang3.StringUtils;

public class Callback implements javax.security.auth.callback.Callback {
	public String prompt;
	public Object value;
	public Boolean redirect;

	public Callback() {
	}

	public Callback(String value) {
		this.value = value;
	}

	/**
	 * Chooses by callback type. A name callback's entered name replaces its default only when it
	 * is not blank. A password's chars become a String. A confirmation's value is its options
	 * array. Any other type throws a RuntimeException, so one unsupported callback makes the whole
	 * conversion in get fail.
	 */
	public Callback(javax.security.auth.callback.Callback callback) {
		if (callback instanceof NameCallback) {
			prompt = ((NameCallback) callback).getPrompt();
			value = ((NameCallback) callback).getDefaultName();
			if (StringUtils.isNotBlank(((NameCallback) callback).getName()))
				value = ((NameCallback) callback).getName();
		} else if (callback instanceof PasswordCallback) {
			prompt = ((PasswordCallback) callback).getPrompt();
			if (((PasswordCallback) callback).getPassword() != null)
				value = new String(((PasswordCallback) callback).getPassword());
		} else if (callback instanceof ConfirmationCallback) {
			prompt = ((ConfirmationCallback) callback).getPrompt();
			value = ((ConfirmationCallback) callback).getOptions();
		} else if (callback instanceof RedirectCallback) {
			redirect = true;
			value = ((RedirectCallback) callback).getRedirectUrl();
			// Redirect data is appended as query parameters. For example, "/p" with x=1 becomes
			// "/p?x=1", and a second parameter adds "&y=2". An encoding exception skips only that
			// parameter.
			Map<String, String> params = ((RedirectCallback) callback).getRedirectData();
			if (params != null)
				for (Map.Entry<String, String> param : params.entrySet()) {
					try {
						// Adds '?' only when the URL has none yet, '&' otherwise. Parameter
						// values are URL-encoded as UTF-8, e.g. "a b" becomes "a+b".
						if (!StringUtils.contains((String) value, "?"))
							value = ((String) value).concat("?");
						else
							value = ((String) value).concat("&");
						value = ((String) value).concat(MessageFormat.format("{0}={1}", param.getKey(),
								URLEncoder.encode(param.getValue(), "UTF-8")));
					} catch (UnsupportedEncodingException e) {
					}
				}
		} else
			throw new RuntimeException("unknown callback " + callback.getClass().getName());
	}

	/**
	 * Returns null for null input; otherwise it returns one converted element per input, in the
	 * same order.
	 */
	public static Callback[] get(javax.security.auth.callback.Callback[] in) {
		if (in == null)
			return null;
		Callback[] res = new Callback[in.length];
		for (int i = 0; i < in.length; i++)
			res[i] = new Callback(in[i]);
		return res;
	}

}
