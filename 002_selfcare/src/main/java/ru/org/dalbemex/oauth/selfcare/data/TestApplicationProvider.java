/*
 * Keeps OAuth applications in a plain in-memory list seeded with two sample apps and shared by
 * every caller, whatever User is passed. createApplication fills a blank id and secret and a null
 * scope, then hands off to saveApplication. saveApplication validates, then either appends the app
 * or copies its fields onto the stored app with the same client id. getApplication is a linear
 * search on the exact client id, and deleteApplication removes what that search finds. The report
 * methods produce random daily figures for the month before today.
 */
package ru.org.dalbemex.oauth.selfcare.data;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.validation.ConstraintViolation;
import javax.validation.ValidationException;
import javax.validation.Validator;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.jvnet.hk2.annotations.Service;

import ru.org.dalbemex.idm.User;

/**
 * dummy implementation of the ApplicationProvider
 * 
 * @see ApplicationProvider
 * 
 */
@Service
public class TestApplicationProvider implements ApplicationProvider {
	
	@Inject
	Validator validator;

	//in-memory list of applications
	List<Application> list=new ArrayList<>();

	/**
	 * Seeds two sample apps, one enabled and one disabled, both with the phone and offline scopes
	 * in insertion order.
	 */
	public TestApplicationProvider() {
		Application application=new Application();
		application.setClient_id("1234123412356");
		application.setClient_secret("password1");
		application.setEnabled(true);
		application.setName("Мое приложение");
		application.setMembers_count(10000);
		application.setCategory("Бизнес");
		application.setEmail("test@myapp.com");
		application.setDomains("myapp.com");
		application.setRedirectURL("http://app.myapp.com");
		application.setPolicyURL("http://app.myapp.com/doc/policy.pdf");
		application.setAgreementURL("http://app.myapp.com/doc/agreement.pdf");
		application.setScope(new LinkedHashSet<String>(Arrays.asList("phone", "offline")));
		list.add(application);
		application=new Application();
		application.setClient_id("1234123412357");
		application.setClient_secret("password2");
		application.setEnabled(false);
		application.setName("Мое приложение 2");
		application.setMembers_count(10);
		application.setEmail("test@myapp.com");
		application.setCategory("Музыка");
		application.setDomains("myapp.com");
		application.setRedirectURL("http://app2.myapp.com");
		application.setPolicyURL("http://app.myapp.com/doc/policy.pdf");
		application.setAgreementURL("http://app.myapp.com/doc/agreement.pdf");
		application.setScope(new LinkedHashSet<String>(Arrays.asList("phone", "offline")));
		list.add(application);
	}

	@Override
	public void createApplication(User user, Application app) {
		if (StringUtils.isBlank(app.getClient_id())) {
			// random(10, false, true) yields ten digits only.
			app.setClient_id(RandomStringUtils.random(10, false,true));
		}
		if (StringUtils.isBlank(app.getClient_secret())) {
			// The secret is ten letters and digits from SecureRandom.
			app.setClient_secret(RandomStringUtils.random(10, 0, 0, true, true, null, new SecureRandom()));
		}
		// Only a null scope is replaced; an empty set is kept as it is.
		if (app.getScope() == null) {
			app.setScope(new LinkedHashSet<String>());
		}
		// Because of this hand-off, a supplied client id that already exists updates that app
		// instead of adding a duplicate.
		saveApplication(user, app);
	}

	@Override
	public void saveApplication(User user, Application app) {
		// Validation comes first, so an invalid app leaves the list untouched.
		Set<ConstraintViolation<Application>> constraints =
				validator.validate(app);
		if (constraints.size()>0) {
			throw new ValidationException(constraints.toString());
		}

		// The match is on exact client id. With no match, the passed object itself is appended, so
		// later changes to it show up in the list.
		Application appToUpdate = getApplication(user, app.getClient_id());
		if (appToUpdate==null) {
			list.add(app);
		} else {
			// Only these fields are copied; owner name, image and extra headers keep their stored
			// values.
			appToUpdate.setName(app.getName());
			appToUpdate.setEmail(app.getEmail());
			appToUpdate.setClient_secret(app.getClient_secret());
			appToUpdate.setEnabled(app.isEnabled());
			appToUpdate.setMembers_count(app.getMembers_count());
			appToUpdate.setCategory(app.getCategory());
			appToUpdate.setDomains(app.getDomains());
			appToUpdate.setRedirectURL(app.getRedirectURL());
			appToUpdate.setPolicyURL(app.getPolicyURL());
			appToUpdate.setAgreementURL(app.getAgreementURL());
			appToUpdate.setScope(app.getScope());
		}
	}

	@Override
	public List<Application> getUserApplicationList(User user) {
		// Returns the live list, not a copy, so a caller that modifies it changes the store.
		return list;
	}

	@Override
	public Application getApplication(User user, String client_id) {
		// Exact, case-sensitive match with no suffix handling; the first match wins, and null is
		// returned when none matches.
		List<Application> appList=list.stream().filter(app -> app.getClient_id().equals(client_id)).collect(Collectors.toList());
		return appList.size()>0 ? appList.get(0) : null;
	}

	@Override
	public List<Map<String, Object>> getReportAuth(User user, String client_id,
			Date dateFrom, Date dateTo) {
		LocalDate localDateTo = LocalDate.now();
		LocalDate localDateFrom = localDateTo.minusMonths(1);

		List<Map<String, Object>> result=new ArrayList<>();

		// Daily rows run from a month before today up to yesterday, with auth_count in 50..99 and
		// session_count in 100..999 because the upper bound is exclusive.
		for ( LocalDate date = localDateFrom; date.isBefore( localDateTo ); date = date.plusDays( 1 ) )
		{
			Map<String, Object> entry=new HashMap<>();
			entry.put("period", date.toString());
			entry.put("auth_count", RandomUtils.nextInt( 50, 100 ));
			entry.put("session_count", RandomUtils.nextInt( 100, 1000 ));
			result.add(entry);
		}

		return result;
	}

	@Override
	public List<Map<String, Object>> getReportApi(User user, String client_id,
			Date dateFrom, Date dateTo) {
		LocalDate localDateTo = LocalDate.now();
		LocalDate localDateFrom = localDateTo.minusMonths(1);

		List<Map<String, Object>> result=new ArrayList<>();

		// Same span, with api_calls_count in 700..999.
		for ( LocalDate date = localDateFrom; date.isBefore( localDateTo ); date = date.plusDays( 1 ) )
		{
			Map<String, Object> entry=new HashMap<>();
			entry.put("period", date.toString());
			entry.put("api_calls_count", RandomUtils.nextInt( 700, 1000 ));
			result.add(entry);
		}

		return result;
	}

	@Override
	public void deleteApplication(User user, Application app) {
		Application appToDelete = getApplication(user, app.getClient_id());
		// If no app matches, appToDelete is null and the list is unchanged.
		list.remove(appToDelete);
	}

}
