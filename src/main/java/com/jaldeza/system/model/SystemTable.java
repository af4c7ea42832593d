/*
 * Read-only record of one MODEL_TABLES row: the AIS id, the table name, and the names of its key,
 * date-from, date-to and language columns. All are copied by label from the ResultSet's current
 * row. A NULL AIS_ID becomes 0, and any NULL column name stays null.
 */
package com.jaldeza.system.model;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Таблица от информационния модел (ред на MODEL_TABLES).
 */
public class SystemTable implements Serializable {

	private static final long serialVersionUID = 3750889225118728298L;

	private int aisId;
	private String tableName;
	private String pkColName;
	private String dateOtColName;
	private String dateDoColName;
	private String langColName;

	public SystemTable(ResultSet rs) throws SQLException {
		aisId = rs.getInt("AIS_ID");
		tableName = rs.getString("TABLE_NAME");
		pkColName = rs.getString("PK_COL_NAME");
		dateOtColName = rs.getString("DATE_OT_COL_NAME");
		dateDoColName = rs.getString("DATE_DO_COL_NAME");
		langColName = rs.getString("LANG_COL_NAME");
	}

	public int getAisId() {
		return aisId;
	}

	public String getTableName() {
		return tableName;
	}

	public String getPkColName() {
		return pkColName;
	}

	public String getDateOtColName() {
		return dateOtColName;
	}

	public String getDateDoColName() {
		return dateDoColName;
	}

	public String getLangColName() {
		return langColName;
	}
}
