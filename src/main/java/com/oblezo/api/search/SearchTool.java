package com.oblezo.api.search;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Класс, который проверяет, является ли объект удовлетворяющим строке поиска
 * 
 */
public final class SearchTool {
	/**
	 * Метод может быть использован в методе isSatisfactory класса Searchable
	 * 
	 * @param s
	 *            строка, которая проверяется
	 * @param line
	 *            строка поиска, всегда не null
	 * @return true если строка s не является null и содержит line
	 */
	public final static boolean contains(String s, String line) {
		if (s == null)
			return false;
		// The match is case-insensitive and uses the default locale. A null line throws
		// NullPointerException.
		return s.toLowerCase().contains(line.toLowerCase());
	}

	/**
	 * Убрать из коллекции все объекты, которые не удовлетворяют строке поиска или
	 * не реализуют интерфейс Searchable. Если строка поиска равна null, не меняет
	 * коллекцию
	 * 
	 * @param arrayList
	 *            фильтруемая коллекция
	 * @param line
	 *            строка поиска
	 */
	public final static void search(ArrayList<?> arrayList, String line) {
		if (line == null)
			return;
		Iterator<?> iter = arrayList.iterator();
		// Removal goes through the iterator to avoid ConcurrentModificationException. The list is
		// changed in place.
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (obj instanceof Searchable) {
				Searchable cur = (Searchable) obj;
				if (!cur.isSatisfactory(line))
					iter.remove();
			} else
				iter.remove();
		}
	}

	private SearchTool() {
		throw new RuntimeException("should not be called");
	}
}
