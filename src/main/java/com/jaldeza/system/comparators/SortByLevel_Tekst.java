package com.jaldeza.system.comparators;

import com.jaldeza.system.db.dto.SystemClassif;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Сортира по ниво в йерархията, а при еднакво ниво - по текст.
 */
public class SortByLevel_Tekst implements Comparator<SystemClassif>, Serializable{

	private static final long serialVersionUID = 3621707321119040557L;

	@Override
	public final int compare(SystemClassif o1, SystemClassif o2) {
		
		// Levels are compared first; the text only decides the order among items on the same
		// level.
		int levelOrder = Integer.valueOf(o1.getLevelNumber()).compareTo(Integer.valueOf(o2.getLevelNumber()));
		
		switch (levelOrder)
		{
			case -1: return -1;
			case 1:	return 1;
			case 0: //по = ниво проверка за условие, което определя сортирането, напр: по текст ...
				// Plain String order, so it is case-sensitive and not locale-aware.
				return o1.getTekst().compareTo(o2.getTekst());
				
			// Reached only if compareTo returns something other than -1, 0 or 1; such pairs are
			// treated as equal.
			default: return 0;
		}
	}
}
