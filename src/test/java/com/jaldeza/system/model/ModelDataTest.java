/*
 * Checks ModelData, the lookup layer over the MODEL_* tables, against rows inserted once in setUp.
 * AIS 400 has two tables joined by DOC_ID, three objects and five attributes. AIS 403 is the
 * type-2 integrator, and AIS 404 has no objects. Lookups go by code, global code, sysname or
 * column name, each with a language and an AIS id. Unknown codes decode to a text carrying the
 * code in parentheses. All tests share md, and resetAndBrokenH2 changes one text in the database,
 * so the expected texts depend on test order.
 */
package com.jaldeza.system.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaldeza.system.BaseSystemData;
import com.jaldeza.system.SysConstants;
import com.jaldeza.system.TestDb;
import com.jaldeza.system.exceptions.DbErrorException;
import com.jaldeza.system.exceptions.InvalidParameterException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** ModelData over MODEL_* rows with AIS ids 400, 403, 404 (ids 400-499, texts 4000xxx). */
public class ModelDataTest {

	private static ModelData md;

	@BeforeClass
	public static void setUp() throws Exception {
		TestDb.init();
		// Only object 431 has a language-2 text. Everything else is in language 1 only.
		TestDb.exec("insert into MODEL_MULTILANG (TEKST_KEY, LANG, TEKST) values (4000001, 1, 'АИС'), (4000011, 1, 'Документ'),"
				+ " (4000011, 2, 'Document'), (4000012, 1, 'Ред'), (4000013, 1, 'Скрит'), (4000021, 1, 'Номер'), (4000022, 1, 'Вид'),"
				+ " (4000023, 1, 'Стар'), (4000024, 1, 'Към документ'), (4000025, 1, 'Количество')",
				"insert into MODEL_AIS (AIS_ID, SYSNAME, AIS_TYPE, DYN_CODE_CLASSIF, DB_NAME, TEKST_KEY) values"
						+ " (400, 'm4', 1, 4001, 'm4_main', 4000001), (403, 'm4int', 2, null, 'm4_int', 4000001), (404, 'm4b', 1, null, 'm4_b', 4000001)",
				"insert into MODEL_TABLES values (410, 400, 'DOC', 'DOC_ID', 'DATE_OT', 'DATE_DO', null), (411, 400, 'DOC_ITEM', 'ITEM_ID', null, null, 'LANG')",
				"insert into MODEL_TABLE_JOINS values (420, 411, 'DOC_ID', 410, 'DOC_ID')",
				"insert into MODEL_OBJECTS (OBJECT_ID, CODE, OBJECT_TYPE, SYSNAME, TEKST_KEY, SORT_NO, AIS_ID, TABLE_ID, CODE_GLOBAL) values"
						+ " (430, 431, 1, 'doc', 4000011, 1, 400, 410, 432), (433, 434, 3, 'item', 4000012, 2, 400, 411, null),"
						+ " (435, 436, 2, 'hidden', 4000013, 3, 400, null, null)",
				"insert into SYSCLASSIF_MULTILANG (TEKST_KEY, LANG, TEKST) values (4000030, 1, 'Вид 4002')",
				"insert into SYSTEM_CLASSIF_OPIS (ID, TEKST_KEY, LOGICAL, LOGICAL_SOURCE_ID) values (4002, 4000030, true, 4003)",
				"insert into MODEL_ATTRIBUTES (ATTR_ID, OBJECT_ID, CODE, ATTR_TYPE, SYSNAME, TEKST_KEY, CODE_CLASSIF, ACTIVE, ATTR_OBJECT, SORT_NO,"
						+ " TABLE_ID, COLUMN_NAME, CODE_GLOBAL) values (440, 430, 441, 1, 'num', 4000021, 4001, true, null, 1, 410, 'NUM', 442),"
						+ " (442, 430, 443, 2, 'kind', 4000022, 4002, true, null, 2, 410, 'KIND', null),"
						+ " (444, 430, 445, 1, 'old', 4000023, null, false, null, 3, null, null, null),"
						+ " (446, 433, 447, 3, 'doc_ref', 4000024, null, true, 431, 1, 411, 'DOC_ID', null),"
						+ " (448, 433, 449, 1, 'qty', 4000025, null, true, null, 2, 411, 'QTY', null)");
		// The model comes from a BaseSystemData instance and is kept for all tests.
		md = new BaseSystemData() {
			private static final long serialVersionUID = 1L;
		}.getModel();
	}

	/** Objects, attributes, tables and joins as loaded from PostgreSQL into H2. */
	@Test
	public void lookups() throws Exception {
		assertEquals("Документ", md.decodeObject(431, 1, 400L));
		assertEquals("Document", md.decodeObject(431, 2, 400L));
		assertEquals("Номер", md.decodeAttribute(441, 1, 400L));
		// An unknown attribute code, or a known object under an AIS that lacks it, gives a text
		// with the code in parentheses.
		assertTrue(md.decodeAttribute(499, 1, 400L).contains("(499)"));
		assertTrue(md.decodeObject(431, 1, 404L).contains("(431)"));

		SystemObject doc = md.getObject(431, 1, 400L);
		assertEquals(430, doc.getObjectId());
		assertEquals("DOC", doc.getTableName());
		assertEquals("DOC_ID", doc.getPkColName());
		// Name lookup ignores surrounding spaces and case: ' DOC ' finds object 431, whose sysname
		// is doc and whose table is DOC.
		assertEquals(431, md.getObject(" DOC ", 1, 400L).getCode());
		assertEquals(431, md.getObjectByGlobalCode(432, 1, 400L).getCode());
		assertNull(md.getObject("doc", 1, 404L));

		SystemAttribute num = md.getAttribute(441, 1, 400L);
		assertEquals("NUM", num.getColumnName());
		assertEquals(431, num.getCodeObject());
		assertEquals(Integer.valueOf(4001), num.getCodeDecode()); // no logical source: the classification itself
		// KIND is found by column name within doc, and decodes through the logical source 4003.
		assertEquals(Integer.valueOf(4003), md.getAttribute("KIND", "doc", 1, 400L).getCodeDecode());
		assertNull(md.getAttribute("kind", "item", 1, 400L));
		assertEquals(441, md.getAttributeByGlobalCode(442, 1, 400L).getCode());
		// The count of 3 includes the inactive attribute old.
		assertEquals(3, md.getObjectAttributes(431, 1, 400L).size());
		assertEquals(2, md.getObjectAttributes("item", 1, 400L).size());
		assertTrue(md.getObjectAttributes("none", 1, 400L).isEmpty());
		List<String> sysnames = md.getAttributeSysnames("doc", 1, 400L);
		Collections.sort(sysnames);
		// The expected names are num and kind from doc plus qty from item. The inactive old and
		// the reference doc_ref are left out.
		assertEquals(Arrays.asList("kind", "num", "qty"), sysnames);

		SystemTable table = md.getTable("doc_item", 400L);
		assertEquals("ITEM_ID", table.getPkColName());
		assertEquals("LANG", table.getLangColName());
		List<SystemTableJoin> joins = md.getTableJoins(400L);
		assertEquals(1, joins.size());
		assertEquals("DOC_ITEM.DOC_ID=DOC.DOC_ID", joins.get(0).getTableName() + "." + joins.get(0).getJoinColumn() + "="
				+ joins.get(0).getRelTableName() + "." + joins.get(0).getRelJoinColumn());

		assertEquals("m4_main", md.getConnectionName(400L));
		assertEquals(Long.valueOf(4001), md.findAisDynamicCodeClassif(400L));
		assertNull(md.findAisDynamicCodeClassif(404L));
		// The integrator is expected to be the AIS with AIS_TYPE 2, which is 403 here.
		assertEquals(2, TestDb.value("select AIS_TYPE from MODEL_AIS where AIS_ID = " + md.getIntegratorId()));
		assertFalse(md.isSingleAisMode());

		// A null AIS id is resolved through this static, so it is set to 400 for one call and
		// restored in finally for the other tests.
		Long saved = SysConstants.SYSTEM_MODEL_ID;
		SysConstants.SYSTEM_MODEL_ID = 400L;
		try {
			assertEquals("Ред", md.decodeObject(434, 1, null)); // no AIS id: the system model
		} finally {
			SysConstants.SYSTEM_MODEL_ID = saved;
		}
	}

	/** Lists for the screens: active attributes, related attributes, objects of a type. */
	@Test
	public void lists() throws Exception {
		List<Object[]> own = md.listAttributes(431, 1, 400L, null, false);
		// Only the active attributes of doc, in sort order. Each row reads code, text, type,
		// reference flag, object code, object text, classification.
		assertEquals("[441, Номер, 1, false, null, null, 4001][443, Вид, 2, false, null, null, 4002]", rows(own));
		List<Object[]> related = md.listAttributes(431, 1, 400L, 441L, true);
		// Excluding 441 drops num. The reference doc_ref from item is added, pointing at object
		// 434.
		assertEquals("[443, Вид, 2, false, null, null, 4002][447, Към документ, 3, true, 434, Ред, null]", rows(related));
		assertEquals("[447, Към документ, 3, true, 431, Документ, 0]", rows(md.listAttributes(434, 1, 400L, 449L, false)));

		assertEquals("[431, Документ, 1, true, 431][434, Ред, 3, true, 434]", rows(md.listObjects(1, 400L, null)));
		// Type 2 selects only the hidden object, while a null type lists doc and item.
		assertEquals("[436, Скрит, 2, true, 436]", rows(md.listObjects(1, 400L, 2L)));

		List<String> tables = new ArrayList<>();
		for (Object[] row : md.selectModelData(ModelData.MODEL_TABLES, 1L, null)) {
			// The first column is the AIS id. Filtering on 400 keeps rows from the schema or other
			// tests out.
			if (Integer.valueOf(400).equals(row[0])) {
				tables.add(row[1] + "/" + row[2]);
			}
		}
		Collections.sort(tables);
		assertEquals(Arrays.asList("DOC/DOC_ID", "DOC_ITEM/ITEM_ID"), tables);
		try {
			// A table outside the model set is refused with InvalidParameterException.
			md.selectModelData("SYSTEM_OPTION", 1L, null);
			fail();
		} catch (InvalidParameterException e) {
			// only the five model tables
		}
	}

	/** reset reloads the model from the database; a ModelData without its H2 tables refuses. */
	@Test
	public void resetAndBrokenH2() throws Exception {
		assertEquals("Стар", md.decodeAttribute(445, 1, 400L));
		// The database change shows only after reset reloads the model.
		TestDb.exec("update MODEL_MULTILANG set TEKST = 'Стар 2' where TEKST_KEY = 4000023");
		md.reset();
		assertEquals("Стар 2", md.decodeAttribute(445, 1, 400L));
		assertEquals("Документ", md.decodeObject(431, 1, 400L));

		try {
			// With null the H2 tables cannot be built, and the first lookup throws
			// DbErrorException.
			new ModelData(null).getObject(431, 1, 400L);
			fail();
		} catch (DbErrorException e) {
			// the H2 tables could not be created
		}
	}

	private static String rows(List<Object[]> list) {
		StringBuilder sb = new StringBuilder();
		for (Object[] row : list) {
			// Rows are joined with no separator, which the expected strings above match.
			sb.append(Arrays.toString(row));
		}
		return sb.toString();
	}
}
