/* Stand-in for the OpenAM server's API: a request that came from another server. */
package org.forgerock.openam.authentication.service.protocol;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class RemoteHttpServletRequest extends HttpServletRequestWrapper {

	public RemoteHttpServletRequest(HttpServletRequest request) {
		super(request);
	}
}
