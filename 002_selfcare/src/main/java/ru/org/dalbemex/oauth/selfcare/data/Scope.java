package ru.org.dalbemex.oauth.selfcare.data;

/**
 * One scope of /oauthselfcare/scopes.json, keyed there by its id.
 */
public class Scope {

	private String name;
	private String description;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
