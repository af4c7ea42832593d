/*
 * Tests the SysClassifUtils tree operations and the classification comparators on small hand-built
 * SystemClassif lists. Each element gets a code, the code of the element it follows (0 for none),
 * its parent code (0 at the top) and a level. tree() always builds the same five-node tree out of
 * order, so the sorts must rebuild it from these links. Results are compared as lists of codes.
 */
package com.jaldeza.system.utils;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.jaldeza.system.comparators.SortByLevel_CodePrev;
import com.jaldeza.system.comparators.SortByLevel_Tekst;
import com.jaldeza.system.comparators.StringComparator;
import com.jaldeza.system.db.dto.SystemClassif;
import com.jaldeza.system.exceptions.UnexpectedResultException;

public class SysClassifUtilsTest {

	private static SystemClassif sc(long code, long prev, long parent, int level, String tekst) {
		// Every element gets the same value 7 in the third constructor argument. The failure
		// message checked in the sort test ends with this value.
		return new SystemClassif(null, code, 7L, prev, parent, tekst, null, level);
	}

	private static List<Long> codes(List<SystemClassif> list) {
		List<Long> res = new ArrayList<>();
		for (SystemClassif s : list) {
			res.add(s.getCode());
		}
		return res;
	}

	/** Дърво: 1 и след него 2 на първо ниво; 3 и след него 4 под 1; 5 под 3. Подадено разбъркано. */
	private static ArrayList<SystemClassif> tree() {
		return new ArrayList<>(Arrays.asList(sc(4, 3, 1, 2, "d"), sc(2, 1, 0, 1, "b"), sc(5, 0, 3, 3, "e"),
				sc(1, 0, 0, 1, "a"), sc(3, 0, 1, 2, "c")));
	}

	@Test
	public void testDoSortClassifPrev() throws Exception {
		ArrayList<SystemClassif> list = tree();
		SysClassifUtils.doSortClassifPrev(list);
		// The result is depth-first. 1 comes first, then 3 (first under 1) followed by its child
		// 5, then 4, which follows 3, then 2, which follows 1.
		assertEquals(Arrays.asList(1L, 3L, 5L, 4L, 2L), codes(list));

		// 8 сочи към несъществуващ предходен, 9 е под него: двата остават
		list = tree();
		list.add(sc(8, 99, 0, 1, "x"));
		list.add(sc(9, 0, 8, 2, "y"));
		try {
			// 8 follows code 99, which is not in the list, so neither 8 nor its child 9 can be
			// placed. The sort throws, and the list keeps only those two codes, which the message
			// also lists.
			SysClassifUtils.doSortClassifPrev(list);
			fail();
		} catch (UnexpectedResultException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith(":7. \u041e\u0441\u0442\u0430\u043d\u0430\u043b\u0438 "
					+ "\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f:2 codes:[,8,9]"));
		}
		assertEquals(Arrays.asList(8L, 9L), codes(list));

		// A null or empty list returns without throwing.
		SysClassifUtils.doSortClassifPrev(null);
		SysClassifUtils.doSortClassifPrev(new ArrayList<SystemClassif>());
	}

	@Test
	public void testDoSortClassifTekst() throws Exception {
		ArrayList<SystemClassif> list = tree();
		list.add(sc(9, 0, 77, 2, "orphan"));
		SysClassifUtils.doSortClassifTekst(list);
		// редът в нивото е подаденият, а елементът без корен отпада
		assertEquals(Arrays.asList(2L, 1L, 4L, 3L, 5L), codes(list));
	}

	@Test
	public void testChildrenAndParents() throws Exception {
		ArrayList<SystemClassif> list = tree();
		SysClassifUtils.doSortClassifPrev(list);
		// All descendants of 1 at any depth come back. Passing an element as the third argument
		// appends it after them.
		assertEquals(Arrays.asList(5L, 3L, 4L), codes(SysClassifUtils.getChildren(list, 1, null)));
		assertEquals(Arrays.asList(5L, 3L, 4L, 1L), codes(SysClassifUtils.getChildren(list, 1, list.get(0))));
		assertTrue(SysClassifUtils.getChildren(list, 5, null).isEmpty());

		// After the sort, list.get(2) is code 5. The chain runs from 5 through 3 up to the root 1,
		// with the element itself included.
		assertEquals(Arrays.asList(5L, 3L, 1L), codes(SysClassifUtils.getParents(list, list.get(2))));
		assertEquals(Arrays.asList(3L, 1L), codes(SysClassifUtils.getParents(list, 3L)));
		assertTrue(SysClassifUtils.getParents(list, 99L).isEmpty());
	}

	@Test
	public void testComparators() {
		List<SystemClassif> list = Arrays.asList(sc(1, 5, 0, 2, "b"), sc(2, 3, 0, 1, "c"), sc(3, 0, 0, 1, "D"),
				sc(4, 9, 0, 1, "a"));
		Collections.sort(list, new SortByLevel_CodePrev());
		// Sorting is by level first, then by the code each element follows, ascending. Level 1 has
		// 0, 3 and 9 (codes 3, 2, 4), and level 2 holds code 1.
		assertEquals(Arrays.asList(3L, 2L, 4L, 1L), codes(list));
		Collections.sort(list, new SortByLevel_Tekst());
		// Within level 1 the uppercase D comes before a and c, so this comparator does not ignore
		// case.
		assertEquals(Arrays.asList(3L, 4L, 2L, 1L), codes(list));

		// With false the order is descending and case is ignored: D, c, b, a.
		Collections.sort(list, new StringComparator<SystemClassif>("tekst", false));
		assertEquals(Arrays.asList(3L, 2L, 1L, 4L), codes(list));
		Collections.sort(list, new StringComparator<SystemClassif>("tekst", true));
		assertEquals(Arrays.asList(4L, 1L, 2L, 3L), codes(list));
		// непознато свойство: двойката се приема за равна
		assertEquals(0, new StringComparator<SystemClassif>("nope", true).compare(list.get(0), list.get(3)));
		// елемент без текст се подрежда пръв
		list = Arrays.asList(sc(1, 0, 0, 1, "b"), sc(2, 0, 0, 1, null), sc(3, 0, 0, 1, "A"));
		Collections.sort(list, new StringComparator<SystemClassif>("tekst", true));
		assertEquals(Arrays.asList(2L, 3L, 1L), codes(list));

		List<String> words = Arrays.asList("b", "C", "a");
		// The no-argument form compares the strings themselves, ignoring case, so C follows b.
		Collections.sort(words, new StringComparator<String>());
		assertEquals(Arrays.asList("a", "b", "C"), words);
	}
}
