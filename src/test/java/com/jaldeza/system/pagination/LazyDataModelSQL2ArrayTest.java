/*
 * Exercises LazyDataModelSQL2Array the way a data table drives it. The constructor takes a
 * SelectMetadata and a key column, getRowCount runs the count query, and each load call fetches
 * one page from a first row and page size, optionally sorted. setUp writes unit 405 into the model
 * tables with DB_NAME m4_page and connection properties pointing at db.url2, then fills M4_ITEMS
 * there with four rows in group 1 and one in group 2. The tests cover a named connection, sort
 * orders, a cachable query with a result set mapping on the default connection, and a missing
 * count query or an empty data query.
 */
package com.jaldeza.system.pagination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaldeza.system.TestDb;
import com.jaldeza.system.db.dto.SystemClassifOpis;
import com.jaldeza.system.exceptions.DbErrorException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.primefaces.model.SortMeta;
import org.primefaces.model.SortOrder;
import org.junit.Test;

/**
 * The paged model as a p:dataTable uses it: row count, then load(first, pageSize, sortBy, filterBy).
 * Rows: M4_ITEMS in the database db.url2 (unit m4_page, AIS 405), classification descriptions 4010-4012.
 */
public class LazyDataModelSQL2ArrayTest {

	@BeforeClass
	public static void setUp() throws Exception {
		TestDb.init();
		// The unit's url, user and password are copied from system properties into
		// MODEL_PERSISTENCE rows.
		TestDb.exec("insert into MODEL_AIS (AIS_ID, SYSNAME, AIS_TYPE, DB_NAME, TEKST_KEY) values (405, 'm4page', 1, 'm4_page', 4000005)",
				"insert into MODEL_PERSISTENCE values (405, 'hibernate.connection.url', '" + System.getProperty("db.url2") + "'),"
						+ " (405, 'hibernate.connection.username', '" + System.getProperty("hibernate.connection.username") + "'),"
						+ " (405, 'hibernate.connection.password', '" + System.getProperty("hibernate.connection.password") + "')",
				"insert into SYSCLASSIF_MULTILANG (TEKST_KEY, LANG, TEKST) values (4000040, 1, 'Кл 4010'), (4000041, 1, 'Кл 4011'), (4000042, 1, 'Кл 4012')",
				"insert into SYSTEM_CLASSIF_OPIS (ID, TEKST_KEY, AIS_ID) values (4010, 4000040, 405), (4011, 4000041, 405), (4012, 4000042, 405)");
		// M4_ITEMS is created with plain JDBC in the db.url2 database rather than through TestDb.
		try (Connection c = DriverManager.getConnection(System.getProperty("db.url2"), System.getProperty("hibernate.connection.username"),
				System.getProperty("hibernate.connection.password")); Statement st = c.createStatement()) {
			// Dropped first, so a rerun against the same database starts from the same five rows.
			st.execute("drop table if exists M4_ITEMS");
			st.execute("create table M4_ITEMS (ID integer primary key, NAME varchar(20), GRP integer)");
			st.execute("insert into M4_ITEMS values (1, 'a', 1), (2, 'b', 1), (3, 'c', 1), (4, 'd', 1), (5, 'e', 2)");
		}
	}

	/**
	 * params come in name, value pairs: ("grp", 1) gives the parameter map {grp=1}.
	 */
	private static SelectMetadata select(String sql, String sqlCount, String connection, Object... params) {
		SelectMetadata sm = new SelectMetadata();
		sm.setSql(sql);
		sm.setSqlCount(sqlCount);
		sm.setDbConnectionName(connection);
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < params.length; i += 2) {
			map.put((String) params[i], params[i + 1]);
		}
		sm.setSqlParameters(map);
		return sm;
	}

	/**
	 * One page with empty sort and filter maps, so rows come back in the query's own order.
	 */
	private static List<Object[]> load(LazyDataModelSQL2Array model, int first, int pageSize) {
		return model.load(first, pageSize, Collections.emptyMap(), Collections.emptyMap());
	}

	@Test
	public void pagesOnSecondUnit() throws Exception {
		LazyDataModelSQL2Array model = new LazyDataModelSQL2Array(select("select ID, NAME from M4_ITEMS where GRP = :grp",
				"select count(*) from M4_ITEMS where GRP = :grp", "m4_page", "grp", 1), "ID");
		// The count with grp=1 sees the four group-1 rows and not the group-2 row.
		assertEquals(4, model.getRowCount());
		List<Object[]> page = load(model, 0, 3);
		assertEquals("[1, a][2, b][3, c]", rows(page));
		// first=3 with pageSize 3 leaves only the fourth row of four.
		page = load(model, 3, 3);
		assertEquals("[4, d]", rows(page));
		// The row key is the ID column's value as a string.
		assertEquals("4", model.getRowKey(page.get(0)));
		assertEquals("d", model.getRowData("4")[1]);
		assertNull(model.getRowData("1")); // only the current page
	}

	/** The order a PrimeFaces DataTable asks for through SortMeta. */
	@Test
	public void sortsAsAsked() throws Exception {
		// No key column is given here.
		LazyDataModelSQL2Array model = new LazyDataModelSQL2Array(select("select ID, NAME from M4_ITEMS",
				"select count(*) from M4_ITEMS", "m4_page"), null);
		// Ascending on ID gives 1 and 2; descending over all five rows gives 5 then 4.
		assertEquals("[1, a][2, b]", rows(model.load(0, 2, sort(SortOrder.ASCENDING), Collections.emptyMap())));
		assertEquals("[5, e][4, d]", rows(model.load(0, 2, sort(SortOrder.DESCENDING), Collections.emptyMap())));
	}

	/**
	 * A single SortMeta, keyed by the same field name it sorts on.
	 */
	private static Map<String, SortMeta> sort(SortOrder order) {
		return Collections.singletonMap("ID", SortMeta.builder().field("ID").order(order).build());
	}

	/** Cachable: the count through "CounterKG", the rows through the metadata's mapping. */
	@Test
	public void cachableWithMappings() throws Exception {
		// With a null connection name the query runs where SYSTEM_CLASSIF_OPIS lives; the count
		// column is aliased CNT.
		SelectMetadata sm = select("select o.ID, m.TEKST, o.ABC_SORT, o.USER_EDITABLE, o.DNAMIC, o.LOGICAL, o.AIS_ID from SYSTEM_CLASSIF_OPIS o"
				+ " inner join SYSCLASSIF_MULTILANG m on m.TEKST_KEY = o.TEKST_KEY and m.LANG = 1 where o.AIS_ID = :ais",
				"select count(*) as CNT from SYSTEM_CLASSIF_OPIS where AIS_ID = :ais", null, "ais", 405);
		sm.setCachable(true);
		sm.setCacheRegion("m4");
		// The mapping makes load return SystemClassifOpis objects instead of Object arrays.
		sm.setResultSetMapping("filterByName");
		// The key column is qualified with the query's alias.
		LazyDataModelSQL2Array model = new LazyDataModelSQL2Array(sm, "o.ID");
		assertEquals(3, model.getRowCount());
		// first=1, pageSize=5: three rows exist, so skipping one leaves two, 4011 then 4012.
		List<?> page = load(model, 1, 5);
		assertEquals(2, page.size());
		assertEquals("Кл 4011", ((SystemClassifOpis) page.get(0)).getTekst());
		assertEquals(Long.valueOf(4012), ((SystemClassifOpis) page.get(1)).getId());
	}

	@Test
	public void missingAndEmptyQueries() throws Exception {
		try {
			// Without a count query the constructor throws DbErrorException.
			new LazyDataModelSQL2Array(select("select ID from M4_ITEMS", null, "m4_page"), null);
			fail();
		} catch (DbErrorException e) {
			// no count query
		}
		// An empty data query still counts all five rows, but load returns an empty list.
		LazyDataModelSQL2Array model = new LazyDataModelSQL2Array(select("", "select count(*) from M4_ITEMS", "m4_page"), null);
		assertEquals(5, model.getRowCount());
		assertTrue(load(model, 0, 10).isEmpty());
	}

	/**
	 * Joins each row's Arrays.toString without separators, for example "[1, a][2, b]".
	 */
	private static String rows(List<Object[]> list) {
		StringBuilder sb = new StringBuilder();
		for (Object[] row : list) {
			sb.append(Arrays.toString(row));
		}
		return sb.toString();
	}
}
