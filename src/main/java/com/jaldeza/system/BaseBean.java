/*
 * Abstract base for JSF backing beans that gives subclasses helpers bound to the current request:
 * it finds the shared "systemData" bean and other managed beans through JSF and EL, the HTTP
 * session, postback detection, the current language, and locale-aware messages from resource
 * bundles. Every helper reads FacesContext.getCurrentInstance(), so they only work while a JSF
 * request is being processed. Subclasses must supply getUserData. Each bean also carries a time
 * zone that starts as the JVM default and can be replaced.
 */
package com.jaldeza.system;

import com.jaldeza.system.beans.Environment;
import com.jaldeza.system.exceptions.ObjectNotFoundException;
import com.jaldeza.system.utils.JSFUtils;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.el.ELContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract  class BaseBean implements Serializable {
	private static final long serialVersionUID = 1L;
	static final Logger LOGGER = LoggerFactory.getLogger(BaseBean.class);

	protected TimeZone timeZone = TimeZone.getDefault();

	
	public BaseBean() {
		
	}
	
	/**
	 * Tries JSFUtils first and then resolves "systemData" straight through the EL resolver. The
	 * result can still be null, which is only logged at debug level, so callers must check it.
	 */
	protected BaseSystemData getSystemData() {
		BaseSystemData sd = (BaseSystemData) JSFUtils.getManagedBean("systemData");
		if (sd == null) {
			LOGGER.debug("SystemData is NULL");
			FacesContext context = FacesContext.getCurrentInstance();
			sd = (BaseSystemData) context.getELContext().getELResolver().
					getValue(context.getELContext(), null, "systemData");
		}
		if (sd == null) {
			LOGGER.debug("SystemData 2 is NULL");	
		}
		return sd;
	}	
	
	protected HttpSession getHttpSession(boolean create){
		LOGGER.debug("getHttpSession with argument"+ create);
		return (HttpSession) JSFUtils.getFacesContext().getExternalContext().getSession(create);
	}
	
	protected abstract BaseUserData getUserData() throws ObjectNotFoundException;
	
	/**
	 * JSF posts a hidden javax.faces.ViewState field with every form submit, so its presence marks
	 * a postback. A first GET of the page has no such parameter and yields false.
	 */
	protected boolean isPostback() {
		boolean result = JSFUtils.getFacesContext().getExternalContext().getRequestParameterMap().
				containsKey("javax.faces.ViewState");
		return result;
	}
	
	/**
	 * Starts from CODE_DEFAULT_LANG (1) and keeps it when the "environment" bean is missing. Any
	 * exception from the lookup is logged and swallowed, so the caller always gets a value.
	 */
	public Long getCurrentLang() {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getCurrentLang");
		}
		Long lang = SysConstants.CODE_DEFAULT_LANG;
		try{
			Environment env = (Environment) JSFUtils.getManagedBean("environment");
			if(env != null){
				lang = env.getCurrentLang();
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getCurrentLang() is null");
			}
		}catch (Exception e) {
			LOGGER.error("getCurrentLang() - ", e);
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getCurrentLang is:" + lang);
		}
		return lang;
	}


	public ResourceBundle getCurrentBeanMessages() {
		return getCurrentBeanMessages("/i18n/beanMessages");
	}

	/**
	 * Uses the locale of the current view root. ResourceBundle.getBundle throws
	 * MissingResourceException when no bundle exists at bundlePath.
	 */
	public ResourceBundle getCurrentBeanMessages(String bundlePath) {
		FacesContext context = FacesContext.getCurrentInstance();
		Locale currentLocale = context.getViewRoot().getLocale();
		ResourceBundle beanMessages = ResourceBundle.getBundle(bundlePath, currentLocale);
		return beanMessages;
	}
	
	
    /**
     * bundleName is the variable name of a bundle registered with the JSF application, not a class
     * path. A missing key falls back to the key itself. Varargs always arrive as an array, empty
     * if none are passed, so MessageFormat nearly always runs. For example, "Saved {0} rows" with
     * 3 becomes "Saved 3 rows", and single quotes in the text act as MessageFormat quotes.
     */
    protected static String getMessageResourceString(String bundleName, String key, Object... params) {
        String text = null;
        FacesContext context = FacesContext.getCurrentInstance();
        Locale currentLocale = context.getViewRoot().getLocale();
        ResourceBundle bundle = context.getApplication().getResourceBundle(context, bundleName);
        try {
            text = bundle.getString(key);
        } catch (MissingResourceException e) {
        	text = key;
        }
        if (params != null) {
            MessageFormat mf = new MessageFormat(text, currentLocale);
            text = mf.format(params, new StringBuffer(), null).toString();
        }
        return text;
    }
    

	public void setTimeZone(TimeZone tZone) {
		this.timeZone = tZone;
	}

	public TimeZone getTimeZone() {
		return this.timeZone;
	}
	
	/**
	 * Resolves the name through the application's EL resolver, which can create a managed bean on
	 * first access. It returns null when nothing resolves.
	 */
	protected Object getManagedBean(String beanName) {
	    
		ELContext elContext = FacesContext.getCurrentInstance().getELContext();
		Object bean = FacesContext.getCurrentInstance().getApplication().getELResolver().getValue(elContext, null, beanName);

		return bean;        
	}
	
}
