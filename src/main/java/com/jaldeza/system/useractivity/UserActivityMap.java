/*
 * Holds one activity record per session id in a concurrent map; getAll copies the values into a
 * new list, so callers get a snapshot that later adds and removes do not change.
 */
package com.jaldeza.system.useractivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Активните потребители на приложението, по сесия.
 */
public class UserActivityMap implements Serializable {

	private static final long serialVersionUID = 4580937025473861045L;

	private final Map<String, UserActivityData> sessions = new ConcurrentHashMap<>();

	public void add(UserActivityData data) {
		// A record with the same session id replaces the earlier one; a null session id throws, as
		// ConcurrentHashMap takes no null keys.
		sessions.put(data.getSessionId(), data);
	}

	/** Премахва записа със същата сесия. */
	public void remove(UserActivityData data) {
		if (data.getSessionId() != null) {
			sessions.remove(data.getSessionId());
		}
	}

	public void clearAllSessions() {
		sessions.clear();
	}

	public List<UserActivityData> getAll() {
		return new ArrayList<>(sessions.values());
	}
}
