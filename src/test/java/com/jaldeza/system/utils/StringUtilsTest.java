/*
 * Checks StringUtils' static text helpers against fixed inputs and expected outputs. It covers
 * marking search words in a text, splitting a query into words and quoted phrases, and reading
 * birth dates from EGN numbers. It also covers writing minute counts as hours, title case,
 * counting matches and stack trace text. Each test stands alone and needs no setup.
 */
package com.jaldeza.system.utils;

import static com.jaldeza.system.utils.StringUtils.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void testMarkingSearchText() {
		// Matching ignores case, so the quoted word big marks both "big" and "BIG". The word hel
		// marks only the first three letters of Hello.
		assertEquals("<b>Hel</b>lo <b>big</b> world, <b>BIG</b>!",
				markingSearchText("Hello big world, BIG!", "\"big\" hel", "<b>", "</b>"));
		// застъпващи се думи: по-късата се сортира първа и по-дългата я разширява
		assertEquals("x<b>abc</b>x <b>ab</b>", markingSearchText("xabcx ab", "abc ab", "<b>", "</b>"));
		// частично застъпващите се думи се сливат в общия си обхват
		assertEquals("<b>Петров Иван</b> <b>Петров</b>", markingSearchText("Петров Иван Петров", "\"Петров Иван\"", "<b>", "</b>"));
		// ян lies inside стоянов, so the two ranges merge into one pair of markers instead of
		// nesting.
		assertEquals("[Стоянов]", markingSearchText("Стоянов", "ян стоянов", "[", "]"));
		assertEquals("nothing", markingSearchText("nothing", "zz", "<b>", "</b>"));
	}

	@Test
	public void testDivideString() {
		assertEquals(Arrays.asList("BIG WORLD", "SAY", "BIG", "WORLD", "NOW", "A", "B"),
				divideString("say \"big world\" now,a.b"));
		// несдвоените кавички не образуват фраза
		assertEquals(Arrays.asList("A", "B"), divideString("a \"b"));
		// празната двойка кавички не дава дума (markingSearchText не спираше с празна дума)
		assertEquals(Arrays.asList("A"), divideString("\"\" a"));
		assertTrue(divideString(null).isEmpty());
		assertTrue(divideString("").isEmpty());
	}

	@Test
	public void testBirthdayAndTime() throws Exception {
		assertEquals(new GregorianCalendar(1975, 0, 1).getTime(), birthdayFromEGN("7501010004"));
		assertEquals(new GregorianCalendar(1999, 11, 31).getTime(), birthdayFromEGN("9912310000"));
		// Month digits 41 carry the 21st-century offset: 41 - 40 gives January and year 05 becomes
		// 2005. In the next case, 52 gives December 2010.
		assertEquals(new GregorianCalendar(2005, 0, 15).getTime(), birthdayFromEGN("0541150002"));
		assertEquals(new GregorianCalendar(2010, 11, 3).getTime(), birthdayFromEGN("1052030000"));

		assertEquals("00:05", minToHourString(5));
		assertEquals("10:00", minToHourString(600));
		assertEquals("100:01", minToHourString(6001));
		// The sign goes before the whole value, even with zero hours: -75 minutes is 1 hour 15,
		// giving -01:15, and -30 gives -00:30.
		assertEquals("-01:15", minToHourString(-75));
		assertEquals("-00:30", minToHourString(-30));
	}

	@Test
	public void testTitleCaseAndCounts() {
		assertEquals("Иван Петров-Иванов", toTitleCase("иВАН пЕТРОВ-ивАНОВ"));
		assertEquals("Hello World", toTitleCase("hello wORLD"));
		// A letter after a digit still counts as the start of the word, so 3rd becomes 3Rd.
		assertEquals("3Rd Ъгъл", toTitleCase("3rd ъгъл"));

		// Overlapping occurrences count: "aa" starts at index 0 and again at index 1 of "aaa", so
		// the result is 2.
		assertEquals(2, countMatches("aaa", "aa"));
		assertEquals(2, countMatches("abcab", "ab"));
		assertEquals(0, countMatches("abc", "x"));

		String s = stack2string(new IllegalStateException("boom"));
		assertTrue(s, s.startsWith("------\r\njava.lang.IllegalStateException: boom"));
		assertTrue(s, s.contains("StringUtilsTest.testTitleCaseAndCounts"));
		assertTrue(s, s.endsWith("------\r\n"));
	}
}
