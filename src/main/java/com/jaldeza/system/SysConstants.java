/*
 * Shared numeric codes for the system: classification identifiers (CODE_CLASSIF_*), value codes
 * within those classifications (languages, yes/no, activity, user and object types, attribute
 * kinds, job and file statuses), action codes (CODE_DEIN_*) and a few settings. The static final
 * primitives and strings are constant variables, which Java inlines into the classes that use
 * them, so changing one requires recompiling its users. SYS_PROP_FILE, SYSTEM_MODEL_ID and
 * MAX_CLASSIF_QUERY_RESULT are not final and can be reassigned at runtime.
 */
package com.jaldeza.system;

public class SysConstants {
	
	static String SYS_PROP_FILE = "system.properties";
	/**
	 * Starts as null. BaseUserData.getUserModel falls back to it, so it has to be set before user
	 * data reads its model.
	 */
	public static Long SYSTEM_MODEL_ID = null;
	
	/**
	 * Classification codes and value codes form separate number spaces, so the same number such as
	 * 1 appears in both with different meanings.
	 */
	public static final long CODE_CLASSIF_LANG = 1;
	public static final long CODE_CLASSIF_OBJECTS = 2;
	public static final long CODE_CLASIF_TYPE_ATTRIB = 3;
	public static final long CODE_CLASSIF_INFO_MODEL = 4;
	public static final long CODE_EXT_USER_APPLS = 6;
	public static final long CODE_CLASSIF_MENU = 7;
	public static final long CODE_CLASSIF_STATUS_POTREB = 9;
	public static final long CODE_CLASSIF_TIP_POTREB = 10;
		
	public static final long CODE_CLASSIF_PERIOD = 12;
	public static final long CODE_CLASSIF_PERIOD_NOFUTURE = 13;
	public static final long CODE_CLASSIF_PERIOD_NOPAST = 14;
		
	public static final long CODE_CLASSIF_EKATTE = 15;
	
	public static final long CODE_CLASSIF_ADMIN_STR = 24;
	public static final long CODE_CLASSIF_DLAJNOSTI = 25;
	
	
	
	public static final long CODE_CLASSIF_DANE = 26;

	public static final long CODE_CLASSIF_USERS = 16;
	
	
	public static final long CODE_CLASSIF_ALL_INFO_MODELS = 23;
	public static final long CODE_CLASIF_DEINOSTI = 10044;
	
	public static final String SYSNAME_OBJECT_POTREBITEL	= "User";

	
	public static final long CODE_DEIN_ZAPIS = 1;
	public static final long CODE_DEIN_KOREKCIA = 2;
	public static final long CODE_DEIN_IZTRIVANE = 3;

	public static final long CODE_DEIN_OPEN = 11;
	public static final long CODE_DEIN_SEARCH = 12;
	
	public static final long CODE_DEIN_UNISEARCH = 14;
	
	
	public static final long CODE_ZNACHENIE_LANG_BG = 1;
	public static final long CODE_ZNACHENIE_LANG_EN = 2;
	/**
	 * Equals CODE_ZNACHENIE_LANG_BG. BaseBean.getCurrentLang falls back to it, and
	 * SystemDataSynchronizer reloads classifications in this language.
	 */
	public static final long CODE_DEFAULT_LANG = 1;
	
	
	public static final long CODE_ZNACHENIE_ACT = 10;
	public static final long CODE_ZNACHENIE_NO_ACT = 11;
	
	public static final long CODE_ZNACHENIE_TIP_POTR_VATR = 1;
	public static final long CODE_ZNACHENIE_TIP_POTR_VANSHEN = 2;
	
	public static final long CODE_ZNACHENIE_DA = 1;	
	public static final long CODE_ZNACHENIE_NE = 2;	
	
	public static final long CODE_ZNACHENIE_OBJECTS_IM_OPIS	= 6;
	public static final long CODE_ZNACHENIE_OBJECTS_IM_CLASSIF	= 7;
	public static final long CODE_ZNACHENIE_OBJECTS_IM_LIST = 10;
	public static final long CODE_ZNACHENIE_OBJECTS_IM_LISTROW = 11;
	public static final long CODE_ZNACHENIE_OBJECTS_IM_OPTION = 12;
		
	/**
	 * These attribute kinds are int, while most other codes are long. Comparing them with long
	 * values widens them without any change in value.
	 */
	public static final int CODE_ZNACHENIE_ATTRIB_OBJECT = 1;
	public static final int CODE_ZNACHENIE_ATTRIB_STRUCT = 2;
	public static final int CODE_ZNACHENIE_ATTRIB_SABITIE = 3;
	
	public static final int CODE_ZNACHENIE_ATTRIB_VRAZKA = 4;
	
	public static final String ERROR_COLOR = "red";
	
	public static final String OPTION_CLASSIF_ACCESS_CONTROL = "classificationsForAccessControl";
	public static final int ROW_LIMITS_REPORTS = 65535;
	
	
	/**
	 * The job and file status classifications both number their values 1 to 3, so a status value
	 * is only meaningful together with its classification code.
	 */
	public static final int CLASSIF_JOB_STATUS = 66;
	public static final int JOB_STATUS_OK = 1;
	public static final int JOB_STATUS_WARN = 2;
	public static final int JOB_STATUS_ERROR = 3;
	
	public static final int CLASSIF_FILE_TEXT_STATUS = 67;
	public static final int FILE_TEXT_STATUS_OK = 1;
	public static final int FILE_TEXT_STATUS_WARN = 2;
	public static final int FILE_TEXT_STATUS_ERROR = 3;
		
	/**
	 * Not final, so it can be reassigned at runtime.
	 */
	public static int MAX_CLASSIF_QUERY_RESULT = 50;
}
