/*
 * Covers SearchUtils: casting query result values to Java types, building LIKE patterns, trimming
 * and comparing strings, and cutting dates to the start of the day. assertIAE runs a call and
 * expects an IllegalArgumentException whose message ends with the target type's name.
 * testFormatDateFromThreads calls formatDate from four threads at once and checks every result.
 */
package com.jaldeza.system.utils;

import static com.jaldeza.system.utils.SearchUtils.*;
import static org.junit.Assert.*;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class SearchUtilsTest {

	/**
	 * Fails if the call returns normally; any other exception type propagates and fails the test
	 * as well.
	 */
	private static void assertIAE(String type, Callable<?> c) throws Exception {
		try {
			c.call();
			fail("no exception for " + type);
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("can not be cast to " + type));
		}
	}

	@Test
	public void testConversions() throws Exception {
		Date d = new Date();
		assertSame(d, asDate(d));
		assertEquals(Double.valueOf(3.0), asDouble(3));
		// The fraction is dropped: 3.7 becomes 3.
		assertEquals(Integer.valueOf(3), asInteger(3.7));
		assertEquals(Long.valueOf(5), asLong(5));
		assertEquals("12", asString(12));
		assertTrue(asBoolean(Boolean.TRUE));
		assertTrue(asBoolean(2L));
		assertFalse(asBoolean(0));
		// asBoolean goes through asInteger: 0.5 becomes 0, which reads as false, while 2L becomes
		// 2 and reads as true.
		assertFalse(asBoolean(0.5));
		assertNull(asBoolean(null));
		assertNull(asDate(null));
		assertNull(asDouble(null));
		assertNull(asInteger(null));
		assertNull(asLong(null));
		assertNull(asString(null));

		assertIAE("Date", () -> asDate("x"));
		assertIAE("Double", () -> asDouble("x"));
		assertIAE("Integer", () -> asInteger("x"));
		assertIAE("Long", () -> asLong(d));
		// asBoolean препраща изключението на asInteger
		assertIAE("Integer", () -> asBoolean("true"));
	}

	/** Four threads at once, as request threads and the synchronizer call it. */
	@Test
	public void testFormatDateFromThreads() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Boolean>> results = new ArrayList<>();
		for (int t = 0; t < 4; t++) {
			// Each thread uses its own year, so results from different threads cannot be mistaken
			// for one another.
			int year = 2000 + t;
			results.add(pool.submit(() -> {
				boolean ok = true;
				for (int i = 0; i < 20000; i++) {
					// i % 12 gives months 0 to 11 and 1 + i % 28 gives days 1 to 28, a valid day
					// in every month.
					Date day = new GregorianCalendar(year, i % 12, 1 + i % 28).getTime();
					// 13 * 3600000 ms is 13 hours past midnight, which must truncate back to that
					// same midnight; any other result fails the thread.
					ok &= day.equals(formatDate(new Date(day.getTime() + 13 * 3600000L)));
				}
				return ok;
			}));
		}
		pool.shutdown();
		for (Future<Boolean> r : results) {
			assertTrue(r.get());
		}
	}

	@Test
	public void testLikeAndStrings() {
		// The input is trimmed before the % signs are added; null gives the bare pattern "%%".
		assertEquals("%ab c%", incomplete(" ab c "));
		assertEquals("%ab", incompleteLeft("ab "));
		assertEquals("ab%", incompleteRight(" ab"));
		assertEquals("%%", incomplete(null));
		assertEquals("", exactly(null));

		assertTrue(equalsCI(" Ab", "aB "));
		assertFalse(equalsCI("a", "b"));
		// Empty or blank strings never compare equal, even to themselves.
		assertFalse(equalsCI("", ""));
		assertFalse(equalsCI(" ", " "));
		assertFalse(equalsCI(null, "a"));

		assertEquals("a", trimToNULL(" a "));
		assertNull(trimToNULL(" \t"));
		assertNull(trimToNULL(null));
		assertEquals("AB", trimToNULL_Upper(" aB "));
		assertNull(trimToNULL_Upper(""));

		// Cuts from the last ", ": "a, b, c" loses ", c", and "a,b" has no ", " and stays the
		// same.
		assertEquals("a, b", replaceLastComma(new StringBuilder("a, b, ")).toString());
		assertEquals("a, b", replaceLastComma(new StringBuilder("a, b, c")).toString());
		assertEquals("a,b", replaceLastComma(new StringBuilder("a,b")).toString());
	}

	@Test
	public void testDates() {
		Date morning = new GregorianCalendar(2024, 2, 5, 8, 30, 15).getTime();
		Date evening = new GregorianCalendar(2024, 2, 5, 23, 59, 59).getTime();
		Date nextDay = new GregorianCalendar(2024, 2, 6, 0, 0, 0).getTime();
		// formatDate drops the time part and keeps the day.
		assertEquals(new GregorianCalendar(2024, 2, 5).getTime(), formatDate(evening));
		assertNull(formatDate(null));
		assertEquals(DateUtils.startDate(new Date()), formatCurrentDate());

		assertTrue(sameFormatted(morning, evening));
		assertFalse(sameFormatted(evening, nextDay));
		// Any null gives false, even when both arguments are null.
		assertFalse(sameFormatted(morning, null));
		assertFalse(sameFormatted(null, null));

		assertEquals(new GregorianCalendar(1900, 0, 1).getTime(), systemMinDate());
	}
}
