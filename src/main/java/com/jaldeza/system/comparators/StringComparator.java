package com.jaldeza.system.comparators;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;

import org.apache.commons.beanutils.PropertyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Comparator за сравняване по String поле.
 * 
 */
public class StringComparator<T> implements Comparator<T>, Serializable {

	// ---------------------------------------
	//          C T O R S
	// ---------------------------------------
	/**
	 * Конструктор.
	 */
	public StringComparator() {
	}

	/**
	 * Конструктор.
	 * 
	 * @param field
	 * @param asc
	 */
	public StringComparator(String field, boolean asc) {
		this.field = field;
		// Stored as a multiplier so that one compare body serves both directions: 1 keeps the
		// order, -1 reverses it.
		this.asc = (asc ? 1 : -1);
	}

	// ============================================
	//             COMPARATOR      @Override
	// ============================================
	@Override
	public int compare(T o1, T o2) {
		String value1, value2;
		try {

			// A null or blank field name means the elements themselves are the strings being
			// compared.
			if (field == null || field.trim().length() <= 0) {
				value1 = (String) o1;
				value2 = (String) o2;
			} else {
				// Reads the named bean property through its getter; the property must hold a
				// String or the cast fails.
				value1 = (String) PropertyUtils.getSimpleProperty(o1, field);
				value2 = (String) PropertyUtils.getSimpleProperty(o2, field);
			}

			// Case is ignored, so "b" against "A" gives a positive result, which becomes negative
			// when asc is -1. A null value sorts before any text.
			return Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(value1, value2) * asc;

		} catch (IllegalAccessException ex) {
			LOGGER.error("грешка 1 !!! 'compareTo'", ex);
		} catch (InvocationTargetException ex) {
			LOGGER.error("грешка 2 !!! 'compareTo'", ex);
		} catch (NoSuchMethodException ex) {
			LOGGER.error("грешка 3 !!! 'compareTo'", ex);
		}
		// If the property cannot be read, the error is logged and the pair is treated as equal, so
		// sorting goes on.
		return 0;
	}

	// ============================================
	//                F I E L D S
	// ============================================
	private static final Logger LOGGER = LoggerFactory.getLogger(StringComparator.class);
	private static final long serialVersionUID = 7034328278098032474L;
	private String field;
	private int asc = 1;
}
