/*
 * Inserts a small set of classifications, a logic list and a setting into the test database,
 * builds one anonymous BaseSystemData over them and checks its lookups: decoding by code, by
 * external code and from an encoded string, filtering by date, hierarchy, ordering, logical
 * classifications that take texts from a source, logic lists, settings, reloads and serialisation
 * of the H2 cache. All tests share the static instance from setUp and the same rows, so what one
 * test changes is seen by the tests that run after it. The opis and item helpers turn each
 * descriptor or item into SQL, deriving ids and text keys from the classification and code.
 */
package com.jaldeza.system;

import static org.junit.Assert.*;

import com.jaldeza.system.db.dto.SyslogicListEntity;
import com.jaldeza.system.db.dto.SystemClassif;
import com.jaldeza.system.db.dto.SystemClassifOpis;
import com.jaldeza.system.exceptions.DbErrorException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The classification cache as an application uses it: one BaseSystemData subclass over rows in
 * PostgreSQL. Ids, codes and text keys of this class: 1000-1999 and 1000000-1999999.
 */
public class BaseSystemDataTest {

	private static BaseSystemData sd;
	/**
	 * Language ids as opis and item insert them: 1 pairs with the bg text, 2 with the en text.
	 */
	private static final Long BG = 1L, EN = 2L;

	@BeforeClass
	public static void setUp() throws Exception {
		TestDb.init();
		List<String> sql = new ArrayList<>();
		// 1001 regions: 1 София > 3 Център, 4 Лозенец; 2 Пловдив; 5 closed in 2010
		opis(sql, 1001, "Области", "Regions", "false", "null");
		// Arguments after the code are parent, previous sibling, level, external code, the two
		// texts, then the validity dates; code 5 is the one 1001 item with an end date.
		item(sql, 1001, 1, 0, 0, 1, "SOF", "София", "Sofia", "2000-01-01", null);
		item(sql, 1001, 2, 0, 1, 1, "PDV", "Пловдив", "Plovdiv", "2000-01-01", null);
		item(sql, 1001, 3, 1, 0, 2, "C", "Център", "Centre", "2000-01-01", null);
		item(sql, 1001, 4, 1, 3, 2, "L", "Лозенец", "Lozenets", "2000-01-01", null);
		item(sql, 1001, 5, 0, 2, 1, "OLD", "Стара", "Old", "2000-01-01", "2010-01-01");
		// 1002 logical over 1001, holding codes 1 and 2 without texts of its own
		opis(sql, 1002, "Големи градове", "Big cities", "false", "1001");
		// opis writes no LOGICAL flag, so a separate update marks 1002 logical; AIS_ID 1999 is the
		// value descriptions() filters on.
		sql.add("update SYSTEM_CLASSIF_OPIS set LOGICAL = true, AIS_ID = 1999 where ID = 1002");
		// Null texts add no SYSCLASSIF_MULTILANG rows, so 1002 has no texts of its own and the
		// tests expect those of 1001.
		item(sql, 1002, 1, 0, 0, 1, null, null, null, "2000-01-01", null);
		item(sql, 1002, 2, 0, 1, 1, null, null, null, "2000-01-01", null);
		// 1003 loaded at start-up
		opis(sql, 1003, "Цветове", "Colours", "true", "null");
		item(sql, 1003, 1, 0, 0, 1, "R", "Червен", "Red", "2000-01-01", null);
		item(sql, 1003, 2, 0, 1, 1, "B", "Син", "Blue", "2000-01-01", null);
		// 1004 with a broken CODE_PREV chain
		opis(sql, 1004, "Счупена", "Broken", "false", "null");
		item(sql, 1004, 1, 0, 0, 1, null, "А", "A", "2000-01-01", null);
		// Code 2 names code 7 as its previous sibling, a code 1004 does not have, which
		// queryAndOrder expects ordering to reject.
		item(sql, 1004, 2, 0, 7, 1, null, "Б", "B", "2000-01-01", null);
		// 1005 vehicles: 1 Сухопътни (DOP_INFO) > 12 Камион; 1006 logical over 1005 without texts
		opis(sql, 1005, "Превозни средства", "Vehicles", "false", "null");
		item(sql, 1005, 1, 0, 0, 1, null, "Сухопътни", "Land", "2000-01-01", null);
		item(sql, 1005, 12, 1, 0, 2, null, "Камион", "Truck", "2000-01-01", null);
		// ID 1501 is the row of classification 1005 code 1, as item computes 1005 * 100 + 1 -
		// 99000.
		sql.add("update SYSTEM_CLASSIF set DOP_INFO = 'земя' where ID = 1501");
		opis(sql, 1006, "Товарни", "Cargo", "false", "1005");
		item(sql, 1006, 1, 0, 0, 1, null, null, null, "2000-01-01", null);
		item(sql, 1006, 12, 1, 0, 2, null, null, null, "2000-01-01", null);
		// 1007 logical over 1001, holding code 5 open although 5 closed in 1001
		opis(sql, 1007, "Закрити", "Closed", "false", "1001");
		// Runs after the 1007 descriptor is inserted, since an update only matches rows that
		// already exist.
		sql.add("update SYSTEM_CLASSIF_OPIS set LOGICAL = true where ID in (1006, 1007)");
		item(sql, 1007, 5, 0, 0, 1, null, null, null, "2000-01-01", null);
		// list 1001: region -> colours
		sql.add("insert into SYSLOGIC_LIST_OPIS (ID, TEKST_KEY, CODE_CLASSIF_VOD, CODE_CLASSIF_POD) values (1001, 1001001, 1001, 1003)");
		sql.add("insert into SYSLOGIC_LIST_MULTILANG values (1001001, 1, 'Цветове на области', null)");
		sql.add("insert into SYSLOGIC_LIST (ID, CODE_LIST, CODE_VOD, CODE_POD, DATE_OT) values (1001, 1001, 1, 1, date '2000-01-01')");
		sql.add("insert into SYSLOGIC_LIST (ID, CODE_LIST, CODE_VOD, CODE_POD, DATE_OT) values (1002, 1001, 1, 2, date '2000-01-01')");
		// The database setting read by settings(); test.file.setting has no row here.
		sql.add("insert into SYSTEM_OPTION (ID, OPTION_LABEL, OPTION_VALUE) values (1001, 'test.db.setting', 'from db')");
		TestDb.exec(sql.toArray(new String[0]));
		sd = new BaseSystemData() {
			private static final long serialVersionUID = 1L;
		};
		// The H2 cache is one per JVM: when an earlier test class built it, construction read
		// nothing, as for a second instance in an application, and a reset reads these rows.
		if (sd.getOpisClassif(1001L) == null) {
			sd.reset();
		}
	}

	/**
	 * Inserts a descriptor with text key 1000000 + id and both texts; startup and source are
	 * spliced into the SQL as written, so callers pass the literals true or false and null or a
	 * source id.
	 */
	private static void opis(List<String> sql, int id, String bg, String en, String startup, String source) {
		sql.add("insert into SYSTEM_CLASSIF_OPIS (ID, TEKST_KEY, CACHE_STARTUP, LOGICAL_SOURCE_ID) values (" + id + ", "
				+ (1000000 + id) + ", " + startup + ", " + source + ")");
		sql.add("insert into SYSCLASSIF_MULTILANG values (" + (1000000 + id) + ", 1, '" + bg + "', null), (" + (1000000 + id)
				+ ", 2, '" + en + "', null)");
	}

	/**
	 * Inserts one item with row ID classif * 100 + code - 99000 and text key 1000000 + classif *
	 * 100 + code, so 1003 code 1 gets ID 1301 and key 1100301, the values reloadAndSynchronizer
	 * updates.
	 */
	private static void item(List<String> sql, int classif, int code, int parent, int prev, int level, String ext, String bg,
			String en, String from, String to) {
		int key = 1000000 + classif * 100 + code;
		sql.add("insert into SYSTEM_CLASSIF (ID, CODE, CODE_CLASSIF, CODE_PARENT, CODE_PREV, LEVEL_NUMBER, CODE_EXT, DATE_OT, DATE_DO,"
				+ " TEKST_KEY, DATE_REG) values (" + (classif * 100 + code - 99000) + ", " + code + ", " + classif + ", " + parent
				+ ", " + prev + ", " + level + ", " + (ext == null ? "null" : "'" + ext + "'") + ", date '" + from + "', "
				+ (to == null ? "null" : "date '" + to + "'") + ", " + key + ", timestamp '2020-01-01 00:00:00')");
		if (bg != null) {
			sql.add("insert into SYSCLASSIF_MULTILANG values (" + key + ", 1, '" + bg + "', null), (" + key + ", 2, '" + en + "', null)");
		}
	}

	/**
	 * Parses to midnight in the default time zone.
	 */
	private static Date date(String s) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd").parse(s);
	}

	private static List<Long> codes(List<SystemClassif> items) {
		List<Long> codes = new ArrayList<>();
		for (SystemClassif i : items) {
			codes.add(i.getCode());
		}
		return codes;
	}

	@Test
	public void getSysClassificationByDateAndLanguage() throws Exception {
		// A null date leaves out code 5, whose end has passed, giving four of five items; a day
		// inside its validity counts all five.
		assertEquals(4, sd.getSysClassification(1001, null, BG, null).size());
		List<SystemClassif> in2005 = sd.getSysClassification(1001, date("2005-06-01"), EN, null);
		assertEquals(5, in2005.size());
		assertTrue(codes(in2005).contains(5L));
		// An unknown classification gives an empty list, not an exception.
		assertTrue(sd.getSysClassification(1999, null, BG, null).isEmpty());
	}

	@Test
	public void decodeItemByCodeAndString() throws Exception {
		assertEquals("Пловдив", sd.decodeItem(1001L, 2L, BG, null, null));
		assertEquals("Plovdiv", sd.decodeItem(1001L, 2L, EN, null, null));
		assertNull(sd.decodeItem(1001L, null, BG, null, null));
		assertNull(sd.decodeItem(1999L, 1L, BG, null, null));
		// The string form is C<classification>,<code>,<date>,<INT or EXT>; EXT looks the code up
		// as an external code and NULL passes no date.
		assertEquals("Стара", sd.decodeItem("C1001,5,01.01.2005,INT", BG));
		assertEquals("Sofia", sd.decodeItem("C1001,SOF,NULL,EXT", EN));
		assertEquals("", sd.decodeItem(" ", BG));
		assertEquals("", sd.decodeItem("C1001,,NULL,INT", BG));
		// The expected messages differ by case: (1) for a single field, (2) for three fields, (3)
		// for a date that does not parse.
		assertEquals("Parse error (1)", sd.decodeItem("C1001", BG));
		assertEquals("Parse error (2)", sd.decodeItem("C1001,5,01.01.2005", BG));
		assertEquals("Parse error (3)", sd.decodeItem("C1001,5,32.13.x,INT", BG));
	}

	@Test
	public void decodeFullAndByExtCode() throws Exception {
		SystemClassif centre = sd.decodeItemFull(1001L, 3L, BG, null, null);
		assertEquals("Център", centre.getTekst());
		assertEquals(1L, centre.getCodeParent());
		assertEquals("C", centre.getCodeExt());
		assertEquals("Lozenets", sd.decodeByExtCode(1001L, "L", EN, null, null));
		assertNull(sd.decodeByExtCode(1999L, "L", EN, null, null));
	}

	@Test
	public void logicalClassificationDecodesThroughItsSource() throws Exception {
		assertEquals("Пловдив", sd.decodeItem(1002L, 2L, BG, null, null));
		SystemClassif sofia = sd.decodeItemFull(1002L, 1L, EN, null, null);
		// The item keeps the logical classification's id while its text comes from 1001.
		assertEquals(1002L, sofia.getCodeClassif());
		assertEquals("Sofia", sofia.getTekst());
		assertEquals("Пловдив", sd.decodeByExtCode(1002L, "PDV", BG, null, null));
		List<SystemClassif> items = sd.getSysClassification(1002, null, BG, null);
		assertEquals(2, items.size());
		assertEquals("София", items.get(0).getTekst());
		assertEquals(2, sd.getFullClassification(1002, BG, null).size());
	}

	@Test
	public void logicalItemNotValidOnTheDateIsNull() throws Exception {
		assertNull(sd.decodeItemFull(1002L, 1L, BG, date("1999-01-01"), null));
		// 1007 holds code 5 as open, but the result follows 1001, where code 5 is closed.
		assertNull(sd.decodeItemFull(1007L, 5L, BG, null, null));
		assertTrue(sd.getParents(1007, 5, null, BG, null).isEmpty());
	}

	@Test
	public void hierarchy() throws Exception {
		// The item comes first, then its ancestors up to the top level; an unknown code gives an
		// empty list.
		assertEquals(java.util.Arrays.asList(4L, 1L), codes(sd.getParents(1001, 4, null, BG, null)));
		assertTrue(sd.getParents(1001, 99, null, BG, null).isEmpty());
		List<Long> children = codes(sd.getChildren(1001, 1, null, BG, null));
		assertTrue(children.containsAll(java.util.Arrays.asList(3L, 4L)));
		assertEquals(2, children.size());
		// Next-level children come in CODE_PREV order: 3 starts the chain and 4 follows it.
		assertEquals(java.util.Arrays.asList(3L, 4L), codes(sd.getChildrenOnNextLevel(1001, 1, null, BG, null)));
		// Unlike getSysClassification with a null date, the full classification keeps the closed
		// code 5.
		assertEquals(5, sd.getFullClassification(1001, BG, null).size());
		assertTrue(sd.getFullClassification(1999, BG, null).isEmpty());
	}

	@Test
	public void logicalHierarchyAndDopInfo() throws Exception {
		// Texts of the logical 1006 come from 1005, the item first and then its parent.
		List<SystemClassif> parents = sd.getParents(1006, 12, null, BG, null);
		assertEquals(java.util.Arrays.asList("Камион", "Сухопътни"),
				java.util.Arrays.asList(parents.get(0).getTekst(), parents.get(1).getTekst()));
		List<SystemClassif> next = sd.getChildrenOnNextLevel(1006, 1, null, BG, null);
		assertEquals(1, next.size());
		assertEquals("Камион", next.get(0).getTekst());
		// Reads the DOP_INFO set on row 1501; a code that does not exist gives null.
		assertEquals("земя", sd.decodeItemDopInfo(1005, 1, 1, null));
		assertNull(sd.decodeItemDopInfo(1005, 99, 1, null));
	}

	@Test
	public void queryAndOrder() throws Exception {
		// The search matches part of a text regardless of case; on 1002, which has no texts of its
		// own, it finds nothing.
		assertEquals(java.util.Arrays.asList(4L), codes(sd.queryClassification(1001L, "лоз", null, BG)));
		assertTrue(sd.queryClassification(1002L, "соф", null, BG).isEmpty());
		Map<Long, SystemClassif> pored = sd.getSysClassificationPored(1001, null, BG, null);
		// Pored counts along the CODE_PREV chain from 0, so each item gets a higher value than the
		// one it follows.
		assertEquals(Long.valueOf(0), pored.get(1L).getPored());
		assertTrue(pored.get(2L).getPored() > pored.get(1L).getPored());
		assertTrue(pored.get(4L).getPored() > pored.get(3L).getPored());
		try {
			// Code 2 of 1004 follows a code that is not there, so the chain cannot be walked and
			// the error names the classification.
			sd.getSysClassificationPored(1004, null, BG, null);
			fail("broken CODE_PREV chain");
		} catch (DbErrorException e) {
			assertTrue(e.getMessage().contains("1004"));
		}
	}

	@Test
	public void descriptions() throws Exception {
		boolean found = false;
		for (SystemClassifOpis o : sd.getAllClassifications(EN)) {
			// The loop finds 1002 wherever it falls among all descriptors.
			if (o.getId() == 1002L) {
				found = true;
				assertEquals("Big cities", o.getTekst());
				assertEquals(Long.valueOf(1001), o.getLogicalSourceId());
				assertTrue(o.isLogical());
			}
		}
		assertTrue(found);
		// Only 1002 carries AIS_ID 1999, so it leads the filtered list; no row here has AIS_ID
		// 1998, so that list is shorter than the full one.
		List<SystemClassifOpis> ais = sd.getAllClassifications(BG, 1999L);
		assertEquals(1002L, ais.get(0).getId().longValue());
		assertTrue(sd.getAllClassifications(BG, 1998L).size() < sd.getAllClassifications(BG).size());
		assertEquals("Regions", sd.getNameClassification(1001L, EN));
		// An unknown id gives a fixed message, not null.
		assertEquals("Ненамерена класификация!", sd.getNameClassification(1999L, EN));
		assertTrue(sd.getOpisClassif(1003L).isCacheStartup());
		assertNull(sd.getOpisClassif(1999L));
	}

	@Test
	public void startupClassificationIsCachedAtConstruction() throws Exception {
		// h2dc is reached directly, as the test shares its package; 1003 is the one descriptor
		// here with CACHE_STARTUP true.
		assertTrue(sd.h2dc.isClassifLoaded(1003L, BG));
	}

	@Test
	public void settings() throws Exception {
		assertEquals("from db", sd.getSettingsValue("test.db.setting"));
		// test.file.setting has no table row yet still has a value; a missing label gives an empty
		// string and a null label null.
		assertEquals("from file", sd.getSettingsValue("test.file.setting"));
		assertEquals("", sd.getSettingsValue("test.missing"));
		assertNull(sd.getSettingsValue(null));
		// A new instance is built after the row is inserted, and the padded value ' 7 ' must come
		// out as 7.
		TestDb.exec("insert into SYSTEM_OPTION (ID, OPTION_LABEL, OPTION_VALUE) values (1002, 'system.model.id', ' 7 ')");
		try {
			new BaseSystemData() {
				private static final long serialVersionUID = 1L;
			};
			assertEquals(Long.valueOf(7), SysConstants.SYSTEM_MODEL_ID);
		} finally {
			// Deleted in finally so the row reaches no instance built later.
			TestDb.exec("delete from SYSTEM_OPTION where ID = 1002");
		}
	}

	@Test
	public void logicLists() throws Exception {
		List<SystemClassif> pods = sd.getLogicList(1001, 1, null, BG, null);
		// Син comes before Червен although Червен has code 1, so the result is not in code order.
		assertEquals(java.util.Arrays.asList("Син", "Червен"), java.util.Arrays.asList(pods.get(0).getTekst(), pods.get(1).getTekst()));
		assertTrue(sd.getLogicList(1001, 2, null, BG, null).isEmpty());
		assertTrue(sd.matchLogicListItems(1001, 1, 2, null));
		assertFalse(sd.matchLogicListItems(1001, 2, 2, null));
		// Both list rows start at their DATE_OT, so a day before it matches nothing.
		assertFalse(sd.matchLogicListItems(1001, 1, 2, date("1999-01-01")));
		ArrayList<SyslogicListEntity> all = sd.getFullList(1001);
		assertEquals(2, all.size());
		assertEquals(Long.valueOf(1003), all.get(0).getCodeClassifPod());
		ArrayList<String> ext = sd.getExtPodCodes(1001L, 1L);
		// The external codes of the colours paired with region 1.
		assertTrue(ext.size() == 2 && ext.containsAll(java.util.Arrays.asList("R", "B")));
		assertTrue(sd.getExtPodCodes(1001L, 2L).isEmpty());
		assertEquals("Цветове на области", sd.getNameList(1001L, BG));
		assertEquals("Ненамерен списък!", sd.getNameList(1999L, BG));
		boolean found = false;
		for (com.jaldeza.system.db.dto.SyslogicListOpisEntity l : sd.getAllLists(BG)) {
			found |= l.getId() == 1001L && l.getCodeClassifVod() == 1001L;
		}
		assertTrue(found);
	}

	@Test
	public void reloadAndSynchronizer() throws Exception {
		assertEquals("Червен", sd.decodeItem(1003L, 1L, BG, null, null));
		TestDb.exec("update SYSCLASSIF_MULTILANG set TEKST = 'Алено' where TEKST_KEY = 1100301 and LANG = 1",
				"update SYSTEM_CLASSIF set DATE_LAST_MOD = now() where ID = 1301");
		// The cache keeps answering with the old text until reloadClassif reads the classification
		// again.
		assertEquals("Червен", sd.decodeItem(1003L, 1L, BG, null, null));
		sd.reloadClassif(1003L);
		assertEquals("Алено", sd.decodeItem(1003L, 1L, BG, null, null));

		// DATE_LAST_MOD is set a minute ahead so the change is later than the reload above; the
		// probe's run() then brings the new text into the cache.
		TestDb.exec("update SYSCLASSIF_MULTILANG set TEKST = 'Пурпурен' where TEKST_KEY = 1100301 and LANG = 1",
				"update SYSTEM_CLASSIF set DATE_LAST_MOD = now() + interval '1 minute' where ID = 1301");
		new SystemDataSynchronizerProbe(sd).run();
		assertEquals("Пурпурен", sd.decodeItem(1003L, 1L, BG, null, null));

		// Region 2 gains colour 2 in the table, but the cached list shows it only after
		// reloadList.
		TestDb.exec("insert into SYSLOGIC_LIST (ID, CODE_LIST, CODE_VOD, CODE_POD, DATE_OT) values (1003, 1001, 2, 2, date '2000-01-01')");
		assertFalse(sd.matchLogicListItems(1001, 2, 2, null));
		sd.reloadList(1001L);
		assertTrue(sd.matchLogicListItems(1001, 2, 2, null));

		// Puts back the original text; reset rebuilds the cache and loads 1003 again at once, as
		// isClassifLoaded checks.
		TestDb.exec("update SYSCLASSIF_MULTILANG set TEKST = 'Червен' where TEKST_KEY = 1100301 and LANG = 1");
		sd.reset();
		assertEquals("Червен", sd.decodeItem(1003L, 1L, BG, null, null));
		assertTrue(sd.h2dc.isClassifLoaded(1003L, BG));
	}

	@Test
	public void cacheSerialisesAfterAQuery() throws Exception {
		assertEquals("Пловдив", sd.decodeItem(1001L, 2L, BG, null, null));
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		// Round-trips the cache through Java serialisation after a lookup; the copy must still
		// decode.
		new java.io.ObjectOutputStream(bytes).writeObject(sd.h2dc);
		H2DataContainer copy = (H2DataContainer) new java.io.ObjectInputStream(
				new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("Пловдив", copy.decode(1001L, 2L, BG, new Date()));
	}

	@Test
	public void h2ErrorMakesLookupsThrow() throws Exception {
		BaseSystemData broken = new BaseSystemData() {
			private static final long serialVersionUID = 1L;
			{
				// An instance initializer runs after the BaseSystemData constructor, so the flag
				// holds for the lookups below.
				hasH2Error = true;
			}
		};
		try {
			broken.getSysClassification(1001, null, BG, null);
			fail();
		} catch (DbErrorException e) {
			assertEquals("H2 database not found !", e.getMessage());
		}
		try {
			broken.decodeItem(1001L, 1L, BG, null, null);
			fail();
		} catch (DbErrorException e) {
			assertEquals("H2 database not found !", e.getMessage());
		}
	}

	/** The synchronizer without its schedule: run() is what the scheduler calls. */
	static class SystemDataSynchronizerProbe extends SystemDataSynchronizer {
		SystemDataSynchronizerProbe(BaseSystemData sd) {
			super(sd, 3600L);
			// Stopped at once, so the schedule built with a 3600 interval never runs and the test
			// calls run() itself.
			stopIt();
		}
	}
}
