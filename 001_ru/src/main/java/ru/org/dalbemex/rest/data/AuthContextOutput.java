/*
 * Converts a server-side authentication context into a plain object for a REST response, copying
 * page header, module, timeout, callbacks, status, error details, lockout message and redirect
 * URL. The redirect URL is set from a redirect callback's value and is then replaced by the
 * success or failure URL when the status matches.
 */
package ru.org.dalbemex.rest.data;

import com.sun.identity.authentication.AuthContext;
import com.sun.identity.authentication.server.AuthContextLocal;
import com.sun.identity.authentication.service.AuthUtils;
import com.sun.identity.authentication.spi.PagePropertiesCallback;

public class AuthContextOutput {
	public String module, header, redirectURL, status, error, lockoutMsg, error_type, error_detail, error_code,
			error_message;
	public Callback[] callbacks;
	public Integer timeout;

	public AuthContextOutput(AuthContextLocal authContext) {
		javax.security.auth.callback.Callback[] all = authContext.getRequirements();
		// Header, module and timeout are filled only when the first requirement is a
		// page-properties callback; otherwise they stay null.
		if (all != null && all.length > 0 && all[0] instanceof PagePropertiesCallback) {
			header = ((PagePropertiesCallback) all[0]).getHeader();
			module = ((PagePropertiesCallback) all[0]).getModuleName();
			timeout = ((PagePropertiesCallback) all[0]).getTimeOutValue();
		}
		callbacks = Callback.get(authContext.getRequirements(false));
		if (callbacks != null)
			for (int i = 0; i < callbacks.length; i++)
				if (callbacks[i].redirect != null && callbacks[i].redirect)
					redirectURL = (String) callbacks[i].value;
		status = authContext.getStatus().toString();
		error_code = authContext.getErrorCode();
		error_message = authContext.getErrorMessage();
		if (authContext.getLoginException() != null) {
			error_type = authContext.getLoginException().getClass().getName();
			error_detail = authContext.getLoginException().getMessage();
		}
		if (AuthContext.Status.SUCCESS.equals(authContext.getStatus()))
			try {
				redirectURL = authContext.getSuccessURL();
			} catch (Exception e) {
			}
		if (AuthContext.Status.FAILED.equals(authContext.getStatus()))
			try {
				redirectURL = authContext.getFailureURL();
			} catch (Exception e) {
			}
		lockoutMsg = authContext.getLockoutMsg();
		// When there are no further requirements and login did not succeed, the session is
		// destroyed, but only after every field above has been read from it.
		if (all == null && !AuthContext.Status.SUCCESS.equals(authContext.getStatus()))
			AuthUtils.destroySession(authContext);
	}
}
