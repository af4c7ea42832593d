/*
 * Static helpers around the current FacesContext for JSF pages: access to the flash, session and
 * request maps, managed beans, faces messages, cookies and resource bundle strings, plus an MD5
 * hex digest. Every accessor goes through FacesContext.getCurrentInstance(), so the methods must
 * run on a thread that is handling a JSF request; outside one the context is null and the calls
 * fail. addMessage also sends a jQuery script through PrimeFaces to outline the offending field in
 * red.
 */
package com.jaldeza.system.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.el.ELContext;
import javax.faces.application.Application;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.context.Flash;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.primefaces.PrimeFaces;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.jaldeza.system.SysConstants;

/**
 * Utility class for JSF operations like retrieving messages, flash scope etc
 *
 */
public class JSFUtils {

    static final Logger LOGGER = LoggerFactory.getLogger(JSFUtils.class);

    private JSFUtils() {

    }

    /**
     * Generates MD5 hash of the given string
     *
     * @param string
     * @return
     * @throws NoSuchAlgorithmException
     */
    public static String generateMD5Hash(String string) throws NoSuchAlgorithmException {
        // Null or empty input is rejected up front instead of being hashed.
        if (string == null || string.length() == 0) {
            throw new IllegalArgumentException("Input parameter must not be null or zero length");
        }

        MessageDigest digest = MessageDigest.getInstance("MD5");
        // The text is hashed as UTF-8 bytes, so the digest does not depend on the platform's
        // default charset.
        byte[] md5HashBytes = digest.digest(string.getBytes(Charset.forName("UTF8")));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < md5HashBytes.length; i++) {
            // OR-ing 0x100 forces three hex digits and substring(1,3) keeps the last two, which
            // zero-pads each byte: 0x0A becomes 0x10A, then "10a", then "0a". The 0xFF mask
            // applies first because & binds tighter than |, turning negative bytes into 0 to 255;
            // the result is 32 lowercase hex characters.
            sb.append(Integer.toHexString(0xFF & md5HashBytes[i] | 0x100).substring(1, 3));
        }
        return sb.toString();
    }

    /**
     * Flash scope holds attributes only during the next request
     * <p/>
     * Official description:
     * <p/>
     * Get the "flash scope" object, creating the object if it does not already
     * exist.  The flash is conceptually a container where data is stored and will live on till the next view is rendered.
     * <p/>
     * The name under which the flash is exposed must not conflict with the names used for Facelets page parameters (which are described in the next section below).
     * The flash object must be properly encoded in the view and client so that its state is preserved across multiple requests.
     *
     * @return the flash map object.
     */
    public static Flash flashScope() {
        return FacesContext.getCurrentInstance().getExternalContext().getFlash();
    }

    /**
     * Flash scope holds attributes only during the next request
     * <p/>
     * Official description:
     * <p/>
     * Get the "flash scope" object, creating the object if it does not already
     * exist.  The flash is conceptually a container where data is stored and will live on till the next view is rendered.
     * <p/>
     * The name under which the flash is exposed must not conflict with the names used for Facelets page parameters (which are described in the next section below).
     * The flash object must be properly encoded in the view and client so that its state is preserved across multiple requests.
     *
     * @param isRedirect not used
     * @return the flash map object.
     */
    public static Flash flashScope(boolean isRedirect) {
        // The isRedirect argument is ignored.
        return flashScope();
    }

    public static Map<String, Object> getSessionMap() {
        return getFacesContext().getExternalContext().getSessionMap();
    }

    /**
     * Resolves the managed bean with the given name through the EL resolver
     *
     * @param beanName
     * @return
     */
    public static Object getManagedBean(String beanName) {
        ELContext elContext = getFacesContext().getELContext();
        // A null base object makes the resolver treat beanName as a top-level EL name, as in
        // #{beanName}.
        return getApplication().getELResolver().getValue(elContext, null, beanName);
    }

    /**
     * JSF utility to return the value of a request parameter
     *
     * @param param parameter whose value is sought
     * @return
     */
    public static String getRequestParameter(String param) {
        // Returns null when the parameter is absent from the request.
        return FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get(param);
    }

    public static Object getRequestObject(String param) {
        return getFacesContext().getExternalContext().getRequestMap().get(param);
    }

    /**
     * Request-map entries live only for the current request, unlike flash values, which survive
     * into the next one.
     */
    public static void setRequestObject(String param, Object obj) {
        getFacesContext().getExternalContext().getRequestMap().put(param, obj);
    }

    public static FacesContext getFacesContext() {
        return FacesContext.getCurrentInstance();
    }

    /**
     * Get the Application object for the current request.
     *
     * @return
     */
    public static Application getApplication() {
        return getFacesContext().getApplication();
    }

    public static void addGlobalMessage(FacesMessage.Severity severity, String message) {
        // Global messages have a null client id and an empty detail text.
        addGlobalMessage(severity, message, "");
    }

    public static void addGlobalMessage(FacesMessage.Severity severity, String message, String details) {
        addMessage(null, severity, message, details);
    }

    public static void addMessage(String idElement, FacesMessage.Severity severity, String message) {
        // The single message text is used as both summary and detail.
        addMessage(idElement, severity, message, message);
    }

    /**
     * Adds the message and marks the element with the given id with a red border
     *
     * @param idElement
     * @param severity
     * @param message
     * @param details
     */
    public static void addMessage(String idElement, FacesMessage.Severity severity, String message,
        String details) {
        // The faces message is always queued first; the highlighting script below is built only
        // when a non-blank element id is given.
        getFacesContext().addMessage(idElement, new FacesMessage(severity, message, details));

        if (idElement != null && !idElement.trim().isEmpty()) {
            // Colons in JSF client ids must be escaped for jQuery. The Java literal yields two
            // backslashes, which the JavaScript string reduces to one, so form:date ends up as the
            // selector #form\:date.
            idElement = idElement.replace(":", "\\\\:");
            StringBuilder sb = new StringBuilder();
            // Calendar components render their text box with the id suffix _input, so for them the
            // border goes on that inner input instead of on the wrapper element.
            sb.append("if($('#" + idElement + "').hasClass('ui-calendar')){ ");
            sb.append(" $('#" + idElement + "_input').css({'border-style': 'solid','border-width': '1','border-color': '"
                + SysConstants.ERROR_COLOR + "'}); ");
            sb.append(" } else {");
            sb.append(" $('#" + idElement + "').css({'border-style': 'solid','border-width': '1','border-color': '"
                + SysConstants.ERROR_COLOR + "'}); ");

            sb.append("}");
            PrimeFaces.current().executeScript(sb.toString());
        }
    }

    /**
     *
     * @param cookieKey
     * @return
     */
    public static String readCookie(String cookieKey) {
        // An empty string, not null, is returned when no cookie matches or decoding fails.
        String cookieValue = "";

        try {
            HttpServletRequest httpServletRequest = (HttpServletRequest) getFacesContext().getExternalContext().
                getRequest();

            Cookie cookies[] = httpServletRequest.getCookies();
            if (cookies != null) {
                for (int i = 0; i < cookies.length; i++) {
                    // Names compare case-insensitively and the loop does not stop at a match, so
                    // the last matching cookie wins.
                    if (cookies[i].getName().equalsIgnoreCase(cookieKey)) {
                        cookieValue = URLDecoder.decode(cookies[i].getValue(), "UTF-8");
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Error reading cookie with name:" + cookieKey, e);
        }

        return cookieValue;
    }

    /**
     * Saves cookie with given name for one year
     *
     * @param cookieKey
     * @param cookieValue
     * @param comment
     */
    public static void saveCookie(String cookieKey, String cookieValue, String comment) {
        try {
            HttpServletResponse httpServletResponse = (HttpServletResponse) getFacesContext().getExternalContext().
                getResponse();
            // The value is URL-encoded so that characters not allowed in cookie values survive the
            // round trip; readCookie decodes it with the same charset.
            Cookie cookie = new Cookie(cookieKey, URLEncoder.encode(cookieValue, "UTF-8"));
            cookie.setMaxAge(60 * 60 * 24 * 365); // 60 seconds * 60 minutes * 24 hours * 365 days = 1 year
            cookie.setComment(comment);
            httpServletResponse.addCookie(cookie);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Error saving cookie with name:" + cookieKey + " and value:" + cookieValue, e);
        }
    }

    /**
     * Adds given value to Flash scope
     *
     * @param key
     * @param value
     * @return
     */
    public static final Object addFlashScopeValue(String key, Object value) {
        FacesContext context = FacesContext.getCurrentInstance();
        // Flash is a Map, so put returns the value previously stored under key, or null if there
        // was none.
        return context.getExternalContext().getFlash().put(key, value);
    }

    /**
     * Returns value from Flash scope with given key
     *
     * @param key
     * @return
     */
    public static final Object getFlashScopeValue(String key) {
        FacesContext context = FacesContext.getCurrentInstance();
        return context.getExternalContext().getFlash().get(key);
    }

    /**
     * Returns true if current request is PostBack, otherwise false
     *
     * @return
     */
    public static boolean isPostback() {
        return FacesContext.getCurrentInstance().isPostback();
    }

    /**
     * Retrieves string from resource bundles
     *
     * @param bundleName
     * @param key
     * @param params
     * @return
     */
    public static String getMessageResourceString(String bundleName, String key, Object... params) {
        FacesContext context = FacesContext.getCurrentInstance();
        String value;
        ResourceBundle bundle = context.getApplication().getResourceBundle(context, bundleName);
        // Missing bundles and keys yield visible marker strings instead of exceptions, so a page
        // shows the problem rather than failing.
        if (bundle == null) {
            return "Unknown ResourceBundle !" + bundleName + "!";
        }
        try {
            value = bundle.getString(key);
        } catch (MissingResourceException e) {
            return "Unknown ResourceKey !" + key + "! ResourceBundle=" + bundleName;
        }

        // Placeholders are filled from params, e.g. "Hello {0}" with "X" gives "Hello X".
        // MessageFormat treats single quotes as escapes, so apostrophes in bundle texts must be
        // doubled to appear.
        return MessageFormat.format(value, params);
    }

}
