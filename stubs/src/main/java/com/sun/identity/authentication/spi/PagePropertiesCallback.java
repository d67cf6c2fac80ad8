/* Stand-in for the OpenAM server's API: the properties of a login page. */
package com.sun.identity.authentication.spi;

import javax.security.auth.callback.Callback;

public class PagePropertiesCallback implements Callback {
	final String moduleName, header;
	final int timeOut;

	public PagePropertiesCallback(String moduleName, String header, int timeOut) {
		this.moduleName = moduleName;
		this.header = header;
		this.timeOut = timeOut;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getHeader() {
		return header;
	}

	public int getTimeOutValue() {
		return timeOut;
	}
}
