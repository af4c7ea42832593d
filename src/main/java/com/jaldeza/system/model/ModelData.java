/*
 * Keeps a copy of an information model (AIS entries, objects, attributes, tables and table joins)
 * in five H2 tables and answers lookups against that copy. The constructor creates any missing
 * tables and marks the instance initialised. The first lookup, through checkAndLoadModel, deletes
 * the H2 rows and refills them from the database reached through JPA native queries. Later lookups
 * read only H2 until reset or setLoaded clears the loaded flag. Most lookups take a language and
 * an AIS id, where a null AIS id means the main model id; failures from the lookup queries surface
 * as DbErrorException.
 */
package com.jaldeza.system.model;

import static com.jaldeza.system.utils.SearchUtils.asBoolean;
import static com.jaldeza.system.utils.SearchUtils.asInteger;
import static com.jaldeza.system.utils.SearchUtils.asString;
import static com.jaldeza.system.utils.SearchUtils.equalsCI;
import static com.jaldeza.system.utils.SearchUtils.exactly;
import static com.jaldeza.system.utils.SearchUtils.trimToNULL_Upper;

import com.jaldeza.system.H2DataContainer;
import com.jaldeza.system.SysConstants;
import com.jaldeza.system.db.JPA;
import com.jaldeza.system.exceptions.DbErrorException;
import com.jaldeza.system.exceptions.InvalidParameterException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelData {
	/**
	 * Names of the H2 tables; selectModelData also accepts them as its table selector, and the
	 * load queries read source tables with the same names.
	 */
	public static final String MODEL_AIS = "MODEL_AIS";
	public static final String MODEL_OBJECTS = "MODEL_OBJECTS";
	public static final String MODEL_ATTRIBUTES = "MODEL_ATTRIBUTES";
	public static final String MODEL_TABLES = "MODEL_TABLES";
	public static final String MODEL_TABLE_JOINS = "MODEL_TABLE_JOINS";

	/**
	 * Column lists are padded with spaces so they can be spliced into SQL directly; each one gives
	 * the order for its select, for its insert statement and for the row arrays bound by the add
	 * methods.
	 */
	private static final String COLUMNS_AIS = " AIS_ID, AIS_TYPE, DYN_CODE_CLASSIF, CONNECTION_NAME ";
	/**
	 * Fourteen columns, matched one to one by the fourteen placeholders in addObjects and by the
	 * column order of the object load query in loadModel.
	 */
	private static final String COLUMNS_OBJECT = " OBJECT_ID, CODE, OBJECT_TYPE, SYSNAME, TEKST, IDENT_METHOD, VALID_METHOD, SORT_NO, LANG, AIS_ID, TABLE_NAME, ADD_CONDITION, PK_COL_NAME, CODE_GLOBAL ";
	/**
	 * Thirty-three columns, in the same order as the thirty-three placeholders in addAttributes
	 * and the select list of the attribute load query.
	 */
	private static final String COLUMNS_ATTRIBUTE = " ATTR_ID, OBJECT_ID, CODE, ATTR_TYPE, SYSNAME, TEKST, IDENT, REQUIRED, MULTIPLE, MAX_COUNT, CODE_CLASSIF, FORMAT, MIN_VALUE, MAX_VALUE, DEFAULT_VALUE, VALID_METHOD, ACTIVE, ATTR_OBJECT, SORT_NO, LANG,"
			+ " CODE_OBJECT, SYSATTR, AIS_ID, TABLE_NAME, COLUMN_NAME, ADD_CONDITION, FULL_TEXT, CLASSIF_DATA_LEVEL, RESULT_VIEW, VALUE_FUNC, CODE_DECODE, CODE_GLOBAL, CODE_LS ";
	private static final String COLUMNS_TABLE = " AIS_ID, TABLE_NAME, PK_COL_NAME, DATE_OT_COL_NAME, DATE_DO_COL_NAME, LANG_COL_NAME ";
	private static final String COLUMNS_JOIN = " JOIN_ID, AIS_ID, TABLE_NAME, JOIN_COLUMN, REL_TABLE_NAME, REL_JOIN_COLUMN ";

	private static final Logger LOGGER = LoggerFactory.getLogger(ModelData.class);

	/**
	 * Source of the H2 connection; statements and result sets are closed in this class, but the
	 * connection itself is not.
	 */
	private H2DataContainer h2;
	/**
	 * Set only at the end of a loadModel that did not throw; cleared by reset and
	 * setLoaded(false), which makes the next lookup reload.
	 */
	private boolean loaded;
	/**
	 * Set only when createTables finishes without an exception; while false every lookup throws
	 * from checkAndLoadModel.
	 */
	private boolean init;
	/**
	 * Integer.MAX_VALUE means no AIS row of type 2 has been loaded; addAisList overwrites it for
	 * each type 2 row, so with several such rows the last one inserted wins.
	 */
	private int integratorId = Integer.MAX_VALUE;

	/**
	 * Never throws: a table creation failure is only logged, so the object is still built but
	 * stays uninitialised.
	 */
	public ModelData(H2DataContainer h2) {
		super();
		this.h2 = h2;
		try {
			createTables();
		} catch (Exception e) {
			// Because the exception is swallowed here, init stays false and the failure shows up
			// later as the DbErrorException from checkAndLoadModel on the first lookup.
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns the TEKST of the attribute with this code in the given language and AIS, or a fixed
	 * placeholder message that ends with the code in parentheses when no row matches.
	 */
	public String decodeAttribute(long codeAttr, long lang, Long aisId) throws DbErrorException {
		checkAndLoadModel();
		String tekst = null;
		ResultSet rs = null;
		PreparedStatement preparedStatement = null;
		try {
			Connection connection = getH2().getConnection();
			String query = "select TEKST from " + MODEL_ATTRIBUTES + " where CODE = ? and LANG = ? and AIS_ID = ?";
			preparedStatement = connection.prepareStatement(query);
			// Code and language are narrowed to int to match the INTEGER columns they are compared
			// with.
			preparedStatement.setInt(1, (int) codeAttr);
			preparedStatement.setInt(2, (int) lang);
			// A null aisId becomes the main model id here, through getAisId.
			preparedStatement.setInt(3, getAisId(aisId));
			rs = preparedStatement.executeQuery();
			// When several rows match, only the first row the query returns is used.
			if (rs.next()) {
				tekst = rs.getString("TEKST");
			}
		} catch (Exception e) {
			throw new DbErrorException(e.getMessage(), e);
		} finally {
			// Both closes run even when the query fails; each logs and swallows its own
			// SQLException, so a close error never hides the DbErrorException.
			silentClose(preparedStatement);
			silentClose(rs);
		}
		// The placeholder is returned for a missing row and also for a row whose TEKST is null.
		return (tekst != null) ? tekst : "Ненамерен Атрибут !!! (" + codeAttr + ")";
	}

	public String decodeObject(long codeObject, long lang, Long aisId) throws DbErrorException {
		checkAndLoadModel();
		String tekst = null;
		ResultSet rs = null;
		PreparedStatement preparedStatement = null;
		try {
			Connection connection = getH2().getConnection();
			String query = "select TEKST from " + MODEL_OBJECTS + " where CODE = ? and LANG = ? and AIS_ID = ?";
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setInt(1, (int) codeObject);
			preparedStatement.setInt(2, (int) lang);
			preparedStatement.setInt(3, getAisId(aisId));
			rs = preparedStatement.executeQuery();
			if (rs.next()) {
				tekst = rs.getString("TEKST");
			}
		} catch (Exception e) {
			throw new DbErrorException(e.getMessage(), e);
		} finally {
			silentClose(preparedStatement);
			silentClose(rs);
		}
		return (tekst != null) ? tekst : "Ненамерен Обект !!! (" + codeObject + ")";
	}

	/**
	 * Reads DYN_CODE_CLASSIF of one AIS; returns null both when the AIS row is missing and when
	 * the column is NULL or zero.
	 */
	public Long findAisDynamicCodeClassif(Long aisId) throws DbErrorException {
		checkAndLoadModel();
		Long codeClassif = null;
		ResultSet rs = null;
		PreparedStatement preparedStatement = null;
		try {
			Connection connection = getH2().getConnection();
			String query = "select DYN_CODE_CLASSIF from " + MODEL_AIS + " where AIS_ID = ?";
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setInt(1, getAisId(aisId));
			rs = preparedStatement.executeQuery();
			if (rs.next()) {
				int dynCode = rs.getInt("DYN_CODE_CLASSIF");
				// ResultSet.getInt returns 0 for SQL NULL, so NULL and a stored 0 both map to null
				// here; a stored 17 gives Long 17.
				codeClassif = dynCode == 0 ? null : Long.valueOf(dynCode);
			}
		} catch (Exception e) {
			throw new DbErrorException(e.getMessage(), e);
		} finally {
			silentClose(preparedStatement);
			silentClose(rs);
		}
		return codeClassif;
	}

	/**
	 * Looks an attribute up by its code, language and AIS; returns null if none matches, otherwise
	 * a SystemAttribute built from the first row.
	 */
	public SystemAttribute getAttribute(long codeAttr, long lang, Long aisId) throws DbErrorException {
		checkAndLoadModel();
		SystemAttribute attr = null;
		ResultSet rs = null;
		PreparedStatement preparedStatement = null;
		try {
			Connection connection = getH2().getConnection();
			String query = "select " + COLUMNS_ATTRIBUTE + " from " + MODEL_ATTRIBUTES + " where CODE = ? and LANG = ? and AIS_ID = ?";
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setInt(1, (int) codeAttr);
			preparedStatement.setInt(2, (int) lang);
			preparedStatement.setInt(3, getAisId(aisId));
			rs = preparedStatement.executeQuery();
			if (rs.next()) {
				attr = new SystemAttribute(rs);
			}
		} catch (Exception e) {
			throw new DbErrorException(e.getMessage(), e);
		} finally {
			silentClose(preparedStatement);
			silentClose(rs);
		}
		return attr;
	}

	/**
	 * Two-step lookup: the owning object is found by its sysname, then the attribute by its own
	 * sysname within that object; a missing object gives null without a second query.
	 */
	public SystemAttribute getAttribute(String sysname, String sysnameObject, long lang, Long aisId) throws DbErrorException {
		SystemObject object = getObject(sysnameObject, lang, aisId);
		if (object == null) {
			return null;
		}
		checkAndLoadModel();
		SystemAttribute attr = null;
		ResultSet rs = null;
		PreparedStatement preparedStatement = null;
		try {
			Connection connection = getH2().getConnection();
			// UPPER on the column plus the upper-cased argument makes the sysname match
			// case-insensitive on both sides.
			String query = "select " + COLUMNS_ATTRIBUTE + " from " + MODEL_ATTRIBUTES + " where UPPER (SYSNAME) = ? and CODE_OBJECT = ? and LANG = ? and AIS_ID = ?";
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setString(1, trimToNULL_Upper(sysname));
			// CODE_OBJECT in H2 holds the owning object's CODE (loaded as o.CODE), so it is
			// compared with the object code rather than its OBJECT_ID.
			preparedStatement.setInt(2, object.getCode());
			preparedStatement.setInt(3, (int) lang);
			preparedStatement.setInt(4, getAisId(aisId));
			rs = preparedStatement.executeQuery();
			if (rs.next()) {
				attr = new SystemAttribute(rs);
			}
		} catch (Exception e) {
			throw new DbErrorException(e.getMessage(), e);
		} finally {
			silentClose(preparedStatement);
			silentClose(rs);
		}
		return attr;
	}

	/**
	 * Same as the code lookup but keyed on CODE_GLOBAL; rows whose CODE_GLOBAL is NULL can never
	 * match.
	 */
	public SystemAttribute getAttributeByGlobalCode(long codeGlobalAttr, long lang, Long aisId) throws DbErrorException {
		checkAndLoadModel();
		SystemAttribute attr = null;
		ResultSet rs = null;
		PreparedStatement preparedStatement = null;
		try {
			Connection connection = getH2().getConnection();
			String query = "select " + COLUMNS_ATTRIBUTE + " from " + MODEL_ATTRIBUTES + " where CODE_GLOBAL = ? and LANG = ? and AIS_ID = ?";
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setInt(1, (int) codeGlobalAttr);
			preparedStatement.setInt(2, (int) lang);
			preparedStatement.setInt(3, getAisId(aisId));
			rs = preparedStatement.executeQuery();
			if (rs.next()) {
				attr = new SystemAttribute(rs);
			}
		} catch (Exception e) {
			throw new DbErrorException(e.getMessage(), e);
		} finally {
			silentClose(preparedStatement);
			silentClose(rs);
		}
		return attr;
	}

	/**
	 * Collects active attribute sysnames for an object: first those the object owns, then those
	 * reached through attributes of other objects that point at it; an unknown object gives an
	 * empty list.
	 */
	public List<String> getAttributeSysnames(String sysnameObject, long lang, Long aisId) throws DbErrorException {
		SystemObject object = getObject(sysnameObject, lang, aisId);
		if (object == null) {
			return new ArrayList<>();
		}
		final int codeObject = object.getCode();
		checkAndLoadModel();
		List<String> result = new ArrayList<>();
		ResultSet rs = null;
		PreparedStatement preparedStatement = null;
		try {
			Connection connection = getH2().getConnection();
			// Only active attributes are listed; the AIS_ID column is unqualified but unambiguous,
			// since only one table is read.
			String query = "select a.SYSNAME from " + MODEL_ATTRIBUTES + " a where a.CODE_OBJECT = ? and a.LANG = ? and AIS_ID = ? and a.ACTIVE = ?";
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setInt(1, codeObject);
			preparedStatement.setInt(2, (int) lang);
			preparedStatement.setInt(3, getAisId(aisId));
			preparedStatement.setBoolean(4, true);
			rs = preparedStatement.executeQuery();
			while (rs.next()) {
				result.add(rs.getString("SYSNAME"));
			}
			// The first statement and result set are closed before the variables are reused;
			// otherwise the finally block would close only the second pair.
			silentClose(preparedStatement);
			silentClose(rs);
			// a1 is an active attribute whose ATTR_OBJECT is this object; a2 is every other
			// attribute (different ATTR_ID) of a1's own object with the same language, AIS and
			// ACTIVE flag. The result is a2's sysnames, appended after the first list, so the same
			// sysname can appear more than once.
			query = "select a2.SYSNAME from " + MODEL_ATTRIBUTES + " a1 inner join " + MODEL_ATTRIBUTES + " a2 on a2.OBJECT_ID = a1.OBJECT_ID "
					+ " and a2.LANG = a1.LANG and a2.AIS_ID = a1.AIS_ID and a2.ACTIVE = a1.ACTIVE where a1.ATTR_ID <> a2.ATTR_ID and a1.ATTR_OBJECT = ? and a1.LANG = ? and a1.AIS_ID = ? and a1.ACTIVE = ?";
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setInt(1, codeObject);
			preparedStatement.setInt(2, (int) lang);
			preparedStatement.setInt(3, getAisId(aisId));
			preparedStatement.setBoolean(4, true);
			rs = preparedStatement.executeQuery();
			while (rs.next()) {
				result.add(rs.getString("SYSNAME"));
			}
		} catch (Exception e) {
			throw new DbErrorException(e.getMessage(), e);
		} finally {
			silentClose(preparedStatement);
			silentClose(rs);
		}
		return result;
	}

	/**
	 * CONNECTION_NAME is filled from the DB_NAME column of the source AIS table during loading;
	 * returns null when the AIS id has no row.
	 */
	public String getConnectionName(Long aisId) throws DbErrorException {
		checkAndLoadModel();
		String connName = null;
		ResultSet rs = null;
		PreparedStatement preparedStatement = null;
		try {
			Connection connection = getH2().getConnection();
			String query = "select CONNECTION_NAME from " + MODEL_AIS + " where AIS_ID = ?";
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setInt(1, getAisId(aisId));
			rs = preparedStatement.executeQuery();
			if (rs.next()) {
				connName = rs.getString("CONNECTION_NAME");
			}
		} catch (Exception e) {
			throw new DbErrorException(e.getMessage(), e);
		} finally {
			silentClose(preparedStatement);
			silentClose(rs);
		}
		return connName;
	}

	/**
	 * Loads the model first if needed, because integratorId is only set while the AIS rows are
	 * inserted; Integer.MAX_VALUE comes back when no AIS has type 2.
	 */
	public int getIntegratorId() throws DbErrorException {
		checkAndLoadModel();
		return integratorId;
	}

	/**
	 * Used as the AIS id whenever a lookup gets a null aisId; falls back to 0 when the system
	 * constant is not set.
	 */
	public int getMainAisId() {
		return SysConstants.SYSTEM_MODEL_ID != null ? SysConstants.SYSTEM_MODEL_ID.intValue() : 0;
	}

	/**
	 * Looks an object up by code, language and AIS; returns null when no row matches.
	 */
	public SystemObject getObject(long codeObject, long lang, Long aisId) throws DbErrorException {
		checkAndLoadModel();
		SystemObject object = null;
		ResultSet rs = null;
		PreparedStatement preparedStatement = null;
		try {
			Connection connection = getH2().getConnection();
			String query = "select " + COLUMNS_OBJECT + " from " + MODEL_OBJECTS + " where CODE = ? and LANG = ? and AIS_ID = ?";
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setInt(1, (int) codeObject);
			preparedStatement.setInt(2, (int) lang);
			preparedStatement.setInt(3, getAisId(aisId));
			rs = preparedStatement.executeQuery();
			if (rs.next()) {
				object = new SystemObject(rs);
			}
		} catch (Exception e) {
			throw new DbErrorException(e.getMessage(), e);
		} finally {
			silentClose(preparedStatement);
			silentClose(rs);
		}
		return object;
	}

	/**
	 * Case-insensitive lookup by sysname, comparing UPPER(SYSNAME) with the upper-cased argument.
	 */
	public SystemObject getObject(String sysname, long lang, Long aisId) throws DbErrorException {
		checkAndLoadModel();
		SystemObject object = null;
		ResultSet rs = null;
		PreparedStatement preparedStatement = null;
		try {
			Connection connection = getH2().getConnection();
			String query = "select " + COLUMNS_OBJECT + " from " + MODEL_OBJECTS + " where UPPER (SYSNAME) = ? and LANG = ? and AIS_ID = ?";
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setString(1, trimToNULL_Upper(sysname));
			preparedStatement.setInt(2, (int) lang);
			preparedStatement.setInt(3, getAisId(aisId));
			rs = preparedStatement.executeQuery();
			if (rs.next()) {
				object = new SystemObject(rs);
			}
		} catch (Exception e) {
			throw new DbErrorException(e.getMessage(), e);
		} finally {
			silentClose(preparedStatement);
			silentClose(rs);
		}
		return object;
	}

	/**
	 * Returns every attribute of the object in the given language and AIS, active or not, unlike
	 * listAttributes and getAttributeSysnames, which keep only active ones.
	 */
	public List<SystemAttribute> getObjectAttributes(long codeObject, long lang, Long aisId) throws DbErrorException {
		checkAndLoadModel();
		List<SystemAttribute> attrs = new ArrayList<>();
		ResultSet rs = null;
		PreparedStatement preparedStatement = null;
		try {
			Connection connection = getH2().getConnection();
			String query = "select " + COLUMNS_ATTRIBUTE + " from " + MODEL_ATTRIBUTES + " where CODE_OBJECT = ? and LANG = ? and AIS_ID = ?";
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setInt(1, (int) codeObject);
			preparedStatement.setInt(2, (int) lang);
			preparedStatement.setInt(3, getAisId(aisId));
			rs = preparedStatement.executeQuery();
			while (rs.next()) {
				attrs.add(new SystemAttribute(rs));
			}
		} catch (Exception e) {
			throw new DbErrorException(e.getMessage(), e);
		} finally {
			silentClose(preparedStatement);
			silentClose(rs);
		}
		return attrs;
	}

	/**
	 * Resolves the sysname to an object code first; an unknown sysname gives an empty list instead
	 * of null.
	 */
	public List<SystemAttribute> getObjectAttributes(String sysnameObject, long lang, Long aisId) throws DbErrorException {
		SystemObject object = getObject(sysnameObject, lang, aisId);
		if (object == null) {
			return new ArrayList<>();
		}
		return getObjectAttributes(object.getCode(), lang, aisId);
	}

	/**
	 * Object lookup keyed on CODE_GLOBAL instead of CODE, otherwise the same as the code lookup.
	 */
	public SystemObject getObjectByGlobalCode(long globalCode, long lang, Long aisId) throws DbErrorException {
		checkAndLoadModel();
		SystemObject object = null;
		ResultSet rs = null;
		PreparedStatement preparedStatement = null;
		try {
			Connection connection = getH2().getConnection();
			String query = "select " + COLUMNS_OBJECT + " from " + MODEL_OBJECTS + " where CODE_GLOBAL = ? and LANG = ? and AIS_ID = ?";
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setInt(1, (int) globalCode);
			preparedStatement.setInt(2, (int) lang);
			preparedStatement.setInt(3, getAisId(aisId));
			rs = preparedStatement.executeQuery();
			if (rs.next()) {
				object = new SystemObject(rs);
			}
		} catch (Exception e) {
			throw new DbErrorException(e.getMessage(), e);
		} finally {
			silentClose(preparedStatement);
			silentClose(rs);
		}
		return object;
	}

	/**
	 * Finds the table definition by name within one AIS; returns null when it is not loaded.
	 */
	public SystemTable getTable(String tableName, Long aisId) throws DbErrorException {
		checkAndLoadModel();
		SystemTable table = null;
		ResultSet rs = null;
		PreparedStatement preparedStatement = null;
		try {
			Connection connection = getH2().getConnection();
			String query = "select " + COLUMNS_TABLE + " from " + MODEL_TABLES + " where AIS_ID = ? and UPPER (TABLE_NAME) = ?";
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setInt(1, getAisId(aisId));
			// Both sides are upper-cased, so a table stored as "Persons" is found by "PERSONS" or
			// "persons".
			preparedStatement.setString(2, exactly(tableName).toUpperCase());
			rs = preparedStatement.executeQuery();
			if (rs.next()) {
				table = new SystemTable(rs);
			}
		} catch (Exception e) {
			throw new DbErrorException(e.getMessage(), e);
		} finally {
			silentClose(preparedStatement);
			silentClose(rs);
		}
		return table;
	}

	/**
	 * Returns every join row of the AIS in H2 order; an AIS without joins gives an empty list.
	 */
	public List<SystemTableJoin> getTableJoins(Long aisId) throws DbErrorException {
		checkAndLoadModel();
		List<SystemTableJoin> result = new ArrayList<>();
		ResultSet rs = null;
		PreparedStatement preparedStatement = null;
		try {
			Connection connection = getH2().getConnection();
			String query = "select " + COLUMNS_JOIN + " from " + MODEL_TABLE_JOINS + " where AIS_ID = ?";
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setInt(1, getAisId(aisId));
			rs = preparedStatement.executeQuery();
			while (rs.next()) {
				result.add(new SystemTableJoin(rs));
			}
		} catch (Exception e) {
			throw new DbErrorException(e.getMessage(), e);
		} finally {
			silentClose(preparedStatement);
			silentClose(rs);
		}
		return result;
	}

	/**
	 * selectModelData runs without a where clause, so the count is over all loaded AIS rows,
	 * whatever language or AIS is passed.
	 */
	public boolean isSingleAisMode() throws DbErrorException, InvalidParameterException {
		// Single AIS mode when MODEL_AIS has at most two rows
		return selectModelData(MODEL_AIS, 1L, null).size() <= 2;
	}

	/**
	 * Builds display rows of seven cells for the active attributes of an object, ordered by
	 * SORT_NO then text; with related set, rows are appended for active attributes of other
	 * objects that refer to this object. excludeCode, when given, removes that attribute code from
	 * both parts.
	 */
	public List<Object[]> listAttributes(long codeObject, long lang, Long aisId, 
			Long excludeCode, boolean related) throws DbErrorException {
		checkAndLoadModel();
		List<Object[]> result = new ArrayList<>();
		ResultSet rs = null;
		PreparedStatement preparedStatement = null;
		try {
			Connection connection = getH2().getConnection();
			// The extra condition adds a fifth placeholder, which is bound below only when
			// excludeCode is not null, keeping the count of placeholders and bindings equal.
			String exclude = (excludeCode != null) ? " and a.CODE <> ? " : "";
			String query = "select a.CODE, a.TEKST, a.ATTR_TYPE, a.ATTR_OBJECT, o.TEKST as ATTR_OBJECT_TEKST, a.CODE_CLASSIF "
					+ " from " + MODEL_ATTRIBUTES + " a left outer join " + MODEL_OBJECTS + " o on o.CODE = a.ATTR_OBJECT and o.AIS_ID = a.AIS_ID and o.LANG = a.LANG "
					+ " where a.CODE_OBJECT = ? and a.LANG = ? and a.AIS_ID = ? and a.ACTIVE = ? " + exclude + " order by a.SORT_NO, a.TEKST";
			// The left outer join keeps attributes that refer to no object; for them
			// ATTR_OBJECT_TEKST comes back null.
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setInt(1, (int) codeObject);
			preparedStatement.setInt(2, (int) lang);
			preparedStatement.setInt(3, getAisId(aisId));
			preparedStatement.setBoolean(4, true);
			if (excludeCode != null) {
				preparedStatement.setInt(5, excludeCode.intValue());
			}
			rs = preparedStatement.executeQuery();
			while (rs.next()) {
				// Cells: 0 code, 1 text, 2 type, 3 whether the attribute refers to an object, 4
				// that object's code or null, 5 that object's text, 6 classification code.
				Object[] row = new Object[7];
				int attrObject = rs.getInt("ATTR_OBJECT");
				row[0] = rs.getInt("CODE");
				row[1] = rs.getString("TEKST");
				row[2] = rs.getInt("ATTR_TYPE");
				// getInt yields 0 for a NULL ATTR_OBJECT, so 0 means no reference: ATTR_OBJECT 0
				// gives false and null, ATTR_OBJECT 12 gives true and 12.
				row[3] = attrObject != 0;
				row[4] = (attrObject != 0) ? attrObject : null;
				row[5] = rs.getString("ATTR_OBJECT_TEKST");
				row[6] = rs.getInt("CODE_CLASSIF");
				result.add(row);
			}
			// The first statement is closed before the related query reuses the same variables.
			if (related) {
				silentClose(preparedStatement);
				silentClose(rs);
				// Here a.ATTR_OBJECT equals this object's code, so each row is an attribute owned
				// by another object; that owner is joined by OBJECT_ID and language to get its
				// code and text.
				query = "select a.CODE, a.TEKST, a.ATTR_TYPE, o.CODE as CODE_OBJECT, o.TEKST as OBJECT_TEKST "
						+ " from " + MODEL_ATTRIBUTES + " a inner join " + MODEL_OBJECTS + " o on o.OBJECT_ID = a.OBJECT_ID and o.LANG = a.LANG "
						+ " where a.ATTR_OBJECT = ? and a.LANG = ? and a.AIS_ID = ? and a.ACTIVE = ? " + exclude + " order by o.TEKST, a.TEKST";
				preparedStatement = connection.prepareStatement(query);
				preparedStatement.setInt(1, (int) codeObject);
				preparedStatement.setInt(2, (int) lang);
				preparedStatement.setInt(3, getAisId(aisId));
				preparedStatement.setBoolean(4, true);
				if (excludeCode != null) {
					preparedStatement.setInt(5, excludeCode.intValue());
				}
				rs = preparedStatement.executeQuery();
				while (rs.next()) {
					// Related rows put the owner's code and text in cells 4 and 5, set cell 3 to
					// true and leave the classification cell null.
					Object[] row = new Object[7];

					row[0] = rs.getInt("CODE");
					row[1] = rs.getString("TEKST");
					row[2] = rs.getInt("ATTR_TYPE");
					row[3] = true;
					row[4] = rs.getInt("CODE_OBJECT");
					row[5] = rs.getString("OBJECT_TEKST");
					row[6] = null;
					result.add(row);
				}
			}
		} catch (Exception e) {
			throw new DbErrorException(e.getMessage(), e);
		} finally {
			silentClose(preparedStatement);
			silentClose(rs);
		}
		return result;
	}

	/**
	 * Lists objects for one language and AIS, ordered by type, SORT_NO and text; each row has five
	 * cells, with the code repeated in cell 4 and cell 3 set to true.
	 */
	public List<Object[]> listObjects(long lang, Long aisId, Long objectType) throws DbErrorException {
		checkAndLoadModel();
		List<Object[]> result = new ArrayList<>();
		ResultSet rs = null;
		PreparedStatement preparedStatement = null;
		try {
			Connection connection = getH2().getConnection();
			// Without an objectType two types are selected, bound below as 1 and 3; with one, only
			// that type is selected.
			String selectedTypes = (objectType == null) ? " OBJECT_TYPE in (?, ?) " : " OBJECT_TYPE = ?";
			String query = "select CODE, TEKST, OBJECT_TYPE from " + MODEL_OBJECTS + " where LANG = ? and AIS_ID = ? and " + selectedTypes
					+ " order by OBJECT_TYPE, SORT_NO, TEKST";
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setInt(1, (int) lang);
			preparedStatement.setInt(2, getAisId(aisId));
			if (objectType == null) {
				preparedStatement.setInt(3, 1);
				preparedStatement.setInt(4, 3);
			} else {
				preparedStatement.setInt(3, objectType.intValue());
			}
			rs = preparedStatement.executeQuery();
			while (rs.next()) {
				Object[] row = new Object[5];
				row[0] = rs.getInt("CODE");
				row[1] = rs.getString("TEKST");
				row[2] = rs.getInt("OBJECT_TYPE");
				row[3] = true;
				row[4] = rs.getInt("CODE");
				result.add(row);
			}
		} catch (Exception e) {
			throw new DbErrorException(e.getMessage(), e);
		} finally {
			silentClose(preparedStatement);
			silentClose(rs);
		}
		return result;
	}

	/**
	 * integratorId goes back to its "none found" value and loaded is cleared, so the next query
	 * reloads the model. createTables only creates tables that are missing; the rows already in
	 * H2 are replaced by that load.
	 */
	public void reset() throws DbErrorException {
		integratorId = Integer.MAX_VALUE;
		// If creation throws, the method stops here and loaded keeps its previous value.
		createTables();
		loaded = false;
	}

	/**
	 * Returns the raw rows of one H2 table as arrays in the column order of its column list; the
	 * lang and aisId arguments are not used in the query.
	 */
	public List<Object[]> selectModelData(String tableName, Long lang, Long aisId) throws DbErrorException, InvalidParameterException {
		String columns = null;
		// Switching on a null tableName throws NullPointerException; an unknown name is rejected
		// before any model loading is started.
		switch (tableName) {
		case MODEL_OBJECTS:
			columns = COLUMNS_OBJECT;
			break;
		case MODEL_ATTRIBUTES:
			columns = COLUMNS_ATTRIBUTE;
			break;
		case MODEL_TABLES:
			columns = COLUMNS_TABLE;
			break;
		case MODEL_TABLE_JOINS:
			columns = COLUMNS_JOIN;
			break;
		case MODEL_AIS:
			columns = COLUMNS_AIS;
			break;
		default:
			throw new InvalidParameterException("Неразпознат вид таблица : " + tableName + " за H2 на ИМ!");
		}
		checkAndLoadModel();
		List<Object[]> result = new ArrayList<>();
		ResultSet rs = null;
		PreparedStatement preparedStatement = null;
		try {
			// Wrapping the column list in parentheses makes H2 return each row as one composite
			// value in column 1, which is then cast to Object[].
			String query = "select ( " + columns + " ) from " + tableName;
			preparedStatement = getH2().getConnection().prepareStatement(query);
			rs = preparedStatement.executeQuery();
			while (rs.next()) {
				result.add((Object[]) rs.getObject(1));
			}
		} catch (Exception e) {
			throw new DbErrorException(e.getMessage(), e);
		} finally {
			silentClose(preparedStatement);
			silentClose(rs);
		}
		return result;
	}

	/**
	 * Inserts the AIS rows and records the id of the row whose type is 2 as integratorId; row
	 * cells are id, type, dynamic classification and connection name.
	 */
	protected void addAisList(List<Object[]> aisList) throws ClassNotFoundException, SQLException {
		PreparedStatement stmt = null;
		try {
			String query = "insert into " + MODEL_AIS + " ( " + COLUMNS_AIS + " ) values (?, ?, ?, ?)";
			stmt = getH2().getConnection().prepareStatement(query);
			for (Object[] row : aisList) {
				Integer id = asInteger(row[0]);
				Integer type = asInteger(row[1]);
				// integratorId is written before the insert runs, so it can change even if this
				// row's insert then fails.
				if (type == 2) {
					integratorId = id;
				}
				stmt.setInt(1, id);
				stmt.setInt(2, type);
				// Reads row[2] and binds NULL when it is empty, so a missing dynamic
				// classification stays NULL in H2.
				this.setIntegerNull(stmt, 3, row);
				stmt.setString(4, asString(row[3]));

				stmt.execute();
			}
		} finally {
			silentClose(stmt);
		}

	}

	/**
	 * Inserts attribute rows whose cells follow COLUMNS_ATTRIBUTE; most parameters read row[n -
	 * 1], and nullable integer columns go through setIntegerNull.
	 */
	protected void addAttributes(List<Object[]> attributes) throws ClassNotFoundException, SQLException {
		PreparedStatement stmt = null;
		try {
			String query = "insert into " + MODEL_ATTRIBUTES + " ( " + COLUMNS_ATTRIBUTE + " ) values "
					+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? , ? , ?)";
			stmt = getH2().getConnection().prepareStatement(query);
			for (Object[] row : attributes) {
				// Parameter n binds cell n - 1, for example parameter 3 (CODE) reads row[2];
				// reordering the load query columns breaks this mapping.
				stmt.setInt(1, asInteger(row[0]));
				stmt.setInt(2, asInteger(row[1]));
				stmt.setInt(3, asInteger(row[2]));
				stmt.setInt(4, asInteger(row[3]));
				stmt.setString(5, asString(row[4]));
				stmt.setString(6, asString(row[5]));
				stmt.setBoolean(7, asBoolean(row[6]));
				stmt.setBoolean(8, asBoolean(row[7]));
				stmt.setBoolean(9, asBoolean(row[8]));
				// MAX_COUNT (row[9]) and CODE_CLASSIF (row[10]) may be empty and are stored as
				// NULL then.
				this.setIntegerNull(stmt, 10, row);
				this.setIntegerNull(stmt, 11, row);
				stmt.setString(12, asString(row[11]));
				stmt.setString(13, asString(row[12]));
				stmt.setString(14, asString(row[13]));
				stmt.setString(15, asString(row[14]));
				stmt.setString(16, asString(row[15]));
				stmt.setBoolean(17, asBoolean(row[16]));
				// ATTR_OBJECT (row[17]) is nullable; an attribute that refers to no object keeps
				// NULL here.
				this.setIntegerNull(stmt, 18, row);
				stmt.setInt(19, asInteger(row[18]));
				stmt.setInt(20, asInteger(row[19]));
				stmt.setInt(21, asInteger(row[20]));
				stmt.setBoolean(22, asBoolean(row[21]));
				stmt.setInt(23, asInteger(row[22]));
				stmt.setString(24, asString(row[23]));
				stmt.setString(25, asString(row[24]));
				stmt.setString(26, asString(row[25]));
				stmt.setBoolean(27, asBoolean(row[26]));
				// CLASSIF_DATA_LEVEL (row[27]) is stored as NULL when empty.
				this.setIntegerNull(stmt, 28, row);
				stmt.setBoolean(29, asBoolean(row[28]));
				stmt.setString(30, asString(row[29]));
				// Parameter 31 bound here is replaced by the CODE_DECODE choice below; in JDBC the
				// last value set before execute is the one sent.
				this.setIntegerNull(stmt, 31, row);
				this.setIntegerNull(stmt, 32, row);

				// CODE_DECODE falls back to CODE_CLASSIF when no logical source is set
				if (row[30] != null) {
					// Example: row[30] empty and row[10] = 42 gives CODE_DECODE 42; both empty
					// gives NULL.
					stmt.setInt(31, asInteger(row[30]));
				} else if (row[10] != null) {
					stmt.setInt(31, asInteger(row[10]));
				} else {
					stmt.setNull(31, Types.INTEGER);
				}
				// CODE_GLOBAL (row[31]) and CODE_LS (row[32]) are nullable integers.
				this.setIntegerNull(stmt, 32, row);
				this.setIntegerNull(stmt, 33, row);

				stmt.execute();
			}
		} finally {
			silentClose(stmt);
		}

	}

	/**
	 * Inserts object rows; cells follow COLUMNS_OBJECT, and only CODE_GLOBAL, the last parameter,
	 * may be NULL through setIntegerNull.
	 */
	protected void addObjects(List<Object[]> objects) throws ClassNotFoundException, SQLException {
		PreparedStatement stmt = null;
		try {
			String query = "insert into " + MODEL_OBJECTS + " ( " + COLUMNS_OBJECT + " ) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			stmt = getH2().getConnection().prepareStatement(query);
			for (Object[] row : objects) {
				stmt.setInt(1, asInteger(row[0]));
				stmt.setInt(2, asInteger(row[1]));
				stmt.setInt(3, asInteger(row[2]));
				stmt.setString(4, asString(row[3]));
				stmt.setString(5, asString(row[4]));
				stmt.setString(6, asString(row[5]));
				stmt.setString(7, asString(row[6]));
				stmt.setInt(8, asInteger(row[7]));
				stmt.setInt(9, asInteger(row[8]));
				stmt.setInt(10, asInteger(row[9]));
				stmt.setString(11, asString(row[10]));
				stmt.setString(12, asString(row[11]));
				stmt.setString(13, asString(row[12]));
				this.setIntegerNull(stmt, 14, row);
				stmt.execute();
			}
		} finally {
			silentClose(stmt);
		}

	}

	/**
	 * Inserts join rows whose table ids have already been resolved to table names by the load
	 * query.
	 */
	protected void addTableJoins(List<Object[]> joins) throws ClassNotFoundException, SQLException {
		PreparedStatement stmt = null;
		try {
			String query = "insert into " + MODEL_TABLE_JOINS + " ( " + COLUMNS_JOIN + " ) values (?, ?, ?, ?, ?, ?)";
			stmt = getH2().getConnection().prepareStatement(query);
			for (Object[] row : joins) {
				stmt.setInt(1, asInteger(row[0]));
				stmt.setInt(2, asInteger(row[1]));
				stmt.setString(3, asString(row[2]));
				stmt.setString(4, asString(row[3]));
				stmt.setString(5, asString(row[4]));
				stmt.setString(6, asString(row[5]));
				stmt.execute();
			}
		} finally {
			silentClose(stmt);
		}

	}

	/**
	 * Inserts table definitions; the primary key is AIS_ID plus TABLE_NAME, so a duplicate pair
	 * makes the insert throw.
	 */
	protected void addTables(List<Object[]> tables) throws ClassNotFoundException, SQLException {
		PreparedStatement stmt = null;
		try {
			String query = "insert into " + MODEL_TABLES + " ( " + COLUMNS_TABLE + " ) values (?, ?, ?, ?, ?, ?)";
			stmt = getH2().getConnection().prepareStatement(query);
			for (Object[] row : tables) {
				stmt.setInt(1, asInteger(row[0]));
				stmt.setString(2, asString(row[1]));
				stmt.setString(3, asString(row[2]));
				stmt.setString(4, asString(row[3]));
				stmt.setString(5, asString(row[4]));
				stmt.setString(6, asString(row[5]));
				stmt.execute();
			}
		} finally {
			silentClose(stmt);
		}

	}

	/**
	 * Empties the five H2 tables and refills them from the source database in the order AIS,
	 * objects, attributes, joins, tables.
	 */
	protected void loadModel() throws DbErrorException {
		Statement statement = null;
		try {
			// The H2 tables are shared by every ModelData in the JVM and kept by reset, so the
			// rows of an earlier load are removed first.
			statement = getH2().getConnection().createStatement();
			// All five tables are emptied before any insert, so a failure part way through can
			// leave H2 partly filled while loaded stays false.
			for (String table : new String[] { MODEL_AIS, MODEL_OBJECTS, MODEL_ATTRIBUTES, MODEL_TABLE_JOINS, MODEL_TABLES }) {
				statement.execute("delete from " + table);
			}
			// The source DB_NAME column fills CONNECTION_NAME, the fourth column of COLUMNS_AIS.
			String nativeQuery = "select a.AIS_ID, a.AIS_TYPE, a.DYN_CODE_CLASSIF, a.DB_NAME from MODEL_AIS a";
			addAisList(JPA.getUtil().getEntityManager().createNativeQuery(nativeQuery).getResultList());
			// The inner join with the multilanguage texts produces one row per object and
			// language, which is why the H2 key is OBJECT_ID plus LANG; the left join to tables
			// leaves TABLE_NAME and PK_COL_NAME null for objects without a table.
			nativeQuery = "select o.OBJECT_ID, o.CODE, o.OBJECT_TYPE, o.SYSNAME, mm.TEKST, o.IDENT_METHOD, o.VALID_METHOD, o.SORT_NO, mm.LANG, a.AIS_ID, "
					+ "t.TABLE_NAME, o.ADD_CONDITION, t.PK_COL_NAME, o.CODE_GLOBAL "
					+ " from MODEL_AIS a inner join MODEL_OBJECTS o on o.AIS_ID = a.AIS_ID left outer join MODEL_TABLES t on t.TABLE_ID = o.TABLE_ID "
					+ " inner join MODEL_MULTILANG mm on mm.TEKST_KEY = o.TEKST_KEY order by mm.LANG, a.AIS_ID, o.OBJECT_TYPE, o.SORT_NO";
			addObjects(JPA.getUtil().getEntityManager().createNativeQuery(nativeQuery).getResultList());
			// Same pattern per attribute and language; o.CODE becomes CODE_OBJECT, and the left
			// join to SYSTEM_CLASSIF_OPIS supplies LOGICAL_SOURCE_ID as the preferred CODE_DECODE
			// value.
			nativeQuery = "select x.ATTR_ID, x.OBJECT_ID, x.CODE, x.ATTR_TYPE, x.SYSNAME, mm.TEKST, x.IDENT, x.REQUIRED, "
					+ "x.MULTIPLE, x.MAX_COUNT, x.CODE_CLASSIF, x.FORMAT, x.MIN_VALUE, "
					+ "x.MAX_VALUE, x.DEFAULT_VALUE, x.VALID_METHOD, x.ACTIVE, x.ATTR_OBJECT, x.SORT_NO, mm.LANG, o.CODE as CODE_OBJECT,"
					+ " x.SYSATTR, a.AIS_ID, t.TABLE_NAME, x.COLUMN_NAME, x.ADD_CONDITION, x.FULL_TEXT, x.CLASSIF_DATA_LEVEL, x.RESULT_VIEW, x.VALUE_FUNC, "
					+ " opis.LOGICAL_SOURCE_ID as CODE_DECODE, x.CODE_GLOBAL, x.CODE_LS "
					+ " from MODEL_AIS a inner join MODEL_OBJECTS o on o.AIS_ID = a.AIS_ID inner join MODEL_ATTRIBUTES x on x.OBJECT_ID = o.OBJECT_ID "
					+ " left outer join MODEL_TABLES t on t.TABLE_ID = x.TABLE_ID inner join MODEL_MULTILANG mm on mm.TEKST_KEY = x.TEKST_KEY "
					+ " left outer join SYSTEM_CLASSIF_OPIS opis on opis.ID = x.CODE_CLASSIF order by mm.LANG, a.AIS_ID, o.OBJECT_TYPE, o.SORT_NO, x.SORT_NO";
			addAttributes(JPA.getUtil().getEntityManager().createNativeQuery(nativeQuery).getResultList());
			// Both sides of a join are resolved from table ids to names; the AIS id is taken from
			// the first table.
			nativeQuery = "select j.JOIN_ID, t1.AIS_ID, t1.TABLE_NAME, j.JOIN_COLUMN, t2.TABLE_NAME as REL_TABLE_NAME, j.REL_JOIN_COLUMN "
					+ " from MODEL_TABLE_JOINS j inner join MODEL_TABLES t1 on t1.TABLE_ID = j.TABLE_ID inner join MODEL_TABLES t2 on t2.TABLE_ID = j.REL_TABLE_ID order by t1.AIS_ID, j.JOIN_ID";
			addTableJoins(JPA.getUtil().getEntityManager().createNativeQuery(nativeQuery).getResultList());
			nativeQuery = "select t.AIS_ID, t.TABLE_NAME, t.PK_COL_NAME, t.DATE_OT_COL_NAME, t.DATE_DO_COL_NAME, t.LANG_COL_NAME "
					+ " from MODEL_TABLES t order by t.AIS_ID, t.TABLE_NAME";
			addTables(JPA.getUtil().getEntityManager().createNativeQuery(nativeQuery).getResultList());
		} catch (Exception e) {
			throw new DbErrorException("Възникна грешка при зареждане на таблиците за информационния модел в H2DB.", e);
		} finally {
			silentClose(statement);
			// The JPA connection is closed on success and on failure, after the H2 statement.
			JPA.getUtil().closeConnection();
		}
		// Reached only when no exception was thrown, so a failed load is retried on the next
		// lookup.
		loaded = true;
	}

	/**
	 * Lets other code force a reload by passing false, or skip loading by passing true.
	 */
	protected void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	/**
	 * Narrows a given AIS id to int; null is replaced by the main model id.
	 */
	int getAisId(Long aisId) {
		return aisId == null ? getMainAisId() : aisId.intValue();
	}

	/**
	 * @param preparedStatement
	 * @param param: number of parameter (must first parameter >= 1)
	 * @param row: current row in result query
	 * @throws SQLException
	 */
	void setIntegerNull(PreparedStatement preparedStatement, int param, Object[] row) throws SQLException {
		// Takes the cell at param - 1, so parameter positions and cell positions must line up; for
		// example param 14 binds row[13].
		Integer integer = asInteger(row[param - 1]);
		if (integer == null) {
			preparedStatement.setNull(param, Types.INTEGER);
		} else {
			preparedStatement.setInt(param, integer);
		}
	}

	/**
	 * Every lookup calls this first: no initialisation means an immediate error, and a model that
	 * is not loaded yet is loaded here.
	 */
	private void checkAndLoadModel() throws DbErrorException {
		if (!init) {
			throw new DbErrorException("H2 Database is not initialized correctly for Information Model !");
		}
		if (!loaded) {
			loadModel();
		}
	}

	/**
	 * Creates only the model tables that are not in H2 yet, with their indexes; existing tables
	 * and their rows are kept as they are.
	 */
	private void createTables() throws DbErrorException {
		Statement statement = null;
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		try {
			Connection connection = getH2().getConnection();
			// One query checks all five names at once against the H2 information schema.
			String query = "select t.table_name from information_schema.tables t where t.table_name in (?, ?, ?, ?, ?)";
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setString(1, MODEL_AIS);
			preparedStatement.setString(2, MODEL_OBJECTS);
			preparedStatement.setString(3, MODEL_ATTRIBUTES);
			preparedStatement.setString(4, MODEL_TABLE_JOINS);
			preparedStatement.setString(5, MODEL_TABLES);
			boolean tAisExist = false;
			boolean tObjectExist = false;
			boolean tAttrExist = false;
			boolean tJoinsExist = false;
			boolean tTableExist = false;
			rs = preparedStatement.executeQuery();
			while (rs.next()) {
				String tableName = rs.getString("table_name");
				// Comparison ignores case, so a name reported in another case still counts as
				// existing.
				if (equalsCI(tableName, MODEL_AIS)) {
					tAisExist = true;
				} else if (equalsCI(tableName, MODEL_OBJECTS)) {
					tObjectExist = true;
				} else if (equalsCI(tableName, MODEL_ATTRIBUTES)) {
					tAttrExist = true;
				} else if (equalsCI(tableName, MODEL_TABLE_JOINS)) {
					tJoinsExist = true;
				} else if (equalsCI(tableName, MODEL_TABLES)) {
					tTableExist = true;
				}
			}
			// Each missing table is created separately; if one creation fails the rest are skipped
			// and init stays false.
			statement = connection.createStatement();
			if (!tAisExist) {
				LOGGER.debug("create TABLE " + MODEL_AIS + " in H2");
				query = "CREATE TABLE " + MODEL_AIS + " (AIS_ID                 INTEGER NOT NULL, AIS_TYPE                          "
						+ "			INTEGER NOT NULL, DYN_CODE_CLASSIF                          	INTEGER NULL, CONNECTION_NAME                          	VARCHAR(50) NOT NULL,		"
						+ "                           		PRIMARY KEY (AIS_ID))";
				statement.execute(query);
			}
			if (!tObjectExist) {
				LOGGER.debug("create TABLE " + MODEL_OBJECTS + " in H2");
				query = "CREATE TABLE " + MODEL_OBJECTS + " (OBJECT_ID                            INTEGER NOT NULL, CODE                                 		INTEGER NOT NULL, "
						+ "OBJECT_TYPE                          		INTEGER NOT NULL, SYSNAME                          			VARCHAR(50) NOT NULL, "
						+ "TEKST                          				VARCHAR(255) NOT NULL, IDENT_METHOD                          	VARCHAR(255) NULL, "
						+ "VALID_METHOD                          		VARCHAR(255) NULL, SORT_NO                						INTEGER NOT NULL, LANG                          			INTEGER NOT NULL, "
						+ "AIS_ID                          				INTEGER NOT NULL, TABLE_NAME 									VARCHAR(30) NULL, ADD_CONDITION 								VARCHAR(255) NULL, "
						+ "PK_COL_NAME 									VARCHAR(60) NULL, CODE_GLOBAL                          		INTEGER NULL,                           PRIMARY KEY (OBJECT_ID, LANG))";
				statement.execute(query);
				// The index covers CODE, LANG and AIS_ID, the columns the object lookups filter
				// on.
				query = "CREATE INDEX ON " + MODEL_OBJECTS + " (CODE, LANG, AIS_ID)";
				statement.execute(query);
			}
			if (!tAttrExist) {
				LOGGER.debug("create TABLE " + MODEL_ATTRIBUTES + " in H2");
				query = "CREATE TABLE " + MODEL_ATTRIBUTES + " (ATTR_ID                          INTEGER NOT NULL, OBJECT_ID                          			INTEGER NOT NULL, "
						+ "CODE                          					INTEGER NOT NULL, CODE_OBJECT                      		    INTEGER NOT NULL, ATTR_TYPE                    	      	INTEGER NOT NULL,  "
						+ "SYSNAME                         					VARCHAR(50) NOT NULL, TEKST                 	         			VARCHAR(255) NOT NULL, IDENT            	      	         	BOOLEAN NOT NULL,   "
						+ "REQUIRED                   						BOOLEAN NOT NULL, MULTIPLE                 					BOOLEAN NOT NULL, MAX_COUNT              	         				INTEGER NULL,  "
						+ "CODE_CLASSIF                 	    				INTEGER NULL, FORMAT                  	         				VARCHAR(50) NULL, MIN_VALUE                 	         		VARCHAR(50) NULL,  "
						+ "MAX_VALUE               							VARCHAR(50) NULL, DEFAULT_VALUE                          			VARCHAR(50) NULL, VALID_METHOD        	                		VARCHAR(255) NULL,  "
						+ "ACTIVE                   						BOOLEAN NOT NULL, ATTR_OBJECT            	                	 	INTEGER NULL, SORT_NO     						        	INTEGER NOT NULL,  "
						+ "LANG                  							INTEGER NOT NULL, SYSATTR                    	      				BOOLEAN NOT NULL, AIS_ID                 	                 	INTEGER NOT NULL,    "
						+ "TABLE_NAME 										VARCHAR(30) NULL, COLUMN_NAME 									VARCHAR(30) NULL, ADD_CONDITION 								VARCHAR(255) NULL, "
						+ "FULL_TEXT                         					BOOLEAN NOT NULL, CLASSIF_DATA_LEVEL              	    INTEGER NULL, RESULT_VIEW              	    		         	BOOLEAN NOT NULL,  "
						+ "VALUE_FUNC              	    	    			VARCHAR(255) NULL, CODE_DECODE              	         	INTEGER NULL, CODE_GLOBAL                          		INTEGER NULL,  "
						+ "CODE_LS                          				INTEGER NULL,                          					PRIMARY KEY (ATTR_ID, LANG))";
				statement.execute(query);
				// Two indexes match the attribute filters: by owning object code and by attribute
				// code, each with language and AIS.
				query = "CREATE INDEX ON " + MODEL_ATTRIBUTES + " (CODE_OBJECT, LANG, AIS_ID)";
				statement.execute(query);
				query = "CREATE INDEX ON " + MODEL_ATTRIBUTES + " (CODE, LANG, AIS_ID)";
				statement.execute(query);
			}
			if (!tJoinsExist) {
				LOGGER.debug("create TABLE " + MODEL_TABLE_JOINS + " in H2");
				query = "CREATE TABLE " + MODEL_TABLE_JOINS + "  (JOIN_ID						INTEGER NOT NULL, AIS_ID												INTEGER NOT NULL, "
						+ "TABLE_NAME 									VARCHAR(30) NOT NULL, JOIN_COLUMN														VARCHAR(30) NOT NULL, "
						+ "REL_TABLE_NAME										VARCHAR(30) NOT NULL, REL_JOIN_COLUMN													VARCHAR(30) NOT NULL, "
						+ "																PRIMARY KEY(JOIN_ID))";
				statement.execute(query);
				query = "CREATE INDEX ON " + MODEL_TABLE_JOINS + " (AIS_ID)";
				statement.execute(query);
			}
			if (!tTableExist) {
				LOGGER.debug("create TABLE " + MODEL_TABLES + " in H2");
				query = "CREATE TABLE " + MODEL_TABLES + "  (AIS_ID								INTEGER NOT NULL, TABLE_NAME 											VARCHAR(30) NOT NULL, "
						+ "PK_COL_NAME 									VARCHAR(60) NULL, DATE_OT_COL_NAME										VARCHAR(30) NULL, "
						+ "DATE_DO_COL_NAME										VARCHAR(30) NULL, LANG_COL_NAME															VARCHAR(30) NULL, "
						+ "																PRIMARY KEY(AIS_ID, TABLE_NAME))";
				statement.execute(query);
			}
		} catch (Exception e) {
			throw new DbErrorException("Възникна грешка при създаване на таблиците за информационния модел в H2DB.", e);
		} finally {
			silentClose(statement);
			silentClose(preparedStatement);
			silentClose(rs);
		}
		// Reached only without an exception, which is the one place init becomes true.
		init = true;
	}

	private H2DataContainer getH2() {
		return h2;
	}

	/**
	 * Closes and logs any SQLException instead of throwing, so cleanup in finally blocks cannot
	 * replace the main exception.
	 */
	private void silentClose(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	private void silentClose(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

}
