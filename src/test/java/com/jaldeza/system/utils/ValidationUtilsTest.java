/*
 * Tests ValidationUtils: validateText with its numeric type codes, plus the separate date, numeric
 * range, length, forbidden-symbol and password checks. The check helper runs validateText over
 * values that must pass and values that must fail, and puts the code and value into each assertion
 * message. The date cases are built from the current day, so they follow the clock of the test
 * run.
 */
package com.jaldeza.system.utils;

import static com.jaldeza.system.utils.ValidationUtils.*;
import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class ValidationUtilsTest {

	/** Проверява validateText за всеки от кодовете: първо валидните, после невалидните стойности. */
	private static void check(int type, String[] ok, String[] bad) {
		for (String s : ok) {
			assertTrue(type + ": " + s, validateText(s, type));
		}
		for (String s : bad) {
			assertFalse(type + ": " + s, validateText(s, type));
		}
	}

	private static String[] a(String... s) {
		return s;
	}

	@Test
	public void testValidateTextJob() {
		// A padded value passes as well, so blanks around the text are ignored for type 1.
		check(1, a("7501010004", " 7501010004 "), a());
		check(4, a("ivan.petrov@mail.example.bg"), a());
		check(8, a(" x "), a());
		assertFalse(validateText(null, 8));
		// кодове без проверка приемат всичко различно от null
		assertTrue(validateText("какво да е", 20));
		assertTrue(validateText("", 99));
		assertFalse(validateText(null, 99));
	}

	@Test
	public void testCodes() {
		// ЕГН: 20-ти век, 21-ви век (месец+40), 19-ти век (месец+20)
		check(1, a("0541150002", "7521010009"),
				a("7501010005", "750101000", "75010100041", "7513010004", "0102290005", "75010100A4", "75O1010004"));
		// Type 2 needs exactly ten digits and checks the last one. 1111111112 differs from the
		// valid 1111111111 only there. Surrounding blanks are trimmed.
		check(2, a("1111111111", "1234567893", " 1000000001 "), a("1111111112", "111111111", "12345678A3", "1234567893x"));
		// Type 3 takes 9 or 13 digits, and changing the last digit of either valid form makes it
		// fail.
		check(3, a("111111113", "123456786", "100000086", "1111111131231"),
				a("111111114", "100000087", "1111111131232", "11111111", "11111111312", "11111111a"));
		check(4, a("a.b+c@x-y.example.com", "a@b.bg"),
				a(".a@x.com", "a.@x.com", "a..b@x.com", "a@-x.com", "a@x.c", "a@x.abcdefg", "a b@x.com", "a@x"));
		check(5, a("example.com", "sub.example.co.uk", "192.168.0.1", "http://10.0.0.1/path", "https://www.10.1.1.254"),
				a("-x.com", "x_y.com", "example", "256.1.1.1", "ftp://10.0.0.1"));
		// The first six digits are read as year, month and day, with the same +20 and +40 month
		// offsets as EGN. So 054131 is 31 January 2005. Months 33 and 53 reduce to 13 and fail,
		// and digits after the sixth are not checked.
		check(6, a("750101", "000229", "042229", "054131", "7501019999"), a("751301", "750230", "010229", "753301", "755301", "750100", "75ab01", "7501"));
		// Type 7 is a number with a dot as the decimal mark; an exponent is allowed, while 1,5 and
		// an empty value fail.
		check(7, a("12", "-1.5", "3e2", " 4 "), a("abc", "1,5", ""));
		check(8, a("a"), a("", "   ", "\t\n"));
		check(9, a("abcXYZ", ""), a("ab1", "a b", "абв"));
		check(10, a("абвГДЕ"), a("аб-в", "аб в", "abc"));
		check(11, a("аб-в"), a("аб в", "аб1"));
		check(12, a("аб в-Г"), a("аб_в", "a"));
		check(13, a("АБВ"), a("Абв", "А-Б"));
		check(14, a("АБ-В"), a("АБ В", "Аб"));
		check(15, a("АБ В-Г"), a("АБ в", "A"));
		check(16, a("абв"), a("Абв", "а-б"));
		check(17, a("а-б"), a("а б", "аБ"));
		check(18, a("а б-в"), a("А б", "а1"));
		check(23, a("Аб1x"), a("a b", "a-1"));
		check(24, a("АБ1X"), a("Аб1", "AB x"));
		check(25, a("аб1x"), a("A1", "аБ"));
		// Type 26 takes mobile numbers starting with 0, 359 or +359. Groups may be separated by
		// spaces or hyphens, but not by underscores.
		check(26, a("0888123456", "+359878123456", "359899123456", "0887 123 456", "0889-123-456"),
				a("0868123456", "088812345", "08881234567", "0888_123_456", "+35908881234567"));
		// сила 1: малка, голяма, цифра, специален знак; дължина от 8 до 15
		check(27, a("Abcdef1@", "Zz9_Zz9_Zz9_Zz9"),
				a("Sf2@abc", "abcdef1@", "ABCDEF1@", "Abcdefg@", "Abcdefg1", "Abcdef1!", "Abcdef1@abcdef1@"));
		// Strength 1 accepts Abcdef1@ but not Abcdef1!, so only some special characters count. At
		// strength 2, letters with digits pass while a value with @ fails, and Abcdef12 fails
		// strength 3.
		assertTrue(isValidPass("Abcdef12", 2));
		assertFalse(isValidPass("Abcdef1@", 2));
		assertFalse(isValidPass("Abcdef12", 3));
	}

	@Test
	public void testDatesAroundToday() {
		SimpleDateFormat f = new SimpleDateFormat("ddMMyyyy");
		Calendar c = new GregorianCalendar();
		String today = f.format(c.getTime());
		c.add(Calendar.DATE, -1);
		String yesterday = f.format(c.getTime());
		// After the previous step the calendar stands on yesterday, so adding 2 reaches tomorrow.
		c.add(Calendar.DATE, 2);
		String tomorrow = f.format(c.getTime());
		// Replacing characters 2 and 3 of ddMMyyyy puts month 13 on today's day and year.
		String badMonth = today.substring(0, 2) + "13" + today.substring(4);

		// невъзможните дати не минават: 31 февруари, 32 януари
		check(19, a(today, yesterday), a(tomorrow, badMonth, "31022020", "32012020"));
		// Type 19 accepts today and earlier dates, type 21 only dates before today, and type 22
		// only dates after today.
		check(21, a(yesterday), a(today, tomorrow, badMonth, "31022020"));
		check(22, a(tomorrow), a(today, yesterday, badMonth, "31022099"));
		assertTrue(isValidDateNotBeforeToday(today));
		assertTrue(isValidDateNotBeforeToday(tomorrow));
		assertFalse(isValidDateNotBeforeToday(yesterday));
		assertFalse(isValidDateNotBeforeToday(badMonth));
		assertFalse(isValidDateNotBeforeToday("31022099"));
	}

	@Test
	public void testRangesLengthsAndSymbols() {
		assertTrue(isValidValue("5.5", "1", "10"));
		// Bounds are inclusive and trimmed, so 1 fits between " 1 " and " 1 ".
		assertTrue(isValidValue("1", " 1 ", " 1 "));
		assertFalse(isValidValue("0.9", "1", null));
		assertFalse(isValidValue("10.1", null, "10"));
		assertFalse(isValidValue("x", null, null));
		// границата, която не е число, не се взема предвид
		assertTrue(isValidValue("100", "x", "y"));

		assertTrue(isValidValueInteger("10", "1", "10"));
		assertFalse(isValidValueInteger("5.5", "1", "10"));
		assertFalse(isValidValueInteger("0", "1", null));
		assertFalse(isValidValueInteger("11", null, " 10 "));
		// тук границата, която не е число, проваля проверката
		assertFalse(isValidValueInteger("5", "x", null));
		assertFalse(isValidValueInteger("5", null, "y"));

		// The text is trimmed before it is measured, so "  abc " has length 3 and fits both bounds
		// of 3.
		assertTrue(isValidLength("  abc ", "3", "3"));
		assertFalse(isValidLength("ab", "3", null));
		assertFalse(isValidLength("abcd", null, "3"));
		assertTrue(isValidLength("abcd", "x", null));

		// The first argument lists the forbidden characters and the second is the text; any one of
		// them appearing in the text fails the check.
		assertTrue(isValidSimboli("<>'", "abc"));
		assertFalse(isValidSimboli("<>'", "a'b"));
		assertTrue(isValidSimboli("", "x"));
		// A null or empty text fails, even when nothing is forbidden.
		assertFalse(isValidSimboli("<", null));
		assertFalse(isValidSimboli("", ""));
	}
}
