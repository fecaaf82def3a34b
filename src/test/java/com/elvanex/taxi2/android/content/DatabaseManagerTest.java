/*
 * Checks the user database behind the DatabaseManager singleton: the order history, favourite
 * places and last used places, each kept per city port. It also checks the per-city geo databases
 * and an upgrade from schema version 2. Helpers build places and one-place orders tagged with a
 * city's port and save them at once, so the save order is the history order. The lists are reduced
 * to server addresses so they compare as strings. The lists follow the app's current city, and
 * before app().setCity the tests expect the Kiev data.
 */
package com.elvanex.taxi2.android.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.elvanex.taxi2.android.AppTestCase;
import com.elvanex.taxi2.android.api.model.City;
import com.elvanex.taxi2.android.api.model.Order;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.api.model.Street;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The order history, favourites and last used places of the user database, per city. */
public class DatabaseManagerTest extends AppTestCase {

	/**
	 * All places share one coordinate and use the street as both address and server address, so
	 * only the street and the city port tell them apart.
	 */
	private static Place place(String street, City city, boolean isFavorite) {
		final Place place = new Place(50.45f, 30.52f, null, street, street, isFavorite);
		place.setCityPort(city.getPort());
		return place;
	}

	/**
	 * Saves immediately, so a later call is a newer order.
	 */
	private static Order saveOrder(String street, boolean isActive, City city) {
		final Order order = new Order();
		order.setActive(isActive);
		order.setCityPort(city.getPort());
		order.getPlaces().add(place(street, city, false));
		DatabaseManager.getInstance().saveOrder(order);
		return order;
	}

	private static List<String> streets(List<Order> orders) {
		final List<String> result = new ArrayList<String>();
		for (Order order : orders) {
			// Reads only the first place, so every order in the list must have one. The place-less
			// order saved in the history test is expected to be left out of the reads.
			result.add(order.getPlaces().get(0).getServerAddress());
		}
		return result;
	}

	@Test
	public void historyPutsActiveOrdersFirstAndKeepsFive() {
		// Six inactive Kiev orders, then two active Kiev orders, one Odessa order and one Kiev
		// order without places.
		for (int i = 1; i <= 6; i++) {
			saveOrder("old " + i, false, City.KIEV);
		}
		saveOrder("active 1", true, City.KIEV);
		saveOrder("active 2", true, City.KIEV);
		saveOrder("odessa", false, City.ODESSA);
		final Order noPlaces = new Order();
		noPlaces.setCityPort(City.KIEV.getPort());
		DatabaseManager.getInstance().saveOrder(noPlaces);

		final DatabaseManager manager = DatabaseManager.getInstance();
		// Active orders come first, newest first, then inactive ones newest first, five in all.
		// "old 3" to "old 1", Odessa and the place-less order are not listed.
		final List<String> expected = java.util.Arrays.asList("active 2", "active 1", "old 6", "old 5", "old 4");
		assertEquals(expected, streets(manager.getLatestOrders()));
		// the older inactive orders of the city were deleted by the reading
		assertEquals(expected, streets(manager.getOrders()));
	}

	@Test
	public void favouritesAndLastUsedAreThoseOfTheCurrentCity() {
		final DatabaseManager manager = DatabaseManager.getInstance();
		manager.savePlace(place("home", City.KIEV, true));
		manager.savePlace(place("odessa home", City.ODESSA, true));
		// "station" is saved twice, and the last used list is expected to show it once, ahead of
		// "airport" because its latest save is newer.
		saveOrder("station", false, City.KIEV);
		saveOrder("airport", false, City.KIEV);
		saveOrder("station", false, City.KIEV);
		saveOrder("beach", false, City.ODESSA);

		// Only this city's favourite is listed; the Odessa one is filtered out.
		assertEquals("home", manager.getFavorites().get(0).getServerAddress());
		assertEquals(1, manager.getFavorites().size());
		final List<String> lastUsed = new ArrayList<String>();
		for (Place place : manager.getLastUsed()) {
			lastUsed.add(place.getServerAddress());
		}
		assertEquals(java.util.Arrays.asList("station", "airport"), lastUsed);

		// Switching the city switches both favourites and last used to that city's port.
		app().setCity(City.ODESSA);
		assertEquals("odessa home", manager.getFavorites().get(0).getServerAddress());
		assertEquals("beach", manager.getLastUsed().get(0).getServerAddress());
	}

	@Test
	public void eachCityDatabaseMadeNewGetsTheGeoTables() throws Exception {
		for (City city : City.all()) {
			// For every city a newly made geo database already holds an empty street table, so
			// countOf returns 0 rather than failing.
			assertEquals(0, new CityGeoContentHelper(app(), city).getDao(Street.class).countOf());
		}
	}

	/** An install at version 2: its place table has no city column yet. */
	@Test
	public void anUpgradeFromVersionTwoKeepsThePlacesOfTheCity() {
		final File file = app().getDatabasePath(UserContentHelper.NAME);
		// The databases folder may not exist yet in a fresh sandbox, so it is made before the file
		// is opened.
		file.getParentFile().mkdirs();
		final SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		// The hand-made version-2 schema has a place table without a city column and a minimal
		// order table.
		old.execSQL("CREATE TABLE `place` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `latitude` FLOAT, `longitude` FLOAT,"
				+ " `title` VARCHAR, `address` VARCHAR, `serverAddress` VARCHAR, `isFavorite` SMALLINT, `number` VARCHAR, `order_id` INTEGER)");
		old.execSQL("CREATE TABLE `order` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `uid` VARCHAR)");
		// Setting version 2 and closing makes the manager's helper open an older database and run
		// its upgrade.
		old.setVersion(2);
		old.close();

		final DatabaseManager manager = DatabaseManager.getInstance();
		// Saving a Kiev favourite and reading it back passes only if the upgraded place table
		// takes the city port.
		manager.savePlace(place("home", City.KIEV, true));
		assertEquals("home", manager.getFavorites().get(0).getServerAddress());
	}

	@Test
	public void anOrderGivenItsOwnPlacesKeepsThem() {
		final Order order = new Order();
		order.getPlaces().add(place("station", City.KIEV, false));
		// Passing in the list the order already holds must not lose its entries.
		order.setPlaces(order.getPlaces());
		assertEquals(1, order.getPlaces().size());
	}

	@Test
	public void aPlaceGoesInAnIntent() {
		// hasFileDescriptors makes the extras bundle ask its Parcelable for content flags, so the
		// place must go into the intent and report none.
		assertFalse(new Intent().putExtra("place", (android.os.Parcelable) place("home", City.KIEV, true)).hasFileDescriptors());
	}
}
