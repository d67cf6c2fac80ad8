package ru.org.dalbemex.xss;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Проверка адресов переадресации
 */
public class XSSRequestWrapper {

	static final Logger logger = LoggerFactory.getLogger(XSSRequestWrapper.class.getName());

	/**
	 * The url when it stays on this server: a path, or an http(s) URL to the request's own host.
	 * Otherwise null, with a warning naming the source.
	 */
	public static String getSafeURL(HttpServletRequest request, String source, String url) {
		try {
			URI uri = new URI(url);
			if (uri.getScheme() == null && uri.getRawAuthority() == null && !StringUtils.startsWith(url, "//"))
				return url;
			if ((StringUtils.equalsIgnoreCase(uri.getScheme(), "http") || StringUtils.equalsIgnoreCase(uri.getScheme(), "https"))
					&& StringUtils.equalsIgnoreCase(uri.getHost(), request.getServerName()))
				return url;
		} catch (Exception e) {
		}
		logger.warn("unsafe url from {}: {}", source, url);
		return null;
	}
}
