/*
 * Read-only record of one MODEL_TABLE_JOINS row: the join id, the AIS id, and the table and join
 * column on each side of the link, copied by label from the ResultSet's current row. JOIN_ID and
 * AIS_ID read NULL as 0, and a label missing from the select makes the constructor throw
 * SQLException.
 */
package com.jaldeza.system.model;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Връзка между две таблици от информационния модел (ред на MODEL_TABLE_JOINS).
 */
public class SystemTableJoin implements Serializable {

	private static final long serialVersionUID = 7387514982359108189L;

	private int joinId;
	private int aisId;
	private String tableName;
	private String joinColumn;
	private String relTableName;
	private String relJoinColumn;

	public SystemTableJoin(ResultSet rs) throws SQLException {
		joinId = rs.getInt("JOIN_ID");
		aisId = rs.getInt("AIS_ID");
		tableName = rs.getString("TABLE_NAME");
		joinColumn = rs.getString("JOIN_COLUMN");
		relTableName = rs.getString("REL_TABLE_NAME");
		relJoinColumn = rs.getString("REL_JOIN_COLUMN");
	}

	public int getJoinId() {
		return joinId;
	}

	public int getAisId() {
		return aisId;
	}

	public String getTableName() {
		return tableName;
	}

	public String getJoinColumn() {
		return joinColumn;
	}

	public String getRelTableName() {
		return relTableName;
	}

	public String getRelJoinColumn() {
		return relJoinColumn;
	}
}
