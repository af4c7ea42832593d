package com.jaldeza.system.comparators;

import com.jaldeza.system.db.dto.SystemClassif;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Сортира по ниво в йерархията, а при еднакво ниво - по предходен код.
 */
public class SortByLevel_CodePrev implements Comparator<SystemClassif>, Serializable{

	private static final long serialVersionUID = 3621707321119040557L;

	@Override
	public final int compare(SystemClassif o1, SystemClassif o2) {
		
		// Levels are compared first, so shallower or deeper items group together before any
		// tie-breaking.
		int levelOrder = Integer.valueOf(o1.getLevelNumber()).compareTo(Integer.valueOf(o2.getLevelNumber()));
		
		switch (levelOrder)
		{
			case -1: return -1;
			case 1:	return 1;
			case 0: //по = ниво проверка за условие, което определя сортирането, напр: по код ...
				// Only items on the same level fall through to this; they are ordered by ascending
				// previous code.
				return Long.valueOf(o1.getCodePrev()).compareTo(Long.valueOf(o2.getCodePrev()));
				
			// Reached only if compareTo returns something other than -1, 0 or 1; such pairs are
			// treated as equal.
			default: return 0;
		}
	}
}
