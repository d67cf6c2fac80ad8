/* Stand-in for the OpenAM server's API: what one login knows of itself. */
package com.sun.identity.authentication.service;

import com.sun.identity.idm.AMIdentity;

import java.util.HashSet;
import java.util.Set;

public class LoginState {
	private AMIdentity amIdentityUser;
	private Set<String> orgPostLoginClassSet = new HashSet<String>();
	final String indexName, orgName;
	String userDN, errorCode, errorMessage, errorTemplate;

	public LoginState(String indexName, String orgName) {
		this.indexName = indexName;
		this.orgName = orgName;
	}

	public String getIndexName() {
		return indexName;
	}

	/** The org as the login was asked for, e.g. "clients". */
	public String getOrgName() {
		return orgName;
	}

	/** The realm of the org: "clients" gives "/clients". */
	public String getRealm() {
		return orgName.startsWith("/") ? orgName : "/" + orgName;
	}

	public String getUserDN() {
		return userDN;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getErrorTemplate() {
		return errorTemplate;
	}

	public void succeed(AMIdentity user) {
		amIdentityUser = user;
		userDN = user.getUniversalId();
	}

	public void fail(String code, String message, String template) {
		errorCode = code;
		errorMessage = message;
		errorTemplate = template;
	}
}
