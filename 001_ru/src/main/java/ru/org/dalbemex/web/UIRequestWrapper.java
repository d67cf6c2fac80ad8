/*
 * Wraps the servlet request read by an authentication UI so that its cookies, parameters, headers,
 * method and some attributes are filtered or added to before the login code reads them. The first
 * getCookies call builds the cookie array once and keeps it for the rest of the request. To do so
 * it checks the auth session and drops the auth cookie when that session is missing or timed out,
 * or when the requested service differs, along with any cookie named through hide(). parseParam
 * builds a case-insensitive parameter map from the rules held by the UIFilter, and the four
 * parameter getters read that map. The static initializer sets up reflection handles to private
 * fields of login classes, and static helpers find the AuthContextLocal and cache it on a request
 * attribute.
 */
package ru.org.dalbemex.web;

import com.meltatra.dpro.session.SessionID;
import com.meltatra.dpro.session.service.InternalSession;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.sun.identity.authentication.UI.LoginViewBean;
import com.sun.identity.authentication.client.AuthClientUtils;
import com.sun.identity.authentication.jaas.LoginContext;
import com.sun.identity.authentication.server.AuthContextLocal;
import com.sun.identity.authentication.service.AMLoginContext;
import com.sun.identity.authentication.service.AuthD;
import com.sun.identity.authentication.service.AuthException;
import com.sun.identity.authentication.service.AuthUtils;
import com.sun.identity.authentication.service.LoginState;
import com.sun.identity.authentication.spi.AMLoginModule;
import com.sun.identity.common.DNUtils;
import com.sun.identity.common.ResourceLookup;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.shared.encode.CookieUtils;
import com.sun.identity.sm.SMSEntry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.security.auth.login.AppConfigurationEntry;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang3.StringUtils;
import org.forgerock.openam.authentication.service.protocol.RemoteHttpServletRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.httpdump.Dump;
import ru.org.dalbemex.servlets.Authentificate;

public class UIRequestWrapper extends HttpServletRequestWrapper {
    static final Logger logger = LoggerFactory.getLogger(UIRequestWrapper.class.getName());
    /**
     * Supplies the host lists, exclusion rules, login-field prefixes and host-to-service map that
     * parseParam applies.
     */
    final UIFilter filter;

    public UIRequestWrapper(UIFilter filter, HttpServletRequest request) {
        super(request);
        this.filter = filter;
    }

    /**
     * Reads the wrapper kept as a request attribute under this class's name, and returns null when
     * that attribute is absent.
     */
    public static UIRequestWrapper get(HttpServletRequest request) {
        return ((UIRequestWrapper) request.getAttribute(UIRequestWrapper.class.getName()));
    }

    /**
     * Holds the lowercased names of cookies that getCookies leaves out. A name added after the
     * first getCookies call has no effect, because the array is built only once.
     */
    final HashSet<String> ignoreCookie = new HashSet<String>();

    /**
     * Lowercases the name so that the check in getCookies ignores case. A null name is only
     * logged, and any error is logged and swallowed so the caller carries on.
     */
    void hide(String name, String resolution) {
        try {
            if (logger.isDebugEnabled())
                logger.debug("hide cookie {}: {}", name, resolution);
            if (name != null)
                ignoreCookie.add(name.toLowerCase());
        } catch (Throwable e) {
            logger.error("hide " + toString(), e);
        }
    }

    /**
     * Stays null until the first getCookies call fills it, and is never reset afterwards.
     */
    private Cookie[] cookies = null;

    /**
     * Reflection hacks
     */
    public static Field AuthContextLocal_inSubmitRequirements;
    /**
     * The static initializer fills these handles in the order they are listed there. If one lookup
     * fails, the handles after it stay null, and any helper that uses them throws
     * NullPointerException.
     */
    public static Field LoginViewBean_ac;
    public static Field LoginState_amIdentityUser;
    public static Field LoginState_orgPostLoginClassSet;
    public static Method LoginViewBean_getFileName;
    public static Field AMLoginContext_authContext;
    public static Field AMLoginContext_jlc;
    public static Field LoginContext_moduleStack;
    public static Field ModuleInfo_entry;
    public static Field ModuleInfo_module;

    /**
     * Reads the JAAS LoginContext held privately by the AMLoginContext, then that context's
     * moduleStack array. Its elements are LoginContext$ModuleInfo objects, which
     * getModuleInfoEntry and getModuleInfoModule open up.
     */
    public static Object[] getLoginContextModuleStack(AMLoginContext amlc) throws IllegalArgumentException, IllegalAccessException {
        LoginContext lc = (LoginContext) AMLoginContext_jlc.get(amlc);
        return (Object[]) LoginContext_moduleStack.get(lc);
    }

    /**
     * Stores a caller-built array as the module stack of that same LoginContext, which changes the
     * modules the login will run.
     */
    public static void setLoginContextModuleStack(AMLoginContext amlc, Object[] moduleStack) throws IllegalArgumentException, IllegalAccessException {
        LoginContext lc = (LoginContext) AMLoginContext_jlc.get(amlc);
        LoginContext_moduleStack.set(lc, moduleStack);
    }

    public static AppConfigurationEntry getModuleInfoEntry(Object moduleInfo) throws IllegalArgumentException, IllegalAccessException {
        return (AppConfigurationEntry) ModuleInfo_entry.get(moduleInfo);
    }

    public static AMLoginModule getModuleInfoModule(Object moduleInfo) throws IllegalArgumentException, IllegalAccessException {
        return (AMLoginModule) ModuleInfo_module.get(moduleInfo);
    }

    /**
     * Field.get returns the set object the LoginState holds, so any change to the returned set
     * changes the login state itself.
     */
    public static Set<String> getLoginState_orgPostLoginClassSet(LoginState ls) throws IllegalArgumentException, IllegalAccessException {
        return (Set<String>) LoginState_orgPostLoginClassSet.get(ls);
    }

    public static void setLoginState_orgPostLoginClassSet(LoginState ls, Set<String> postLoginInstanceSet) throws IllegalArgumentException, IllegalAccessException {
        LoginState_orgPostLoginClassSet.set(ls, postLoginInstanceSet);
    }

    public static AuthContextLocal getauthContext(AMLoginContext amlc) throws IllegalArgumentException, IllegalAccessException {
        return (AuthContextLocal) AMLoginContext_authContext.get(amlc);
    }

    /**
     * The cache is a request attribute keyed by the AuthContextLocal class name. A null request
     * yields null.
     */
    static AuthContextLocal getAuthContextLocalFromCache(HttpServletRequest req) {
        AuthContextLocal res = null;
        if (req != null) {
            res = (AuthContextLocal) req.getAttribute(AuthContextLocal.class.getName());
        }
        return res;
    }

    public static void saveAuthContextLocalToCache(HttpServletRequest req, AuthContextLocal acl) {
        // Remote requests are never cached, so each lookup on them runs again. Null values are
        // skipped as well.
        if (req instanceof RemoteHttpServletRequest) return;
        if (acl != null && req != null) {
            req.setAttribute(AuthContextLocal.class.getName(), acl);
        }
    }

    /**
     * Looks in three places in turn: the cached attribute, then an auth cookie set on the response
     * wrapper during this request, then the auth cookie sent by the client. A cookie issued in
     * this response is not yet in the request, so it is checked first. When several response
     * cookie names match ignoring case, the last one looked up wins, because the loop does not
     * stop.
     */
    public static AuthContextLocal getAuthContextLocal(HttpServletRequest request) throws AuthException {
        AuthContextLocal ac = getAuthContextLocalFromCache(request);
        if (ac == null && request != null) {
            if (UIResponseWrapper.get(request) != null && UIResponseWrapper.get(request).cookies != null)
                for (String name : UIResponseWrapper.get(request).cookies.keySet())
                    if (name.equalsIgnoreCase(AuthUtils.getAuthCookieName())) {
                        String AuthCookieValue = UIResponseWrapper.get(request).cookies.get(name).getValue();
                        ac = AuthUtils.getAuthContext(request, AuthCookieValue);
                    }
            if (ac == null) {
                String AuthCookieValue = AuthUtils.getAuthCookieValue(request);
                if (AuthCookieValue != null)
                    ac = AuthUtils.getAuthContext(request, AuthCookieValue);
            }
        }
        // Saving a null context does nothing, so a failed lookup is tried again on the next call.
        saveAuthContextLocalToCache(request, ac);
        return ac;
    }

    /**
     * Resolves the context through the module's own request and session id, sharing the same
     * request-attribute cache as the other overload.
     */
    public static AuthContextLocal getAuthContextLocal(AMLoginModule alm) throws AuthException {
        HttpServletRequest req = alm.getHttpServletRequest();
        AuthContextLocal res = getAuthContextLocalFromCache(alm.getHttpServletRequest());
        if (res == null)
            res = AuthUtils.getAuthContext(req, alm.getSessionId());
        saveAuthContextLocalToCache(req, res);
        return res;
    }

    public static AuthContextLocal getamAuthContextLocal(LoginViewBean viewBean) throws IllegalArgumentException, IllegalAccessException {
        return (AuthContextLocal) LoginViewBean_ac.get(viewBean);
    }

    /**
     * Uses the identity already set on the LoginState when there is one. Otherwise it builds an
     * AMIdentity from the SSO token and user DN. It returns null when the view bean holds no
     * context, and it rethrows IdRepoException unchecked.
     */
    public static AMIdentity getamIdentityUser(LoginViewBean viewBean) throws IllegalArgumentException, IllegalAccessException {
        AuthContextLocal ac = getamAuthContextLocal(viewBean);
        try {
            return ac == null ? null :
                    LoginState_amIdentityUser.get(ac.getLoginState()) != null
                            ? (AMIdentity) LoginState_amIdentityUser.get(ac.getLoginState())
                            : new AMIdentity(ac.getSSOToken(), ac.getLoginState().getUserDN()
                    );
        } catch (IdRepoException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes the service from the first source that gives one: a cached ".service" attribute, then
     * the "service" parameter, then the login state's index name, then the token's "Service"
     * property up to the first "|", lowercased. For example, "Alpha|Beta" becomes "alpha". Only a
     * non-null result is cached, and AuthException and SSOException are ignored, so the next
     * source is tried.
     */
    public static String getService(final ServletRequest req) {
        if (req.getAttribute(UIRequestWrapper.class.getName() + ".service") != null) {
            return (String) req.getAttribute(UIRequestWrapper.class.getName() + ".service");
        } else {
            String service = null;
            service = req.getParameter("service");
            if (service == null)
                try {
                    AuthContextLocal ac = getAuthContextLocal((HttpServletRequest) req);
                    if (ac != null) {
                        LoginState ls = ac.getLoginState();
                        if (ls != null)
                            service = ls.getIndexName();
                    }
                } catch (AuthException e1) {
                }
            if (service == null) {
                SSOToken token = Authentificate.getToken(req);
                if (token != null)
                    try {
                        service = StringUtils.lowerCase(StringUtils.substringBefore(token.getProperty("Service"), "|"));
                    } catch (SSOException e) {
                    }
            }
            if (service != null)
                req.setAttribute(UIRequestWrapper.class.getName() + ".service", service);
            return service;
        }
    }

    /**
     * getCookies turns forcePOST on when an auth cookie value arrives as an attribute. The method
     * then changes which value getParameter picks and whether parseParam treats the request as a
     * GET.
     */
    public String getMethod() {
        if (forcePOST) return "POST";
        return super.getMethod();
    }

    public Boolean forcePOST = false;

    /**
     * Guards the one-time build of the cookie array inside getCookies.
     */
    final Object cookieLock = new Object();

    @Override
    public Cookie[] getCookies() {
        if (cookies == null) {
            synchronized (cookieLock) {
                try {
                    if (cookies == null) {
                        // Matches names regardless of case, so an extra entry replaces a client
                        // cookie of the same name in any spelling.
                        TreeMap<String, String> extra = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                        // fix: session timeout
                        try {
                            // The session checks run only for the /UI and /cdcservlet servlet
                            // paths. On any other path the client cookies pass through, apart from
                            // hidden ones.
                            if (getServletPath().equals("/UI") || getServletPath().equals("/cdcservlet")) {
                                boolean testTimeout = true;
                                // An auth cookie value placed in a request attribute named after
                                // the auth cookie wins over the client's cookie. It also makes the
                                // request report POST, and the session checks below are skipped.
                                String ac = (String) getAttribute(AuthUtils.getAuthCookieName());
                                if (StringUtils.isNotBlank(ac)) {
                                    extra.put(AuthUtils.getAuthCookieName(), ac);
                                    testTimeout = false;
                                    forcePOST = true;
                                }
                                if (testTimeout) {
                                    String sidValue = CookieUtils.getCookieValueFromReq((HttpServletRequest) getRequest(), AuthClientUtils.getAuthCookieName());
                                    if (!StringUtils.isBlank(sidValue)) {
                                        SessionID sessionID = new SessionID(sidValue);
                                        InternalSession internalSession = AuthD.getSession(sessionID);
                                        if (internalSession != null) {
                                            AuthContextLocal localAC = internalSession.getAuthContext();
                                            // The session is live. If the "service" parameter
                                            // differs from the login state's index name, the auth
                                            // cookie is hidden so that a new login starts.
                                            // Otherwise the context's inSubmitRequirements flag is
                                            // cleared. For example, with index "ldap",
                                            // service=LDAP clears the flag, while service=otp
                                            // hides the cookie.
                                            if (!internalSession.isTimedOut() && localAC != null) {
                                                if (getParameter("service") != null
                                                        && !StringUtils.equalsIgnoreCase(localAC.getLoginState().getIndexName(), getParameter("service"))) {
                                                    hide(AuthUtils.getAuthCookieName(), "(service changed)");
                                                } else {
                                                    AuthContextLocal_inSubmitRequirements.setBoolean(localAC, false);
                                                }
                                            } else {
                                                // A timed-out session, or one without an auth
                                                // context, is flagged through the "session.timeout"
                                                // attribute, and its auth cookie is hidden.
                                                logger.info("destroy auth session (localAC == null): {}", sessionID.toString());
                                                setAttribute("session.timeout", true);
                                                hide(AuthUtils.getAuthCookieName(), "(localAC==null)");
                                            }

                                        } else {
                                            hide(AuthUtils.getAuthCookieName(), "(internalSession==null)");
                                        }
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            logger.error("fix: session timeout " + toString(), e);
                        }
                        ArrayList<Cookie> cookiesRes = new ArrayList<Cookie>();
                        Cookie[] old = ((HttpServletRequest) getRequest()).getCookies();
                        if (old != null)
                            for (Cookie cookie : old)
                                if (!ignoreCookie.contains(cookie.getName().toLowerCase()) && !extra.containsKey(cookie.getName()))
                                    cookiesRes.add(cookie);
                        for (Map.Entry<String, String> entry : extra.entrySet())
                            cookiesRes.add(new Cookie(entry.getKey(), entry.getValue()));
                        cookies = cookiesRes.toArray(new Cookie[0]);
                    }
                } catch (Throwable e) {
                    logger.error("getCookies " + toString(), e);
                    // If assembly fails, the wrapper exposes the unfiltered cookies of the
                    // underlying request.
                    cookies = ((HttpServletRequest) getRequest()).getCookies();
                }
            }
        }
        return cookies;
    }

    /**
     * Holds the query string seen at the last parse. A different current value makes parseParam
     * rebuild the map.
     */
    String queryString = null;

    /**
     * A case-insensitive map built by parseParam. If parsing fails, it is replaced by the
     * underlying request's map.
     */
    private Map<String, String[]> paramsMap = null;

    /**
     * Read once when the class loads. getFileRoot uses it.
     */
    private static final String rootSuffix;

    static {
        try {
            AuthContextLocal_inSubmitRequirements = AuthContextLocal.class.getDeclaredField("inSubmitRequirements");
            AuthContextLocal_inSubmitRequirements.setAccessible(true);
            LoginViewBean_ac = LoginViewBean.class.getDeclaredField("ac");
            LoginViewBean_ac.setAccessible(true);
            LoginState_amIdentityUser = LoginState.class.getDeclaredField("amIdentityUser");
            LoginState_amIdentityUser.setAccessible(true);
            LoginState_orgPostLoginClassSet = LoginState.class.getDeclaredField("orgPostLoginClassSet");
            LoginState_orgPostLoginClassSet.setAccessible(true);
            LoginViewBean_getFileName = LoginViewBean.class.getDeclaredMethod("getFileName", new Class[]{String.class});
            LoginViewBean_getFileName.setAccessible(true);
            AMLoginContext_authContext = AMLoginContext.class.getDeclaredField("authContext");
            AMLoginContext_authContext.setAccessible(true);
            // Tries three possible names for the JAAS context field, in order. If none exists, the
            // outer catch logs the error and every handle after this one stays null.
            try {
                AMLoginContext_jlc = AMLoginContext.class.getDeclaredField("jlc");
            } catch (NoSuchFieldException e) {
                try {
                    AMLoginContext_jlc = AMLoginContext.class.getDeclaredField("jaasLoginContext");
                } catch (NoSuchFieldException e2) {
                    AMLoginContext_jlc = AMLoginContext.class.getDeclaredField("loginContext");
                }
            }
            AMLoginContext_jlc.setAccessible(true);
            LoginContext_moduleStack = LoginContext.class.getDeclaredField("moduleStack");
            LoginContext_moduleStack.setAccessible(true);

            // Loads the nested ModuleInfo class by its binary name, because it is not accessible
            // from here.
            Class<?> moduleInfoClass = Class.forName("com.sun.identity.authentication.jaas.LoginContext$ModuleInfo");
            ModuleInfo_entry = moduleInfoClass.getDeclaredField("entry");
            ModuleInfo_entry.setAccessible(true);
            ModuleInfo_module = moduleInfoClass.getDeclaredField("module");
            ModuleInfo_module.setAccessible(true);
        } catch (Exception e) {
            logger.error("inSubmitRequirements", e);
        }
        // Runs even when a reflection lookup failed, because it sits outside the try.
        rootSuffix = SMSEntry.getRootSuffix();
    }

    void parseParam() {
        // Rebuilds the map on the first call, after the query string changes, or while the
        // "force.reload.param" attribute is set. The check is repeated under the lock so that only
        // one thread rebuilds it.
        if (paramsMap == null || !StringUtils.equals(queryString, getQueryString()) || getAttribute("force.reload.param") != null)
            synchronized (this) {
                if (paramsMap == null || !StringUtils.equals(queryString, getQueryString()) || getAttribute("force.reload.param") != null) {
                    try {
                        // Keeps the existing map, so a rebuild merges the current values into
                        // those from earlier parses instead of starting empty.
                        if (paramsMap == null)
                            paramsMap = new TreeMap<String, String[]>(String.CASE_INSENSITIVE_ORDER);
                        SSOToken token = Authentificate.getToken((HttpServletRequest) getRequest());

                        // Case-insensitive: names are put both as sent and lowercased.
                        TreeMap<String, String> hide = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                        Enumeration<String> e = ((HttpServletRequest) getRequest()).getParameterNames();
                        while (e.hasMoreElements()) {
                            String paramName = e.nextElement();
                            if (filter.hide_hosts.contains(getServerName().toLowerCase()))
                                if (filter.hide_hosts_getParameter.contains(paramName.toLowerCase())) {
                                    hide.put(paramName, "hide_hosts");
                                    Map<String, UIFilter.ExcludeData> value2rule = filter.excludeHeaders.get(paramName);
                                    if (value2rule != null) {
                                        UIFilter.ExcludeData rule = value2rule.get(((HttpServletRequest) getRequest()).getParameter(paramName));
                                        if (rule != null) {
                                            if (rule.ip_prefix == null || rule.ip_prefix.size() == 0)
                                                hide.remove(paramName);
                                            else
                                                for (String ip_prefix : rule.ip_prefix)
                                                    if (StringUtils.startsWithIgnoreCase(getRemoteAddr(), ip_prefix))
                                                        hide.remove(paramName);
                                        }
                                    }
                                }
                            // On login paths, GET parameters starting with a configured prefix are
                            // hidden unless the "POST2GET" attribute is set. A forced POST also
                            // turns this off, because getMethod then reports POST.
                            if ("/Login".equals(getPathInfo()) || "/cdcservlet".equals(getServletPath())) {
                                for (String prefix : filter.hide_login_get_field)
                                    if (
                                            StringUtils.startsWithIgnoreCase(paramName, prefix)
                                                    && "GET".equalsIgnoreCase(getMethod())
                                                    && getAttribute("POST2GET") == null
                                            )
                                        hide.put(paramName.toLowerCase(), "hide_login_get");
                            }
                            // A hidden "service" or "org" parameter is shown again when its value
                            // is in the matching exclusion list.
                            if (StringUtils.equalsIgnoreCase(paramName, "service")
                                    && hide.containsKey(paramName.toLowerCase())
                                    && filter.hide_login_get_exclude_service.contains(((HttpServletRequest) getRequest()).getParameter(paramName)))
                                hide.remove(paramName.toLowerCase());
                            else if (StringUtils.equalsIgnoreCase(paramName, "org")
                                    && hide.containsKey(paramName.toLowerCase())
                                    && filter.hide_login_get_exclude_org.contains(((HttpServletRequest) getRequest()).getParameter(paramName)))
                                hide.remove(paramName.toLowerCase());
                            // Adds the distinct non-null values of each parameter that is not
                            // hidden. A name left with no values gets no entry, so lookups for it
                            // return null.
                            if (!hide.containsKey(paramName)) {
                                ArrayList<String> values = paramsMap.containsKey(paramName) ? new ArrayList<String>(Arrays.asList( paramsMap.get(paramName) )) : new ArrayList<String>(5);
                                String[] oldValue = ((HttpServletRequest) getRequest()).getParameterValues(paramName);
                                for (int i = 0; i < oldValue.length; i++)
                                    if (oldValue[i] != null && !values.contains(oldValue[i]))
                                        values.add(oldValue[i]);
                                if (values.size()>0)
                                    paramsMap.put(paramName, values.toArray(new String[0]));
                            }
                        }
                        // A POST never carries "arg" through the wrapper, even when the client
                        // sent it.
                        if (StringUtils.equalsIgnoreCase(getMethod(), "POST"))
                            paramsMap.remove("arg");

                        try {
                            // On login paths, drops "service" when the caller already has a token
                            // whose Service property contains the requested service (substring,
                            // ignoring case) and nothing asks for fresh authentication. For
                            // example, Service "alpha|beta" with service=beta removes the
                            // parameter.
                            if (("/Login".equals(getPathInfo())||"/cdcservlet".equals(getServletPath()))
                                    && token != null
                                    && !paramsMap.containsKey("arg")
                                    && !paramsMap.containsKey("ForceAuth")
                                    && !paramsMap.containsKey("sunamcompositeadvice")
                                    && !paramsMap.containsKey("arg")
                                    && !paramsMap.containsKey("ForceAuth")
                                    && paramsMap.containsKey("service")
                                    && StringUtils.containsIgnoreCase(token.getProperty("Service"), paramsMap.get("service")[0])
                                    )
                                paramsMap.remove("service");
                            // Every parsed map carries gx_charset=UTF-8, whether or not the client
                            // sent it.
                            paramsMap.put("gx_charset", new String[]{"UTF-8"});
                            // Counts composite-advice parses by adding one "+" per parse to a
                            // token property. A length above 5 adds ForceAuth=true, and a length
                            // above 15 adds arg=newsession. So the 7th such parse sees "++++++"
                            // and forces authentication, and the 17th asks for a new session.
                            if (paramsMap.containsKey("sunamcompositeadvice") && token != null) {
                                String has = token.getProperty("has".concat("sunamcompositeadvice"), false);
                                if (has != null && has.length()>15 && !paramsMap.containsKey("arg"))
                                    paramsMap.put("arg", new String[]{"newsession"});
                                else if (has != null && has.length()>5 && !paramsMap.containsKey("ForceAuth"))
                                    paramsMap.put("ForceAuth", new String[]{"true"});
                                token.setProperty("has".concat("sunamcompositeadvice"), has==null?"+":has.concat("+") );
                            }
                        } catch (SSOException e2) {
                        }

                        // A warning is logged unless nothing was hidden or the only hidden name is
                        // "org".
                        if (hide.size() > 0 && !(hide.size() == 1 && hide.containsKey("org")))
                            logger.warn("hide: {} for: {}", hide, ((HttpServletRequest) getRequest()).toString());
                        // A host listed in host2service supplies a default service on login paths
                        // when the request carries none.
                        if (filter.host2service.containsKey(getServerName().toLowerCase())) {
                            if (("/Login".equals(getPathInfo()) || "/cdcservlet".equals(getServletPath())) && !paramsMap.containsKey("service")) {
                                paramsMap.put("service", new String[]{filter.host2service.get(getServerName().toLowerCase())});
                            }
                        }
                        // The "force.forward" attribute adds forward=true to the parameters.
                        if(getAttribute("force.forward")!=null) {
                            paramsMap.put("forward", new String[]{"true"});
                        }

                    } catch (Throwable e) {
                        logger.error("parseParam " + toString(), e);
                        paramsMap = ((HttpServletRequest) getRequest()).getParameterMap();
                    }
                    // Records the query string and clears the reload attribute, so the next getter
                    // call reuses this map unless something changes.
                    queryString = getQueryString();
                    removeAttribute("force.reload.param");
                    if (logger.isDebugEnabled())
                        logger.debug("parseParam", toString());
                }
            }
    }

    @Override
    public Map getParameterMap() {
        try {
            parseParam();
            // Returns the wrapper's own map, so a caller that changes it changes what every other
            // parameter getter returns.
            return paramsMap;
        } catch (Throwable e) {
            logger.error("getParameterMap " + this, e);
            return ((HttpServletRequest) getRequest()).getParameterMap();
        }
    }

    @Override
    public String[] getParameterValues(String name) {
        try {
            parseParam();
            // Finds the name regardless of case because the map is case-insensitive. A hidden
            // parameter returns null.
            return paramsMap.get(name);
        } catch (Throwable e) {
            logger.error("getParameterValues " + this, e);
            return ((HttpServletRequest) getRequest()).getParameterValues(name);
        }
    }

    @Override
    public Enumeration getParameterNames() {
        try {
            parseParam();
            return Collections.enumeration(paramsMap.keySet());
        } catch (Throwable e) {
            logger.error("getParameterNames " + this, e);
            return ((HttpServletRequest) getRequest()).getParameterNames();
        }
    }

    @Override
    public String getParameter(String name) {
        try {
            parseParam();
            // Switches the name to the spelling used by the underlying request's parameter names
            // before the lookup.
            Enumeration<String> e = super.getParameterNames();
            while (e.hasMoreElements()) {
                String paramName = e.nextElement();
                if (StringUtils.equalsIgnoreCase(name, paramName)) {
                    if (!StringUtils.equals(name, paramName))
                        name = paramName;
                    break;
                }
            }
            String[] values = getParameterValues(name);
            // A GET takes the first value and any other method the last. For example, a=1&a=2
            // gives "1" on GET and "2" on POST or a forced POST.
            if (values != null && values.length > 0)
                return "GET".equals(getMethod())?values[0]:values[values.length-1];
            else
                return null;
        } catch (Throwable e) {
            logger.error("getParameter " + this, e);
            return ((HttpServletRequest) getRequest()).getParameter(name);
        }
    }

    @Override
    public String toString() {
        return Dump.toString(getRequest());
    }

    public Principal getUserPrincipal() {
        return Authentificate.getUserPrincipal(this) == null ? super.getUserPrincipal() : Authentificate.getUserPrincipal(this);
    }

    @Override
    public String getHeader(String name) {
        // When the Authorization or WWW-Authenticate header is absent and the parameters either
        // disable WWW-Authenticate or carry IDToken, the header reads as "not-supported". This
        // call also triggers parseParam through getParameter.
        if (
                (StringUtils.equalsIgnoreCase("Authorization", name) || StringUtils.equalsIgnoreCase("WWW-Authenticate", name))
                        && super.getHeader(name) == null
                        && (StringUtils.equalsIgnoreCase(getParameter("WWW-Authenticate"), "disabled")
                        || getParameter("IDToken") != null
                )
                )
        {
            if (logger.isDebugEnabled())
                logger.debug("set not-supported: {}", Dump.toString(this));
            return "not-supported";
        } else {
            // Otherwise it finds the underlying header whose name matches ignoring case and reads
            // it under that spelling.
            Enumeration<String> e = super.getHeaderNames();
            while (e.hasMoreElements()) {
                String headerName = e.nextElement();
                if (StringUtils.equalsIgnoreCase(name, headerName)) {
                    name = headerName;
                    break;
                }
            }
            return super.getHeader(name);
        }
    }

    /**
     * A NullPointerException from the wrapped request is logged at debug level and ignored, so
     * callers such as getCookies and getService carry on.
     */
    public void setAttribute(String name, Object o) {
        try {
            super.setAttribute(name, o);
        } catch (NullPointerException e) {
            if (logger.isDebugEnabled()) logger.debug("setAttribute", e);
        }
    }

    /**
     * Uses the name converted from the root suffix, and "default" when that conversion gives null.
     */
    protected static String getFileRoot() {
        String fileRoot = "default";
        String rootOrgName = DNUtils.DNtoName(rootSuffix);
        if (rootOrgName != null) {
            fileRoot = rootOrgName;
        }
        return fileRoot;
    }

    public static String getDefaultFileName(HttpServletRequest request, String fileName) {
        return getDefaultFileName(request, AuthUtils.getFilePath(AuthUtils.getClientType(request)), fileName);
    }

    /**
     * Reads "service" through the request passed in. If that request is this wrapper, the value
     * has already been filtered by parseParam.
     */
    public static String getDefaultFileName(HttpServletRequest request, String prefix, String fileName) {
        String service = request.getParameter("service");
        return getDefaultFileName(request, prefix, service, fileName);
    }

    /**
     * With no service given, takes the index name from the auth context of the request's session
     * id. A service extends the prefix, so "html" and "ldap" become "html/ldap". If the template
     * lookup throws, the path falls back to templatePath + fileRoot + "/" + fileName.
     */
    public static String getDefaultFileName(HttpServletRequest request, String prefix, String service, String fileName) {
        AuthD ad = AuthD.getAuth();
        String locale = ad.getPlatformLocale();
        String filePath = prefix;
        SessionID sid = AuthUtils.getSessionIDFromRequest(request);
        if (service == null) {
            if ((service == null) && (sid != null)) {
                AuthContextLocal acl = null;
                try {
                    acl = AuthUtils.getAuthContext(request, sid.toString());
                } catch (AuthException e) {
                    acl = null;
                }
                if (acl != null) {
                    service = AuthUtils.getIndexName(acl);
                }
            }
        }

        if (service != null)
            filePath = filePath + "/" + service;
        String fileRoot = getFileRoot();
        String orgDN = AuthUtils.getDomainNameByRequest(request, AuthUtils.parseRequestParameters(request));
        String orgFilePath = AuthUtils.getOrgFilePath(orgDN);
        String templateFile = null;
        try {
            templateFile = ResourceLookup.getFirstExisting(ad.getServletContext(), fileRoot, locale, orgFilePath, filePath, fileName, AuthUtils.templatePath);
        } catch (Exception e) {
            templateFile = new StringBuffer().append(AuthUtils.templatePath).append(fileRoot).append("/").append(fileName).toString();
        }
        return templateFile;
    }

    public void removeAttribute(String name) {
        // "PostProcessLoginSuccessURL" cannot be removed through this wrapper. Every other name is
        // passed on to the wrapped request.
        if ("PostProcessLoginSuccessURL".equals(name)) return;
        super.removeAttribute(name);
    }

}
