/*
 * Presents a failed login request again as a GET. Its parameters hide idButton* fields, move
 * idToken* values into request attributes, and expose service and org from the wrapper's own
 * fields. The view-bean constructor also copies the login exception and the error code, message
 * and template from the authentication context into request attributes.
 */
package ru.org.dalbemex.web;

import com.sun.identity.authentication.UI.LoginViewBean;
import com.sun.identity.authentication.server.AuthContextLocal;
import com.sun.identity.authentication.service.LoginState;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.httpdump.Dump;

public class LoginFailedRequestWrapper extends HttpServletRequestWrapper {

	final static Logger logger = LoggerFactory.getLogger(LoginFailedRequestWrapper.class.getName());
	String service = null, org = null;

	public LoginFailedRequestWrapper(HttpServletRequest request, String service) {
		super(request);
		this.service = service;
		this.org = request.getParameter("org");
	}

	public LoginFailedRequestWrapper(final HttpServletRequest request, LoginViewBean viewBean) {
		super(request);
		
		try {
			final AuthContextLocal acl = UIRequestWrapper.getamAuthContextLocal(viewBean);
			if (acl != null) {
				request.setAttribute(this.getClass().getName() + ".AuthContextLocal.getLoginException", acl.getLoginException());

				final LoginState ls = acl.getLoginState();
				if (ls != null) {
					request.setAttribute(this.getClass().getName() + ".LoginState.getErrorCode", ls.getErrorCode());
					request.setAttribute(this.getClass().getName() + ".LoginState.getErrorMessage", ls.getErrorMessage());
					request.setAttribute(this.getClass().getName() + ".LoginState.getErrorTemplate", ls.getErrorTemplate());
					// Service and org come from the login state's index and organisation names.
					// They stay null when the context or state is missing.
					service = ls.getIndexName();
					org = ls.getOrgName();
				}
			}
		} catch (Throwable e) {
			// Failures while reading the auth context are logged with a request dump, and the
			// fields keep whatever was set before the failure.
			LoginFailedRequestWrapper.logger.error(toString(), e);
		}
		
	}		

	@Override
	public String getMethod() {
		return "GET";
	}

	@Override
	public Enumeration getParameterNames() {
		//filter fields idToken*, idButton* from params
		Vector<String> params = new Vector<String>();
		for(final Enumeration<String> names = super.getParameterNames(); names.hasMoreElements(); ) {
			String name = names.nextElement();
			// Prefixes are matched ignoring case. An idToken field is not listed, but its value is
			// saved as an attribute named after this class plus the field name.
			if (name.toLowerCase().startsWith("idtoken") )
				setAttribute(this.getClass().getName() + "." + name, super.getParameter(name));
			else if (!name.toLowerCase().startsWith("idbutton") )
				params.add(name);
		}
		if (service != null)
			params.add("service");
		if (org != null)
			params.add("org");

		return params.elements();
	}

	@Override
	public String toString() {
		return Dump.toString(getRequest());
	}	
	
	@Override
	public String getParameter(String name) {
		// service and org are answered from the fields in any letter case, returning null even
		// when the original request had such a parameter.
		if (name.equalsIgnoreCase("service"))
			return service;
		else if (name.equalsIgnoreCase("org"))
			return org;
		else 
			return super.getParameter(name);
	}

}
