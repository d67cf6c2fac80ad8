/*
 * Stand-in for the OpenAM server's API: an in-memory store of realms holding USER and GROUP
 * identities, with attributes whose names ignore case. It is seeded at start from the plain text
 * file that the system property com.meltatra.am.seed names, or else from /stand-in-seed.txt on
 * the class path (its first lines tell the format).
 */
package com.sun.identity.idm;

import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.sun.identity.sm.SMSEntry;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class AMIdentityRepository {

	/** One stored identity: its attributes and, for a group, the universal ids of its members. */
	static class Entry {
		final Map<String, Set<String>> attributes = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);
		final Set<String> members = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	}

	/** Keyed by the universal id, whose case is ignored. */
	static final Map<String, Entry> store = Collections.synchronizedMap(new TreeMap<String, Entry>(String.CASE_INSENSITIVE_ORDER));

	static {
		for (String[] line : seed()) {
			if (line.length < 3 || !("user".equals(line[0]) || "group".equals(line[0])))
				continue;
			Entry entry = new Entry();
			for (int i = 3; i < line.length; i++) {
				String[] pair = line[i].split("=", 2);
				if ("member".equals(pair[0]))
					for (String member : pair[1].split(","))
						entry.members.add(universalId(IdType.USER, member.trim(), line[1]));
				else
					entry.attributes.computeIfAbsent(pair[0], k -> new LinkedHashSet<String>()).add(pair[1]);
			}
			IdType type = IdType.valueOf(line[0].toUpperCase());
			store.put(universalId(type, line[2], line[1]), entry);
		}
	}

	/** The seed file's lines, split on "|", without blank lines and # comments. */
	public static List<String[]> seed() {
		List<String[]> lines = new ArrayList<String[]>();
		String file = System.getProperty("com.meltatra.am.seed");
		try (InputStream in = file != null ? new FileInputStream(file) : AMIdentityRepository.class.getResourceAsStream("/stand-in-seed.txt")) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String line; (line = reader.readLine()) != null;)
				if (!line.trim().isEmpty() && !line.trim().startsWith("#"))
					lines.add(line.trim().split("\\|"));
		} catch (IOException | NullPointerException e) {
			throw new IllegalStateException("no seed file " + file, e);
		}
		return lines;
	}

	/** "/" is the root suffix; "/b2b/app" gives "o=app,o=b2b," and the root suffix. */
	static String realmDN(String realm) {
		StringBuilder dn = new StringBuilder();
		for (String part : realm.split("/"))
			if (!part.isEmpty())
				dn.insert(0, "o=" + part + ",");
		return dn + SMSEntry.getRootSuffix();
	}

	static String universalId(IdType type, String name, String realm) {
		return "id=" + name + ",ou=" + type.getName() + "," + realmDN(realm);
	}

	final String realm;

	public AMIdentityRepository(SSOToken token, String realm) {
		this.realm = realm.startsWith("/") ? realm : "/" + realm;
	}

	public AMIdentity createIdentity(IdType type, String name, Map<String, Set<String>> attributes) throws IdRepoException, SSOException {
		AMIdentity identity = new AMIdentity(type, name, realm);
		Entry entry = new Entry();
		for (Map.Entry<String, Set<String>> attribute : attributes.entrySet())
			entry.attributes.put(attribute.getKey(), new LinkedHashSet<String>(attribute.getValue()));
		if (store.putIfAbsent(identity.getUniversalId(), entry) != null)
			throw new IdRepoException("identity exists: " + identity.getUniversalId());
		return identity;
	}

	/**
	 * Identities of the type in this realm whose name matches the pattern ("*" for any run of
	 * characters), and that meet every condition of the control, at most its limit of them.
	 */
	public IdSearchResults searchIdentities(IdType type, String pattern, IdSearchControl control) throws IdRepoException, SSOException {
		Pattern name = Pattern.compile(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
		String suffix = ",ou=" + type.getName() + "," + realmDN(realm);
		Set<AMIdentity> results = new LinkedHashSet<AMIdentity>();
		synchronized (store) {
			for (Map.Entry<String, Entry> stored : store.entrySet()) {
				if (control.maxResults > 0 && results.size() >= control.maxResults)
					break;
				String key = stored.getKey();
				if (!key.toLowerCase().endsWith(suffix.toLowerCase()) || !name.matcher(key.substring(3, key.length() - suffix.length())).matches())
					continue;
				if (matches(stored.getValue(), control.modifiers))
					results.add(new AMIdentity(type, key.substring(3, key.length() - suffix.length()), realm));
			}
		}
		return new IdSearchResults(results);
	}

	static boolean matches(Entry entry, Map<String, Set<String>> modifiers) {
		for (Map.Entry<String, Set<String>> condition : modifiers.entrySet()) {
			boolean found = false;
			for (String value : entry.attributes.getOrDefault(condition.getKey(), Collections.<String>emptySet()))
				for (String wanted : condition.getValue())
					found |= value.equalsIgnoreCase(wanted);
			if (!found)
				return false;
		}
		return true;
	}

	public void deleteIdentities(Set<AMIdentity> identities) throws IdRepoException, SSOException {
		for (AMIdentity identity : identities) {
			if (store.remove(identity.getUniversalId()) == null)
				throw new IdRepoException("identity not found: " + identity.getUniversalId());
			synchronized (store) {
				for (Entry entry : store.values())
					entry.members.remove(identity.getUniversalId());
			}
		}
	}
}
