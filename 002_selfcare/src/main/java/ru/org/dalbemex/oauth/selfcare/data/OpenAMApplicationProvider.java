/*
 * Stores each OAuth application as a user entry in a configured directory realm, linked to its
 * owner by the owner's universal id in the memberOf attribute. Lookups run an admin-token identity
 * search filtered on that owner id, map each hit through IdentityApplicationMapper, and append the
 * configured client id suffix. Writes strip the suffix again before addressing the entry.
 * createApplication fills in a generated id and secret plus a default email, scope and owner name,
 * then shares updateApplication with saveApplication; that method validates, checks ownership on
 * saves, and writes the owner link before the mapped attributes. The report methods generate
 * random daily figures.
 */
package ru.org.dalbemex.oauth.selfcare.data;

import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.AMIdentityRepository;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdSearchControl;
import com.sun.identity.idm.IdSearchOpModifier;
import com.sun.identity.idm.IdSearchResults;
import com.sun.identity.idm.IdType;
import com.sun.identity.security.AdminTokenAction;

import java.security.AccessController;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.validation.ConstraintViolation;
import javax.validation.ValidationException;
import javax.validation.Validator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.idm.User;

public class OpenAMApplicationProvider implements ApplicationProvider {

	static Logger logger = LoggerFactory.getLogger(OpenAMApplicationProvider.class);

	/**
	 * Realm and suffix come from system properties read once, when the class initialises.
	 */
	static final String OAUTH_REALM = System.getProperty("oauth.realm", "/b2b/app");
	private static final String CLIENT_ID_SUFFIX = System.getProperty("oauth.client_id.suffix", "@app.b2b.example");
	/**
	 * Attribute holding the owner's universal id. updateApplication writes it, and the search and
	 * deleteApplication use it as the ownership filter.
	 */
	static final String OAUTH_OWNER_FIELD = "memberOf";

	@Inject
	IdentityApplicationMapper identityApplicationMapper;

	@Inject
	ScopeProvider scopeProvider;

	@Inject
	Validator validator;

	@Override
	public List<Application> getUserApplicationList(User user) {
		// Caps the listing at 1000 entries and adds no extra filter.
		return getUserApplicationList(user, 1000, null);
	}

	@Override
	public Application getApplication(User user, String client_id) {
		String uid = getClientIdWithoutSuffix(client_id);
		// Only the first hit is returned. Null means the user owns no app with that uid, which is
		// also how updateApplication checks ownership on saves.
		List<Application> appList = getUserApplicationList(user, 2, Collections.singletonMap("uid", uid));
		return CollectionUtils.isNotEmpty(appList) ? appList.get(0) : null;
	}

	@Override
	public List<Map<String, Object>> getReportAuth(User user, String client_id,
			Date dateFrom, Date dateTo) {
		// The span always runs from one month before today up to yesterday, so the row count
		// equals the length of the previous month: 28 rows after a 28-day month, 31 after a 31-day
		// month.
		LocalDate localDateTo = LocalDate.now();
		LocalDate localDateFrom = localDateTo.minusMonths(1);

		List<Map<String, Object>> result = new ArrayList<>();

		for (LocalDate date = localDateFrom; date
				.isBefore(localDateTo); date = date.plusDays(1)) {
			Map<String, Object> entry = new HashMap<>();
			entry.put("period", date.toString());
			// RandomUtils.nextInt excludes the upper bound, so auth_count falls in 50..99 and
			// session_count in 100..999.
			entry.put("auth_count", RandomUtils.nextInt(50, 100));
			entry.put("session_count", RandomUtils.nextInt(100, 1000));
			result.add(entry);
		}

		return result;
	}

	@Override
	public List<Map<String, Object>> getReportApi(User user, String client_id,
			Date dateFrom, Date dateTo) {
		LocalDate localDateTo = LocalDate.now();
		LocalDate localDateFrom = localDateTo.minusMonths(1);

		List<Map<String, Object>> result = new ArrayList<>();

		for (LocalDate date = localDateFrom; date
				.isBefore(localDateTo); date = date.plusDays(1)) {
			Map<String, Object> entry = new HashMap<>();
			entry.put("period", date.toString());
			// api_calls_count is drawn from 700..999 per day, over the same one-month span as
			// getReportAuth.
			entry.put("api_calls_count", RandomUtils.nextInt(700, 1000));
			result.add(entry);
		}

		return result;
	}

	@Override
	public void saveApplication(User user, Application app) {
		updateApplication(user, app, false);
	}

	@Override
	public void createApplication(User user, Application app) {
		if (StringUtils.isBlank(app.getClient_id())) {
			// A blank client id is replaced by 64 random letters and digits with no suffix; the
			// lookup methods add the suffix when listing.
			app.setClient_id(RandomStringUtils.randomAlphanumeric(64));
		}

		if (StringUtils.isBlank(app.getClient_secret())) {
			// The secret is 256 letters and digits drawn with SecureRandom.
			app.setClient_secret(RandomStringUtils.random(256, 0, 0, true, true, null, new SecureRandom()));
		}

		if (StringUtils.isBlank(app.getEmail())) {
			try {
				// If reading mail fails, the error is only logged and the email stays blank.
				app.setEmail(user.getAttr("mail"));
			} catch (SSOException | IdRepoException e) {
				logger.error(e.toString(), e);
			}
		}

		if (CollectionUtils.isEmpty(app.getScope())) {
			// The default scope starts from every scope key configured in ScopeProvider.
			Set<String> newScope = new HashSet<>(scopeProvider.getScopeList().keySet());

			// drop three of the configured scopes from the default set (all of them, if fewer)
			int limit=Math.max(newScope.size()-3, 0);
			// Each pass removes whichever element comes last in HashSet iteration order, so the
			// surviving scopes depend on hashing, not on file order. For example, 5 configured
			// scopes give limit 2 and three removals, while 2 give limit 0 and an empty scope.
			while (newScope.size()>limit){
				newScope.remove(newScope.toArray()[newScope.size()-1]);
			}

			app.setScope(newScope);
		}

		try {
			if (StringUtils.isBlank(app.getOwnerName())) {
				// The owner name falls back from displayName to o, and then to a fixed label.
				String ownerName = user.getAttr("displayName");
				if (StringUtils.isBlank(ownerName)) {
					ownerName = user.getAttr("o");
				}

				if (StringUtils.isBlank(ownerName)) {
					ownerName = "Неизвестный издатель";
				}
				else {
					// Strips every parenthesised part non-greedily: "Acme (Holding) Ltd" becomes
					// "Acme  Ltd", and the surrounding spaces stay.
					ownerName = ownerName.replaceAll("\\(.*?\\)","");
				}

				app.setOwnerName(ownerName);
			}

		} catch (Exception e) {
			// Owner-name lookup failures are logged, and creation continues with whatever owner
			// name app already has.
			logger.error("error updating application {} for user {}", app, user, e);
		}

		// create=true skips the ownership lookup, since the app does not exist yet.
		updateApplication(user, app, true);
	}

	/**
	 * Update application IDM profile from the app passed
	 * @param user - current idm user - owner of the application
	 * @param app - the Application to save/create
	 * @param create - flag indicating if application need to be created/updated
	 */
	protected void updateApplication(User user, Application app, boolean create) {
		// Validation runs before any directory access, so an invalid app fails with
		// ValidationException and nothing is written.
		Set<ConstraintViolation<Application>> constraints =
				validator.validate(app);
		if (constraints.size()>0) {
			throw new ValidationException(constraints.toString());
		}

		// For saves, the owner-filtered lookup is the ownership check: an app not found among this
		// user's apps is logged and dropped without an exception.
		if (!create && getApplication(user, app.getClient_id()) == null) {
			logger.error("application {} not found for user {}", app, user);
			return;
		}

		// Directory entries are keyed by the bare uid, so a suffixed client id from the lookup
		// methods is stripped first.
		String uid = getClientIdWithoutSuffix(app.getClient_id());
		User identity = new User(OAUTH_REALM, "uid", uid);

		try {
			//need to get the universal id of owner as well (dn to be more exact)
			user.initIdentity(false);
			identity.initIdentity(create);
			// The owner's universal id is written before the mapped fields, creating the link that
			// the owner-filtered search and delete rely on.
			identity.save(OAUTH_OWNER_FIELD, user.identity.getUniversalId());

			identityApplicationMapper.updateIdentityFromApplication(identity, app);
		} catch (Exception e) {
			logger.error("error updating application {} for user {}", app, user, e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void deleteApplication(User user, Application app) {
		Map<String,String> attrMap = new HashMap<>();
		String uid = getClientIdWithoutSuffix(app.getClient_id());
		attrMap.put("uid", uid);
		// The delete targets the entry matching both the bare uid and this user's universal id,
		// the same pair the search filters on.
		attrMap.put(OAUTH_OWNER_FIELD, user.identity.getUniversalId());

		try {
			User identity = new User(OAUTH_REALM, attrMap);

			identity.delete();
		} catch (Exception e) {
			logger.error("error deleting application user {}", app, user, e);
			throw new RuntimeException(e);
		}
	}

	protected List<Application> getUserApplicationList(User user,
													   int maxResults, final Map<String,String> additionalParams) {
		List<Application> result = new ArrayList<>();

		try {
			user.initIdentity(false);
			//get the list from configured realm - filtered by owner id
			SSOToken atoken = AccessController
					.doPrivileged(AdminTokenAction.getInstance());

			AMIdentityRepository idr = new AMIdentityRepository(atoken,
					OAUTH_REALM);
			IdSearchControl sc = new IdSearchControl();

			sc.setAllReturnAttributes(false);
			// Only uid is requested from the search; the mapper reads the other attributes through
			// User.getAttr.
			sc.setReturnAttributes(new HashSet<>(
					Arrays.asList("uid")));
			sc.setMaxResults(maxResults);

			Map<String, Set<String>> map = new HashMap<>();
			// The owner filter goes in first and extra params are ANDed with it; because this is a
			// map, an extra param whose key equals memberOf replaces the owner filter.
			map.put(OAUTH_OWNER_FIELD, Collections.singleton(user.identity.getUniversalId()));

			if (MapUtils.isNotEmpty(additionalParams)) {
				for (Map.Entry<String, String> entry : additionalParams
						.entrySet()) {
					map.put(entry.getKey(), Collections.singleton(entry.getValue()));
				}
			}

			sc.setSearchModifiers(IdSearchOpModifier.AND, map);

			// The "*" pattern matches every user in the realm, and the AND modifiers then narrow
			// it.
			IdSearchResults searchResults = idr.searchIdentities(IdType.USER,
					"*", sc);
			Set<AMIdentity> resultsSet = searchResults.getSearchResults();
			if (resultsSet != null) {
				for (AMIdentity identity : resultsSet) {
					User appUser = new User(identity);
					Application app = identityApplicationMapper
							.getApplicationFromUser(appUser);
					// Every returned client id carries the configured suffix.
					app.setClient_id(getClientIdWithSuffix(app.getClient_id()));
					result.add(app);
				}
			}
			return result;
		} catch (Exception e) {
			logger.error("error getting applications for user: {}",
					e.getMessage(), e);
			// Any failure, including a failed admin token or search, surfaces as an unchecked
			// exception.
			throw new RuntimeException(e);
		}
	}

	/**
	 * get client id without any suffix
	 * @param client_id
	 * @return
	 */
	private static String getClientIdWithoutSuffix(String client_id) {
		if (StringUtils.indexOf(client_id, CLIENT_ID_SUFFIX)>-1) {
			return StringUtils.left(client_id, client_id.indexOf(CLIENT_ID_SUFFIX));
		}
		return client_id;
	}

	/**
	 * add configured client_id as a suffix to the client id passed
	 * @param client_id
	 * @return
	 */
	private static String getClientIdWithSuffix(String client_id) {
		return getClientIdWithoutSuffix(client_id).concat(CLIENT_ID_SUFFIX);
	}
}
