/*
 * Mutable bean for one OAuth client application. The selfcare JSON API reads and writes it, and
 * the tests see the getter-derived keys client_id, client_secret, members_count and ownerName.
 * Only name is validated: @NotBlank rejects null, empty and whitespace-only values. Every other
 * field stays null, false or zero until a setter fills it.
 */
package ru.org.dalbemex.oauth.selfcare.data;

import java.util.Set;

import javax.validation.constraints.NotBlank;

/**
 * OAuth client application of a user, as the pages and the JSON API show it.
 */
public class Application {

	private String client_id;
	private String client_secret;
	/**
	 * A space-only name fails here, which is why the create form comes back with an error and the
	 * API answers 400.
	 */
	@NotBlank
	private String name;
	/**
	 * Defaults to false, matching the disabled state of a new application on the check page.
	 */
	private boolean enabled;
	private int members_count;
	private String category;
	private String email;
	private String domains;
	private String redirectURL;
	private String policyURL;
	private String agreementURL;
	/**
	 * Scope ids as a set, so duplicates collapse. The setter stores the caller's set itself, so
	 * later changes to that set show here.
	 */
	private Set<String> scope;
	private String ownerName;
	private String image;
	/**
	 * Stored by reference like scope.
	 */
	private Set<String> extraHeaders;

	public String getClient_id() {
		return client_id;
	}

	public void setClient_id(String client_id) {
		this.client_id = client_id;
	}

	public String getClient_secret() {
		return client_secret;
	}

	public void setClient_secret(String client_secret) {
		this.client_secret = client_secret;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getMembers_count() {
		return members_count;
	}

	public void setMembers_count(int members_count) {
		this.members_count = members_count;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDomains() {
		return domains;
	}

	public void setDomains(String domains) {
		this.domains = domains;
	}

	public String getRedirectURL() {
		return redirectURL;
	}

	public void setRedirectURL(String redirectURL) {
		this.redirectURL = redirectURL;
	}

	public String getPolicyURL() {
		return policyURL;
	}

	public void setPolicyURL(String policyURL) {
		this.policyURL = policyURL;
	}

	public String getAgreementURL() {
		return agreementURL;
	}

	public void setAgreementURL(String agreementURL) {
		this.agreementURL = agreementURL;
	}

	public Set<String> getScope() {
		return scope;
	}

	public void setScope(Set<String> scope) {
		this.scope = scope;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public Set<String> getExtraHeaders() {
		return extraHeaders;
	}

	public void setExtraHeaders(Set<String> extraHeaders) {
		this.extraHeaders = extraHeaders;
	}

	@Override
	public String toString() {
		// Only client_id and name are printed; client_secret is left out.
		return "Application(" + client_id + ", " + name + ")";
	}
}
