/*
 * Read-only record of one MODEL_OBJECTS row, copied once by column label from the ResultSet's
 * current row and exposed only through getters. Only CODE_GLOBAL keeps SQL NULL as null. The int
 * columns read NULL as 0, and the text columns keep null.
 */
package com.jaldeza.system.model;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Обект от информационния модел (ред на MODEL_OBJECTS).
 */
public class SystemObject implements Serializable {

	private static final long serialVersionUID = 7121403504767395144L;

	private int objectId;
	private int code;
	private int objectType;
	private String sysname;
	private String tekst;
	private String identMethod;
	private String validMethod;
	private int sortNo;
	private int lang;
	private int aisId;
	private String tableName;
	private String addCondition;
	private String pkColName;
	private Integer codeGlobal;

	/**
	 * The caller positions the ResultSet on a row. A label missing from its select makes the
	 * getter throw SQLException out of the constructor.
	 */
	public SystemObject(ResultSet rs) throws SQLException {
		objectId = rs.getInt("OBJECT_ID");
		code = rs.getInt("CODE");
		objectType = rs.getInt("OBJECT_TYPE");
		sysname = rs.getString("SYSNAME");
		tekst = rs.getString("TEKST");
		identMethod = rs.getString("IDENT_METHOD");
		validMethod = rs.getString("VALID_METHOD");
		sortNo = rs.getInt("SORT_NO");
		lang = rs.getInt("LANG");
		aisId = rs.getInt("AIS_ID");
		tableName = rs.getString("TABLE_NAME");
		addCondition = rs.getString("ADD_CONDITION");
		pkColName = rs.getString("PK_COL_NAME");
		// The null check on getObject comes first because getInt would return 0 for NULL, making a
		// missing global code look like code 0.
		codeGlobal = rs.getObject("CODE_GLOBAL") == null ? null : rs.getInt("CODE_GLOBAL");
	}

	public int getObjectId() {
		return objectId;
	}

	public int getCode() {
		return code;
	}

	public int getObjectType() {
		return objectType;
	}

	public String getSysname() {
		return sysname;
	}

	public String getTekst() {
		return tekst;
	}

	public String getIdentMethod() {
		return identMethod;
	}

	public String getValidMethod() {
		return validMethod;
	}

	public int getSortNo() {
		return sortNo;
	}

	public int getLang() {
		return lang;
	}

	public int getAisId() {
		return aisId;
	}

	public String getTableName() {
		return tableName;
	}

	public String getAddCondition() {
		return addCondition;
	}

	public String getPkColName() {
		return pkColName;
	}

	public Integer getCodeGlobal() {
		return codeGlobal;
	}
}
