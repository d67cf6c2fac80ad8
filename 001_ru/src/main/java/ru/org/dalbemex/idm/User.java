/*
 * Resolves one account of a realm in the identity repository by its UID, by another match field,
 * by a map of attribute values or by the SSO token of a request, and can create the account when
 * it is absent. The constructors fill the realm, key and match field held by the Identity base.
 * initIdentity then finds the single match or creates the account, and leaves the result in the
 * shared identity field that toString and the other methods read. Creation and lookups by
 * universal id use the admin token. The class also derives cn from the name attributes and reports
 * whether the account is inactive or locked out.
 */
package ru.org.dalbemex.idm;

import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.providers.dpro.SSOTokenDebug;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.httpdump.Dump;
import ru.org.dalbemex.servlets.Authentificate;

/**
 * Класс для работы с пользователем
 */
public class User extends Identity {
    private static Logger logger = LoggerFactory.getLogger(User.class);
    private static final IdType idType = IdType.USER;
    /**
     * The default match field, and also the attribute that receives the UID when an account is
     * created.
     */
    private static final String keyField = "uid";
    /**
     * Атрибут с информацией о блокировке (LockInfo в XML)
     */
    public static final String lockField = "sunAMAuthInvalidAttemptsData";
    /**
     * search and create match on this field.
     */
    public String field = getKeyField();

    public User(AMIdentity identity) {
        super(identity);
    }

    /**
     * The given field becomes the match field, so initIdentity searches by field=key instead of by
     * UID.
     */
    public User(String realm, String field, String key) {
        super(realm, field, key);
        this.field = field;
    }

    /**
     * The one identity of the realm that holds all the given attribute values.
     */
    public User(String realm, Map<String, String> attributes) throws SSOException, IdRepoException, UserNotFoundException {
        // A missing uid in the map becomes "" because defaultString maps null to the empty string;
        // the lookup below matches on the whole map, not only the uid.
        super(realm, keyField, StringUtils.defaultString(attributes.get(keyField)));
        identity = single(search(attributes), attributes);
    }

    /**
     * The identity of the request's valid SSO token; SSOException when there is none.
     */
    public User(HttpServletRequest request) throws SSOException {
        // getIdentity is static because it has to run before the super call; it throws if the
        // request has no valid token.
        super(getIdentity(request));
        // The key takes the resolved account's name, so it agrees with the identity found through
        // the token.
        key = identity.getName();
    }

    private static AMIdentity getIdentity(HttpServletRequest request) throws SSOException {
        SSOToken token = Authentificate.getToken(request);
        if (token == null)
            throw new SSOException("no valid session: " + Authentificate.getError(request));
        try {
            // An IdRepoException is rethrown as an SSOException carrying only its message, which
            // keeps the constructor's throws clause to SSOException.
            return IdUtils.getIdentity(token);
        } catch (IdRepoException e) {
            throw new SSOException(e.getMessage());
        }
    }

    /**
     * Returns false at once if already resolved. If the user is not found, it is created when
     * create is true, otherwise UserNotFoundException is thrown.
     */
    @Override
    public boolean initIdentity(Boolean create) throws SSOException, IdRepoException, UserNotFoundException {
        // An already resolved user is never searched again, so a second call returns false without
        // touching the repository.
        if (identity != null)
            return false;
        try {
            // When matching on uid and the UID begins with "id=", it is taken as a universal id
            // and resolved directly with the admin token, without a search.
            if (field.equals(getKeyField()) && StringUtils.startsWith(GetUID(), "id="))
                identity = IdUtils.getIdentity(AccessController.doPrivileged(AdminTokenAction.getInstance()), GetUID());
            else
                identity = single(field.equals(getKeyField()) ? search(GetUID()) : search(Collections.singletonMap(field, key)), field + "=" + key);
        } catch (MultipleFoundException e) {
            // This catch comes first, so several matches always propagate and never reach the
            // create branch below.
            throw e;
        } catch (UserNotFoundException e) {
            // create is unboxed here, so it must not be null when no account is found.
            if (!create)
                throw e;
            create();
            // true only when this call created the account; finding an existing one returns false
            // below.
            return true;
        }
        return false;
    }

    private AMIdentity single(IdSearchResults results, Object query) throws UserNotFoundException {
        // A null result, a null set and an empty set all end in UserNotFoundException carrying the
        // query text.
        Set<AMIdentity> resultsSet = results == null ? null : results.getSearchResults();
        if (resultsSet != null && resultsSet.size() == 1)
            return resultsSet.iterator().next();
        if (resultsSet != null && resultsSet.size() > 1)
            throw new MultipleFoundException("Multiple result found " + query, resultsSet);
        if (logger.isDebugEnabled())
            logger.debug("not found ({}) in ({})", query, realm);
        throw new UserNotFoundException("not found " + query);
    }

    /**
     * The identity is named by the UID, which is stored as uid; another match field also keeps
     * the key. The admin token is used.
     */
    public void create() throws SSOException, IdRepoException {
        // The case-insensitive map lets the uid entry and the extra match-field entry be written
        // under whatever case the field name has.
        CaseInsensitiveHashMap map = new CaseInsensitiveHashMap();
        map.put(keyField, Collections.singleton(GetUID()));
        // equalsIgnoreCase stops a match field spelled like "UID" from adding the same attribute a
        // second time.
        if (!field.equalsIgnoreCase(keyField))
            map.put(field, Collections.singleton(key));
        SSOToken adminToken = AccessController.doPrivileged(AdminTokenAction.getInstance());
        identity = new AMIdentityRepository(adminToken, realm).createIdentity(idType, GetUID(), map);
        logger.info("create user {}: ({})", toString(), map.toString());
    }

    /**
     * Inactive, or temporarily locked by the LockInfo stored on the account.
     */
    public boolean isLocked() throws SSOException, IdRepoException {
        // A status of Inactive, in any case, is enough, and then the lock attribute is not read;
        // otherwise the stored LockInfo decides.
        return "Inactive".equalsIgnoreCase(getAttr("inetUserStatus")) || LockInfo.unmarshal(getAttr(lockField)).isLocked();
    }

    public void setActiveStatus(boolean active) throws Exception {
        save("inetUserStatus", active ? "Active" : "Inactive");
    }

    /**
     * When givenName or sn change, cn becomes "givenName sn" of the new values.
     */
    @Override
    protected void makeCN(CaseInsensitiveHashMap changed) throws SSOException, IdRepoException {
        // With neither name attribute in the change set, cn is left as it is.
        if (!changed.containsKey("givenName") && !changed.containsKey("sn"))
            return;
        // Each part comes from the change set or else from the stored value; normalizeSpace trims
        // and collapses spaces. For example, with givenName A and sn B, changing sn to C gives "A
        // C".
        String cn = StringUtils.normalizeSpace(nameValue(changed, "givenName") + " " + nameValue(changed, "sn"));
        // A blank result leaves cn alone, and an unchanged value is not written again.
        if (StringUtils.isNotBlank(cn) && !cn.equals(getAttr("cn")))
            changed.put("cn", Collections.singleton(cn));
    }

    private String nameValue(Map<String, Set<String>> changed, String name) throws SSOException, IdRepoException {
        if (!changed.containsKey(name))
            return getAttr(name);
        // A null value in the change set means the attribute is being cleared and counts as "";
        // several values are joined with spaces.
        return changed.get(name) == null ? "" : StringUtils.join(changed.get(name), " ");
    }

    /**
     * These three overrides give the Identity base the object type, the logger and the default
     * match field.
     */
    protected IdType getIdType() {
        return idType;
    }

    protected Logger getLogger() {
        return logger;
    }

    protected String getKeyField() {
        return keyField;
    }

    /**
     * The token, the account and the request, for log lines.
     */
    public static String debug(SSOToken token, HttpServletRequest request) {
        // A null token prints as token=(null) in place of the session details.
        return MessageFormat.format("{0} {1}", token == null ? "token=(null)" : new SSOTokenDebug(token), debugRequest(request));
    }

    public static String debugRequest(HttpServletRequest request) {
        return request == null ? "request=(null)" : MessageFormat.format("{0} {1}", Authentificate.whois(request), Dump.toString(request));
    }

    public String toString() {
        // Shows the universal id once the account is resolved, and the raw key before that.
        return MessageFormat.format("uid=({0})", identity != null ? identity.getUniversalId() : key);
    }

}
