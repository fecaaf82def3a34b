package com.elvanex.taxi2.android.api.model;

import com.elvanex.taxi2.android.R;

/**
 * A city served by the app. The port identifies the city in the dispatch data; the id names its
 * geo database.
 */
public final class City {
	public static final City KIEV = new City(1, 7201, R.string.city_kiev, 50.4501, 30.5234);
	public static final City ODESSA = new City(2, 7202, R.string.city_odessa, 46.4825, 30.7233);

	/**
	 * Taxi2App.getCity looks saved ports up in this array, so a new city must be added to it.
	 */
	private static final City[] ALL = {KIEV, ODESSA};

	private final int id;
	private final int port;
	private final int titleResId;
	private final double latitude;
	private final double longitude;

	/**
	 * Private, so the constants are the only cities.
	 */
	private City(int id, int port, int titleResId, double latitude, double longitude) {
		this.id = id;
		this.port = port;
		this.titleResId = titleResId;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public static City[] all() {
		// A copy, so callers cannot replace or reorder the entries of ALL.
		return ALL.clone();
	}

	public int getId() {
		return id;
	}

	public int getPort() {
		return port;
	}

	public int getTitleResId() {
		return titleResId;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
