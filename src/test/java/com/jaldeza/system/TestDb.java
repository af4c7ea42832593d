package com.jaldeza.system;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;

/**
 * Test helper: recreates the library's schema (src/main/resources/db/schema.sql) once per test JVM
 * in the PostgreSQL database named by the hibernate.connection.* system properties, and runs SQL.
 */
public final class TestDb {

	private static boolean created;

	private TestDb() {
	}

	public static synchronized void init() throws Exception {
		if (created) {
			return;
		}
		String sql;
		try (InputStream in = TestDb.class.getResourceAsStream("/db/schema.sql");
				Scanner s = new Scanner(in, "UTF-8")) {
			sql = s.useDelimiter("\\A").next();
		}
		try (Connection c = connect(); Statement st = c.createStatement()) {
			st.execute("drop schema public cascade");
			st.execute("create schema public");
			st.execute(sql);
			// generated ids start above the ids and codes that the tests insert by hand (under
			// 10000) and below their text keys (from 1000000)
			st.execute("do $$ declare s record; begin for s in select sequence_name from information_schema.sequences"
					+ " loop execute 'alter sequence ' || s.sequence_name || ' restart with 100000'; end loop; end $$");
		}
		created = true;
	}

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(System.getProperty("hibernate.connection.url"),
				System.getProperty("hibernate.connection.username"), System.getProperty("hibernate.connection.password"));
	}

	/** Runs each statement in its own transaction. */
	public static void exec(String... statements) throws SQLException {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	/** @return the first column of the first row, or null. */
	public static Object value(String query) throws SQLException {
		try (Connection c = connect(); Statement st = c.createStatement();
				java.sql.ResultSet rs = st.executeQuery(query)) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

}
