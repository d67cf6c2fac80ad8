/*
 * Runs User and Group through the identity store: creating, resolving, saving and deleting
 * accounts, cn derivation, clearing attributes, search by attribute map, group membership and lock
 * state.
 */
package ru.org.dalbemex.idm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

/**
 * The identity API against the stand-in's store, and the rules it rests on.
 */
public class IdentityTest {

	@Test
	public void userLifecycle() throws Exception {
		assertEquals("ivanov@example.ru", new User("/clients", "uid", "ivanov").getAttr("mail"));

		// The key loses its *, ? and % characters, so this user is stored as newuser.
		User user = new User("/test-users", "uid", "new*us?er%");
		assertEquals("newuser", user.key);
		// The first call creates the account and returns true; the second finds it already
		// resolved and returns false.
		assertTrue(user.initIdentity(true));
		assertFalse(user.initIdentity(true));
		assertEquals("newuser", new User("/test-users", "uid", "newuser").getAttr("uid"));

		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("givenName", "Анна");
		attributes.put("sn", "Смирнова");
		attributes.put("mail", new HashSet<String>(Collections.singleton("anna@example.ru")));
		user.save(attributes);
		// cn is derived from givenName and sn; after only sn changes, the stored givenName is
		// reused.
		assertEquals("Анна Смирнова", user.getAttr("cn"));
		user.save("sn", "Кузнецова");
		assertEquals("Анна Кузнецова", user.getAttr("cn"));

		// Saving null clears the attribute, so getAttr returns the given default; clearing an
		// attribute that is already absent must not fail.
		user.save("mail", null);
		assertEquals("нет", user.getAttr("mail", "нет"));
		user.save("mail", null);

		// No account has this mail and create is false, so initIdentity must throw.
		User byMail = new User("/test-users", "mail", "x");
		try {
			byMail.initIdentity(false);
			fail();
		} catch (UserNotFoundException e) {
		}

		new User("/test-users", "uid", "newuser").delete();
		try {
			new User("/test-users", "uid", "newuser").initIdentity(false);
			fail();
		} catch (UserNotFoundException e) {
			// A plain miss is reported as not found, not as several matches.
			assertFalse(e instanceof MultipleFoundException);
		}
	}

	@Test
	public void findByAttributes() throws Exception {
		// Two accounts share the same o value but have different mail values.
		for (String uid : new String[] { "one", "two" }) {
			User user = new User("/test-find", "uid", uid);
			user.initIdentity(true);
			user.save("o", "Рога и копыта");
			user.save("mail", uid + "@example.ru");
		}
		Map<String, String> query = new HashMap<String, String>();
		query.put("o", "Рога и копыта");
		try {
			// A map matching both accounts throws MultipleFoundException with both identities in
			// its set.
			new User("/test-find", query);
			fail();
		} catch (MultipleFoundException e) {
			assertEquals(2, e.identitySet.size());
		}
		// Adding the mail of one account narrows the match to that account; replacing it with an
		// unknown mail leaves no match.
		query.put("mail", "two@example.ru");
		assertEquals("two", new User("/test-find", query).getAttr("uid"));
		query.put("mail", "three@example.ru");
		try {
			new User("/test-find", query);
			fail();
		} catch (UserNotFoundException e) {
			assertFalse(e instanceof MultipleFoundException);
		}
	}

	@Test
	public void groupMembers() throws Exception {
		Group partners = new Group("/clients", "cn", "partners");
		partners.initIdentity(false);
		// Members print through User.toString with their universal ids.
		assertEquals("[uid=(id=ivanov,ou=user,o=clients,dc=default)]", partners.getMembers().toString());

		Group group = new Group("/clients", "cn", "testers");
		assertTrue(group.initIdentity(true));
		User ivanov = new User("/clients", "uid", "ivanov");
		User petrov = new User("/clients", "uid", "petrov");
		ivanov.initIdentity(false);
		petrov.initIdentity(false);
		group.addUser(ivanov);
		group.addUser(petrov);
		assertEquals(2, group.getMembers().size());
		group.removeUser(ivanov);
		assertEquals("[uid=(id=petrov,ou=user,o=clients,dc=default)]", group.getMembers().toString());
		group.removeAllUsers();
		assertTrue(group.getMembers().isEmpty());
		assertEquals("testers", group.getAttr("cn"));
		group.delete();
		// After deletion, a new Group for the same cn does not resolve and prints cn=(null).
		assertEquals("cn=(null)", new Group("/clients", "cn", "testers").toString());

		// A group can also be matched and created by description instead of cn.
		assertTrue(new Group("/clients", "description", "Отдел тестирования").initIdentity(true));
		assertEquals("Отдел тестирования", new Group("/clients", "description", "Отдел тестирования").getAttr("description"));
	}

	@Test
	public void lockState() throws Exception {
		User user = new User("/test-lock", "uid", "locked");
		user.initIdentity(true);
		assertFalse(user.isLocked());
		user.setActiveStatus(false);
		assertTrue(user.isLocked());
		user.setActiveStatus(true);
		assertFalse(user.isLocked());
		// A lock that began now and lasts 60000 ms is still in force; moving its start back 120000
		// ms makes it end 60000 ms ago, so the account is unlocked again.
		LockInfo info = new LockInfo();
		info.LockedoutAt = System.currentTimeMillis();
		info.ActualLockoutDuration = 60000;
		user.save(User.lockField, info.marshal());
		assertTrue(user.isLocked());
		info.LockedoutAt -= 120000;
		user.save(User.lockField, info.marshal());
		assertFalse(user.isLocked());
	}
}
