/*
 * Drives the classification DAOs against the test database the way an editor would. Each test
 * inserts its own descriptors with codes in its own range. It writes items through
 * SystemClassifDAO or SystemClassifOpisDAO inside tx. It then checks raw rows through val, or the
 * cached view through tree, which reloads the classification first. Both DAOs and DocDAO are built
 * for user 7, and the assertions look for 7 in the audit columns and journal rows. All tests share
 * one schema and one BaseSystemData, so they stay apart only by using codes no other test touches.
 */
package com.jaldeza.system.db.dao;

import static org.junit.Assert.*;

import com.jaldeza.system.BaseSystemData;
import com.jaldeza.system.TestDb;
import com.jaldeza.system.db.AbstractDAO;
import com.jaldeza.system.db.AuditExt;
import com.jaldeza.system.db.JPA;
import com.jaldeza.system.db.PersistentEntity;
import com.jaldeza.system.db.dto.SystemClassif;
import com.jaldeza.system.db.dto.SystemClassifOpis;
import com.jaldeza.system.db.dto.SystemJournal;
import com.jaldeza.system.exceptions.DbErrorException;
import com.jaldeza.system.exceptions.ObjectInUseException;
import com.jaldeza.system.utils.Multilang;
import com.jaldeza.system.utils.SearchUtils;
import com.jaldeza.system.utils.Serializator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Editing of classifications as an administration screen does it: the DAOs inside a JPA
 * transaction, then the result read back through the cache after reloadClassif.
 */
public class ClassifEditTest {

	/**
	 * The deprecated Date constructor takes the year minus 1900 and a zero-based month, so OLD
	 * falls before MID and both fall before TODAY. A version dated TODAY therefore does not show
	 * on MID.
	 */
	static final Date TODAY = SearchUtils.formatDate(new Date()), OLD = new Date(120, 0, 1), MID = new Date(120, 5, 1);
	static BaseSystemData sd;
	final SystemClassifDAO dao = new SystemClassifDAO(7L);
	final SystemClassifOpisDAO opisDao = new SystemClassifOpisDAO(7L);

	/**
	 * Lets the lambdas passed to tx throw checked exceptions, which Runnable does not allow.
	 */
	interface Work {
		void run() throws Exception;
	}

	@BeforeClass
	public static void init() throws Exception {
		TestDb.init();
		// One shared cache for all tests. tree reloads the classification it reads, so earlier
		// edits show up.
		sd = new BaseSystemData() {
		};
	}

	/**
	 * Commits when the work returns, and rolls back and rethrows on any exception. In both cases
	 * the unit's connection is closed, so each call to tx ends without an open connection.
	 */
	static void tx(Work w) throws Exception {
		JPA.getUtil().begin();
		try {
			w.run();
			JPA.getUtil().commit();
		} catch (Exception e) {
			JPA.getUtil().rollback();
			throw e;
		} finally {
			JPA.getUtil().closeConnection();
		}
	}

	/** Runs the statement with the parameters and returns the first column of the first row, if any. */
	public static Object val(String sql, Object... args) throws Exception {
		try (Connection c = TestDb.connect(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			// execute returns false for inserts and updates, so those give null. This lets val run
			// both writes and queries.
			if (!ps.execute()) {
				return null;
			}
			try (ResultSet rs = ps.getResultSet()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	/** A descriptor named DaosC+id (language 2) and ДаосК+id (language 1). */
	static void opis(long id, boolean logical, Long source, boolean dynamic, boolean external) throws Exception {
		// The text key is 2000000 plus the id, so descriptor 2001 uses key 2002001. This is above
		// the point where TestDb keeps generated ids clear.
		val("insert into SYSTEM_CLASSIF_OPIS (ID, TEKST_KEY, LOGICAL, LOGICAL_SOURCE_ID, DNAMIC, EXTRNAL) values (?, ?, ?, ?, ?, ?)",
				id, 2000000 + id, logical, source, dynamic, external);
		val("insert into SYSCLASSIF_MULTILANG values (?, 1, ?, null), (?, 2, ?, null)", 2000000 + id, "ДаосК" + id,
				2000000 + id, "DaosC" + id);
	}

	static void opis(long id) throws Exception {
		opis(id, false, null, false, false);
	}

	/** A logic list of the classifications with one row. */
	static void list(long id, long vod, long codeVod) throws Exception {
		// The list's single row ties code codeVod of classification vod from OLD on, with no end
		// date. The delete tests rely on this open row to keep the item in use.
		val("insert into SYSLOGIC_LIST_OPIS (ID, TEKST_KEY, CODE_CLASSIF_VOD, CODE_CLASSIF_POD) values (?, ?, ?, ?)", id,
				2500000 + id, vod, vod);
		val("insert into SYSLOGIC_LIST_MULTILANG values (?, 1, 'L', null)", 2500000 + id);
		val("insert into SYSLOGIC_LIST (ID, CODE_LIST, CODE_VOD, CODE_POD, DATE_OT) values (?, ?, ?, 0, ?)", id, id, codeVod,
				new java.sql.Date(OLD.getTime()));
	}

	static SystemClassif item(long cc, long parent, long prev, String text) {
		// Code 0 leaves the code to saveItem. A, B and C in saveAndUpdateItems come back as codes
		// 1, 2 and 3. Translation 0 is language 1 and translation 1 is language 2, with -en added.
		SystemClassif i = new SystemClassif(cc, 0L, prev, parent, text, 1, null, null);
		i.getTranslations().add(new Multilang(0, 1, text, null));
		i.getTranslations().add(new Multilang(0, 2, text + "-en", null));
		return i;
	}

	SystemClassif add(long cc, long parent, long prev, String text, Date date) throws Exception {
		SystemClassif i = item(cc, parent, prev, text);
		tx(() -> dao.saveItem(i, date, false));
		return i;
	}

	/** The items valid on the date as the cache gives them: code/parent/prev/level/text. */
	static String tree(long cc, Date date, long lang) throws Exception {
		// Each entry reads code/parent/prev/level/text, so 3/1/0/2/C means code 3 under code 1,
		// first among its siblings, at level 2.
		sd.reloadClassif(cc);
		return sd.getSysClassification(cc, date, lang, null).stream().sorted(Comparator.comparing(SystemClassif::getCode))
				.map(x -> x.getCode() + "/" + x.getCodeParent() + "/" + x.getCodePrev() + "/" + x.getLevelNumber() + "/"
						+ x.getTekst())
				.collect(Collectors.joining(" "));
	}

	/**
	 * Returns the ObjectInUseException message, or null when the work succeeded. Any other
	 * exception propagates.
	 */
	static String inUse(Work w) throws Exception {
		try {
			tx(w);
		} catch (ObjectInUseException e) {
			return e.getMessage();
		}
		return null;
	}

	@Test
	public void saveAndUpdateItems() throws Exception {
		opis(2001);
		SystemClassif a = add(2001, 0, 0, "A", TODAY);
		add(2001, 0, 0, "B", TODAY);
		SystemClassif c = add(2001, 1, 0, "C", TODAY);
		// B was added with prev 0, so it went first and A now has prev 2. C under A (parent 1)
		// sits at level 2.
		assertEquals("1/0/2/1/A 2/0/0/1/B 3/1/0/2/C", tree(2001, null, 1));
		assertEquals("1/0/2/1/A-en 2/0/0/1/B-en 3/1/0/2/C-en", tree(2001, null, 2));
		assertEquals(7L, val("select USER_REG from SYSTEM_CLASSIF where ID = ? and DATE_REG is not null and USER_LAST_MOD is null", c.getId()));
		// A was written on insert and again when B took its place
		assertEquals("1,2", val("select string_agg(CODE_ACTION || '', ',' order by ID) from SYSTEM_JOURNAL where CODE_OBJECT = 7 and ID_OBJECT = ? and ID_USER = 7", a.getId()));
		// The action-1 journal row holds A as first saved, with prev 0, before B took first place.
		SystemClassif journaled = (SystemClassif) Serializator.deSerializeFromBArray((byte[]) val(
				"select OBJECT_CONTENT from SYSTEM_JOURNAL where CODE_ACTION = 1 and CODE_OBJECT = 7 and ID_OBJECT = ?", a.getId()));
		assertEquals("A", journaled.getTekst());
		assertEquals(0L, journaled.getCodePrev());

		c.getTranslations().get(1).setTekst("C2-en");
		c.setDopInfo("dop");
		// Without history the item changes in place, so only the language-2 text differs
		// afterwards.
		tx(() -> dao.updateItem(c, TODAY, false));
		assertEquals("1/0/2/1/A-en 2/0/0/1/B-en 3/1/0/2/C2-en", tree(2001, null, 2));
		assertEquals(7L, val("select USER_LAST_MOD from SYSTEM_CLASSIF where ID = ? and DOP_INFO = 'dop' and DATE_LAST_MOD is not null", c.getId()));

		tx(() -> {
			List<SystemClassif> found = dao.filterByCodeClassif(2001, 2);
			assertEquals("[C2-en]", found.stream().filter(x -> x.getLevelNumber() == 2).map(SystemClassif::getTekst).collect(Collectors.toList()).toString());
			// All three items come back with their language-2 texts, and only C is at level 2.
			assertEquals(3, found.size());
		});
	}

	@Test
	public void updateWithHistory() throws Exception {
		opis(2002);
		SystemClassif d = add(2002, 0, 0, "D", OLD);
		d.getTranslations().get(0).setTekst("D2");
		// With history on a later date, D stays valid on MID and D2 takes over from TODAY. The
		// language-2 text is carried into the new version.
		tx(() -> dao.updateItem(d, TODAY, true));
		assertEquals("1/0/0/1/D", tree(2002, MID, 1));
		assertEquals("1/0/0/1/D2", tree(2002, TODAY, 1));
		assertEquals("1/0/0/1/D-en", tree(2002, TODAY, 2));
		assertEquals(2, sd.getFullClassification(2002, 1L, null).size());
		tx(() -> {
			assertEquals(TODAY, dao.findMaxDate(2002));
			// A classification with no items gives systemMinDate rather than null.
			assertEquals(SearchUtils.systemMinDate(), dao.findMaxDate(2999));
			SystemClassif cur = dao.findByCode(2002, 1, true);
			assertEquals(TODAY, cur.getDateOt());
			// The new version gets its own text key, with both translations copied under it.
			assertNotEquals(d.getTekstKey(), cur.getTekstKey());
			assertEquals(2, cur.getTranslations().size());
			assertNull(dao.findByCode(2002, 2, false));
		});
		// with history, but on the day of the version: changed in place
		tx(() -> {
			SystemClassif cur = dao.findByCode(2002, 1, true);
			cur.getTranslations().stream().filter(m -> m.getLang() == 1).forEach(m -> m.setTekst("D3"));
			dao.updateItem(cur, TODAY, true);
		});
		// Still two versions, so the same-day change made no third one.
		assertEquals(2, sd.getFullClassification(2002, 1L, null).size());
		assertEquals("1/0/0/1/D3", tree(2002, TODAY, 1));
	}

	@Test
	public void moveItem() throws Exception {
		opis(2003);
		add(2003, 0, 0, "A", OLD);
		add(2003, 0, 1, "B", OLD);
		SystemClassif c = add(2003, 1, 0, "C", OLD);
		add(2003, 3, 0, "D", OLD);
		// A first, B after A, C under A, and D under C.
		String old = "1/0/0/1/A 2/0/1/1/B 3/1/0/2/C 4/3/0/3/D";
		// C with its child to the top level between A and B, from today on
		tx(() -> dao.moveItem(c, 1, 0, TODAY, null));
		// D moves up with C, from level 3 to 2. B now follows C, since C sits between A and B.
		assertEquals("1/0/0/1/A 2/0/3/1/B 3/0/1/1/C 4/3/0/2/D", tree(2003, TODAY, 1));
		assertEquals(old, tree(2003, MID, 1));
		// the children of C lifted into the place after C
		tx(() -> dao.moveItem(dao.findByCode(2003, 3, false), 3, 0, TODAY, dao.findByCode(2003, 4, false)));
		// D now sits at level 1 right after C, and B follows D.
		assertEquals("1/0/0/1/A 2/0/4/1/B 3/0/1/1/C 4/0/3/1/D", tree(2003, TODAY, 1));
		assertEquals(old, tree(2003, MID, 1));
	}

	@Test
	public void deleteItem() throws Exception {
		opis(2004);
		opis(2005, true, 2004L, false, false);
		add(2004, 0, 0, "P", OLD);
		// Q before P: P closed today and continued by a version that shares its text key
		SystemClassif q = add(2004, 0, 0, "Q", TODAY);
		// Codes: P is 1, Q is 2, R is 3 after P, and S is 4 after R. The logical item below takes
		// code 3 with text key 0, so it shows R's text.
		SystemClassif r = add(2004, 0, 1, "R", TODAY);
		SystemClassif s = add(2004, 0, 3, "S", OLD);
		SystemClassif logic = new SystemClassif(2005L, 3L, 0L, 0L, null, 1, null, null);
		tx(() -> dao.saveItem(logic, TODAY, true));
		assertEquals(3L, val("select CODE from SYSTEM_CLASSIF where ID = ? and TEKST_KEY = 0", logic.getId()));
		assertEquals("3/0/0/1/R", tree(2005, null, 1));
		list(2006, 2004, 3);
		list(2007, 2004, 4);

		// Q is deleted on the day it was added, so both its row and its texts are removed.
		tx(() -> dao.deleteItem(q, TODAY, false));
		assertNull(val("select 1 from SYSCLASSIF_MULTILANG where TEKST_KEY = ?", q.getTekstKey()));
		// Deleting P from TODAY keeps it on MID. From TODAY, R moves up to prev 0.
		tx(() -> dao.deleteItem(dao.findByCode(2004, 1, false), TODAY, false));
		assertEquals("1/0/0/1/P 4/0/3/1/S", tree(2004, MID, 1));
		assertEquals("3/0/0/1/R 4/0/3/1/S", tree(2004, TODAY, 1));

		// R is used by logical classification 2005 and by list 2006. In the message each entry is
		// classification:code, and a leading ! marks a logic list.
		assertEquals("2005:3,!2006:3,", inUse(() -> dao.deleteItem(r, TODAY, false)));
		// a logical classification checks no references
		tx(() -> dao.deleteItem(dao.findByCode(2005, 3, false), TODAY, true));
		assertEquals("", tree(2005, null, 1));
		// S is closed rather than removed, and the open list row still uses it
		assertEquals("2007:4,", inUse(() -> dao.deleteItem(s, TODAY, false)));
		// Ending the list row on TODAY frees S for deletion.
		val("update SYSLOGIC_LIST set DATE_DO = ? where ID = 2007", new java.sql.Date(TODAY.getTime()));
		tx(() -> dao.deleteItem(s, TODAY, false));
		assertEquals("3/0/0/1/R", tree(2004, TODAY, 1));
		assertEquals(TODAY, val("select DATE_DO from SYSTEM_CLASSIF where ID = ?", s.getId()));
		// The deletion of Q was journaled with action 3, the same action the descriptor delete
		// below expects.
		assertNotNull(val("select 1 from SYSTEM_JOURNAL where CODE_ACTION = 3 and CODE_OBJECT = 7 and ID_OBJECT = ?", q.getId()));
	}

	@Test
	public void descriptorsFilteredByNameAndKind() throws Exception {
		opis(2010);
		opis(2011, true, 2010L, false, false);
		opis(2012, false, null, true, false);
		opis(2013, false, null, true, true);
		val("update SYSTEM_CLASSIF_OPIS set AIS_ID = 2010 where ID = 2010");
		tx(() -> {
			// Names match case-insensitively by prefix, as DaosC2010 to DaosC2013 all match
			// daosc201.
			assertEquals("[2010, 2011, 2012, 2013]", ids(opisDao.filterByName("daosc201", false, 2, null)));
			assertEquals("[2010]", ids(opisDao.filterByName("daosC201", true, 2, null)));
			// Matching is case-insensitive for the Cyrillic name in language 1 too.
			assertEquals("[2010]", ids(opisDao.filterByName("ДАОСк201", false, 1, 2010L)));
			// Only 2010 and 2012 qualify. 2011 is logical and 2013 is external.
			assertEquals("[2010, 2012]", ids(opisDao.filterClassifForLogicOpis(2)));
		});
	}

	static String ids(List<SystemClassifOpis> l) {
		// Keeps ids 2010 to 2019 only, so descriptors from the schema and other tests do not
		// affect the result.
		return l.stream().map(SystemClassifOpis::getId).filter(x -> x >= 2010 && x < 2020).collect(Collectors.toList()).toString();
	}

	@Test
	public void copyLoadAndDeleteDescriptors() throws Exception {
		opis(2020);
		opis(2021, true, 2020L, false, false);
		list(2022, 2020, 1);
		add(2020, 0, 0, "X", OLD);
		// Y goes before X on TODAY, so X is closed and continued. 2020 thus holds three rows: old
		// X, current X and Y.
		add(2020, 0, 0, "Y", TODAY);
		SystemClassifOpis full = new SystemClassifOpis(), current = new SystemClassifOpis();
		full.getTranslations().add(new Multilang(0, 1, "Копие", null));
		full.getTranslations().add(new Multilang(0, 2, "Copy", null));
		current.getTranslations().add(new Multilang(0, 1, "Текущо", null));
		tx(() -> {
			opisDao.saveFromSourceClassif(full, 2020, true);
			opisDao.saveFromSourceClassif(current, 2020, false);
		});
		// The full copy takes all three rows, while the current copy takes only the two valid now.
		assertEquals(3L, val("select count(*) from SYSTEM_CLASSIF where CODE_CLASSIF = ?", full.getId()));
		assertEquals(2L, val("select count(*) from SYSTEM_CLASSIF where CODE_CLASSIF = ?", current.getId()));
		// Each copy must read exactly like the source on the date it covers.
		assertEquals(tree(2020, MID, 2), tree(full.getId(), MID, 2));
		assertEquals(tree(2020, TODAY, 2), tree(current.getId(), TODAY, 2));
		assertEquals("Copy", sd.getNameClassification(full.getId(), 2L));
		assertEquals(7L, val("select USER_REG from SYSTEM_CLASSIF_OPIS where ID = ?", full.getId()));
		tx(() -> {
			SystemClassifOpis loaded = opisDao.load(current.getId());
			assertEquals("Текущо", loaded.getTranslations().get(0).getTekst());
			// Loading returns the descriptor's translations and its two items, each item with both
			// translations.
			assertEquals(2, loaded.getItems().size());
			assertEquals(2, loaded.getItems().get(1).getTranslations().size());
			assertNull(opisDao.load(2999));
		});

		SystemClassifOpis simple = new SystemClassifOpis();
		simple.getTranslations().add(new Multilang(0, 2, "Simple", null));
		tx(() -> opisDao.doSimpleSave(simple));
		// doSimpleSave does not refresh the cache, so the name shows only after reloadClassif.
		sd.reloadClassif(simple.getId());
		assertEquals("Simple", sd.getNameClassification(simple.getId(), 2L));

		// 2020 is the source of logical 2021 and is used by list 2022.
		assertEquals("2021,!2022,", inUse(() -> opisDao.delete(opisDao.findById(2020L))));
		// The current item's text key is read before the delete so its texts can be checked
		// afterwards.
		long key = ((Number) val("select TEKST_KEY from SYSTEM_CLASSIF where CODE_CLASSIF = ? and DATE_DO is null", current.getId())).longValue();
		tx(() -> opisDao.delete(opisDao.findById(current.getId())));
		assertNull(val("select 1 from SYSTEM_CLASSIF where CODE_CLASSIF = ?", current.getId()));
		assertNull(val("select 1 from SYSCLASSIF_MULTILANG where TEKST_KEY in (?, ?)", key, current.getTekstKey()));
		try {
			// A second delete of the same id must fail with DbErrorException.
			tx(() -> opisDao.deleteById(current.getId()));
			fail("deleted twice");
		} catch (DbErrorException e) {
			// no such row any more
		}
		// The newest journal row for the deleted descriptor has action 3.
		assertEquals(3, ((Number) val("select CODE_ACTION from SYSTEM_JOURNAL where CODE_OBJECT = ? and ID_OBJECT = ? order by ID desc",
				current.getCodeMainObject(), current.getId())).intValue());
	}

	@Test
	public void exportAndImport() throws Exception {
		opis(2030);
		opis(2031, true, 2030L, false, false);
		add(2030, 0, 0, "A", OLD);
		SystemClassif b = add(2030, 1, 0, "B", TODAY);
		tx(() -> dao.saveItem(new SystemClassif(2031L, 2L, 0L, 0L, null, 1, null, null), TODAY, true));
		String before = tree(2030, TODAY, 2) + tree(2031, TODAY, 1);
		// The export runs outside tx, so the connection is closed by hand afterwards. The XML must
		// carry both 2030 and its logical 2031.
		String xml = opisDao.exportSystemClassif(2030, sd, 7L);
		JPA.getUtil().closeConnection();
		assertTrue(xml, xml.contains("<id>2030</id>") && xml.contains("<id>2031</id>") && xml.contains("<tekst>B-en</tekst>"));

		tx(() -> dao.deleteItem(b, TODAY, true));
		tx(() -> dao.deleteItem(dao.findByCode(2031, 2, false), TODAY, true));
		assertEquals("1/0/0/1/A-en", tree(2030, TODAY, 2));
		try {
			// Half the XML fails to parse with JAXBException, and the rolled-back transaction
			// leaves the data as it was.
			tx(() -> opisDao.importSystemClassif(xml.substring(0, xml.length() / 2), sd, 7L));
			fail();
		} catch (JAXBException e) {
			assertEquals("1/0/0/1/A-en", tree(2030, TODAY, 2));
		}
		tx(() -> opisDao.importSystemClassif(xml, sd, 7L));
		// A full import restores both trees as they were before the deletes. It also keeps A's
		// history, so MID still shows A.
		assertEquals(before, tree(2030, TODAY, 2) + tree(2031, TODAY, 1));
		assertEquals("1/0/0/1/A", tree(2030, MID, 1));
	}

	/** An application entity that writes its own journal. */
	public static class Doc implements PersistentEntity, AuditExt {
		private static final long serialVersionUID = 1L;
		public String name;

		@Override
		public Long getCodeMainObject() {
			return 2040L;
		}

		@Override
		public Long getId() {
			return 2041L;
		}

		@Override
		public SystemJournal toSystemJournal() {
			// The journal row carries 2040 and 2041 plus an identifying text. The test below
			// expects no serialized content, only the object's XML.
			return name == null ? null : new SystemJournal(null, null, 2040L, 2041L, "doc " + name, null);
		}
	}

	static class DocDAO extends AbstractDAO<Doc> {
		/**
		 * Fixes the user only. Everything else comes from AbstractDAO.
		 */
		DocDAO() {
			super(7L);
		}
	}

	@Test
	public void auditExtAndFailedStatements() throws Exception {
		Doc doc = new Doc();
		doc.name = "n1";
		tx(() -> new DocDAO().saveAudit(doc, 2L));
		doc.name = null;
		tx(() -> new DocDAO().saveAudit(doc, 3L));
		// Only the save with a name produced a journal row.
		assertEquals(1L, val("select count(*) from SYSTEM_JOURNAL where CODE_OBJECT = 2040"));
		// Action 2 comes from the saveAudit argument, and user 7 comes from the DAO. The XML holds
		// the public name field.
		assertEquals("2 7 doc n1 true", val("select CODE_ACTION || ' ' || ID_USER || ' ' || IDENT_OBJECT || ' ' || (OBJECT_XML like '%<name>n1</name>%') "
				+ "from SYSTEM_JOURNAL where CODE_OBJECT = 2040 and ID_OBJECT = 2041 and OBJECT_CONTENT is null"));

		opis(2042);
		// A 2001-character text that the database is expected to reject. The rollback in tx must
		// leave no row for 2042.
		SystemClassif tooLong = item(2042, 0, 0, new String(new char[2001]).replace('\0', 'x'));
		try {
			tx(() -> dao.saveItem(tooLong, TODAY, false));
			fail();
		} catch (DbErrorException e) {
			assertNull(val("select 1 from SYSTEM_CLASSIF where CODE_CLASSIF = 2042"));
		}
	}
}
