/*
 * Builds an OpenAMApplicationProvider by hand, setting its collaborators as fields, with the scope
 * list cut down to profile and email. It then creates an application for a user and reads it back,
 * expecting an empty scope.
 */
package ru.org.dalbemex.oauth.selfcare.data;

import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;

import javax.validation.Validation;

import org.junit.Test;

import ru.org.dalbemex.idm.User;

/**
 * A create on the directory, when scopes.json holds fewer than the three scopes that a new
 * application leaves out.
 */
public class OpenAMApplicationProviderTest {

	@Test
	public void createWithFewScopes() throws Exception {
		OpenAMApplicationProvider provider = new OpenAMApplicationProvider();
		provider.scopeProvider = new ScopeProvider(new ObjectMapper());
		// retainAll on the key set removes the other entries from scopeList itself, so the
		// provider sees only these two scopes.
		provider.scopeProvider.scopeList.keySet().retainAll(Arrays.asList("profile", "email"));
		provider.identityApplicationMapper = new IdentityApplicationMapper();
		provider.validator = Validation.buildDefaultValidatorFactory().getValidator();
		User user = new User("/clients", "uid", "ivanov");
		Application app = new Application();
		app.setName("Мало скоупов");
		provider.createApplication(user, app);
		assertTrue(provider.getApplication(user, app.getClient_id()).getScope().isEmpty());
	}
}
