/*
 * Wraps an SSOToken so that its string form shows the token ID together with the session's
 * internal property map, which is read through reflection. The static block resolves both private
 * fields once, when the class loads. toString then reads the session from the token and the
 * properties from that session. If a field lookup failed, or the token is not an SSOTokenImpl, the
 * read throws, and toString logs a warning and falls back to Object's default form.
 */
package com.meltatra.sso.providers.dpro;

import com.meltatra.dpro.session.Session;
import com.meltatra.sso.SSOToken;

import java.lang.reflect.Field;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Используется для вывода SSOToken в readable формате
 */
public class SSOTokenDebug {
    static final Logger logger = LoggerFactory.getLogger(SSOTokenDebug.class.getName());
    SSOToken token;
    /**
     * Both Field handles stay null if no matching field name is found; toString then fails and
     * takes its fallback path.
     */
    static Field SSOSession = null;
    static Field SSOSessionProperties = null;

    static {
        try { // доступ к приватному полю сессии через reflection
            SSOSession = SSOTokenImpl.class.getDeclaredField("SSOSession");
            SSOSession.setAccessible(true);
        } catch (NoSuchFieldException e) {
            try { // альтернативное имя поля
                // Tried only when the field named SSOSession does not exist.
                SSOSession = SSOTokenImpl.class.getDeclaredField("session");
                SSOSession.setAccessible(true);
            } catch (NoSuchFieldException e2) {
                logger.error("", e2);
            }
        }

        try {
            SSOSessionProperties = Session.class.getDeclaredField("sessionProperties");
            SSOSessionProperties.setAccessible(true);
        } catch (NoSuchFieldException e) {
            logger.error("", e);
        }
    }

    public SSOTokenDebug(SSOToken token) {
        this.token = token;
    }

    public String toString() {
        try {
            // Reads in two steps: token to session object, then session to its sessionProperties
            // value, giving for example "token=(abc) session=({k=v})".
            return MessageFormat.format("token=({0}) session=({1})",
                    token.getTokenID(),
                    SSOSessionProperties.get(SSOSession.get(token)));
        } catch (Throwable e) {
            logger.warn("{}", token, e);
            return super.toString();
        }
    }
}
