/*
 * Stand-in for the OpenAM server's API: one identity of the in-memory store, named by its
 * universal id "id=NAME,ou=TYPE,REALM-DN". Attribute changes are staged until store().
 */
package com.sun.identity.idm;

import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.sun.identity.sm.SMSEntry;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class AMIdentity {
	final IdType type;
	final String name;
	final String realm;
	final Map<String, Set<String>> staged = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);

	AMIdentity(IdType type, String name, String realm) {
		this.type = type;
		this.name = name;
		this.realm = realm;
	}

	/**
	 * The token is ignored in this stub, unlike OpenAM, which keeps it for the identity's later
	 * calls.
	 */
	public AMIdentity(SSOToken token, String universalId) throws IdRepoException {
		String[] parts = universalId == null ? new String[0] : universalId.split(",");
		if (parts.length < 3 || !parts[0].startsWith("id=") || !parts[1].startsWith("ou=") || !universalId.toLowerCase().endsWith(SMSEntry.getRootSuffix()))
			throw new IdRepoException("not a universal id: " + universalId);
		type = IdType.valueOf(parts[1].substring(3).toUpperCase());
		name = parts[0].substring(3);
		StringBuilder realm = new StringBuilder();
		for (int i = 2; i < parts.length && parts[i].startsWith("o="); i++)
			realm.insert(0, "/" + parts[i].substring(2));
		this.realm = realm.length() == 0 ? "/" : realm.toString();
	}

	public String getName() {
		return name;
	}

	public String getRealm() {
		return realm;
	}

	public String getUniversalId() {
		return AMIdentityRepository.universalId(type, name, realm);
	}

	AMIdentityRepository.Entry entry() throws IdRepoException {
		AMIdentityRepository.Entry entry = AMIdentityRepository.store.get(getUniversalId());
		if (entry == null)
			throw new IdRepoException("identity not found: " + getUniversalId());
		return entry;
	}

	/** The stored values; an empty set when the attribute is absent. */
	public Set<String> getAttribute(String attributeName) throws IdRepoException, SSOException {
		AMIdentityRepository.Entry entry = entry();
		synchronized (entry) {
			Set<String> values = entry.attributes.get(attributeName);
			return values == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(values);
		}
	}

	public Map<String, Set<String>> getAttributes(Set<String> attributeNames) throws IdRepoException, SSOException {
		Map<String, Set<String>> values = new HashMap<String, Set<String>>();
		for (String attributeName : attributeNames)
			values.put(attributeName, getAttribute(attributeName));
		return values;
	}

	public void setAttributes(Map<String, Set<String>> attributes) throws IdRepoException, SSOException {
		for (Map.Entry<String, Set<String>> attribute : attributes.entrySet())
			staged.put(attribute.getKey(), new LinkedHashSet<String>(attribute.getValue()));
	}

	/** Staged as an empty set, which store() turns into a removal. */
	public void removeAttributes(Set<String> attributeNames) throws IdRepoException, SSOException {
		for (String attributeName : attributeNames)
			staged.put(attributeName, new LinkedHashSet<String>());
	}

	public void store() throws IdRepoException, SSOException {
		AMIdentityRepository.Entry entry = entry();
		synchronized (entry) {
			for (Map.Entry<String, Set<String>> attribute : staged.entrySet())
				if (attribute.getValue().isEmpty())
					entry.attributes.remove(attribute.getKey());
				else
					entry.attributes.put(attribute.getKey(), attribute.getValue());
		}
		staged.clear();
	}

	public void addMember(AMIdentity member) throws IdRepoException, SSOException {
		member.entry();
		entry().members.add(member.getUniversalId());
	}

	public void removeMember(AMIdentity member) throws IdRepoException, SSOException {
		entry().members.remove(member.getUniversalId());
	}

	public void removeMembers(Set<AMIdentity> members) throws IdRepoException, SSOException {
		for (AMIdentity member : members)
			removeMember(member);
	}

	public Set<AMIdentity> getMembers(IdType membersType) throws IdRepoException, SSOException {
		Set<AMIdentity> members = new LinkedHashSet<AMIdentity>();
		for (String member : entry().members.toArray(new String[0])) {
			AMIdentity identity = new AMIdentity(null, member);
			if (identity.type == membersType)
				members.add(identity);
		}
		return members;
	}

	public boolean equals(Object o) {
		return o instanceof AMIdentity && getUniversalId().equalsIgnoreCase(((AMIdentity) o).getUniversalId());
	}

	public int hashCode() {
		return getUniversalId().toLowerCase().hashCode();
	}

	public String toString() {
		return getUniversalId();
	}
}
