/*
 * Contract for managing the OAuth client applications that belong to a user. Implementations list
 * them, fetch one by client id, create, save and delete one, and build per-period auth and API
 * usage reports over a date range, always given the owning User.
 */
package ru.org.dalbemex.oauth.selfcare.data;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jvnet.hk2.annotations.Contract;

import ru.org.dalbemex.idm.User;

@Contract
public interface ApplicationProvider {

	List<Application> getUserApplicationList(User user);

	Application getApplication(User user, String client_id);

	List<Map<String,Object>> getReportAuth(User user, String client_id, Date dateFrom, Date dateTo);

	List<Map<String,Object>> getReportApi(User user, String client_id, Date dateFrom, Date dateTo);

	void saveApplication(User user, Application app);

	void createApplication(User user, Application app);

	void deleteApplication(User user, Application app);
}
