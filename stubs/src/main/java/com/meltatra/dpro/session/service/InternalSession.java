/*
 * Stand-in for the OpenAM server's API: the server's sessions, kept in memory. The server id in
 * each session id is com.meltatra.am.server.id (default 01); the idle timeout is
 * com.meltatra.am.session.maxIdleMinutes (default 30).
 */
package com.meltatra.dpro.session.service;

import com.meltatra.am.util.SystemProperties;
import com.meltatra.dpro.session.SessionID;
import com.sun.identity.authentication.server.AuthContextLocal;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class InternalSession {
	static final Map<SessionID, InternalSession> sessions = new ConcurrentHashMap<SessionID, InternalSession>();

	final SessionID id;
	final Map<String, String> properties = new ConcurrentHashMap<String, String>();
	volatile SessionState state = SessionState.INVALID;
	volatile AuthContextLocal authContext;
	volatile long lastAccess = System.currentTimeMillis();

	InternalSession(SessionID id) {
		this.id = id;
	}

	/** A new INVALID session, as a login starts it. */
	public static InternalSession create() {
		InternalSession session = new InternalSession(new SessionID(UUID.randomUUID().toString().replace("-", "") + "@" + SystemProperties.get("com.meltatra.am.server.id", "01")));
		sessions.put(session.id, session);
		return session;
	}

	public static InternalSession get(SessionID id) {
		return id == null || id.toString() == null ? null : sessions.get(id);
	}

	public SessionID getID() {
		return id;
	}

	public SessionState getState() {
		return state;
	}

	public void setState(SessionState state) {
		this.state = state;
	}

	public AuthContextLocal getAuthContext() {
		return authContext;
	}

	public void setAuthContext(AuthContextLocal authContext) {
		this.authContext = authContext;
	}

	/**
	 * Only idle time counts here, with the limit read from a system property on each call; the
	 * real InternalSession also times a session out at its maximum session time.
	 */
	public boolean isTimedOut() {
		return System.currentTimeMillis() - lastAccess > Long.parseLong(SystemProperties.get("com.meltatra.am.session.maxIdleMinutes", "30")) * 60000L;
	}

	public void touch() {
		lastAccess = System.currentTimeMillis();
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public void putProperty(String name, String value) {
		properties.put(name, value);
	}

	public void destroy() {
		state = SessionState.DESTROYED;
		sessions.remove(id);
	}
}
