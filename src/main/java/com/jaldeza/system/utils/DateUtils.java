package com.jaldeza.system.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Помощни методи за дати.
 */
public class DateUtils {

	private DateUtils() {
	}

	/**
	 * @return началото на деня на датата (00:00:00.000)
	 */
	public static Date startDate(Date date) {
		return dayTime(date, 0, 0, 0, 0);
	}

	/**
	 * @return края на деня на датата (23:59:59.999)
	 */
	public static Date endDate(Date date) {
		return dayTime(date, 23, 59, 59, 999);
	}

	/**
	 * @return датата на XML календара или null
	 */
	public static Date toDate(XMLGregorianCalendar calendar) {
		return calendar == null ? null : calendar.toGregorianCalendar().getTime();
	}

	private static Date dayTime(Date date, int hour, int minute, int second, int milli) {
		if (date == null) {
			return null;
		}
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(date);
		gc.set(Calendar.HOUR_OF_DAY, hour);
		gc.set(Calendar.MINUTE, minute);
		gc.set(Calendar.SECOND, second);
		gc.set(Calendar.MILLISECOND, milli);
		return gc.getTime();
	}
}
