package com.elvanex.taxi2.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvanex.taxi2.android.AppTestCase;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.api.model.City;
import com.elvanex.taxi2.android.api.model.GeoObject;
import com.elvanex.taxi2.android.api.model.Order;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.api.model.Street;
import com.elvanex.taxi2.android.api.model.StreetHouse;
import com.elvanex.taxi2.android.content.DatabaseManager;
import com.elvanex.taxi2.android.service.UpdateGeoDataService;
import com.elvanex.taxi2.android.widget.PlacesListAdapter;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The geo jobs from the start: the sync of the city databases, the place search, the current location. */
public class GeoJobsTest extends AppTestCase {

	/** Launches the app and runs the sync service it starts, as the host would. */
	private void syncFromTheStart() throws Exception {
		// The splash starts the sync service, and Robolectric leaves it unrun, so it is built and
		// started here.
		Robolectric.setupActivity(SplashActivity.class);
		final Service service = Robolectric.buildService(UpdateGeoDataService.class, shadowOf(app()).getNextStartedService())
				.create().startCommand(0, 1).get();
		// Gives the sync at most 60 s to stop itself. A sync that never stops fails the assert
		// below.
		for (int i = 0; i < 600 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(100);
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/** The places a list shows, or the title of the first place row of the order form. */
	private static String describe(View view) {
		if (!(view instanceof ListView)) {
			// findViewById returns the first match in the tree, so only the first row's title is
			// read.
			return ((TextView) view.findViewById(R.id.title)).getText().toString();
		}
		final List<String> rows = new ArrayList<String>();
		for (int i = 0; i < ((ListView) view).getAdapter().getCount(); i++) {
			final Object item = ((ListView) view).getAdapter().getItem(i);
			if (item instanceof Place) {
				// A row is the address, then a space and the number when there is one, e.g. "УЛИЦА
				// Крещатик 12".
				rows.add(((Place) item).getAddress() + (((Place) item).getNumber() == null ? "" : " " + ((Place) item).getNumber()));
			}
		}
		return rows.toString();
	}

	/** Runs the main looper, while background work finishes, until the view shows what is expected. */
	private static void await(String expected, View view) throws Exception {
		// Runs up to 150 rounds of 100 ms looper time, with a real 30 ms sleep in each so
		// background threads can post their results.
		for (int i = 0; i < 150 && !expected.equals(describe(view)); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(30);
		}
		assertEquals(expected, describe(view));
	}

	private static LatLng marker(PlaceSelectActivity select) {
		final SupportMapFragment map = (SupportMapFragment) select.getSupportFragmentManager().findFragmentById(R.id.fr_map);
		// The marker added last is taken as the one for the current choice.
		return map.getMap().getMarkers().get(map.getMap().getMarkers().size() - 1).getPosition();
	}

	/** The streets with their houses, and the places, stored in a city's database. */
	private List<String> rows(City city) throws Exception {
		// Setting the city picks which database the DAOs below read.
		app().setCity(city);
		final List<String> result = new ArrayList<String>();
		for (Street street : DatabaseManager.getInstance().getStreetsDao().queryForAll()) {
			final List<String> houses = new ArrayList<String>();
			for (StreetHouse house : street.getHousesList()) {
				houses.add(house.getHouse());
			}
			// Each row gives the port, the name and the houses, e.g. "7201 УЛИЦА Крещатик [1, 12,
			// 12А, 22, 36]".
			result.add(street.getCityPort() + " " + street.getDisplayName() + " " + houses);
		}
		for (GeoObject object : DatabaseManager.getInstance().getObjectsDao().queryForAll()) {
			result.add(object.getCityPort() + " " + object.getDisplayName());
		}
		return result;
	}

	@Test
	public void theSyncStartedByTheSplashFillsEachCityDatabase() throws Exception {
		syncFromTheStart();
		final List<String> kiev = rows(City.KIEV);
		final List<String> odessa = rows(City.ODESSA);
		assertTrue(kiev.containsAll(Arrays.asList("7201 УЛИЦА Крещатик [1, 12, 12А, 22, 36]", "7201 Гостиница Днепр")));
		assertTrue(odessa.containsAll(Arrays.asList("7202 УЛИЦА Дерибасовская [1, 12, 22, 33]", "7202 Гостиница Бристоль")));
		// Every row must carry its own city's port, so nothing lands in the other city's database.
		for (String row : kiev) {
			assertTrue(row, row.startsWith("7201 "));
		}
		for (String row : odessa) {
			assertTrue(row, row.startsWith("7202 "));
		}
		// the saved dates are those of the newest street and place on the server
		assertEquals(ParseQuery.getQuery("Street").orderByDescending("updatedAt").getFirst().getUpdatedAt(), app().getStreetsUpdateDate());
		assertEquals(ParseQuery.getQuery("GeoObject").orderByDescending("updatedAt").getFirst().getUpdatedAt(), app().getObjectsUpdateDate());
	}

	@Test
	public void aPlaceFoundAndChosenInPlaceSelectFillsTheOrderForm() throws Exception {
		syncFromTheStart();
		final Place home = new Place(50.4535f, 30.5155f, "Дом", "УЛИЦА Владимирская", "ул. Владимирская", true);
		home.setCityPort(City.KIEV.getPort());
		DatabaseManager.getInstance().savePlace(home);
		final Order used = new Order();
		used.setCityPort(City.KIEV.getPort());
		used.setDateTime(new Date());
		used.getPlaces().add(new Place(50.4443f, 30.5193f, null, "БУЛЬВАР Шевченко", "бул. Шевченко", false));
		used.getPlaces().get(0).setCityPort(City.KIEV.getPort());
		DatabaseManager.getInstance().saveOrder(used);

		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.layout_places).findViewById(R.id.btn_place).performClick();
		final ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		final PlaceSelectActivity select = Robolectric.buildActivity(PlaceSelectActivity.class, request.intent).setup().get();
		final ListView list = (ListView) select.findViewById(R.id.list);
		final EditText filter = (EditText) select.findViewById(R.id.filter);
		// the favourites show; the last used wait under their folded header
		await("[УЛИЦА Владимирская]", list);
		// The folded section still holds its places in the adapter, even though no row shows them.
		assertEquals("БУЛЬВАР Шевченко", ((PlacesListAdapter) list.getAdapter()).getSection(R.string.header_places_last).get(0).getAddress());

		((ListView) select.findViewById(R.id.object_list)).performItemClick(null, 3, 3);
		await("[Гостиница Украина, Гостиница Днепр]", list);
		select.onBackPressed();
		// The search ignores case, so "днепр" finds "Гостиница Днепр".
		filter.setText("днепр");
		await("[Гостиница Днепр]", list);
		// A street and a number list the street's houses that start with "12", in this order.
		filter.setText("крещатик 12");
		await("[УЛИЦА Крещатик 12А, УЛИЦА Крещатик 12]", list);
		// Without a number, the street itself is listed rather than its houses.
		filter.setText("Крещатик");
		await("[УЛИЦА Крещатик]", list);
		// the chosen street lists its houses; a typed number keeps those it fits
		list.performItemClick(null, 1, 1);
		await("[УЛИЦА Крещатик 1, УЛИЦА Крещатик 12, УЛИЦА Крещатик 12А, УЛИЦА Крещатик 22, УЛИЦА Крещатик 36]", list);
		// append keeps the street name in the filter and adds the number after it.
		filter.append("12");
		await("[УЛИЦА Крещатик 12, УЛИЦА Крещатик 12А]", list);
		// The marker sits on the matched house, within 1e-4 degrees.
		assertEquals(50.4497, marker(select).latitude, 1e-4);
		assertEquals(30.5236, marker(select).longitude, 1e-4);
		// Row 1 is house 12, the first of the two places listed.
		list.performItemClick(null, 1, 1);
		select.findViewById(R.id.btn_ok).performClick();
		assertTrue(select.isFinishing());

		// The result is handed to main here, as Robolectric does not deliver it.
		shadowOf(main).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		await("УЛИЦА Крещатик 12", main.findViewById(R.id.layout_places));
	}

	@Test
	public void aFixFillsThePickupWithTheNearestHouseAndNoLocationBringsTheDialog() throws Exception {
		syncFromTheStart();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets the main screen finish starting before the fix arrives.
		shadowOf(Looper.getMainLooper()).idle();
		final LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		final Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.4496);
		fix.setLongitude(30.5235);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(fix);
		// houses 12 and 12А lie in the box around the fix; 12 is the nearer
		await("УЛИЦА Крещатик 12", main.findViewById(R.id.layout_places));
		// With a fix available, place selection opens no GPS dialog.
		assertNull(Robolectric.setupActivity(PlaceSelectActivity.class).getSupportFragmentManager().findFragmentByTag("gps_dlg"));

		// With GPS turned off, a new place selection opens "gps_dlg".
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		final PlaceSelectActivity select = Robolectric.setupActivity(PlaceSelectActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(select.getSupportFragmentManager().findFragmentByTag("gps_dlg"));
	}

	/** Two favourites with their header, then one last used place with its own. */
	private PlacesListAdapter places() {
		// There are five rows: favourites header (0), two favourites, last used header (3), one
		// last used place.
		final PlacesListAdapter adapter = new PlacesListAdapter(app());
		adapter.addSection(R.string.header_places_favs, Arrays.asList(new Place(50.4535f, 30.5155f, "Дом", "УЛИЦА Владимирская", "ул. Владимирская", true),
				new Place(50.4501f, 30.5234f, "Работа", "УЛИЦА Крещатик", "ул. Крещатик", true)));
		adapter.addSection(R.string.header_places_last, Arrays.asList(new Place(50.4443f, 30.5193f, null, "БУЛЬВАР Шевченко", "бул. Шевченко", false)));
		return adapter;
	}

	/** A header view that scrolling gives to another section folds or unfolds the section it shows. */
	@Test
	public void aRecycledHeaderTogglesTheSectionItShows() {
		final PlacesListAdapter adapter = places();
		final ListView parent = new ListView(app());
		// made for the favourites, shown for the last used: those fold
		adapter.getView(3, adapter.getView(0, null, parent), parent).performClick();
		// Row 3 was drawn with the view made for row 0. Its click folded the last used section,
		// leaving 4 rows.
		assertEquals(4, adapter.getCount());
		// made for the folded last used, shown for the folded favourites: those unfold
		final View folded = adapter.getView(3, null, parent);
		// Folding the favourites leaves only the two headers.
		adapter.getView(0, null, parent).performClick();
		// The view made for folded row 3, reused as row 0, unfolds the favourites again: 4 rows.
		adapter.getView(0, folded, parent).performClick();
		assertEquals(4, adapter.getCount());
	}

	/** Places that come for a folded section stay folded under its header until it is tapped. */
	@Test
	public void aFoldedSectionStaysFoldedWhenItsPlacesChange() {
		final PlacesListAdapter adapter = places();
		final ListView parent = new ListView(app());
		adapter.getView(0, null, parent).performClick();
		// Replacing the places of the folded favourites keeps them folded. The rows are still the
		// two headers and the last used place.
		adapter.addSection(R.string.header_places_favs, Arrays.asList(new Place(50.4501f, 30.5234f, "Работа", "УЛИЦА Крещатик", "ул. Крещатик", true)));
		assertEquals(3, adapter.getCount());
		// Unfolding shows the single new favourite, giving 4 rows.
		adapter.getView(0, null, parent).performClick();
		assertEquals(4, adapter.getCount());
	}

	/** The filter of the places list keeps a saved place whose title holds the text. */
	@Test
	public void theFilterFindsASavedPlaceByItsTitle() throws Exception {
		final PlacesListAdapter adapter = places();
		final boolean[] done = new boolean[1];
		// Filtering runs on a worker thread, and the listener marks when the results have been
		// posted.
		adapter.getFilter().filter("Дом", new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int count) {
				done[0] = true;
			}
		});
		// Runs up to 100 rounds of 50 ms looper time.
		for (int i = 0; i < 100 && !done[0]; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		// Three rows remain, with "Дом" at position 1.
		assertEquals(3, adapter.getCount());
		assertEquals("Дом", ((Place) adapter.getItem(1)).getTitle());
	}
}
