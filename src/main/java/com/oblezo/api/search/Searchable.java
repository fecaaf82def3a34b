package com.oblezo.api.search;

/**
 * Интерфейс, реализуя который объект может быть отфильтрован SearchTool с
 * помощью строки поиска
 * 
 * @see SearchTool
 */
public interface Searchable {
	/**
	 * Returns true if this object matches the search line; the line is not null when called from
	 * SearchTool.
	 */
	public boolean isSatisfactory(String line);
}
