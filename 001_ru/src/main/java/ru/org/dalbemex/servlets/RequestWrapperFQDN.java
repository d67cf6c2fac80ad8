/*
 * Wraps a request so getServerName reports a host name from a system property, read once at class
 * load, or the wrapped request's name when that property is unset.
 */
package ru.org.dalbemex.servlets;

import com.meltatra.am.util.SystemProperties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class RequestWrapperFQDN extends HttpServletRequestWrapper {

	public RequestWrapperFQDN(final HttpServletRequest request) {
		super(request);
	}

	final static String fqdn = SystemProperties.get("com.meltatra.am.server.host");
	@Override
	public String getServerName() {
		return fqdn==null?super.getServerName():fqdn;
	}

}
