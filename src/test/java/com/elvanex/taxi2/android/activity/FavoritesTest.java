/*
 * Checks the favourites screen against the shared database, then FavoritesComparator and the merge
 * of EntityListAdapter on their own. Started activities are not run by themselves: each step takes
 * the next started intent, builds that activity by hand and passes its result back with
 * receiveResult. The add flow thus goes from FavoritesActivity to AddFavoriteActivity to
 * PlaceSelectActivity and back, then a swipe removes one row. The list fills through a loader, so
 * row counts are awaited rather than read at once.
 */
package com.elvanex.taxi2.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvanex.taxi2.android.AppTestCase;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.api.model.City;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.content.DatabaseManager;
import com.elvanex.taxi2.android.fragment.OrderHistoryTest;
import com.elvanex.taxi2.android.util.FavoritesComparator;
import com.elvanex.taxi2.android.widget.EntityListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kankan.wheel.widget.WheelView;

/** The favourites: the list sorted by title, adding one with a place and entrance, removing one. */
public class FavoritesTest extends AppTestCase {

	/**
	 * All places share one point and the Kiev port; the last constructor flag is true exactly when
	 * a title is given.
	 */
	private static Place place(String title, String street, String number) {
		final Place place = new Place(50.45f, 30.52f, title, street, street, title != null);
		place.setNumber(number);
		place.setCityPort(City.KIEV.getPort());
		return place;
	}

	/** Runs the main looper until the list shows the given number of rows (a loader works on). */
	private static void waitForRows(ListView list, int count) throws InterruptedException {
		// At most 100 rounds of 50 ms, about 5 seconds; the assert after the loop fails the test
		// if the count never matches.
		for (int i = 0; i < 100 && list.getCount() != count; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, list.getCount());
	}

	/**
	 * Only Place items are kept, so rows holding anything else, such as the footer, add no title.
	 */
	private static List<String> titles(ListView list) {
		final List<String> result = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof Place) {
				result.add(((Place) list.getItemAtPosition(i)).getTitle());
			}
		}
		return result;
	}

	@Test
	public void favouritesAreListedAddedAndSwipedAway() throws Exception {
		// Saved as Work then gym, yet listed gym first: the order ignores case, since by plain
		// character codes 'W' (87) would come before 'g' (103).
		DatabaseManager.getInstance().savePlace(place("Work", "Khreshchatyk", "1"));
		DatabaseManager.getInstance().savePlace(place("gym", "Lesi Ukrainky", "7"));

		final FavoritesActivity favorites = Robolectric.setupActivity(FavoritesActivity.class);
		final ListView list = (ListView) favorites.findViewById(R.id.list);
		waitForRows(list, 3); // and the footer
		assertEquals(Arrays.asList("gym", "Work"), titles(list));

		// add: an empty title is refused, the place comes from the place selection
		list.findViewById(R.id.btn_add).performClick();
		// The click only records the start; this intent builds the add screen and later carries
		// its result back to favorites.
		final Intent addIntent = shadowOf(favorites).getNextStartedActivity();
		final AddFavoriteActivity add = Robolectric.buildActivity(AddFavoriteActivity.class, addIntent).setup().get();
		final EditText title = (EditText) add.findViewById(R.id.edit_title);
		add.findViewById(R.id.btn_add).performClick();
		// The error set on the title field shows the add was refused while the title is empty.
		assertEquals(add.getString(R.string.error_empty), title.getError().toString());

		add.findViewById(R.id.btn_address).performClick();
		final Intent selectIntent = shadowOf(add).getNextStartedActivity();
		assertEquals(PlaceSelectActivity.class.getName(), selectIntent.getComponent().getClassName());
		// The place selection is started with EXTRA_FAVORITE_OFF set to true.
		assertTrue(selectIntent.getBooleanExtra(PlaceSelectActivity.EXTRA_FAVORITE_OFF, false));
		// the place chosen there comes back as its result
		shadowOf(add).receiveResult(selectIntent, Activity.RESULT_OK,
				new Intent().putExtra(PlaceSelectActivity.EXTRA_PLACE, (Parcelable) place(null, "Velyka Vasylkivska", "22")));
		// The address field shows the street and the house number joined by one space.
		assertEquals("Velyka Vasylkivska 22", ((TextView) add.findViewById(R.id.edit_address)).getText().toString());

		title.setText("home");
		add.findViewById(R.id.btn_entrance).performClick();
		// The dialog fragment commits on the main looper, so it is found only after idling, in the
		// child fragment manager of the fr_add_fav fragment.
		shadowOf(Looper.getMainLooper()).idle();
		final DialogFragment entrance = (DialogFragment) add.getSupportFragmentManager()
				.findFragmentById(R.id.fr_add_fav).getChildFragmentManager().findFragmentByTag("entrance_dialog");
		((WheelView) entrance.getDialog().findViewById(R.id.wheel)).setCurrentItem(3);
		// The entrance is taken on cancel: wheel item 3 is saved as entrance "3", as checked
		// below.
		entrance.getDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		add.findViewById(R.id.btn_add).performClick();
		// A finishing add screen means the favourite was accepted; its result is handed to
		// favorites with the same intent that started it.
		assertTrue(add.isFinishing());
		shadowOf(favorites).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		assertEquals(Arrays.asList("gym", "home", "Work"), titles(list));
		// Index 2 expects favourites in the order saved: Work, gym, then home.
		final Place saved = DatabaseManager.getInstance().getFavorites().get(2);
		assertEquals("home", saved.getTitle());
		assertEquals("3", saved.getEntrance());

		// remove "gym" by a swipe
		shadowOf(Looper.getMainLooper()).idle();
		// Row 0 holds "gym"; the swipe removes it from the list and from the database, leaving 2
		// of 3.
		OrderHistoryTest.swipe(list, 0);
		assertEquals(Arrays.asList("home", "Work"), titles(list));
		assertEquals(2, DatabaseManager.getInstance().getFavorites().size());
	}

	@Test
	public void comparatorSortsByTitleIgnoringCaseWithUntitledFirst() {
		final List<Place> places = new ArrayList<Place>(Arrays.asList(
				place("work", "a", null), place("Bank", "b", null), place(null, "c", null), place("airport", "d", null)));
		Collections.sort(places, new FavoritesComparator());
		final List<String> titles = new ArrayList<String>();
		for (Place place : places) {
			titles.add(place.getTitle());
		}
		// The untitled place sorts before every titled one; the rest ignore case, so "airport",
		// "Bank", "work" although 'B' precedes 'a' by character code.
		assertEquals(Arrays.asList(null, "airport", "Bank", "work"), titles);
	}

	/** A merge puts new items first and replaces equal ones where they are; the list shown follows. */
	@Test
	public void aMergeReplacesItemsInPlaceAndTheListFollows() {
		final EntityListAdapter<String> adapter = new EntityListAdapter<String>(app(),
				new ArrayList<String>(Arrays.asList("a", "b", "c")), R.layout.list_item_place, null);
		final ListView list = new ListView(app());
		list.setAdapter(adapter);
		// "x" is new and goes to the front, "c" equals an item already there and stays where it
		// was: [a, b, c] merged with [x, c] gives [x, a, b, c].
		adapter.merge(Arrays.asList("x", "c"), true);
		assertEquals(Arrays.asList("x", "a", "b", "c"), adapter.getAll());
		// only existing items replaced, then a merge that changes nothing and a later add
		adapter.merge(Arrays.asList("a"), true);
		// Merging "a", already present, changes nothing, and the ListView, which counts through
		// its adapter, still shows 4.
		assertEquals(4, list.getCount());
		adapter.merge(Arrays.asList("b"), false);
		adapter.add("y");
		// "b" was present and "y" is new, so the added item is the only change the list sees: 5
		// rows.
		assertEquals(5, list.getCount());
	}
}
