/*
 * Static helpers for the search code. They convert raw result objects into Boolean, Date, Double,
 * Integer, Long or String: null passes through as null, and any other wrong type becomes an
 * IllegalArgumentException. They trim values and wrap them in percent-sign wildcards, treat blank
 * strings as empty, and cut dates down to the calendar day through a yyyy-MM-dd round trip. One
 * helper strips the trailing ", " left after a query is built in a StringBuilder.
 */
package com.jaldeza.system.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Помощен клас за търсачката
 *
 */
public class SearchUtils {
	
	public static final String PERCENT = "%";
	
	public static final String DOT = ".";
	
	public static final String COMMA = ", ";
	
	public static final String BLANK = "";
	
	private SearchUtils() { 
	}

	/**
	 * Tries a direct Boolean cast first and falls back to the Number route only when that cast
	 * fails.
	 */
	public static Boolean asBoolean(Object object) {
		if (null == object) {
			return null;
		}
		
		try {
			return (Boolean) object;
		} catch (ClassCastException e) {
			try {
				// Any Number maps zero to false and everything else to true, after truncation by
				// intValue: Double 0.5 gives 0 and so false, while 2 gives true.
				return (0 == asInteger(object).intValue()) ? false : true;
			} catch (IllegalArgumentException e1) {
				// A non-Number has already been turned into an IllegalArgumentException by
				// asInteger, so it is rethrown unchanged rather than wrapped again.
				throw e1;
			} catch (Exception e1) {
				throw new IllegalArgumentException("Object: " + object + " can not be cast to Boolean", e1);
			}
		}
	}
	
	public static Date asDate(Object object) {
		if (null == object) {
			return null;
		}
		
		try {
			return (Date) object;
		} catch (Exception e) {
			throw new IllegalArgumentException("Object: " + object + " can not be cast to Date", e);
		}
	}

	public static Double asDouble(Object object) {
		if (null == object) {
			return null;
		}
		
		try {
			// Accepts any Number subclass, but a String such as "1" is not parsed and ends in
			// IllegalArgumentException.
			return ((Number) object).doubleValue();
		} catch (Exception e) {
			throw new IllegalArgumentException("Object: " + object + " can not be cast to Double", e);
		}
	}

	public static Integer asInteger(Object object) {
		if (null == object) {
			return null;
		}
		
		try {
			// Narrowing follows intValue, so Double 2.9 becomes 2.
			return ((Number) object).intValue();
		} catch (Exception e) {
			throw new IllegalArgumentException("Object: " + object + " can not be cast to Integer", e);
		}
	}

	public static Long asLong(Object object) {
		if (null == object) {
			return null;
		}
		
		try {
			return ((Number) object).longValue();
		} catch (Exception e) {
			throw new IllegalArgumentException("Object: " + object + " can not be cast to Long", e);
		}
	}

	public static String asString(Object object) {
		if (null == object) {
			return null;
		}
		
		try {
			return String.valueOf(object);
		} catch (Exception e) {
			throw new IllegalArgumentException("Object: " + object + " can not be cast to String", e);
		}
	}
	
	public static boolean equalsCI(String attr1, String attr2) {
		// Returns false whenever either side is null or blank, even when both are blank; otherwise
		// it compares the trimmed values ignoring case.
		return (isEmpty(attr1) || isEmpty(attr2)) ? false : attr1.trim().equalsIgnoreCase(attr2.trim());
	}

	public static String exactly(String attributeValue) {
		// Null becomes the empty string, so the wildcard helpers never produce the text "null".
		return (null != attributeValue ) ? attributeValue.trim() : BLANK;
	}
	
	public static Date formatCurrentDate() {
		return formatDate(new Date());
	}
	
	/**
	 * Форматира дата
	 */
	public static Date formatDate(Date date) {
		if ( date == null ) {
			return null;
		}
		
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Formatting to yyyy-MM-dd and parsing back drops the time of day, leaving midnight in
			// the default time zone.
			return sdf.parse(sdf.format(date));
		} catch (ParseException e) {
			throw new IllegalArgumentException("Date: " + date + " can not be formatted.");
		}
	}

	public static String incomplete(String attributeValue) {
		// For example, " ab " becomes "%ab%", and null becomes "%%".
		return PERCENT + exactly(attributeValue) + PERCENT;
	}

	public static String incompleteLeft(String attributeValue) {
		return PERCENT + exactly(attributeValue);
	}

	public static String incompleteRight(String attributeValue) {
		return exactly(attributeValue) + PERCENT;
	}
	
	public static boolean isEmpty(String attribute) {
		// Null, "" and whitespace-only strings all count as empty.
		return ( ( attribute == null ) || ( attribute.length() == 0 ) || ( attribute.trim().length() == 0 ) );
	}
	
	/**
	 * Замяна на поредния коми в края 
	 */
	public static StringBuilder replaceLastComma(StringBuilder sbQuery) {
		int lastIndexComa = sbQuery.lastIndexOf(COMMA);
		if ( lastIndexComa < 0 ) {
			return sbQuery;
		}
		// Deletes from the last ", " to the end of the builder, so "x = 1, " becomes "x = 1", and
		// "a, b, c" becomes "a, b". The same builder is returned.
		return sbQuery.replace(lastIndexComa, sbQuery.length(), BLANK);		
	}

	/**
	 * Дали датите са еднакви
	 */
	public static boolean sameFormatted(Date date1, Date date2) {
		if ( date1 == null || date2 == null ) {
			return false;
		}
		// Both dates are truncated first, so two times on the same calendar day in the default
		// time zone compare equal.
		return formatDate(date1).getTime() == formatDate(date2).getTime();
	}
	
	public static Date systemMinDate() {
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse("1900-01-01");
		} catch (ParseException e) {
			throw new IllegalArgumentException("SystemMinDate can not be formatted.");
		}
	}

	public static String trimToNULL(String attribute) {
		return isEmpty(attribute) ? null : attribute.trim(); 
	}
	
	public static String trimToNULL_Upper(String attribute) {
		// Uses the default locale for upper-casing.
		return isEmpty(attribute) ? null : attribute.trim().toUpperCase(); 
	}

}
