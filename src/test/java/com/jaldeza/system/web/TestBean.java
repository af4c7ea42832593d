package com.jaldeza.system.web;

import com.jaldeza.system.BaseBean;
import com.jaldeza.system.BaseUserData;
import com.jaldeza.system.beans.Environment;
import com.jaldeza.system.exceptions.AuthorizationException;
import com.jaldeza.system.exceptions.ObjectNotFoundException;
import com.jaldeza.system.useractivity.UserActivityData;
import com.jaldeza.system.utils.JSFUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeSet;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.RequestScoped;

/**
 * The page bean "t" of test.xhtml: runs the job named by the request parameter "op" and shows its
 * results in #{t.out}, separated by "|".
 */
@ManagedBean(name = "t")
@RequestScoped
public class TestBean extends BaseBean {

	private static final long serialVersionUID = 1L;

	private String out = "";

	@Override
	protected BaseUserData getUserData() throws ObjectNotFoundException {
		BaseUserData ud = (BaseUserData) getHttpSession(true).getAttribute("userData");
		if (ud == null) {
			throw new ObjectNotFoundException("no user");
		}
		return ud;
	}

	public String run() throws Exception {
		String op = JSFUtils.getRequestParameter("op");
		String v = JSFUtils.getRequestParameter("v");
		if ("base".equals(op)) {
			out(getSystemData().getClass().getSimpleName(), getCurrentLang(), getCurrentBeanMessages().getString("title"),
					getCurrentBeanMessages("i18n.messages").getString("greet"), getMessageResourceString("msg", "greet", "X"),
					getMessageResourceString("msg", "nokey"), isPostback(), getHttpSession(false) != null,
					JSFUtils.getMessageResourceString("msg", "greet", "Y"), JSFUtils.getMessageResourceString("nob", "greet"),
					JSFUtils.getMessageResourceString("msg", "nokey"));
		} else if ("lang".equals(op)) {
			((Environment) getManagedBean("environment")).setCurrentLang(Long.valueOf(v));
		} else if ("msg".equals(op)) {
			JSFUtils.addGlobalMessage(FacesMessage.SEVERITY_INFO, "g1");
			JSFUtils.addMessage("f:name", FacesMessage.SEVERITY_ERROR, "e1");
			JSFUtils.addMessage("f:date", FacesMessage.SEVERITY_WARN, "w1", "d1");
			JSFUtils.setRequestObject("ro", v);
			out(JSFUtils.getRequestObject("ro"));
		} else if ("flashPut".equals(op)) {
			JSFUtils.addFlashScopeValue("fk", v);
			return "test?faces-redirect=true&op=flashGet";
		} else if ("flashGet".equals(op)) {
			out(JSFUtils.getFlashScopeValue("fk"));
		} else if ("cookieSave".equals(op)) {
			JSFUtils.saveCookie("ck", v, "test");
		} else if ("cookieRead".equals(op)) {
			out(JSFUtils.readCookie("CK"));
		} else if ("login".equals(op)) {
			BaseUserData ud = new BaseUserData();
			ud.addUserAccessData(new TreeSet<>(Arrays.asList(9001L, 9002L)));
			HashMap<String, Boolean> codes = new HashMap<>();
			codes.put("1", true);
			codes.put("2", false);
			ud.getAccessValues().put("9001", codes);
			getHttpSession(true).setAttribute("userData", ud);
			String id = getHttpSession(false).getId();
			getSystemData().getActiveUsers().add(new UserActivityData(v, id, new Date()));
			out(id, ud.hasAccess(9001L, 1L), ud.hasAccess(9001L, 2L), ud.hasAccess(9001L, 3L), ud.hasAccess(9003L, 1L),
					ud.hasAccess(null, 1L));
		} else if ("check".equals(op)) {
			check();
		}
		return null;
	}

	/** checkRole for the page in the request parameter "page", also the action of the form's button. */
	public void check() throws ObjectNotFoundException {
		String res = "ok";
		try {
			getUserData().checkRole(JSFUtils.getRequestParameter("page"));
		} catch (AuthorizationException e) {
			res = "denied";
		}
		out(res, isPostback(), JSFUtils.isPostback());
	}

	private void out(Object... values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			sb.append(i > 0 ? "|" : "").append(values[i]);
		}
		out = sb.toString();
	}

	public String getOut() {
		return out;
	}
}
