package com.jaldeza.system.pagination;

import com.jaldeza.system.db.JPA;
import com.jaldeza.system.exceptions.DbErrorException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;

import org.primefaces.model.FilterMeta;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.SortMeta;
import org.primefaces.model.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transforms(converts) native SQL query to Java Object Array, used for display
 * data in primeFaces data table component.
 *
 */
public class LazyDataModelSQL2Array extends LazyDataModel<Object[]> implements
        Serializable {

  private static final long serialVersionUID = -4898138900633086641L;
  private static final Logger LOGGER = LoggerFactory
      .getLogger(LazyDataModelSQL2Array.class);
  /**
   * Sql query has to return data in a way of arrays of objects. Where the first
   * column returns entity Id.
   */
  private SelectMetadata query;

  private String dbConnectionName = null;
  private String defaultSortColumn = null;

  private List<Object[]> result = new ArrayList<Object[]>();

  /**
   * Initiates procedure for query create and execute.
   * 
   * @param query SelectMetadata
   * @param defaultSortColumn column used for sorting when none is selected
   * @throws DbErrorException if an error occures during sql count query
   *         execution
   */
  public LazyDataModelSQL2Array(SelectMetadata query, String defaultSortColumn)
      throws DbErrorException {
    this.query = query;
    this.defaultSortColumn = defaultSortColumn;
    if (query != null) {
      dbConnectionName = query.getDbConnectionName();
    }

    loadCountSql();
  }

  /**
   * Executes the sql count query with its parameters and sets the row count of
   * the table model.
   * 
   * @throws DbErrorException if an error occures during sql count query
   *         execution
   */
  @SuppressWarnings("unchecked")
  private void loadCountSql() throws DbErrorException {

    try {

      if (query == null || query.getSqlCount() == null
          || query.getSqlCount().isEmpty()) {
        LOGGER.error("Invalid count sqlCount ");
        throw new DbErrorException(
            "Възникна грешка при работа са базата данни! Invalid Sql query!");
      }

      Query sqlQueryCount;

      if (this.query.isCachable()) {
        sqlQueryCount =
            JPA
                .getUtil(dbConnectionName)
                .getEntityManager()
                .createNativeQuery(this.query.getSqlCount(), "CounterKG");

        sqlQueryCount.setHint("org.hibernate.cacheable", true);
        sqlQueryCount.setHint("org.hibernate.readOnly", true);
        sqlQueryCount.setHint("org.hibernate.cacheRegion", query
            .getCacheRegion());
      } else {
        sqlQueryCount =
            JPA.getUtil(dbConnectionName).getEntityManager()
                .createNativeQuery(query.getSqlCount());
      }
      if (query.getSqlParameters() != null) {
        for (Map.Entry<String, Object> pair : query.getSqlParameters()
            .entrySet()) {
          sqlQueryCount.setParameter(pair.getKey(), pair.getValue());
        }
      }

      setRowCount(Integer.parseInt(sqlQueryCount.getSingleResult().toString()));

    } catch (Exception e) {
      LOGGER.error(
          "Възникна грешка при работа са базата данни. ", e);
      throw new DbErrorException(
          "Възникна грешка при работа са базата данни!!!", e);
    } finally {
      JPA.getUtil(dbConnectionName).closeConnection();
    }
  }

  @Override
  public List<Object[]> load(int first, int pageSize,
      Map<String, SortMeta> multiSortMeta,
      Map<String, FilterMeta> filters) {

    if (query == null || query.getSql() == null || query.getSql().isEmpty()) {
      LOGGER.error("Invalid query ");
      return new ArrayList<Object[]>();
    }
    String sqlQueryString = query.getSql();
    sqlQueryString += getSortColumnSql(multiSortMeta);

    List<Object[]> tmpResults = loadSqlResults(first, pageSize, sqlQueryString);

    result.clear();
    result.addAll(tmpResults);

    return result;
  }

  /**
   * Executes sql query with limits set by parameters 'first' and 'pageSize' and
   * filters set by dataTable in view.
   * 
   * @param first First data row to be displayed
   * @param pageSize Number of data rows displayed in one page
   * @param sqlQueryString query to be executed
   * @return List<Object[]> results result
   */
  @SuppressWarnings("unchecked")
  public List<Object[]> loadSqlResults(int first, int pageSize,
      String sqlQueryString) {
    List<Object[]> tmpResults = null;

    try {
      String dialect = JPA.getUtil(dbConnectionName).getDbVendorName();

      Query sqlQuery = null;

      if (dialect.toUpperCase().indexOf("INFORMIX") != -1) {
        String quick = "SELECT skip " + first + " first " + pageSize;
        sqlQueryString = sqlQueryString.replaceFirst("SELECT", quick);
        sqlQuery =
            JPA.getUtil(dbConnectionName).getEntityManager()
                .createNativeQuery(sqlQueryString);
      } else {

        if (query.isCachable()) {
          sqlQuery =
              JPA
                  .getUtil(dbConnectionName)
                  .getEntityManager()
                  .createNativeQuery(sqlQueryString,
                      query.getResultSetMapping());

          sqlQuery.setHint("org.hibernate.cacheable", true);
          sqlQuery.setHint("org.hibernate.readOnly", true);
          sqlQuery.setHint("org.hibernate.cacheRegion",
              query.getCacheRegion());
          LOGGER.info("=========== Cache region=" + query.getCacheRegion());
        } else {
          sqlQuery =
              JPA.getUtil(dbConnectionName).getEntityManager()
                  .createNativeQuery(sqlQueryString);
        }

        sqlQuery.setFirstResult(first);
        sqlQuery.setMaxResults(pageSize);
      }
      if (query.getSqlParameters() != null) {
        for (Map.Entry<String, Object> pair : query.getSqlParameters()
            .entrySet()) {
          sqlQuery.setParameter(pair.getKey(), pair.getValue());
        }
      }

      tmpResults = (List<Object[]>) sqlQuery.getResultList();

    } finally {
      JPA.getUtil(dbConnectionName).closeConnection();
    }
    return tmpResults;
  }

  /**
   * For lazy parameter and sortField create a sql query that will be executed.
   */
  private String getSortColumnSql(String sortField, SortOrder sortOrder) {

    StringBuffer tmpQuerySort = new StringBuffer(" ORDER BY ");

    if (sortField == null && defaultSortColumn != null) {
      tmpQuerySort.append(" " + defaultSortColumn + " desc ");
    } else if (sortField == null) {
      return " ";
    } else {
      String[] columns = sortField.split("%");

      for (int i = 0; i < columns.length; i++) {
        String column = columns[i];

        tmpQuerySort.append(i > 0 ? ", " : "");
        if (!sortOrder.equals(SortOrder.DESCENDING)) {
          tmpQuerySort.append(" " + column + " asc");
        } else {
          tmpQuerySort.append(" " + column + " desc");
        }
      }
    }

    return tmpQuerySort.toString();
  }

  /**
   * Extract sql statement for sorting.
   * 
   * @param multiSortMeta Map with columns and sort order
   */
  protected String getSortColumnSql(Map<String, SortMeta> multiSortMeta) {
    StringBuilder tmpQuerySort = new StringBuilder(" ORDER BY ");

    if ((multiSortMeta == null || multiSortMeta.isEmpty())
        && defaultSortColumn != null) {
      tmpQuerySort.append(" " + defaultSortColumn + " ");
    } else if (multiSortMeta == null || multiSortMeta.isEmpty()) {
      return " ";
    } else {

      int i = 0;
      for (Map.Entry<String, SortMeta> sortMeta : multiSortMeta.entrySet()) {

        tmpQuerySort.append(i > 0 ? ", " : "");
        tmpQuerySort.append(sortMeta.getValue().getField());
        if (!sortMeta.getValue().getOrder().equals(SortOrder.DESCENDING)) {
          tmpQuerySort.append(" asc ");
        } else {
          tmpQuerySort.append(" desc ");
        }
        i++;
      }
    }
    return tmpQuerySort.toString();
  }

  public List<Object[]> getResult() {
    return result;
  }

  public void setResult(List<Object[]> result) {
    this.result = result;
  }

  @Override
  public Object[] getRowData(String rowKey) {
    for (Object[] row : result) {
      if (row[0] == null) {
        return null;
      } else {
        try {
          if (!Long.valueOf(row[0].toString()).equals(
              Long.valueOf(rowKey))) {
            continue;
          }
        } catch (Exception e) {
          throw new IllegalArgumentException("Object row[0]: " + row[0]
              + " can not be cast to Long");
        }
      }
      return row;
    }
    return null;
  }

  @Override
  public String getRowKey(Object[] row) {
    if (row == null || row.length == 0) {
      return null;
    }

    if (row[0] == null) {
      return null;
    } else {
      return row[0].toString();
    }

  }

  public String getDbConnectionName() {
    return dbConnectionName;
  }

  public void setDbConnectionName(String dbConnectionName) {
    this.dbConnectionName = dbConnectionName;
  }
}
