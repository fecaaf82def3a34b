package com.elvanex.taxi2.android.api.model;

/**
 * A category of places: its title, and the folded search prefix of its places' names.
 */
public final class Category {
	private final String title;
	/**
	 * Must be folded and lower-cased as GeoObject.update builds search names, or no place matches
	 * it.
	 */
	private final String query;

	public Category(String title, String query) {
		this.title = title;
		this.query = query;
	}

	public String getTitle() {
		return title;
	}

	public String getQuery() {
		return query;
	}
}
