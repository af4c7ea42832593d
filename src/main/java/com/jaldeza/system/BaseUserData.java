/*
 * Serializable per-user record that holds identity fields and two access structures. accessValues
 * maps a classification code to a map of access codes and flags, and hasAccess reads it.
 * userAccessData is a flat set of role or page keys that addUserAccessData fills and checkRole
 * consults. Both structures use string keys, so Long codes pass through String.valueOf before they
 * are stored or looked up. userModel falls back lazily to SysConstants.SYSTEM_MODEL_ID.
 */
package com.jaldeza.system;

import com.jaldeza.system.exceptions.AuthorizationException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseUserData implements Serializable{

	static final Logger LOGGER = LoggerFactory.getLogger(BaseUserData.class);
	protected final static long serialVersionUID = 9112147842820255846L;

	private Long userId;

	private String liceNames;

	private String loginName;

	private Long userModel;

	private String userIP;

	private String err;

	/**
	 * Outer key is the classification code as a string; inner key is the access code as a string,
	 * mapped to a grant flag.
	 */
	private HashMap<String, HashMap<String, Boolean>> accessValues;

	private HashMap<String, Boolean> userAccessData;

	public BaseUserData() {
		accessValues = new HashMap<String, HashMap<String, Boolean>>();
		userAccessData = new HashMap<String, Boolean>();
		
	}

	/**
	 * Returns false for null arguments, an empty map, an unknown classification or an unknown
	 * code, and otherwise returns the stored flag. For example, with {"7": {"3": true}},
	 * hasAccess(7L, 3L) is true and hasAccess(7L, 4L) is false.
	 */
	public boolean hasAccess(final Long code_classif, final Long codeAccess) {
		if (code_classif == null || codeAccess == null) {
			return false;
		} else if (accessValues == null || accessValues.isEmpty()) {
			return false;
		} else {
			String key = String.valueOf(code_classif);
			String value = String.valueOf(codeAccess);
			if (accessValues.get(key) == null || accessValues.get(key).isEmpty()) {
				return false;
			} else {
				if (accessValues.get(key).get(value) == null) {
					return false;
				}
				boolean access = accessValues.get(key).get(value);
				return access;
			}
		}
	}

	public void updateUserModel() {
		
	}

	@Override
	public String toString() {
		return "liceNames=" + liceNames + ", userAccessData=" + userAccessData + ", accessValues=" + accessValues.toString() + ", userId=" + userId;
	}

	/**
	 * A null page always passes. Only key presence is tested, so an entry mapped to false still
	 * grants access.
	 */
	public void checkRole(String page) throws AuthorizationException {
	    
		if (page != null) {
			if (!getUserAccessData().containsKey(page) ) {
				throw new AuthorizationException("User does not have access to this page");
			}
		}
	}

	/**
	 * Adds each role code as a string key set to true. Existing entries stay in place and are not
	 * cleared first. TreeSet iteration logs the codes in ascending order.
	 */
	public void addUserAccessData (final TreeSet<Long> roles) {
		Iterator<Long> iterator = roles.iterator();
		while (iterator.hasNext()) {
			Long roleCode = iterator.next();
			userAccessData.put(String.valueOf(roleCode), true);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("role-code="+String.valueOf(roleCode));
			}
		}
	}

	public void setUserAccessData(final HashMap<String, Boolean> userAccessData) {
		this.userAccessData = userAccessData;
	}

	public HashMap<String, Boolean> getUserAccessData() {
		return userAccessData;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setLiceNames(String liceNames) {
		this.liceNames = liceNames;
	}

	public String getLiceNames() {
		return liceNames;
	}

	public void setErr(String err) {
		this.err = err;
	}

	public String getErr() {
		return err;
	}

	public String getUserIP() {
		return userIP;
	}

	public void setUserIP(String userIP) {
		this.userIP = userIP;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public HashMap<String, HashMap<String, Boolean>> getAccessValues() {
		return accessValues;
	}

	public void setAccessValues(HashMap<String, HashMap<String, Boolean>> accessValues) {
		this.accessValues = accessValues;
	}

	/**
	 * Copies SYSTEM_MODEL_ID on first read. That static starts as null, so this can still return
	 * null until the static is set, and once a non-null value is copied it stays even if the
	 * static changes later.
	 */
	public Long getUserModel() {
		if(userModel == null){
			userModel = SysConstants.SYSTEM_MODEL_ID;
		}
		return userModel;
	}

	public void setUserModel(Long userModel) {
		this.userModel = userModel;
	}
}
