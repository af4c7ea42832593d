/*
 * Inserts the rows the builders of dynamic classifications read, a descriptor per builder, and
 * starts a local Classifications service serving rows from a CSV file; each test then reads the
 * dynamic classifications through one shared BaseSystemData and compares their items with expected
 * strings. items renders each item as level/parent/prev/text codeExt keyed by code, so one
 * assertion pins an item's tree position and its text together. Rows go in through the helpers
 * opis, item, object, attr and ins over a single JDBC connection that stays open until tearDown
 * stops the service and closes it.
 */
package com.jaldeza.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaldeza.stubs.ClassificationsService;
import com.jaldeza.system.db.dto.SystemClassif;
import com.jaldeza.system.exceptions.DbErrorException;
import com.jaldeza.system.utils.SearchUtils;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.ws.Endpoint;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SysClassifAdapter's builders, each reached through BaseSystemData with a descriptor whose DNAMIC
 * is true and whose DYNAMIC_METHOD names it; the web-service builder against the stand-in
 * Classifications service.
 */
public class DynamicClassifTest {

	/**
	 * Taken once, so every test in the run asks for the same day.
	 */
	private static final Date TODAY = new Date();
	private static Connection con;
	private static Endpoint service;
	private static BaseSystemData sd;

	@BeforeClass
	public static void setUp() throws Exception {
		TestDb.init();
		con = TestDb.connect();
		int port = freePort();
		// The port comes from freePort; the service answers getNomenclature from the rows of the
		// CSV file.
		service = ClassificationsService.start(port, Paths.get("stubs/data/nomenclatures.csv"));
		ins("SYSTEM_OPTION", 3001, "dynamic.ws.url", "http://127.0.0.1:" + port + "/Classifications");
		// A second free port on which nothing is started, so a builder naming dynamic.ws.down
		// reaches no service.
		ins("SYSTEM_OPTION", 3002, "dynamic.ws.down", "http://127.0.0.1:" + freePort() + "/Classifications");

		// static classifications the builders read
		opis(2, null);
		opis(3, null);
		opis(10091, null);
		opis(10024, null);
		opis(10146, null);
		// Items of 2 and 3 give the type words in model texts: object type 1 reads Обект,
		// attribute types 1 and 2 Текст and Връзка; 10091, 10024 and 10146 give the Централни and
		// Областни top nodes of the three subject trees, with code 9 following 3001 in each.
		item(3001, 2, 1, 0, 0, 1, "Обект");
		item(3002, 3, 1, 0, 0, 1, "Текст");
		item(3003, 3, 2, 0, 1, 1, "Връзка");
		item(3004, 10091, 3001, 0, 0, 1, "Централни");
		item(3005, 10091, 9, 0, 3001, 1, "Областни");
		item(3006, 10024, 3001, 0, 0, 1, "Централни ПДОИ");
		item(3007, 10024, 9, 0, 3001, 1, "Областни ПДОИ");
		item(3008, 10146, 3001, 0, 0, 1, "Централни ЕУ");
		item(3009, 10146, 9, 0, 3001, 1, "Областни ЕУ");

		// the dynamic ones
		opis(10025, "createAdmRegisterNivaPDoi");
		// The builder at index i serves classification 3001 + i: 3001 users, 3004 job subjects,
		// 3008 jobs, 3009 EKATTE, 3010 to 3014 the web-service form option;nomenclature;toLevel,
		// and 3015 a name no builder has.
		String[] methods = { "buildClassUsers", "buildModelList", "buildInfoModelClassif", "createAdmRegisterNivaPJobs",
				"createAdmRegisterNivaFullPDoi", "createSubjectsDAEU", "createFlatAdmStr", "createJobsClassif", "createEKATTE",
				"dynamic.ws.url;regions", "dynamic.ws.url;regions;1", "dynamic.ws.url; regions ;abc", "dynamic.ws.url;nothing",
				"dynamic.ws.down;regions", "noSuchBuilder" };
		for (int i = 0; i < methods.length; i++) {
			opis(3001 + i, methods[i]);
		}

		ins("ADM_USERS", 3001, "dyn3001a", "Иван Петров");
		// A user with a username only, to show the plain username text.
		ins("ADM_USERS(USER_ID, USERNAME)", 3002, "dyn3001b");

		ins("MODEL_MULTILANG(TEKST_KEY, LANG, TEKST)", 3000300, 1, "Модел");
		ins("MODEL_MULTILANG(TEKST_KEY, LANG, TEKST)", 3000301, 1, "Модел за класификация");
		ins("MODEL_AIS(AIS_ID, SYSNAME, AIS_TYPE, DB_NAME, TEKST_KEY)", 300, "dynais", 1, "dyndb", 3000300);
		// Only AIS 301 names 3003 in DYN_CODE_CLASSIF, so its objects and attributes make up
		// classification 3003; AIS 300 is the one the model list expects.
		ins("MODEL_AIS(AIS_ID, SYSNAME, AIS_TYPE, DYN_CODE_CLASSIF, DB_NAME, TEKST_KEY)", 301, "dynais2", 2, 3003, "dyndb2", 3000301);
		// Object 300 has code 301 and object 301 code 302; items are keyed by code, so the
		// expectations use 301 and 302.
		object(300, 301, "doc", "Документ", 1);
		object(301, 302, "person", "Лице", 2);
		attr(300, 300, 311, 1, "num", "Номер", null);
		// Attribute 312 points to object code 302, whose text Лице the expected item text carries.
		attr(301, 300, 312, 2, "author", "Автор", 302);

		// One region, one municipality and one settlement; no row names another's id, only the
		// codes DYN and DYN01 join them.
		ins("EKATTE_OBLASTI", 3001, "DYN", "Динско");
		ins("EKATTE_OBSTINI", 3011, "DYN01", "Динка");
		ins("EKATTE_ATT", 3021, "DYN01", "Динково", "с.");

		// 3001 stays open while 3002 closes before 3003 opens, so different days see different
		// sets of subjects.
		ins("JOBS_ADMINISTRATION(ID, SUBJECT_NAME, ADM_LEVEL, DATE_FROM)", 3001, "Министерство", 3001, d("2020-01-01"));
		ins("JOBS_ADMINISTRATION(ID, SUBJECT_NAME, ADM_LEVEL, DATE_FROM, DATE_TO, REGION)", 3002, "Управа", 9, d("2020-01-01"), d("2021-01-01"), 3001);
		ins("JOBS_ADMINISTRATION(ID, SUBJECT_NAME, ADM_LEVEL, DATE_FROM)", 3003, "Нова агенция", 3001, d("2022-01-01"));
		ins("PDOI_RESPONSE_SUBJECT(ID, SUBJECT_NAME, ADM_LEVEL, DATE_FROM)", 3001, "Министерство ПДОИ", 3001, d("2020-01-01"));
		// 3002 ends far ahead, so it still counts as open; 3003 closed long ago and is expected
		// only in the full build.
		ins("PDOI_RESPONSE_SUBJECT(ID, SUBJECT_NAME, ADM_LEVEL, DATE_FROM, DATE_TO, REGION)", 3002, "Управа ПДОИ", 9, d("2020-01-01"), d("2999-01-01"), 3001);
		ins("PDOI_RESPONSE_SUBJECT(ID, SUBJECT_NAME, ADM_LEVEL, DATE_FROM, DATE_TO)", 3003, "Закрит ПДОИ", 3001, d("2010-01-01"), d("2015-01-01"));
		ins("DEV_EGOV_RESPONSE_SUBJECT(ID, SUBJECT_NAME, ADM_LEVEL, DATE_FROM)", 3001, "Министерство ЕУ", 3001, d("2020-01-01"));
		ins("DEV_EGOV_RESPONSE_SUBJECT(ID, SUBJECT_NAME, ADM_LEVEL, DATE_FROM, REGION)", 3002, "Управа ЕУ", 9, d("2020-01-01"), 3001);
		// the id of the 10146 item 3008
		ins("DEV_EGOV_RESPONSE_SUBJECT(ID, SUBJECT_NAME, ADM_LEVEL)", 3008, "Нова агенция ЕУ", 3001);
		ins("JOBS_ADMINISTRATION_STRUCTURES(ID, STR_NAME, DATE_FROM)", 3001, "Дирекция", d("2020-01-01"));
		ins("JOBS_ADMINISTRATION_STRUCTURES(ID, STR_NAME, DATE_FROM, DATE_TO)", 3002, "Стар отдел", d("2010-01-01"), d("2015-01-01"));
		// Job 3001 has a line break in its name and an end date; both jobs share parent 3100,
		// whose item takes its text from LEVEL_NAME.
		ins("JOBS_JOBS(ID, JOB_NAME, PARENT_ID, LEVEL_NAME, DATE_FROM, DATE_TO)", 3001, "Експерт\r\n А", 3100, "Служители", d("2020-01-01"), d("2021-01-01"));
		ins("JOBS_JOBS(ID, JOB_NAME, PARENT_ID, LEVEL_NAME, DATE_FROM)", 3002, "Експерт Б", 3100, "Служители", d("2020-01-01"));

		sd = new BaseSystemData() {
			private static final long serialVersionUID = 1L;
		};
		// the H2 cache may hold the descriptors read before these rows were added
		sd.reloadClassif(3001L);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		service.stop();
		con.close();
	}

	@Test
	public void buildersOfTables() throws Exception {
		Map<Long, String> users = items(3001, TODAY, 1);
		// A user with names decodes as username followed by the names in parentheses; 3002 has
		// only its username and follows 3001.
		assertEquals("dyn3001a (Иван Петров)", sd.decodeItem(3001L, 3001L, 1L, null, null));
		assertEquals("1/0/3001/dyn3001b", users.get(3002L));

		Map<Long, String> ekatte = items(3009, TODAY, 1);
		// Levels go region, municipality, settlement; the settlement text takes its kind as a
		// prefix and its id as the external code.
		assertEquals("1/0/0/Динско DYN", ekatte.get(3001L));
		assertEquals("2/3001/0/Динка DYN01", ekatte.get(3011L));
		assertEquals("3/3011/0/с.Динково 3021", ekatte.get(3021L));

		assertEquals("Дирекция", sd.decodeItem(3007L, 3001L, 1L, null, null));
		assertTrue(items(3007, TODAY, 1).get(3001L).startsWith("1/0/"));
		// The closed structure 3002 shows only on a day within its validity.
		assertNull(items(3007, TODAY, 1).get(3002L));
		assertTrue(items(3007, d("2012-01-01"), 1).get(3002L).endsWith("/Стар отдел"));

		// jobs are split by the periods of their dates; a job ending on a period's start stays out of it
		Map<Long, String> jobs = items(3008, d("2020-06-01"), 1);
		assertEquals("1/0/0/Служители", jobs.get(3100L));
		// The line break in job 3001's name drops out, leaving the space that followed it.
		assertEquals("2/3100/0/Експерт А", jobs.get(3001L));
		assertEquals("2/3100/3001/Експерт Б", jobs.get(3002L));
		jobs = items(3008, TODAY, 1);
		// Once job 3001 has ended, 3002 starts the chain with prev 0.
		assertNull(jobs.get(3001L));
		assertEquals("2/3100/0/Експерт Б", jobs.get(3002L));
	}

	@Test
	public void buildersOfTheModel() throws Exception {
		Map<Long, String> models = items(3002, TODAY, 1);
		// The prev of AIS 300 may be any number, so only the form is checked; AIS 301, of type 2,
		// stays out.
		assertTrue(models.get(300L).matches("1/0/\\d+/Модел dynais"));
		assertNull(models.get(301L));

		Map<Long, String> model = items(3003, TODAY, 1);
		assertEquals(4, model.size());
		assertEquals("1/0/0/Обект Документ doc", model.get(301L));
		assertEquals("1/0/301/Обект Лице person", model.get(302L));
		// Attributes sit at level 2 under their object's code, with the type word and, for a link,
		// the linked object's text.
		assertEquals("2/301/0/Номер (Текст) doc-num", model.get(311L));
		assertEquals("2/301/311/Автор (Връзка Лице) doc-author", model.get(312L));
	}

	@Test
	public void buildersOfSubjects() throws Exception {
		// On a day inside the first period the subjects form the whole tree with no suffix.
		assertTree("", items(3004, d("2020-06-01"), 1));
		// a period holds only the subjects whose own dates overlap it
		Map<Long, String> jobs = items(3004, d("2021-06-01"), 1);
		assertNull(jobs.get(3002L));
		assertNull(jobs.get(3003L));
		jobs = items(3004, TODAY, 1);
		assertNull(jobs.get(3002L));
		// Once 3002 has closed and 3003 opened, 3003 follows 3001 under -3001.
		assertEquals("2/-3001/3001/Нова агенция", jobs.get(3003L));
		// Before any subject opens there is no period, so not even the top nodes appear.
		assertTrue(items(3004, d("2019-01-01"), 1).isEmpty());
		// 3001 has no end of its own, but its item ends where 3002's row ends, the bound of its
		// period.
		assertEquals(d("2021-01-01").getTime(), sd.decodeItemFull(3004L, 3001L, 1L, d("2020-06-01"), null).getDateDo().getTime());

		Map<Long, String> daeu = items(3006, TODAY, 1);
		assertTree(" ЕУ", daeu);
		assertEquals("2/-3001/3001/Нова агенция ЕУ", daeu.get(3008L));

		// 10025 holds the subjects still open, 3005 adds the closed ones at the end
		Map<Long, String> pdoi = items(10025, TODAY, 1);
		assertTree(" ПДОИ", pdoi);
		assertNull(pdoi.get(3003L));
		Map<Long, String> full = items(3005, d("1950-01-01"), 1);
		assertTree(" ПДОИ", full);
		// Closed subjects gather under the top node -654321, placed after -9; the full build shows
		// the tree even on a day before any subject opens.
		assertEquals("1/0/-9/ЗАКРИТИ", full.get(-654321L));
		assertEquals("2/-654321/0/Закрит ПДОИ", full.get(3003L));

		// a 10024 chain with two ends fails the build with the builder's own exception
		item(3010, 10024, 3002, 0, 3001, 1, "Второ");
		try {
			sd.reloadClassif(3005L);
			items(3005, TODAY, 1);
			fail();
		} catch (DbErrorException e) {
			assertEquals("Грешка в системна класифиакция 10024. Объркан code_prev", e.getMessage());
		} finally {
			// Removed in finally so later builds see a single chain again.
			TestDb.exec("delete from SYSTEM_CLASSIF where ID = 3010");
		}
	}

	@Test
	public void buildersWithoutDates() throws Exception {
		// subjects without dates stand in one open period from 01.01.1900; no jobs give no items
		String[] tables = { "JOBS_ADMINISTRATION", "DEV_EGOV_RESPONSE_SUBJECT", "JOBS_JOBS" };
		for (String t : tables) {
			// Each table is copied aside and emptied, then filled back and the copy dropped in
			// finally, so the rows from setUp return for other tests.
			TestDb.exec("create table KEPT_" + t + " as select * from " + t, "delete from " + t);
		}
		try {
			ins("JOBS_ADMINISTRATION(ID, SUBJECT_NAME, ADM_LEVEL)", 3001, "Министерство", 3001);
			ins("DEV_EGOV_RESPONSE_SUBJECT(ID, SUBJECT_NAME, ADM_LEVEL)", 3001, "Министерство ЕУ", 3001);
			// The adapter is called directly rather than through getSysClassification, so builds
			// of 3004, 3006 and 3008 already cached cannot answer.
			SysClassifAdapter adapter = new SysClassifAdapter(sd);
			assertTrue(adapter.createJobsClassif(3008L, 1L, null).isEmpty());
			for (List<SystemClassif> list : Arrays.asList(adapter.createAdmRegisterNivaPJobs(3004L, 1L, null),
					adapter.createSubjectsDAEU(3006L, 1L, null))) {
				String found = "";
				for (SystemClassif c : list) {
					// Concatenating over every item also fails the check if code 3001 appears more
					// than once.
					found += c.getCode() == 3001L ? c.getDateOt().getTime() + "-" + c.getDateDo() : "";
				}
				assertEquals(SearchUtils.systemMinDate().getTime() + "-null", found);
			}
		} finally {
			for (String t : tables) {
				TestDb.exec("delete from " + t, "insert into " + t + " select * from KEPT_" + t, "drop table KEPT_" + t);
			}
		}
	}

	@Test
	public void builderByWebService() throws Exception {
		Map<Long, String> regions = items(3010, TODAY, 1);
		assertEquals("1/0/0/Северозападен NW", regions.get(1L));
		assertEquals("2/1/11/Монтана MON", regions.get(12L));
		assertEquals("3/12/0/Берковица MON01", regions.get(121L));
		assertEquals("1/0/1/Южен централен SC", regions.get(2L));
		assertNull(regions.get(21L));
		// Item 21 is absent today yet decodes on an earlier day, in language 2.
		assertEquals("Smolyan", sd.decodeItem(3010L, 21L, 2L, d("1990-01-01"), null));

		// toLevel 1 keeps only the top-level codes; the TreeMap of items orders the keys for the
		// string form.
		assertEquals("[1, 2]", items(3011, TODAY, 1).keySet().toString());
		// a toLevel that isn't a number is left out of the request
		assertEquals(regions, items(3012, TODAY, 1));
		// A nomenclature the service does not have gives an empty classification, not an error.
		assertTrue(items(3013, TODAY, 1).isEmpty());
		try {
			// Nothing listens on the dynamic.ws.down port, so the call fails and the error names
			// the operation.
			items(3014, TODAY, 1);
			fail();
		} catch (DbErrorException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("getNomenclature"));
		}
	}

	@Test(expected = DbErrorException.class)
	public void unknownBuilder() throws Exception {
		// A DYNAMIC_METHOD that matches no builder fails the read.
		items(3015, TODAY, 1);
	}

	/** The tree of the subject builders: their top items negated, regions under -9, subjects by adm_level. */
	private static void assertTree(String suffix, Map<Long, String> items) {
		assertEquals("1/0/0/Централни" + suffix, items.get(-3001L));
		assertEquals("2/-3001/0/Министерство" + suffix, items.get(3001L));
		assertEquals("1/0/-3001/Областни" + suffix, items.get(-9L));
		// Region codes are negated region ids times 10000: region 3001 gives -30010000, at level 2
		// under -9.
		assertEquals("2/-9/0/Област Динско", items.get(-30010000L));
		assertEquals("3/-30010000/0/Управа" + suffix, items.get(3002L));
	}

	/** Items valid on the date, by code, as "level/parent/prev/text codeExt". */
	private static Map<Long, String> items(long codeClassif, Date dat, long lang) throws DbErrorException {
		// A TreeMap keeps the codes ordered, which the key-set string in builderByWebService
		// relies on.
		Map<Long, String> map = new TreeMap<>();
		for (SystemClassif c : sd.getSysClassification(codeClassif, dat, lang, null)) {
			map.put(c.getCode(), c.getLevelNumber() + "/" + c.getCodeParent() + "/" + c.getCodePrev() + "/" + c.getTekst()
					+ (c.getCodeExt() == null ? "" : " " + c.getCodeExt()));
		}
		return map;
	}

	private static void opis(long id, String method) throws Exception {
		// DNAMIC is true exactly when a method name is given; the static classifications pass
		// null.
		ins("SYSTEM_CLASSIF_OPIS(ID, TEKST_KEY, DNAMIC, DYNAMIC_METHOD)", id, 3000000 + id, method != null, method);
		ins("SYSCLASSIF_MULTILANG(TEKST_KEY, LANG, TEKST)", 3000000 + id, 1, "Класификация " + id);
	}

	private static void item(long id, long codeClassif, long code, long parent, long prev, int level, String text) throws Exception {
		// Each item starts on the same early DATE_OT and takes text key 3100000 + id, apart from
		// the descriptor keys 3000000 + id.
		ins("SYSTEM_CLASSIF(ID, CODE, CODE_CLASSIF, CODE_PARENT, CODE_PREV, DATE_OT, LEVEL_NUMBER, TEKST_KEY)", id, code, codeClassif,
				parent, prev, d("1900-01-01"), level, 3100000 + id);
		ins("SYSCLASSIF_MULTILANG(TEKST_KEY, LANG, TEKST)", 3100000 + id, 1, text);
	}

	private static void object(int id, int code, String sysname, String text, int sortNo) throws Exception {
		ins("MODEL_MULTILANG(TEKST_KEY, LANG, TEKST)", 3001000 + id, 1, text);
		// OBJECT_TYPE is always 1 and each object belongs to AIS 301.
		ins("MODEL_OBJECTS(OBJECT_ID, CODE, OBJECT_TYPE, SYSNAME, TEKST_KEY, SORT_NO, AIS_ID)", id, code, 1, sysname, 3001000 + id,
				sortNo, 301);
	}

	private static void attr(int id, int objectId, int code, int type, String sysname, String text, Integer attrObject)
			throws Exception {
		ins("MODEL_MULTILANG(TEKST_KEY, LANG, TEKST)", 3002000 + id, 1, text);
		// ATTR_OBJECT is null for an attribute that points to no object.
		ins("MODEL_ATTRIBUTES(ATTR_ID, OBJECT_ID, CODE, ATTR_TYPE, SYSNAME, TEKST_KEY, ATTR_OBJECT, SORT_NO)", id, objectId, code,
				type, sysname, 3002000 + id, attrObject, 1);
	}

	private static void ins(String into, Object... values) throws Exception {
		// One placeholder per value; into may carry a column list, otherwise the values fill the
		// table's columns in order.
		String sql = "insert into " + into + " values (" + String.join(", ", Collections.nCopies(values.length, "?")) + ")";
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				if (values[i] == null) {
					// Nulls are bound with setNull, since setObject can take no SQL type from a
					// null.
					ps.setNull(i + 1, java.sql.Types.NULL);
				} else {
					ps.setObject(i + 1, values[i]);
				}
			}
			ps.executeUpdate();
		}
	}

	private static java.sql.Date d(String date) {
		// A java.sql.Date so the driver binds a date with no time of day.
		return java.sql.Date.valueOf(date);
	}

	private static int freePort() throws Exception {
		// Port 0 asks the system for a free port; the socket closes before returning, so the
		// caller can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
