/*
 * Value object for one logged-in session, holding the user name, session id and login time, all
 * final after construction. equals and hashCode use only sessionId, so in a hash set two entries
 * for the same session count as one even if their user or time differ. Two entries with a null
 * session id are equal and hash to 0.
 */
package com.jaldeza.system.useractivity;

import java.io.Serializable;
import java.util.Date;

/**
 * Активен потребител: една сесия в приложението. Два записа са равни, когато имат една и съща сесия.
 */
public class UserActivityData implements Serializable {

	private static final long serialVersionUID = -2093645113052361574L;

	private final String userName;
	private final String sessionId;
	private final Date loginTime;

	public UserActivityData(String userName, String sessionId, Date loginTime) {
		this.userName = userName;
		this.sessionId = sessionId;
		this.loginTime = loginTime;
	}

	public String getUserName() {
		return userName;
	}

	public String getSessionId() {
		return sessionId;
	}

	public Date getLoginTime() {
		return loginTime;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing classes rather than using instanceof means a subclass instance never equals a
		// plain one, even with the same session id.
		if (o == null || getClass() != o.getClass()) return false;
		UserActivityData that = (UserActivityData) o;
		return sessionId != null ? sessionId.equals(that.sessionId) : that.sessionId == null;
	}

	@Override
	public int hashCode() {
		return sessionId != null ? sessionId.hashCode() : 0;
	}
}
