/*
 * Holds the description of a paged native SQL query as plain mutable properties, with no checks:
 * the page query, its count query, named parameter values, the connection name, caching settings
 * and result set mapping, plus header and column type maps. LazyDataModelSQL2Array reads it when
 * built and on each page load. It runs sqlCount once for the row count and sql for every page, and
 * binds each sqlParameters entry by name to both. It uses cacheRegion only when isCachable is
 * true, and resultSetMapping only for the page query in that case.
 */
package com.jaldeza.system.pagination;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class SelectMetadata implements Serializable {

  private static final long serialVersionUID = 4135587562340382322L;

  /**
   * May stay null, and then no parameters are bound; otherwise every entry is bound by name to
   * both the count and the page query.
   */
  private Map<String, Object> sqlParameters;
  private String sql;
  /**
   * Must be non-empty and return one value whose text parses with Integer.parseInt, or building
   * the data model fails with DbErrorException.
   */
  private String sqlCount;
  /**
   * A LinkedHashMap keeps entries in the order they were put, until a setter swaps in another map.
   */
  private Map<String, String> tableHeaders = new LinkedHashMap<String, String>();
  private Map<String, Long> columnTypes =
      new LinkedHashMap<String, Long>();
  private String dbConnectionName = null;
  private boolean isCachable = false;

  private String cacheRegion = null;

  private String resultSetMapping;

  public void setSql(String sql) {
    this.sql = sql;
  }

  public String getSql() {
    return sql;
  }

  public void setSqlCount(String sqlCount) {
    this.sqlCount = sqlCount;
  }

  public String getSqlCount() {
    return sqlCount;
  }

  public Map<String, Object> getSqlParameters() {
    return sqlParameters;
  }

  public void setSqlParameters(Map<String, Object> sqlParameters) {
    this.sqlParameters = sqlParameters;
  }

  public Map<String, String> getTableHeaders() {
    return tableHeaders;
  }

  public boolean isCachable() {
    return isCachable;
  }

  public void setCachable(boolean isCachable) {
    this.isCachable = isCachable;
  }

  public String getCacheRegion() {
    return cacheRegion;
  }

  public void setCacheRegion(String cacheRegion) {
    this.cacheRegion = cacheRegion;
  }

  public String getResultSetMapping() {
    return resultSetMapping;
  }

  public void setResultSetMapping(String resultSetMapping) {
    this.resultSetMapping = resultSetMapping;
  }

  public void setTableHeaders(Map<String, String> tableHeaders) {
    this.tableHeaders = tableHeaders;
  }

  public String getDbConnectionName() {
    return dbConnectionName;
  }

  public void setDbConnectionName(String dbConnectionName) {
    this.dbConnectionName = dbConnectionName;
  }

  public Map<String, Long> getColumnTypes() {
    return columnTypes;
  }

  public void setColumnTypes(Map<String, Long> columnTypes) {
    this.columnTypes = columnTypes;
  }
}
