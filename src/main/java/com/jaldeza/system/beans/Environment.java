/*
 * Holds the current language for one JSF user session. It starts at SysConstants.CODE_DEFAULT_LANG
 * until setCurrentLang replaces it.
 */
package com.jaldeza.system.beans;

import com.jaldeza.system.SysConstants;

import java.io.Serializable;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.SessionScoped;

/**
 * Сесийни настройки на потребителя; BaseBean чете от тук текущия език.
 */
@ManagedBean(name = "environment")
@SessionScoped
public class Environment implements Serializable {

	private static final long serialVersionUID = -5531087361725064518L;

	private Long currentLang = SysConstants.CODE_DEFAULT_LANG;

	public Long getCurrentLang() {
		return currentLang;
	}

	/**
	 * The value is stored as given, null included.
	 */
	public void setCurrentLang(Long currentLang) {
		this.currentLang = currentLang;
	}
}
