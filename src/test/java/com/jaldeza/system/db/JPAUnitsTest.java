/*
 * Checks how JPA hands out persistence units. A unit named by an AIS DB_NAME takes its connection
 * settings from that AIS's MODEL_PERSISTENCE rows. The same instance comes back until shutdown.
 * checkConnection returns null for a reachable unit and an error text otherwise. All tests share
 * the AIS rows from setUp and the JPA registry, so a unit built in one test may be reused in the
 * next.
 */
package com.jaldeza.system.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jaldeza.system.TestDb;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

/** Units built from MODEL_AIS.DB_NAME and MODEL_PERSISTENCE (AIS 401 on db.url2, 402 unreachable). */
public class JPAUnitsTest {

	@BeforeClass
	public static void setUp() throws Exception {
		TestDb.init();
		// AIS 401 gets the URL from db.url2 plus the main credentials. AIS 402 gets only a URL
		// that the tests expect to fail.
		TestDb.exec("insert into MODEL_AIS (AIS_ID, SYSNAME, AIS_TYPE, DB_NAME, TEKST_KEY) values (401, 'm4db2', 1, 'm4_db2', 4000002),"
				+ " (402, 'm4bad', 1, 'm4_bad', 4000002)",
				"insert into MODEL_PERSISTENCE values (401, 'hibernate.connection.url', '" + System.getProperty("db.url2") + "'),"
						+ " (401, 'hibernate.connection.username', '" + System.getProperty("hibernate.connection.username") + "'),"
						+ " (401, 'hibernate.connection.password', '" + System.getProperty("hibernate.connection.password") + "'),"
						+ " (402, 'hibernate.connection.url', 'jdbc:postgresql://localhost:1/none')");
	}

	@Test
	public void unitFromModelPersistence() throws Exception {
		JPA db2 = JPA.getUtil("m4_db2");
		String url2 = System.getProperty("db.url2");
		// The expected database name is whatever follows the last slash of db.url2, which the
		// native query must report back.
		assertEquals(url2.substring(url2.lastIndexOf('/') + 1),
				db2.getEntityManager().createNativeQuery("select current_database()").getSingleResult());
		// Closing the connection keeps the unit registered: the next lookup returns the same
		// instance, and it still passes the check.
		db2.closeConnection();
		assertSame(db2, JPA.getUtil("m4_db2"));
		assertNull(JPA.checkConnection("m4_db2"));

		// Only shutdown drops a unit, so the next lookup builds a new one. The no-argument calls
		// do the same for the main unit.
		JPA.shutdown("m4_db2");
		assertNotSame(db2, JPA.getUtil("m4_db2"));
		JPA main = JPA.getUtil();
		JPA.shutdown();
		assertNotSame(main, JPA.getUtil());
		assertNull(JPA.checkConnection(JPA.MAIN_UNIT_NAME));
		assertNull(JPA.checkConnection("m4_db2"));
	}

	/** Concurrent first uses of the main and a named unit, as jobs fired at once: one instance each. */
	@Test
	public void unitsBuiltOnceForConcurrentFirstUse() throws Exception {
		// Shutting down first makes the submitted lookups race to build the main unit.
		JPA.shutdown();
		// Six threads for six tasks, so every lookup can run at the same moment.
		ExecutorService pool = Executors.newFixedThreadPool(6);
		List<Future<JPA>> units = new ArrayList<>(), named = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			units.add(pool.submit(() -> JPA.getUtil()));
			named.add(pool.submit(() -> JPA.getUtil("m4_db2")));
		}
		pool.shutdown();
		// get waits for each task. Each task must have received the instance that a later lookup
		// on this thread returns.
		for (int i = 0; i < 3; i++) {
			assertSame(JPA.getUtil(), units.get(i).get());
			assertSame(JPA.getUtil("m4_db2"), named.get(i).get());
		}
	}

	@Test
	public void unreachableUnits() {
		String error = JPA.checkConnection("m4_bad");
		assertNotNull(error);
		error = JPA.checkConnection("m4_none"); // no rows and no such unit in persistence.xml
		// The error text must name the unit that could not be reached.
		assertTrue(error, error.contains("m4_none"));
	}
}
