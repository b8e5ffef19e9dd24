/*
 * Process-wide registry of app sessions keyed by login token: getInstance lazily creates the
 * single manager, and add, get and remove all act on its one HashMap.
 */
package com.talnemex.uupark.user.model.session;

import java.util.HashMap;

public class MobileUserSessionManager {
	HashMap<String, MobileUserSession> sessionMap = new HashMap<String, MobileUserSession>();
	private static MobileUserSessionManager manager;

	private MobileUserSessionManager() {
	}

	public static MobileUserSessionManager getInstance() {
		if (manager == null) {
			manager = new MobileUserSessionManager();
		}
		return manager;
	}

	public void addSession(MobileUserSession session) {
		// A session whose token is already stored replaces the earlier entry.
		sessionMap.put(session.getToken(), session);
	}

	public MobileUserSession getSession(String token) {
		return sessionMap.get(token);
	}

	public void removeSession(String token) {
		sessionMap.remove(token);
	}
}
