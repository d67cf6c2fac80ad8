/*
 * Base for directory identities: it holds the realm, the lookup key and a lazily resolved
 * AMIdentity, and subclasses supply the identity type, logger, key field, resolution and cn
 * handling. The two search helpers run under the admin token, return only the key-field attribute
 * and ask for at most two results, so callers can tell one match from many. save resolves the
 * identity and diffs the requested values against the stored ones. It then lets makeCN adjust the
 * changes, removes null-valued attributes, sets the rest, stores, invalidates the remote cache and
 * calls the before and after hooks around the write.
 */
package ru.org.dalbemex.idm;

import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.sun.identity.common.CaseInsensitiveHashMap;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.AMIdentityRepository;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdSearchControl;
import com.sun.identity.idm.IdSearchOpModifier;
import com.sun.identity.idm.IdSearchResults;
import com.sun.identity.idm.IdServices;
import com.sun.identity.idm.IdServicesFactory;
import com.sun.identity.idm.IdType;
import com.sun.identity.idm.remote.IdRemoteCachedServicesImpl;
import com.sun.identity.security.AdminTokenAction;

import java.security.AccessController;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Base abstract identity class
 */
public abstract class Identity {
    /**
     * A static shared by every instance that does not pass its own realm.
     */
    public static String defaultRealm = "/clients";
    public AMIdentity identity = null;
    public String realm = defaultRealm;
    private String field = "uid";
    public String key;
    public String GetUID(){
        if(StringUtils.startsWith(key, "id="))
            return key;
        else return key;
    }

    public Identity(AMIdentity identity) {
        this.identity = identity;
        // The realm comes from the wrapped identity; key stays null on this path.
        realm = identity.getRealm();
    }

    public Identity(String realm, String field, String key){
        this.realm = realm;
        this.field = field;
        // Strips the wildcard characters so a key cannot widen a search; e.g. "ab*c?%" becomes
        // "abc". key must not be null.
        this.key = key.replace("*", "").replace("?", "").replace("%", "");
    }


    public abstract boolean initIdentity(Boolean create) throws SSOException, IdRepoException, UserNotFoundException;


    public String getAttr(String name) throws SSOException, IdRepoException {
        return getAttr(name, "");
    }

    /**
     * Resolves the identity without creating it; not-found becomes an IdRepoException. Missing or
     * empty values give defaultValue, one value is returned as is, and several are joined by
     * Set.toString, e.g. "[a, b]".
     */
    public String getAttr(String name, String defaultValue) throws SSOException, IdRepoException {
        try {
            initIdentity(false);
        } catch (UserNotFoundException e) {
            throw new IdRepoException(e.getMessage());
        }
        Set<String> value = identity.getAttribute(name);
        if (value == null || value.size() == 0)
            return defaultValue;
        else if (value.size() == 1) {
            String res = value.iterator().next();
            return res == null ? defaultValue : res;
        } else
            return value.toString();
    }

    protected abstract IdType getIdType();

    protected abstract Logger getLogger();

    protected abstract String getKeyField();

    protected abstract void makeCN(CaseInsensitiveHashMap changed) throws SSOException, IdRepoException;


    /**
     * key is passed as the name pattern to searchIdentities.
     */
    protected IdSearchResults search(String key) throws SSOException, IdRepoException {
        SSOToken adminToken = AccessController.doPrivileged(AdminTokenAction.getInstance());
        AMIdentityRepository idr = new AMIdentityRepository(adminToken, realm);
        IdSearchControl searchControl = new IdSearchControl();
        searchControl.setAllReturnAttributes(false);
        searchControl.setReturnAttributes(new HashSet<String>(Arrays.asList(new String[]{getKeyField()})));
        searchControl.setMaxResults(2);
        return idr.searchIdentities(getIdType(), key, searchControl);
    }

    protected IdSearchResults search(Map<String, String> map) throws SSOException, IdRepoException {
        if (getLogger().isDebugEnabled()) getLogger().debug("search id=* AND {}", map);
        SSOToken adminToken = AccessController.doPrivileged(AdminTokenAction.getInstance());
        AMIdentityRepository idr = new AMIdentityRepository(adminToken, realm);
        IdSearchControl searchControl = new IdSearchControl();
        searchControl.setAllReturnAttributes(false);
        searchControl.setReturnAttributes(new HashSet<String>(Arrays.asList(new String[]{getKeyField()})));
        searchControl.setMaxResults(2);

        Map<String, Set<String>> searchMap = new HashMap<String, Set<String>>();
        Set<String> value;

        // Each single value is wrapped in its own set, e.g. {mail:a@b} becomes {mail:[a@b]}, and
        // all pairs are ANDed under the name pattern "*".
        for (String key : map.keySet()) {
            value = new HashSet<String>();
            value.add(map.get(key));
            searchMap.put(key, value);
        }
        searchControl.setSearchModifiers(IdSearchOpModifier.AND, searchMap);
        return idr.searchIdentities(getIdType(), "*", searchControl);
    }

    public void dirty(Set<String> attr) {
        IdServices dataStore = IdServicesFactory.getDataStoreServices();
        // Cache invalidation happens only when the data store services are the remote cached
        // implementation; otherwise nothing is done.
        if (dataStore instanceof IdRemoteCachedServicesImpl) {
            IdRemoteCachedServicesImpl cachedServices = ((IdRemoteCachedServicesImpl) IdServicesFactory.getDataStoreServices());
            cachedServices.dirtyCache(identity.getUniversalId(), 4, true, true, attr);
            if (getLogger().isDebugEnabled())
                getLogger().debug("dirty cache for [{}]", attr);
        }
    }

    public void save(Map<String, Object> newAttr) throws Exception {
        // A null or empty map returns before any directory access.
        if (newAttr == null || newAttr.size() == 0) return;
        initIdentity(false);
        HashSet<String> newValue;
        Set<String> oldValue;
        CaseInsensitiveHashMap changed = new CaseInsensitiveHashMap();
        identity.getAttributes(newAttr.keySet());

        for (String key : newAttr.keySet()) {
            newValue = new HashSet<String>();
            // A null value marks the attribute for removal; Set values must be HashSets for the
            // cast, and any other value must be a String.
            if (newAttr.get(key) == null)
                newValue = null;
            else if (newAttr.get(key) instanceof Set)
                newValue = (HashSet) newAttr.get(key);
            else
                newValue.add((String) newAttr.get(key));

            oldValue = identity.getAttribute(key);
            if (oldValue == null)
                oldValue = new HashSet<String>();

            // Unchanged values are skipped, e.g. "x" against a stored [x].
            if (oldValue.equals(newValue)) continue;

            // Removing an attribute that has no stored values is not recorded, so it causes no
            // write.
            if (newValue != null || oldValue.size() != 0)
                changed.put(key, newValue);
        }
        // Runs before the size check, so any entries a subclass puts into changed are written as
        // well.
        makeCN(changed);

        if (changed.size() > 0) {
            OnBeforeSave(changed);
            Set<String> removeAttr = new HashSet<String>();
            CaseInsensitiveHashMap saveAttr = new CaseInsensitiveHashMap();

            // Splits the diff: null values go to removeAttributes, the rest to setAttributes, and
            // both are applied before the single store call.
            for (String key : changed.keySet()) {
                if (changed.get(key) == null) {
                    removeAttr.add(key);
                } else {
                    saveAttr.put(key, changed.get(key));
                }
            }

            if (removeAttr.size() > 0)
                identity.removeAttributes(removeAttr);
            if (saveAttr.size() > 0)
                identity.setAttributes(saveAttr);
            identity.store();
            // Invalidates the cache only for the attribute names that were written.
            dirty(changed.keySet());
            OnAfterSave(changed);
        } else {
            if (getLogger().isDebugEnabled()) getLogger().debug("ignore - not changed: uid=({}) ({})", identity.getUniversalId(), newAttr);
            return;
        }
    }

    /**
     * Single-attribute form of save; a null value removes the attribute.
     */
    public void save(String name, Object value) throws Exception {
        CaseInsensitiveHashMap map = new CaseInsensitiveHashMap();
        map.put(name, value);
        save(map);
    }

    protected void OnBeforeSave(Map<String, Set<String>> changed) {
        getLogger().info("save {}: ({})", toString(), changed.toString());
    }

    protected void OnAfterSave(Map<String, Set<String>> changed) {
    }

    public void delete() throws SSOException, IdRepoException {
        SSOToken adminToken = AccessController.doPrivileged(AdminTokenAction.getInstance());
        AMIdentityRepository idr = new AMIdentityRepository(adminToken, realm);
        Set<AMIdentity> idSet = new HashSet<AMIdentity>();
        // getAttr resolves the identity as a side effect, which must happen before it is added to
        // the set for deletion.
        getLogger().info("delete identity {}: cn=({})", toString(), getAttr("cn"));
        idSet.add(identity);
        idr.deleteIdentities(idSet);
        // Cleared so the object no longer refers to the deleted entry.
        identity = null;
    }
}
