/*
 * Pins the SQL fragments that DialectConstructor builds for each dialect name. all calls sixteen
 * methods with one fixed timestamp, the column "c", the bind name ":v" and the owner "dbo.", and
 * each test compares the results in that order. PostgreSQL, Oracle, Informix and SQL Server each
 * get their own syntax, while H2Dialect and null inputs give null or empty results.
 */
package com.jaldeza.system.utils;

import static com.jaldeza.system.utils.DialectConstructor.*;
import static org.junit.Assert.*;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DialectConstructorTest {

	/**
	 * GregorianCalendar counts months from zero, so month 2 prints as 03 in the expected strings;
	 * the time is in the local zone.
	 */
	private static final Date DAT = new GregorianCalendar(2024, 2, 5, 14, 5, 9).getTime();

	/** Резултатите на всички методи за един диалект. */
	private static String[] all(String d) {
		return new String[] { convertDateToSQLString(d, DAT), convertTimeToSQLString(d, DAT),
				convertDateOnlyToSQLString(d, DAT), dateBeg(DAT, d), dateEnd(DAT, d), convertSQLDateToString(d, "c"),
				convertSQLDateTimeToString(d, "c"), convertSQLTimeToString(d, "c"), returnSystemDate(d),
				convertSQLSubstring(d, "c", 2, 5), dbOwner(d, "dbo."), convertSQLMail(d, ":v"), concatSQLStr(d, "a", "b"),
				getConcatSymbol(d), getDefaultSysdate(d), trim(d, "c") };
	}

	@Test
	public void testPostgreSQL() {
		// dateBeg and dateEnd widen the day to 00:00:00 and 23:59:59; only PostgreSQL wraps both
		// concatenated parts in coalesce.
		assertArrayEquals(new String[] { "'2024-03-05 14:05:09'", "'14:05:09'", "TO_DATE('2024-03-05','yyyy-mm-dd')",
				"'2024-03-05 00:00:00'", "'2024-03-05 23:59:59'", "to_char(c , 'dd.mm.yyyy')",
				"TO_CHAR(c, 'dd.mm.yyyy HH24:MI:SS')", "TO_CHAR(c, 'HH24:MI:SS')", "current_date", "SUBSTR(c,2,5)", "",
				"'%'||:v||'%'", "coalesce(a,'') || coalesce(b, '')", " || ", "current_date", "TRIM(c)" },
				all("org.hibernate.dialect.PostgreSQL95Dialect"));
	}

	@Test
	public void testOtherDialects() {
		assertArrayEquals(new String[] { "TO_DATE('2024-03-05 14:05:09','yyyy-mm-dd HH24:MI:SS')",
				"TO_DATE('14:05:09','HH24:MI:SS')", "TO_DATE('2024-03-05','yyyy-mm-dd')",
				"TO_DATE('2024-03-05 00:00:00','yyyy-mm-dd HH24:MI:SS')",
				"TO_DATE('2024-03-05 23:59:59','yyyy-mm-dd HH24:MI:SS')", "TO_CHAR(c, 'dd.mm.yyyy')",
				"TO_CHAR(c, 'dd.mm.yyyy HH24:MI:SS')", "TO_CHAR(c, 'HH24:MI:SS')", "sysdate", "SUBSTR(c,2,5)", "",
				"'%'||:v||'%'", "a || b", " || ", "sysdate", "TRIM(c)" }, all("Oracle10gDialect"));
		// Informix uses %-style format codes and takes substrings with the c[2,5] index syntax.
		assertArrayEquals(new String[] { "TO_DATE('2024-03-05 14:05:09', '%Y-%m-%d %H:%M:%S')",
				"TO_DATE('14:05:09', '%H:%M:%S')", "TO_DATE('2024-03-05', '%Y-%m-%d')",
				"TO_DATE('2024-03-05 00:00:00', '%Y-%m-%d %H:%M:%S')",
				"TO_DATE('2024-03-05 23:59:59', '%Y-%m-%d %H:%M:%S')", "TO_CHAR(c, '%d.%m.%Y')",
				"TO_CHAR(c, '%d.%m.%Y %H:%M:%S')", "TO_CHAR(c, '%H:%M:%S')", "current", "c[2,5]", "", "'%'||:v||'%'",
				"a || b", " || ", "current", "TRIM(c)" }, all("informix"));
		// SQL Server uses CONVERT styles 104 and 108, joining both with +' '+ for date and time,
		// and is the only dialect that returns the owner prefix.
		assertArrayEquals(new String[] { "CAST('2024-03-05 14:05:09' AS datetime)", "CAST('14:05:09' AS datetime)",
				"CAST('2024-03-05' AS date)", "CAST('2024-03-05 00:00:00' AS datetime)",
				"CAST('2024-03-05 23:59:59' AS datetime)", "CONVERT (varchar ,c ,104)",
				"CONVERT (varchar ,c ,104)+' '+CONVERT (varchar ,c ,108)", "CONVERT (varchar ,c ,108)", "getdate()",
				"SUBSTRING(c,2,5)", "dbo.", "'%'+:v+'%'", "a + b", " + ", "SYSDATETIME()", "LTRIM(RTRIM(c))" },
				all("SQLServer2012Dialect"));
	}

	@Test
	public void testUnknownAndNull() {
		// For H2Dialect only dbOwner and getConcatSymbol return something other than null.
		assertArrayEquals(new String[] { null, null, null, null, null, null, null, null, null, null, "", null, null,
				" || ", null, null }, all("H2Dialect"));
		// A null dialect gives null from the conversions, while a null date gives an empty string
		// from dateBeg and dateEnd.
		assertNull(convertDateToSQLString(null, DAT));
		assertNull(convertTimeToSQLString(null, DAT));
		assertNull(convertDateOnlyToSQLString(null, DAT));
		assertEquals("", dateBeg(null, "PostgreSQL"));
		assertEquals("", dateEnd(null, "PostgreSQL"));
	}
}
