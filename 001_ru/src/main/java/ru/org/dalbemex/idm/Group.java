/*
 * Represents a directory group, found by its key field "cn" or by another attribute, and resolved
 * lazily into an AMIdentity. initIdentity runs the private search and can create the group when it
 * is missing. Membership methods act on the resolved identity, so it must be set first, either
 * through the AMIdentity constructor or through initIdentity. Lookups and creation run under the
 * admin token in the object's realm.
 */
package ru.org.dalbemex.idm;

import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.sun.identity.common.CaseInsensitiveHashMap;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.AMIdentityRepository;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdSearchResults;
import com.sun.identity.idm.IdType;
import com.sun.identity.idm.IdUtils;
import com.sun.identity.security.AdminTokenAction;

import java.security.AccessController;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс для работы с группой
 */
public class Group extends Identity {
    private static Logger logger = LoggerFactory.getLogger(User.class);
    private static final IdType idType = IdType.GROUP;
    private static final String keyField = "cn";
    /**
     * search and create match on this field.
     */
    public String field = getKeyField();

    public Group(AMIdentity identity) {
        super(identity);
    }

    public Group(String realm, String field, String key) {
        super(realm, field, key);
        this.field = field;
    }

    @Override
    public boolean initIdentity(Boolean create) throws SSOException, IdRepoException, UserNotFoundException {
        boolean created = false;

        // An identity that is already resolved is never searched again, and false means nothing
        // was created.
        if (identity != null)
            return created;

        try {
            identity = search();
            // search returns null only when the repository gave no result object; then nothing is
            // created.
            if (identity == null)
                return created;
        } catch (MultipleFoundException e) {
            throw e;
        } catch (UserNotFoundException e) {
            if (create) {
                create();
                created = true;
            } else
                throw new UserNotFoundException();
        }
        return created;
    }

    /**
     * Stores the key under the lookup field and names the new identity GetUID(); e.g. field
     * "mail", key "a@b" gives attributes {mail:[a@b]} and name "a@b". The new identity replaces
     * any current one.
     */
    public void create() throws SSOException, IdRepoException {
        CaseInsensitiveHashMap map = new CaseInsensitiveHashMap();
        Set<String> values = new HashSet<String>();

        if (field.equalsIgnoreCase("cn"))
            values.add(GetUID());
        else
            values.add(key);

        map.put(field, values);

        SSOToken adminToken = AccessController
                .doPrivileged(AdminTokenAction.getInstance());
        AMIdentityRepository idr = new AMIdentityRepository(adminToken, realm);
        identity = idr.createIdentity(idType, GetUID(), map);
        logger.info("create group {}: ({})", toString(), map.toString());
    }

    private AMIdentity search() throws SSOException, IdRepoException, UserNotFoundException {
        Map<String, String> map = new HashMap<String, String>();
        IdSearchResults results;

        // A cn lookup searches by identity name, or resolves the key directly as a universal ID
        // when it starts with "id="; any other field becomes an attribute AND search.
        if (field.equals(getKeyField()))
        {
            String uid = GetUID();
            if (StringUtils.startsWith(uid, "id="))
                return IdUtils.getIdentity(AccessController.doPrivileged(AdminTokenAction.getInstance()),uid);
            results = search(uid);
        }
        else {
            map.put(field, key);
            results = search(map);
        }

        if (results != null) {
            Set<AMIdentity> resultsSet = results.getSearchResults();
            // The search helpers cap results at two, so exactly one result is a match, more is
            // ambiguous and zero is not found.
            if (resultsSet != null && resultsSet.size() == 1) {
                return resultsSet.iterator().next();
            } else if (resultsSet != null && resultsSet.size() > 1) {
                if (logger.isDebugEnabled())
                    logger.debug("found {} ", resultsSet);
                throw new MultipleFoundException("Multiple result found " + map.toString(), resultsSet);
            } else {
                if (logger.isDebugEnabled())
                    logger.debug("found {} by ({})=({}) in ({})", resultsSet.size(), field, key, realm);
                throw new UserNotFoundException();
            }
        }
        return null;
    }

    /**
     * Добавление пользователя в группу
     *
     * @throws SSOException , IdRepoException
     */
    public void addUser(User user) throws SSOException, IdRepoException {
        // Requires both this group and the user to have resolved identities.
        identity.addMember(user.identity);
        logger.info("added user {} to {}", user, this);
    }

    /**
     * Удаление пользователя из группы
     *
     * @throws SSOException , IdRepoException
     */
    public void removeUser(User user) throws SSOException, IdRepoException {
        identity.removeMember(user.identity);
        logger.info("removed user {} from {}", user, this);
    }

    public void removeAllUsers() throws SSOException, IdRepoException {
        // Only USER-type members are fetched and removed.
        Set<AMIdentity> existingMembers = identity.getMembers(IdType.USER);
        identity.removeMembers(existingMembers);
        logger.info("removed users {} from {}", existingMembers, this);
    }

    /**
     * Получение всех участников группы
     *
     * @return набор участников
     * @throws SSOException
     * @throws IdRepoException
     */
    public final Set<User> getMembers() throws SSOException, IdRepoException, UserNotFoundException {
        Set<AMIdentity> idMembers = identity.getMembers(IdType.USER);
        Set<User> res = new HashSet<>();
        for (AMIdentity idMember : idMembers)
            res.add(new User(idMember));
        return res;
    }

    protected IdType getIdType() {
        return idType;
    }

    protected Logger getLogger() {
        return logger;
    }

    protected String getKeyField() {
        return keyField;
    }

    @Override
    protected void makeCN(CaseInsensitiveHashMap changed) throws SSOException, IdRepoException {
    }

    public String toString() {
        try {
            // May run a directory search; lookup errors are swallowed so that printing never
            // throws, and the text shows null when nothing is found.
            initIdentity(false);
        } catch (Exception e) {
        }
        return MessageFormat.format("cn=({0})", identity != null ? identity.getUniversalId() : null);
    }

}
