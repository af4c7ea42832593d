/*
 * Read-only record of one MODEL_ATTRIBUTES row. The constructor copies every column by label from
 * the ResultSet's current row, and the class then offers only getters, so nothing changes after
 * construction. Seven nullable numeric columns go into Integer fields that stay null for SQL NULL:
 * MAX_COUNT, CODE_CLASSIF, ATTR_OBJECT, CLASSIF_DATA_LEVEL, CODE_DECODE, CODE_GLOBAL and CODE_LS.
 * The remaining numeric and boolean columns are primitives, so NULL there reads as 0 or false, and
 * strings keep null. The caller owns the ResultSet and its cursor, which the constructor neither
 * advances nor closes.
 */
package com.jaldeza.system.model;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Атрибут на обект от информационния модел (ред на MODEL_ATTRIBUTES).
 */
public class SystemAttribute implements Serializable {

	private static final long serialVersionUID = 4515650349653801613L;

	private int attrId;
	private int objectId;
	private int code;
	private int attrType;
	private String sysname;
	private String tekst;
	private boolean ident;
	private boolean required;
	private boolean multiple;
	private Integer maxCount;
	private Integer codeClassif;
	private String format;
	private String minValue;
	private String maxValue;
	private String defaultValue;
	private String validMethod;
	private boolean active;
	private Integer attrObject;
	private int sortNo;
	private int lang;
	private int codeObject;
	private boolean sysattr;
	private int aisId;
	private String tableName;
	private String columnName;
	private String addCondition;
	private boolean fullText;
	private Integer classifDataLevel;
	private boolean resultView;
	private String valueFunc;
	private Integer codeDecode;
	private Integer codeGlobal;
	private Integer codeLs;

	/**
	 * The ResultSet must already be on a row, and its select must include every label read here. A
	 * missing label makes the JDBC getter throw SQLException, which propagates and leaves no
	 * object.
	 */
	public SystemAttribute(ResultSet rs) throws SQLException {
		attrId = rs.getInt("ATTR_ID");
		objectId = rs.getInt("OBJECT_ID");
		code = rs.getInt("CODE");
		attrType = rs.getInt("ATTR_TYPE");
		sysname = rs.getString("SYSNAME");
		tekst = rs.getString("TEKST");
		// getBoolean returns false for NULL, so an unset IDENT, REQUIRED or MULTIPLE flag reads as
		// false.
		ident = rs.getBoolean("IDENT");
		required = rs.getBoolean("REQUIRED");
		multiple = rs.getBoolean("MULTIPLE");
		// getObject is checked first because getInt returns 0 for SQL NULL. A NULL MAX_COUNT
		// therefore gives maxCount null, while a stored 0 gives 0. The same pattern applies to the
		// other Integer fields.
		maxCount = rs.getObject("MAX_COUNT") == null ? null : rs.getInt("MAX_COUNT");
		codeClassif = rs.getObject("CODE_CLASSIF") == null ? null : rs.getInt("CODE_CLASSIF");
		format = rs.getString("FORMAT");
		minValue = rs.getString("MIN_VALUE");
		maxValue = rs.getString("MAX_VALUE");
		defaultValue = rs.getString("DEFAULT_VALUE");
		validMethod = rs.getString("VALID_METHOD");
		active = rs.getBoolean("ACTIVE");
		attrObject = rs.getObject("ATTR_OBJECT") == null ? null : rs.getInt("ATTR_OBJECT");
		// SORT_NO, LANG, CODE_OBJECT and AIS_ID are read into ints, so a NULL in any of them
		// becomes 0 and cannot be told apart from a real 0.
		sortNo = rs.getInt("SORT_NO");
		lang = rs.getInt("LANG");
		codeObject = rs.getInt("CODE_OBJECT");
		sysattr = rs.getBoolean("SYSATTR");
		aisId = rs.getInt("AIS_ID");
		tableName = rs.getString("TABLE_NAME");
		columnName = rs.getString("COLUMN_NAME");
		addCondition = rs.getString("ADD_CONDITION");
		fullText = rs.getBoolean("FULL_TEXT");
		// A NULL level stays null, which keeps "no level given" distinct from level 0.
		classifDataLevel = rs.getObject("CLASSIF_DATA_LEVEL") == null ? null : rs.getInt("CLASSIF_DATA_LEVEL");
		resultView = rs.getBoolean("RESULT_VIEW");
		valueFunc = rs.getString("VALUE_FUNC");
		codeDecode = rs.getObject("CODE_DECODE") == null ? null : rs.getInt("CODE_DECODE");
		codeGlobal = rs.getObject("CODE_GLOBAL") == null ? null : rs.getInt("CODE_GLOBAL");
		// Last column read; adding a field means adding its label to the callers' select as well
		// as a line here.
		codeLs = rs.getObject("CODE_LS") == null ? null : rs.getInt("CODE_LS");
	}

	public int getAttrId() {
		return attrId;
	}

	public int getObjectId() {
		return objectId;
	}

	public int getCode() {
		return code;
	}

	public int getAttrType() {
		return attrType;
	}

	public String getSysname() {
		return sysname;
	}

	public String getTekst() {
		return tekst;
	}

	public boolean isIdent() {
		return ident;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public Integer getMaxCount() {
		return maxCount;
	}

	public Integer getCodeClassif() {
		return codeClassif;
	}

	public String getFormat() {
		return format;
	}

	public String getMinValue() {
		return minValue;
	}

	public String getMaxValue() {
		return maxValue;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getValidMethod() {
		return validMethod;
	}

	public boolean isActive() {
		return active;
	}

	public Integer getAttrObject() {
		return attrObject;
	}

	public int getSortNo() {
		return sortNo;
	}

	public int getLang() {
		return lang;
	}

	public int getCodeObject() {
		return codeObject;
	}

	public boolean isSysattr() {
		return sysattr;
	}

	public int getAisId() {
		return aisId;
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getAddCondition() {
		return addCondition;
	}

	public boolean isFullText() {
		return fullText;
	}

	public Integer getClassifDataLevel() {
		return classifDataLevel;
	}

	public boolean isResultView() {
		return resultView;
	}

	public String getValueFunc() {
		return valueFunc;
	}

	public Integer getCodeDecode() {
		return codeDecode;
	}

	public Integer getCodeGlobal() {
		return codeGlobal;
	}

	public Integer getCodeLs() {
		return codeLs;
	}
}
