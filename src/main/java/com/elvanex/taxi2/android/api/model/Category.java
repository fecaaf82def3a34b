package com.elvanex.taxi2.android.api.model;

/**
 * A category of places: its title, and the folded search prefix of its places' names.
 */
public final class Category {
	private final String title;
	private final String query1;

	public Category(String title, String query1) {
		this.title = title;
		this.query1 = query1;
	}

	public String getTitle() {
		return title;
	}

	public String getQuery1() {
		return query1;
	}
}
