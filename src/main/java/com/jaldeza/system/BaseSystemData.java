/*
 * Loads system classifications, logic lists and settings from the database and serves them from an
 * in-memory H2 cache held in h2dc. The constructor builds that cache and then reads the model id
 * setting into a static constant. Public lookups first check hasH2Error, then call
 * checkAndLoadClassif or checkAndLoadList to load data on demand, then query h2dc. A logical
 * classification has its items resolved through its logical source classification. Settings are
 * read from the database and a classpath properties file on first use. The class also keeps a map
 * of active user sessions.
 */
package com.jaldeza.system;

import com.jaldeza.system.db.JPA;
import com.jaldeza.system.db.dao.SyslogicListDAO;
import com.jaldeza.system.db.dao.SyslogicListOpisDAO;
import com.jaldeza.system.db.dao.SystemClassifDAO;
import com.jaldeza.system.db.dao.SystemClassifOpisDAO;
import com.jaldeza.system.db.dao.SystemOptionDAO;
import com.jaldeza.system.db.dto.SyslogicListEntity;
import com.jaldeza.system.db.dto.SyslogicListOpisEntity;
import com.jaldeza.system.db.dto.SystemClassif;
import com.jaldeza.system.db.dto.SystemClassifOpis;
import com.jaldeza.system.db.dto.SystemOption;
import com.jaldeza.system.exceptions.DbErrorException;
import com.jaldeza.system.exceptions.ObjectNotFoundException;
import com.jaldeza.system.exceptions.UnexpectedResultException;
import com.jaldeza.system.model.ModelData;
import com.jaldeza.system.useractivity.UserActivityData;
import com.jaldeza.system.useractivity.UserActivityMap;
import com.jaldeza.system.utils.JSFUtils;
import com.jaldeza.system.utils.SysClassifUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.faces.application.FacesMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseSystemData implements Serializable {

	/**
	 * Shared by all instances; lookup failures that end in an empty or null result are logged here
	 * rather than thrown.
	 */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(BaseSystemData.class);
	private static final long serialVersionUID = -4585742733073272904L;

	/**
	 * Lazily filled by getSettingsValue; while it is empty, every getSettingsValue call loads it
	 * again.
	 */
	private Map<String, String> systemPropSettings = new HashMap<String, String>();
	/**
	 * Set once by createSystemData when initialisation throws; after that every guarded public
	 * method throws DbErrorException with errMsgH2NotFound.
	 */
	protected boolean hasH2Error = false;
	/**
	 * Holds all cached descriptions, classification items and logic lists; every read in this
	 * class goes through it.
	 */
	protected H2DataContainer h2dc = new H2DataContainer();
	protected String errMsgH2NotFound = "H2 database not found !";
	/**
	 * Static, so one bundle is shared by every instance.
	 */
	protected static ResourceBundle licenseProps;
	private UserActivityMap activeUsers = new UserActivityMap();
	/**
	 * Static and overwritten by each instance's createSystemData with the vendor name reported by
	 * JPA.
	 */
	protected static String rdbms = null;
	/**
	 * Built from h2dc at the end of createSystemData; stays null if initialisation throws before
	 * that step.
	 */
	protected ModelData model;

	public BaseSystemData() {
		// Must run before the settings lookup, because both use the same JPA layer.
		createSystemData();

		String systemModelId = getSettingsValue("system.model.id");

		try {
			// The result goes to a static constant, so the last instance constructed decides its
			// value. A missing key gives "" from getSettingsValue, Long.valueOf("") throws, and
			// the catch sets -1.
			SysConstants.SYSTEM_MODEL_ID = Long.valueOf(systemModelId.trim());
		} catch (Exception e) {
			SysConstants.SYSTEM_MODEL_ID = -1L;
		}
		LOGGER.info(getClass().getName() + ".system.model.id="
				+ SysConstants.SYSTEM_MODEL_ID);
	}

	/**
	 * Initializes the H2 cache, loads the startup classifications and the model.
	 * On error sets hasH2Error.
	 */
	protected void createSystemData() {
		LOGGER.debug("Initialize BaseSystemData");
		try {
			// Runs before H2 init, so a failure here also sets hasH2Error.
			rdbms = JPA.getUtil().getDbVendorName();

			// H2 Inicialization
			boolean isH2AlreadyInited = h2dc.init();
			// A false result from init means the cache is new. Descriptions are then loaded and
			// classifications flagged cache-at-startup are preloaded in language 1. When the cache
			// already exists, both steps are skipped.
			if (!isH2AlreadyInited) {
				LOGGER.info("H2 Inited succesfully");
				List<SystemClassifOpis> all = fillOpisTable();

				for (SystemClassifOpis tek : all) {
					if (tek.isCacheStartup()) {
						loadClassifinH2(tek.getId(), SysConstants.CODE_DEFAULT_LANG, null);
					}
				}
			} else {
				LOGGER.info("H2 Already Inited !");
			}
			
			// model initialize
			model = new ModelData(h2dc);
			
		} catch (Exception e) {
			// Any failure, including one from fillOpisTable or loadClassifinH2, is only logged and
			// flagged, so construction still finishes.
			LOGGER.info("H2 init has errors !!!", e);
			hasH2Error = true;
		}
	}

	/**
	 * @param activeUsers
	 *            the activeUsers to set
	 */
	public void setActiveUsers(UserActivityMap activeUsers) {
		this.activeUsers = activeUsers;
	}

	/**
	 * @return the activeUsers
	 */
	public UserActivityMap getActiveUsers() {
		return activeUsers;
	}

	/**
	 * Removes the active user whose session id is given in the request
	 * parameter "sessionId".
	 */
	public void removeActiveUser() {
		String sessionId = JSFUtils.getRequestParameter("sessionId");
		// Only the literal text "null" in the request parameter is skipped.
		if (!"null".equals(sessionId)) {
			// Builds a probe entry that carries only the session id and asks the map to remove it.
			getActiveUsers().remove(new UserActivityData(null, sessionId, null));
		}

	}

	/**
	 * Same removal as the request-driven overload, with the session id passed directly.
	 */
	public void removeActiveUser(String sessId) {

		if (!"null".equals(sessId)) {
			getActiveUsers().remove(new UserActivityData(null, sessId, null));
		}

	}

	public void clearAllActiveUser() {
		getActiveUsers().clearAllSessions();
	}

	/**
	 * Writes the static field, so the bundle becomes visible to every instance.
	 */
	public synchronized void setLicenseProps(ResourceBundle licenzeProps) {
		BaseSystemData.licenseProps = licenzeProps;
	}

	public synchronized ResourceBundle getLicenseProps() {
		return BaseSystemData.licenseProps;
	}

	/**
	 * Returns the JVM default zone, which is also the zone used for the midnight truncation in the
	 * lookups below.
	 */
	public TimeZone getTZone() {
		return TimeZone.getDefault();
	}



	/**
	 * Builds a classification at run time. A method value containing ';' is split and handed to
	 * the web-service builder. Any other value is the name of an adapter method taking (Long
	 * codeClassif, Long lang, Long userId). For example, "a;b" goes to buildByWebService with
	 * ["a","b"], while "build" invokes adapter.build(codeClassif, lang, userId).
	 */
	protected List<SystemClassif> loadDynamicClassif(Long codeClassif,
			Long lang, Long userId, String method) throws DbErrorException {
		LOGGER.debug("BEGIN Load Dynamic Classification with codeClassif="
				+ codeClassif + "; dynamicMethod=" + method);
		List<SystemClassif> list = null;
		// ====> GRUPOVO WEBSERVICE
		if (method != null && method.indexOf(";") > -1) {
			return new SysClassifAdapter(this).buildByWebService(codeClassif, lang,method.split(";"));
		}

		Object adapter = createDynamicAdapterInstance();
		// A subclass may return null from createDynamicAdapterInstance to turn dynamic
		// classifications off; callers then get an empty list.
		if (adapter == null)
			return new ArrayList<SystemClassif>();

		try {
			// get method to generate Classif
			Method dynMethod = adapter.getClass().getMethod(method, Long.class,
					Long.class, Long.class);

			// call method
			list = (List<SystemClassif>) dynMethod.invoke(adapter, codeClassif,
					lang,userId);
		} catch (InvocationTargetException e) {

			LOGGER.error(
							"Грешка при изпълнение на метод за генериране на динамична системна класификация!");
			// A DbErrorException thrown inside the invoked method is rethrown unchanged, so
			// callers see the original message. Any other target exception is wrapped together
			// with its cause.
			if (e.getTargetException() instanceof DbErrorException) {
				throw (DbErrorException) e.getTargetException();
			} else {
				throw new DbErrorException(e.getMessage(),
						e.getTargetException());
			}
		} catch (Exception e) {
			throw new DbErrorException(e.getMessage(), e);
		}
		LOGGER.debug("END Load Dynamic Classification with codeClassif="
				+ codeClassif + "; dynamicMethod=" + method);

		return list;
	}

	/**
	 * Creates the adapter instance whose methods build the dynamic system
	 * classifications.
	 */
	protected Object createDynamicAdapterInstance() {
			return new SysClassifAdapter(this);
	}

	/**
	 * Returns the item text for a code. A null code returns null even before the H2 error check. A
	 * null date means today at 00:00 in the default zone. A classification missing from the
	 * descriptions is logged and gives null.
	 */
	public String decodeItem(Long codeClassif, Long code, Long lang, Date dat, Long userId)
			throws DbErrorException {

		if (code == null)
			return null;
		if (hasH2Error) {
			throw new DbErrorException(errMsgH2NotFound);
		}
		if (dat == null) {
			// ignore time
			dat = new Date();
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(dat);
			gc.set(Calendar.HOUR_OF_DAY, 0);
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MILLISECOND, 0);
			dat = gc.getTime();
		}
		try {
			SystemClassifOpis opis = checkAndLoadClassif(codeClassif, lang,userId);
			// A logical classification has no items of its own to decode from, so the code is
			// decoded in its source classification.
			if (opis.isLogical()) {
				return h2dc.decode(opis.getLogicalSourceId(), code, lang, dat);
			} else {
				return h2dc.decode(codeClassif, code, lang, dat);
			}
		} catch (ObjectNotFoundException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}

	}

	/**
	 * Var CCCCCCCCCC,YYYY,LLLLLLLLLLLLLL.NN,DD.MM.YYYY,INT CodeClassif,Code,
	 * Data Do Kogato, Tip
	 */
	public String decodeItem(String s, Long lang)
			throws DbErrorException {
		if (s == null || s.trim().isEmpty()) {
			return "";
		}

		Long codeClassif = null;
		String code = null;
		Date dat = new Date();
		String tip = "INT";

		try {
			int sepIndex = s.indexOf(",");
			int nextIndex = s.indexOf(",", sepIndex + 1);

			// Fewer than two commas cannot hold a classification and a code, so a marker text is
			// returned instead of an exception.
			if (sepIndex == -1 || nextIndex == -1) {
				return "Parse error (1)";
			}
			codeClassif = Long.parseLong(s.substring(1, sepIndex));
			code = s.substring(sepIndex + 1, nextIndex);

			// An empty code returns "" rather than an error, as for an empty input.
			if (code == null || code.trim().isEmpty()) {
				return "";
			}

			sepIndex = nextIndex;
			nextIndex = s.indexOf(",", sepIndex + 1);

			if (nextIndex == -1) {
				return "Parse error (2)";
			}

			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

			String datS = s.substring(sepIndex + 1, nextIndex);
			if (!"NULL".equalsIgnoreCase(datS.trim())) {
				// Unlike the other lookups, the date is not truncated here; a NULL date keeps the
				// current time.
				dat = sdf.parse(datS);
			}

			// Takes exactly three characters after the last comma; a shorter tail makes substring
			// throw, and the catch then returns "Parse error (3)".
			tip = s.substring(nextIndex + 1, nextIndex + 4);

		} catch (Exception e) {
			return "Parse error (3)";
		}
		if (tip != null && "INT".equalsIgnoreCase(tip.trim())) {
			// A code that is not numeric throws NumberFormatException here, outside the parse
			// catch.
			return decodeItem(codeClassif, Long.parseLong(code), lang, dat,null);
		} else {
			return decodeByExtCode(codeClassif, code, lang, dat,null);
		}
	}

	/**
	 * Returns the full classification item; for a logical classification the
	 * text is taken from its source classification.
	 * 
	 * @throws DbErrorException
	 */
	public SystemClassif decodeItemFull(Long codeClassif, Long code, Long lang,
			Date dat,Long userId) throws DbErrorException {

		if (hasH2Error) {
			throw new DbErrorException(errMsgH2NotFound);
		}
		if (dat == null) {
			// ignore time
			dat = new Date();
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(dat);
			gc.set(Calendar.HOUR_OF_DAY, 0);
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MILLISECOND, 0);
			dat = gc.getTime();
		}
		try {
			SystemClassifOpis opis = checkAndLoadClassif(codeClassif, lang,userId);
			if (opis.isLogical()) {
				// The logical item keeps its own fields; only its text is copied from the source
				// item with the same code and date. Without both on the date there is no item.
				SystemClassif item = h2dc.decodeFull(codeClassif, code, lang,dat);
				SystemClassif parItem = h2dc.decodeFull(opis.getLogicalSourceId(), code, lang, dat);
				if (item == null || parItem == null) {
					return null;
				}
				// replace tekst from parent classif
				item.setTekst(parItem.getTekst());
				return item;
			} else {
				return h2dc.decodeFull(codeClassif, code, lang, dat);
			}
		} catch (ObjectNotFoundException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Same as decodeItem, but matches the item by its external code string.
	 */
	public String decodeByExtCode(Long codeClassif, String codeExt, Long lang,
			Date dat, Long userId) throws DbErrorException {
		if (hasH2Error) {
			throw new DbErrorException(errMsgH2NotFound);
		}
		if (dat == null) {
			// ignore time
			dat = new Date();
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(dat);
			gc.set(Calendar.HOUR_OF_DAY, 0);
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MILLISECOND, 0);
			dat = gc.getTime();
		}
		try {
			SystemClassifOpis opis = checkAndLoadClassif(codeClassif, lang,userId);
			if (opis.isLogical()) {
				return h2dc.decodeByExtCode(opis.getLogicalSourceId(), codeExt, lang,dat);
			} else {
				return h2dc.decodeByExtCode(codeClassif, codeExt, lang, dat);
			}
		} catch (ObjectNotFoundException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * @return the systemPropSettings
	 */
	public Map<String, String> getSystemPropSettings() {
		return systemPropSettings;

	}

	/**
	 * @param systemSettings
	 *            the systemSettings to set
	 */
	public void setSystemPropSettings(Map<String, String> systemSettings) {
		this.systemPropSettings = systemSettings;
	}

	/**
	 * Returns "" for a key that is absent and null for a null key. On the first call with an empty
	 * map, options from the database are loaded first, and then entries from the classpath
	 * properties file overwrite database values with the same key.
	 */
	public String getSettingsValue(String key) {
		// Recorded before the reads so that only a connection opened by this call is closed; a
		// caller's active transaction keeps its connection.
		boolean isActive = JPA.getUtil().getEntityManager().getTransaction().isActive();
		LOGGER.debug("getSettingsValue");
		if (key == null)
			return null;

		if (this.getSystemPropSettings() == null
				|| this.getSystemPropSettings().isEmpty()) {
			LOGGER.info("loading system settings from DB ");
			try {
				List<SystemOption> rez =  new SystemOptionDAO().findAll();
				for (SystemOption item : rez) {
					this.systemPropSettings.put(item.getOptionLabel(),
							item.getOptionValue());
				}
				LOGGER.info("system settings found in DB :"
						+ systemPropSettings.keySet().toString());

			} catch (Exception e) {
				// A database failure is only logged, so the properties file can still fill the
				// map.
				LOGGER.error("Грешка четене  от базата на системните настройки!!!",
								e);
			} finally {
				 if (!isActive) {
					 JPA.getUtil().closeConnection();
				 }
			}

			Properties properties = new Properties();
			try {
				LOGGER.info("loading system settings from "
						+ SysConstants.SYS_PROP_FILE);
				// The resource is opened once and closed after loading.
				try (InputStream in = Thread.currentThread().getContextClassLoader()
						.getResourceAsStream(SysConstants.SYS_PROP_FILE)) {
					if (in != null) {
						properties.load(in);
					}
				}
				LOGGER.info("Found props in " + SysConstants.SYS_PROP_FILE
						+ ":" + properties.size());
				//if found props in file - set in map
				if (!properties.isEmpty()) {
					LOGGER.debug("!!!!!!!!!!!!!!!!! WARNING !!!!!!!!!!!!!!!!!!");
					LOGGER.debug("!!!!!!!!!!!!!!!!! IMA NASTROIKI V system.properties KOITO NE SA PRENESENI V BAZATA  !!!!!!!!!!!!!!!!!!");
					LOGGER.debug("!!!!!!!!!!!!!!!!! WARNING !!!!!!!!!!!!!!!!!!");

					// Copies the Properties entries as strings so they can be merged into the
					// settings map.
					HashMap<String, String> tmp = new HashMap<String, String>(
							(Map) properties);
					for (String keyProp : tmp.keySet()) {
						this.systemPropSettings.put(keyProp, tmp.get(keyProp));
					}
				}
			} catch (IOException e) {
				LOGGER.error("Can't load properties file!!!" + e.getMessage(), e);
			}
		}
		// return the value if the key is present
		if (this.getSystemPropSettings().containsKey(key))
			return this.getSystemPropSettings().get(key);
		return "";
	}

	/**
	 * Returns the items valid on the given date, with a null date treated as today at midnight.
	 * Logical classifications are built from their source items. An undefined classification gives
	 * an empty list instead of an exception.
	 */
	public List<SystemClassif> getSysClassification(long codeClassif,
			Date dat, Long lang, Long userId) throws DbErrorException {

		if (hasH2Error) {
			throw new DbErrorException(errMsgH2NotFound);
		}
		if (dat == null) {
			// ignore time
			dat = new Date();
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(dat);
			gc.set(Calendar.HOUR_OF_DAY, 0);
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MILLISECOND, 0);
			dat = gc.getTime();
		}
		try {
			SystemClassifOpis opis = checkAndLoadClassif(codeClassif, lang,userId);
			if (opis.isLogical()) {
				return h2dc.getLogicalSystemClassif(codeClassif,
						opis.getLogicalSourceId(), lang, dat);
			}
			return h2dc.getSystemClassif(codeClassif, lang, dat);
		} catch (ObjectNotFoundException e) {
			LOGGER.error(e.getMessage(), e);
			return new ArrayList<SystemClassif>();
		}
	}

	/**
	 * Decodes the item as decodeItemFull does, then passes it with the dated item list to
	 * SysClassifUtils.getParents. An unknown item gives an empty list.
	 */
	public List<SystemClassif> getParents(long codeClassif, long code, Date dat, Long lang, Long userId)
			throws DbErrorException {

		if (hasH2Error) {
			throw new DbErrorException(errMsgH2NotFound);
		}
		if (dat == null) {
			// ignore time
			dat = new Date();
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(dat);
			gc.set(Calendar.HOUR_OF_DAY, 0);
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MILLISECOND, 0);
			dat = gc.getTime();
		}
		try {
			SystemClassifOpis opis = checkAndLoadClassif(codeClassif, lang, userId);
			SystemClassif obj = h2dc.decodeFull(codeClassif, code, lang, dat);
			if (obj != null) {
				ArrayList<SystemClassif> classif;
				if (opis.isLogical()) {
					classif = h2dc.getLogicalSystemClassif(codeClassif, opis.getLogicalSourceId(), lang, dat);
					obj = decodeItemFull(codeClassif, code, lang, dat, userId);
				} else {
					classif = h2dc.getSystemClassif(codeClassif, lang, dat);
				}
				return obj == null ? new ArrayList<SystemClassif>() : SysClassifUtils.getParents(classif, obj);
			} else {
				return new ArrayList<SystemClassif>();
			}
		} catch (ObjectNotFoundException e) {
			LOGGER.error(e.getMessage(), e);
			return new ArrayList<SystemClassif>();
		}
	}

	/**
	 * Loads the dated item list, taking logical classifications from their source, and lets
	 * SysClassifUtils.getChildren collect all descendants of the code.
	 */
	public List<SystemClassif> getChildren(long codeClassif, long code,
			Date dat, Long lang, Long userId) throws DbErrorException {

		if (hasH2Error) {
			throw new DbErrorException(errMsgH2NotFound);
		}
		if (dat == null) {
			// ignore time
			dat = new Date();
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(dat);
			gc.set(Calendar.HOUR_OF_DAY, 0);
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MILLISECOND, 0);
			dat = gc.getTime();
		}
		try {
			SystemClassifOpis opis = checkAndLoadClassif(codeClassif, lang, userId);
			ArrayList<SystemClassif> classif;
			if (opis.isLogical()) {
				classif = h2dc.getLogicalSystemClassif(codeClassif, opis.getLogicalSourceId(), lang,dat);
			} else {
				classif = h2dc.getSystemClassif(codeClassif, lang, dat);
			}
			return SysClassifUtils.getChildren(classif, code, null);
		} catch (ObjectNotFoundException e) {
			LOGGER.error(e.getMessage(), e);
			return new ArrayList<SystemClassif>();
		}
	}

	/**
	 * Returns the items whose parent is the code; a logical classification's items come with their
	 * texts from the source, as in getChildren.
	 */
	public List<SystemClassif> getChildrenOnNextLevel(long codeClassif,long code, Date dat, Long lang, Long userId)
			throws DbErrorException {

		if (hasH2Error) {
			throw new DbErrorException(errMsgH2NotFound);
		}
		if (dat == null) {
			// ignore time
			dat = new Date();
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(dat);
			gc.set(Calendar.HOUR_OF_DAY, 0);
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MILLISECOND, 0);
			dat = gc.getTime();
		}
		try {
			SystemClassifOpis opis = checkAndLoadClassif(codeClassif, lang, userId);
			if (opis.isLogical()) {
				List<SystemClassif> rez = new ArrayList<SystemClassif>();
				for (SystemClassif item : h2dc.getLogicalSystemClassif(codeClassif, opis.getLogicalSourceId(), lang, dat)) {
					if (item.getCodeParent() == code) {
						rez.add(item);
					}
				}
				return rez;
			}
			return h2dc.getChildrenOnNextLevel(codeClassif, code, lang, dat);
		} catch (ObjectNotFoundException e) {
			LOGGER.error(e.getMessage(), e);
			return new ArrayList<SystemClassif>();
		}
	}

	/**
	 * Loads one classification into H2 for a language and returns its description. Dynamic
	 * classifications come from loadDynamicClassif; static ones come from SystemClassifDAO for the
	 * given user.
	 */
	protected SystemClassifOpis loadClassifinH2(Long codeClassif, Long lang, Long userId)
			throws ObjectNotFoundException, DbErrorException {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(" *** Loading classif in H2 [codeClassif="
					+ codeClassif + ",lang=" + lang + "]");
		}
		List<SystemClassif> classif = new ArrayList<SystemClassif>();
		if (hasH2Error) {
			throw new DbErrorException(errMsgH2NotFound);
		}
		SystemClassifOpis opis = h2dc.getOpisClassif(codeClassif);
		// The classification is not in the descriptions cached by fillOpisTable, so it cannot be
		// loaded.
		if (opis == null) {
			List<SystemClassifOpis> all = getAllClassifications(
					SysConstants.CODE_DEFAULT_LANG);
			for (SystemClassifOpis opis1 : all) {
			}
			throw new ObjectNotFoundException(
					"Classification with code "
							+ codeClassif
							+ " is not defined in SYSTEM_CLASSIF_OPIS table !");
		}

		// The connection is closed in the finally block only when this method opened the work, so
		// a loading error still releases it.
		boolean isActive = JPA.getUtil().getEntityManager().getTransaction().isActive();
		try {
			if (opis.isDynamic()) {
				// Load dynamic classification according to specific rules
				classif = loadDynamicClassif(codeClassif, lang, userId,opis.getDynamicMethod());
			} else {
				// Load static classification
				SystemClassifDAO dao = new SystemClassifDAO(userId);
				classif = dao.getFullClassif(codeClassif, lang);
			}
		} finally {
			 if(!isActive) {
				 JPA.getUtil().closeConnection();
			 }
		}

		// A null or empty result is not written to H2.
		if (classif != null && !classif.isEmpty()) {
			h2dc.addSystemClassif(codeClassif, lang, classif);
		}
		return opis;
	}

	/**
	 * Reads every classification and logic list description, attaches their translations, and
	 * stores both sets in H2. The classification descriptions are returned so callers can preload
	 * the startup ones. Any failure is rethrown as DbErrorException.
	 */
	protected List<SystemClassifOpis> fillOpisTable() throws DbErrorException {
		boolean isActive = JPA.getUtil().getEntityManager().getTransaction().isActive();
		try {
			SystemClassifOpisDAO dao = new SystemClassifOpisDAO(null);
			List<SystemClassifOpis> allOpis = dao.findAll();

			// Add translations
			for (SystemClassifOpis row : allOpis) {
				dao.setTranslations(row);
			}
			SyslogicListOpisDAO ldao = new SyslogicListOpisDAO(null);
			List<SyslogicListOpisEntity> allOpisL = ldao.findAll();
			// Add translations
			for (SyslogicListOpisEntity row : allOpisL) {
				ldao.setTranslations(row);
			}
			h2dc.addOpisClassif(allOpis);
			h2dc.addOpisList(allOpisL);
			LOGGER.debug("All available classification definitions ("
					+ allOpis.size() + ") are now loaded into memory !");
			LOGGER.debug("All available list definitions (" + allOpisL.size()
					+ ") are now loaded into memory !");
			return allOpis;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException(
					"Грешка при зареждане на описание на класификации от БД", e);
		} finally {
			 if(!isActive) {
				 JPA.getUtil().closeConnection();
			 }
		}
	}

	/**
	 * Reads only from H2 and does not touch the database.
	 */
	public List<SystemClassifOpis> getAllClassifications(Long lang)
			throws DbErrorException {
		if (hasH2Error) {
			throw new DbErrorException(errMsgH2NotFound);
		}
		return h2dc.getAllOpisClassif(lang, null);
	}

	public List<SystemClassifOpis> getAllClassifications(Long lang, Long aisId)
			throws DbErrorException {
		if (hasH2Error) {
			throw new DbErrorException(errMsgH2NotFound);
		}
		return h2dc.getAllOpisClassif(lang, aisId);
	}

	public String getNameClassification(Long idClassif, Long lang)
			throws DbErrorException {
		if (hasH2Error) {
			throw new DbErrorException(errMsgH2NotFound);
		}
		// A missing description gives a fixed not-found text instead of null.
		SystemClassifOpis opis = h2dc.getClassifName(idClassif, lang);
		if (opis != null && opis.getId() != null) {
			return opis.getTekst();
		} else {
			return "Ненамерена класификация!";
		}
	}

	public List<SyslogicListOpisEntity> getAllLists(Long lang)
			throws DbErrorException {
		if (hasH2Error) {
			throw new DbErrorException(errMsgH2NotFound);
		}
		return h2dc.getAllOpisList(lang);
	}

	public String getNameList(Long idList, Long lang) throws DbErrorException {
		if (hasH2Error) {
			throw new DbErrorException(errMsgH2NotFound);
		}
		SyslogicListOpisEntity opis = h2dc.getNameList(idList, lang);
		if (opis != null) {
			return opis.getTekst();
		} else {
			return "Ненамерен списък!";
		}
	}

	/**
	 * Loads the classification for the language if H2 does not have it yet. If the description
	 * names a logical source, that source is loaded too, so later lookups through the source
	 * succeed.
	 */
	private SystemClassifOpis checkAndLoadClassif(Long codeClassif, Long lang, Long userId)
			throws ObjectNotFoundException, DbErrorException {
		SystemClassifOpis opis = null;
		// The loaded check is per language, so each language is loaded separately.
		if (!h2dc.isClassifLoaded(codeClassif, lang)) {
			opis = loadClassifinH2(codeClassif, lang, userId);
		} else {
			opis = h2dc.getOpisClassif(codeClassif);
		}
		if (opis != null && opis.getLogicalSourceId() != null
				&& !h2dc.isClassifLoaded(opis.getLogicalSourceId(), lang))
			loadClassifinH2(opis.getLogicalSourceId(), lang, userId);
		// Callers call opis.isLogical() straight away; loadClassifinH2 throws rather than return
		// null for an unknown code.
		return opis;
	}

	public ModelData getModel() {
		return model;
	}

	/**
	 * Returns the pod items linked to codeVod in the list. Each item's text and external code are
	 * taken from its own classification, and the result is sorted by text.
	 */
	public List<SystemClassif> getLogicList(long idList, long codeVod, Date dat, Long lang, Long userId)
			throws DbErrorException {

		if (hasH2Error) {
			throw new DbErrorException(errMsgH2NotFound);
		}
		if (dat == null) {
			// ignore time
			dat = new Date();
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(dat);
			gc.set(Calendar.HOUR_OF_DAY, 0);
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MILLISECOND, 0);
			dat = gc.getTime();
		}
		checkAndLoadList(idList);
		ArrayList<SystemClassif> classif = h2dc.getLogicalList(idList, codeVod, dat, lang);
		// decode pods to show tekst
		for (SystemClassif item : classif) {
			// Each item is decoded in its own codeClassif with the same date and language, loading
			// that classification on demand.
			SystemClassif sItem = decodeItemFull(item.getCodeClassif(),
					item.getCode(), lang, dat,userId);
			if (sItem != null) {
				item.setTekst(sItem.getTekst());
				item.setCodeExt(sItem.getCodeExt());
			} else {
				item.setTekst("Ненамерено значение !!! ("
						+ item.getCode() + ")");
				item.setCodeExt("Ненамерено значение !!! ("
						+ item.getCode() + ")");
			}
		}

		Collections.sort(classif, new H2DataContainer.SortByTeksComparator());

		return classif;
	}

	/**
	 * Asks H2 whether codeVod and codePod are paired in the list on the given date, with a null
	 * date treated as today at midnight.
	 */
	public boolean matchLogicListItems(long idList, long codeVod, long codePod, Date dat)
			throws DbErrorException {

		if (hasH2Error) {
			throw new DbErrorException(errMsgH2NotFound);
		}
		if (dat == null) {
			// ignore time
			dat = new Date();
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(dat);
			gc.set(Calendar.HOUR_OF_DAY, 0);
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MILLISECOND, 0);
			dat = gc.getTime();
		}

		checkAndLoadList(idList);
		return h2dc.matchLogicListItems(idList, codeVod, codePod, dat);
	}

	/**
	 * Loads the list only when H2 reports it missing.
	 */
	private void checkAndLoadList(long idList) throws DbErrorException {
		if (!h2dc.isListLoaded(idList)) {
			loadListInH2(idList);
		}
	}

	protected void loadListInH2(long idList)
			throws DbErrorException {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(" *** Loading list in H2 [idList=" + idList + "]");
		}
		 if (hasH2Error) {
			 throw new DbErrorException(errMsgH2NotFound);
		 }
		List<SyslogicListEntity> items = null;
		boolean isActive = JPA.getUtil().getEntityManager().getTransaction().isActive();
		try {
			SyslogicListDAO dao = new SyslogicListDAO(null);
			// Reads all rows of the list; an empty result is not cached.
			items = dao.filterByListId(idList);
		} finally {
			 if(!isActive) {
				 JPA.getUtil().closeConnection();
			 }
		}
		if (items != null && !items.isEmpty()) {
            h2dc.addLogicList(idList, items);
		}
		
	}

	/**
	 * Clears H2, then rebuilds descriptions and startup classifications as createSystemData does,
	 * and finally resets the model. Unlike construction, the startup loop rethrows a missing
	 * classification as DbErrorException.
	 */
	public void reset() throws DbErrorException {
		LOGGER.info("Starting H2 reset !");
		h2dc.reset();
		List<SystemClassifOpis> all = fillOpisTable();

		for (SystemClassifOpis tek : all) {
			if (tek.isCacheStartup()) {
				try {
					loadClassifinH2(tek.getId(), SysConstants.CODE_DEFAULT_LANG, null);
				} catch (ObjectNotFoundException e) {
					e.printStackTrace();
					throw new DbErrorException(
							"Грешка при търсене на класификация в описанията на системата !",
							e);
				}
			}
		}
		this.model.reset();
		LOGGER.info("H2 reseted succesfully");
	}

	/**
	 * Page entry point: turns the outcome of reset into a global JSF message instead of an
	 * exception.
	 */
	public void resetFromPage() {
		try {
			reset();
		} catch (DbErrorException e) {
			JSFUtils.addGlobalMessage(FacesMessage.SEVERITY_ERROR,
					"Грешка при търсене на класификация в описанията на системата !");
			return;
		}
		JSFUtils.addGlobalMessage(FacesMessage.SEVERITY_INFO,
				"H2 reseted succesfully");
	}

	/**
	 * Returns the external codes of the pod items of the given logic list
	 * for the given vod code.
	 * 
	 * @param idList
	 *            - logic list id
	 * @param codeVod
	 *            - vod item code
	 * @throws DbErrorException
	 */
	public ArrayList<String> getExtPodCodes(Long idList, Long codeVod)
			throws DbErrorException {
		// Language is fixed to 1 and the date is the current moment with its time, not truncated.
		ArrayList<String> codes = new ArrayList<String>();
		Long codeClassif = null;
		if (hasH2Error) {
			throw new DbErrorException(errMsgH2NotFound);
		}
		Date dat = new Date();
		Long lang = SysConstants.CODE_DEFAULT_LANG;
		checkAndLoadList(idList);
		List<SyslogicListOpisEntity> allOpis = h2dc.getAllOpisList(lang);
		// The pod classification code comes from the list description with a matching id. If no
		// description matches, the method returns an empty list.
		for (SyslogicListOpisEntity opis : allOpis) {
			if (opis.getId().equals(idList)) {
				codeClassif = opis.getCodeClassifPod();
				break;
			}
		}
		if (codeClassif != null) {
			ArrayList<SystemClassif> list = h2dc.getLogicalList(idList, codeVod, dat, lang);
			for (SystemClassif tek : list) {
				// Pod items that cannot be decoded, or that have no external code, are left out.
				SystemClassif item = decodeItemFull(codeClassif, tek.getCode(),lang, dat, null);
				if (item != null && item.getCodeExt() != null) {
					codes.add(item.getCodeExt());
				}
			}

		}
		return codes;
	}

	/**
	 * Use to reload separate classifications
	 * 
	 * @param codeClassif
	 * @throws DbErrorException
	 */
	public void reloadClassif(Long codeClassif) throws DbErrorException {
		if (hasH2Error) {
			throw new DbErrorException(errMsgH2NotFound);
		}
		// Only the description table is reloaded here; the items are read again by the next lookup
		// through checkAndLoadClassif.
		h2dc.deleteClassif(codeClassif);
		fillOpisTable();
	}

	/**
	 * Use to reload separate list
	 * 
	 * @param codeList
	 * @throws DbErrorException
	 */
	public void reloadList(Long codeList) throws DbErrorException {
		if (hasH2Error) {
			throw new DbErrorException(errMsgH2NotFound);
		}
		// As with reloadClassif, the list is read again by the next checkAndLoadList call.
		h2dc.deleteList(codeList);
		fillOpisTable();
	}

	/**
	 * Returns every item regardless of validity date, taking logical classifications from their
	 * source. An undefined classification gives an empty list.
	 */
	public List<SystemClassif> getFullClassification(long codeClassif, Long lang, Long userId) throws DbErrorException {
		if (hasH2Error) {
			throw new DbErrorException(errMsgH2NotFound);
		}
		try {
			SystemClassifOpis opis = checkAndLoadClassif(codeClassif, lang,userId);
			if (opis.isLogical()){
				return h2dc.getFullLogicalSystemClassif(codeClassif, opis.getLogicalSourceId(),lang);
			} else {
				return h2dc.getFullSystemClassif(codeClassif, lang);
			}
		} catch (ObjectNotFoundException e) {
			LOGGER.error(e.getMessage(), e);
			return new ArrayList<SystemClassif>();
		}
	}

	/**
	 * Returns all stored rows of the list, with no date filter.
	 */
	public ArrayList<SyslogicListEntity> getFullList(long idList) throws DbErrorException {
		if (hasH2Error) {
			throw new DbErrorException(errMsgH2NotFound);
		}
		checkAndLoadList(idList);
		return h2dc.getFullLogicalList(idList);
	}

	public SystemClassifOpis getOpisClassif(Long codeClassif) throws DbErrorException {
		if (hasH2Error) {
			throw new DbErrorException(errMsgH2NotFound);
		}
		return h2dc.getOpisClassif(codeClassif);
	}

	/**
	 * Numbers the dated items in the order given by SysClassifUtils.doSortClassifPrev and keys
	 * them by code. For three sorted items A, B and C, pored is set to 0, 1 and 2. A later item
	 * with a duplicate code replaces the earlier map entry.
	 */
	public Map<Long, SystemClassif> getSysClassificationPored(long codeClassif,
			Date dat, Long lang, Long userId) throws DbErrorException {
		List<SystemClassif> classif = getSysClassification(codeClassif, dat,lang, userId);
			if (classif != null && !classif.isEmpty()) {
			Map<Long, SystemClassif> map = new HashMap<Long, SystemClassif>();
			try {

				SysClassifUtils.doSortClassifPrev(classif);
				int counter = 0;
				for (SystemClassif tek : classif) {
					tek.setPored((long) counter);
					counter++;
					map.put(tek.getCode(), tek);
				}
				return map;

			} catch (UnexpectedResultException e) {
				LOGGER.error(e.getMessage(), e);
				throw new DbErrorException(
						"Счупена класификация с код " + codeClassif, e);
			}
		}
		return new HashMap<Long, SystemClassif>();
	}

	/**
	 * Searches the items by text in H2. It loads with userId -1, which reaches the DAO or dynamic
	 * method as given.
	 */
	public List<SystemClassif> queryClassification(
			Long codeClassif,
			String searchArgument,
			Date date,
			Long lang
			) throws DbErrorException {

		if (hasH2Error) {
			throw new DbErrorException(errMsgH2NotFound);
		}

		try {
			SystemClassifOpis opis = checkAndLoadClassif(codeClassif, lang,-1L);
			if (opis.isLogical()) {
				// This exception is caught by the catch below, so a logical classification ends as
				// a logged empty list.
				throw new DbErrorException("QUERYING Logical SystemClassif is not implemented!");
			}else{
				return h2dc.queryClassification(codeClassif,searchArgument,lang,date);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return new ArrayList<SystemClassif>();
		}
	}

	/**
	 * Asks h2dc for its last-modified date, after the usual H2 error check.
	 */
	public Date findH2dateLastMod() throws  DbErrorException{
		if(this.hasH2Error){
			throw new DbErrorException(errMsgH2NotFound);
		}

		return h2dc.findH2dateLastMod();
	}

	/**
	 * Throws when H2 failed; returns the DOP_INFO of the item on the date in the language, or null
	 * for a null code or an item that is not found.
	 */
	public String decodeItemDopInfo(Integer codeClassif, Integer code,
			 Integer lang, Date date) throws DbErrorException {

			if (hasH2Error) {
				throw new DbErrorException(errMsgH2NotFound);
			}
			if (code == null) {
				return null;
			}
			SystemClassif item = decodeItemFull(codeClassif.longValue(), code.longValue(), lang.longValue(), date, null);
			return item == null ? null : item.getDopInfo();
		}
}
