/*
 * Translates between a directory identity's attributes and an Application, in both directions.
 * getApplicationFromUser reads attributes one at a time into a new Application, splits
 * comma-separated scope and header lists into sets, and strips the clear-text marker from the
 * secret. updateIdentityFromApplication does the reverse: it collects the same attributes into one
 * map, adds the marker back and joins the sets with commas, saves the map, then writes the active
 * status and owner name in separate steps. The mapper holds no per-call state.
 */
package ru.org.dalbemex.oauth.selfcare.data;

import com.meltatra.sso.SSOException;
import com.sun.identity.idm.IdRepoException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.idm.User;

public class IdentityApplicationMapper {

	static final Logger logger = LoggerFactory.getLogger(IdentityApplicationMapper.class);

	public IdentityApplicationMapper() {
	}

	public Application getApplicationFromUser(User identity) {
		Application result = new Application();

		try {
			result.setClient_id(identity.getAttr("uid"));
			// Stored secrets carry a {CLEAR} marker, so "{CLEAR}abc123" becomes "abc123";
			// updateIdentityFromApplication prefixes it again on write.
			result.setClient_secret(identity.getAttr("userPassword", "").replace("{CLEAR}",""));
			result.setName(identity.getAttr("cn", ""));
			result.setEnabled(identity.isLocked());
			result.setEmail(identity.getAttr("mail", ""));
			result.setCategory(identity.getAttr("oauth-app-category", ""));
			result.setDomains(identity.getAttr("oauth-app-domains",""));
			result.setRedirectURL(identity.getAttr("iplanet-am-user-success-url", ""));
			result.setAgreementURL(identity.getAttr("oauth-app-agreement-url", ""));
			Set<String> scope = new HashSet<>();
			// A blank attribute gives an empty set. Values are split on commas without trimming,
			// so "openid, profile" yields "openid" and " profile", and duplicates collapse in the
			// set.
			if (StringUtils.isNotBlank(identity.getAttr("oauth-app-scope", ""))) {
				scope.addAll(Arrays.asList(identity.getAttr("oauth-app-scope", "").split(",")));
			}

			result.setScope(scope);
			result.setPolicyURL(identity.getAttr("oauth-app-policy-url", ""));
			result.setOwnerName(identity.getAttr("sn", ""));
			result.setImage(identity.getAttr("oauth-app-image", ""));
			// Enabled is the inverse of the locked state, and this assignment replaces the value
			// set earlier in the method.
			result.setEnabled(!identity.isLocked());
			Set<String> extraHeaders = new HashSet<>();
			// Extra headers follow the same blank-or-comma rule as scope.
			if (StringUtils.isNotBlank(identity.getAttr("extra-headers", ""))) {
				extraHeaders.addAll(Arrays.asList(identity.getAttr("extra-headers", "").split(",")));
			}
			result.setExtraHeaders(extraHeaders);

			try {
				// A value that does not parse as an integer, an empty one included, is ignored and
				// leaves members_count at the Application's starting value.
				result.setMembers_count(Integer.parseInt(identity.getAttr("oauth-app-image", "")));
			} catch (Exception ignored) {}
		} catch (SSOException | IdRepoException e) {
			// On a read failure the error is logged and the partly filled Application is still
			// returned, holding only the fields set before the failing call.
			logger.error("error getting application from user: {} : {}", identity.toString(), e.toString(), e);
		}
		return result;
	}

	public void updateIdentityFromApplication(User identity,
			Application application) {
		// map all known (i.e. real properties)
		Map<String,Object> attributes = new HashMap<>();
		// A null secret becomes an empty string, so the stored value is then just the marker.
		attributes.put("userPassword","{CLEAR}".concat(StringUtils.defaultString(application.getClient_secret())));
		attributes.put("cn", application.getName());
		attributes.put("mail", application.getEmail());
		attributes.put("oauth-app-category", application.getCategory());
		attributes.put("oauth-app-domains", application.getDomains());
		attributes.put("iplanet-am-user-success-url", application.getRedirectURL());
		attributes.put("oauth-app-agreement-url", application.getAgreementURL());
		// Scope is written as one comma-joined string, or as an empty string for an empty set,
		// which getApplicationFromUser reads back as an empty set; element order follows the set's
		// iteration order.
		attributes.put("oauth-app-scope", application.getScope().size() > 0 ? StringUtils.join(application.getScope(), ",") : "");
		attributes.put("oauth-app-image", application.getImage());
		attributes.put("oauth-app-policy-url", application.getPolicyURL());
		attributes.put("extra-headers", application.getExtraHeaders() != null && application.getExtraHeaders().size() > 0 ? StringUtils.join(application.getExtraHeaders(), ",") : "");

		try {
			// The main attribute map is written first, so if a later step throws, these values may
			// already be stored and the identity can be left partly updated.
			identity.save(attributes);

			// active status and owner name are stored separately
			identity.setActiveStatus(application.isEnabled());
			identity.identity.setAttributes(Collections.singletonMap("sn", Collections.singleton(application.getOwnerName())));
			identity.identity.store();
			identity.dirty(Collections.singleton("sn"));
		} catch (Exception e) {
			logger.error("error updateing user from application: {} : {}", identity.toString(), e.toString(), e);
			// Failures are rethrown unchecked, so callers such as updateApplication see them
			// instead of a silent return.
			throw new RuntimeException(e);
		}
	}
}
