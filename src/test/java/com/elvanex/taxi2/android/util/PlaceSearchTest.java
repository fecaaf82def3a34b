/*
 * Fills a test copy of the city database before each test with two streets, five houses and two
 * places, their names translated by the app's rules. It then runs the place search synchronously
 * on folded queries and the nearest-places loader on a fixed position. The search task gets a null
 * client and context and no-op callbacks, so its result comes only from the local database.
 * describe turns each result into its server address plus house number, which makes lists easy to
 * compare.
 */
package com.elvanex.taxi2.android.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.elvanex.taxi2.android.AppTestCase;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.api.Client;
import com.elvanex.taxi2.android.api.model.City;
import com.elvanex.taxi2.android.api.model.GeoObject;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.api.model.Street;
import com.elvanex.taxi2.android.api.model.StreetHouse;
import com.elvanex.taxi2.android.content.DatabaseManager;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The search of streets, houses and places in the city database, and the nearest places. */
public class PlaceSearchTest extends AppTestCase {

	/**
	 * Coordinates are in E5 units, degrees times 100000; the id joins name and latitude so equal
	 * names on two streets differ.
	 */
	private static StreetHouse house(String name, int latitudeE5, int longitudeE5) {
		final StreetHouse house = new StreetHouse(name);
		house.setId(name + latitudeE5);
		house.setLatitudeE5(latitudeE5);
		house.setLongitudeE5(longitudeE5);
		return house;
	}

	private Street street(String id, String name, StreetHouse... houses) {
		final Resources res = app().getResources();
		final Street street = new Street(name);
		street.setId(id);
		street.setCityPort(City.KIEV.getPort());
		// Applies the street translation pairs before the houses are attached.
		street.update(res.getStringArray(R.array.translation_street_pattern), res.getStringArray(R.array.translation_street_replace));
		street.setHousesList(new ArrayList<StreetHouse>(Arrays.asList(houses)));
		return street;
	}

	private GeoObject object(String id, String name, int latitudeE5, int longitudeE5) {
		final Resources res = app().getResources();
		final GeoObject object = new GeoObject(name);
		object.setId(id);
		object.setCityPort(City.KIEV.getPort());
		object.setLatitudeE5(latitudeE5);
		object.setLongitudeE5(longitudeE5);
		// Uses the object translation pairs, not the street ones.
		object.update(res.getStringArray(R.array.translation_object_pattern), res.getStringArray(R.array.translation_object_replace));
		return object;
	}

	@Before
	public void fillCityDatabase() {
		final DatabaseManager manager = DatabaseManager.getInstance();
		// Restores the bundled database first, so each test starts from the same rows.
		manager.copyDbFromAssets(app());
		manager.saveStreets(app(), City.KIEV, new ArrayList<Street>(Arrays.asList(
				street("s1", "ул. Крещатик (Подол)", house("5", 5046500, 3052000)),
				street("s2", "ул. Крещатик", house("12", 5045000, 3052000), house("12А", 5045010, 3052010), house("3", 5044900, 3052100),
						house("14", 5045140, 3052000)))));
		manager.saveObjects(app(), City.KIEV, new ArrayList<GeoObject>(Arrays.asList(
				object("o1", "Аэропорт Борисполь", 5034100, 3089400),
				object("o2", "Гостиница Днепр", 5045100, 3052100))));
	}

	private static List<String> describe(List<Place> places) {
		final List<String> result = new ArrayList<String>();
		for (Place place : places) {
			// Places without a number, such as streets and objects, show only their address.
			result.add(place.getServerAddress() + (place.getNumber() == null ? "" : " " + place.getNumber()));
		}
		return result;
	}

	private static ArrayList<Place> search(String typed) {
		return new PlaceSearchTask() {
			protected Client getClient() { return null; }
			protected Context getContext() { return null; }
			protected void onSearchedPlaces(ArrayList<Place> places, String query) { }
			protected void onStreetsIteration(Place place, Street street) { }
			protected void onStreetsIterationStart() { }
		}.doInBackground(Utils.fold(typed.toLowerCase()));
	}

	@Test
	public void streetsHousesAndPlacesAreFoundByTheFoldedQuery() {
		// The plain street comes before the Podol variant.
		assertEquals(Arrays.asList("ул. Крещатик", "ул. Крещатик (Подол)"), describe(search("Крещатик")));
		// The number 12 matches "12А" and "12" but not "3" or "14"; "12А" comes first.
		assertEquals(Arrays.asList("ул. Крещатик 12А", "ул. Крещатик 12"), describe(search("крещатик 12")));
		assertEquals(Arrays.asList("Аэропорт Борисполь"), describe(search("Аэропорт")));
	}

	@Test
	public void nearestHousesAndPlacesLieWithin140UnitsOfTheFix() {
		final Location fix = new Location("gps");
		// The fix is 5045000 and 3052000 in E5 units, exactly house 12.
		fix.setLatitude(50.45);
		fix.setLongitude(30.52);
		final Bundle args = new Bundle();
		args.putParcelable(PlaceLoaderCallback.EXTRA_POSITION, fix);
		final PlaceLoaderCallback callback = new PlaceLoaderCallback(app()) {
			@Override
			protected void onPlacesLoaded(HashMap<Place, Street> streets, boolean isCurPosition) {
			}
		};
		// Calls loadInBackground directly, so the query runs on the test thread without the
		// loader's callbacks.
		final HashMap<Place, Street> found = ((AsyncTaskLoader<HashMap<Place, Street>>) callback.onCreateLoader(0, args)).loadInBackground();
		final List<String> places = describe(new ArrayList<Place>(found.keySet()));
		// the box is open: house 14, 140 E5 units north, is out; the airport and Podol are far
		assertEquals(Arrays.asList("ул. Крещатик 12", "ул. Крещатик 12А", "ул. Крещатик 3", "Гостиница Днепр"), places);
		// The first key is a house, so it maps to its street.
		assertEquals("ул. Крещатик", found.get(found.keySet().iterator().next()).getName());
	}
}
