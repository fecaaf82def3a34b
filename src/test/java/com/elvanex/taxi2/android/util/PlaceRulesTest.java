/*
 * Checks how place text is folded and parsed. The category queries shown in the place picker must
 * come out of Utils.fold unchanged, and the markets query must find a saved object whose name the
 * translation rules expanded. House names must yield numbers from their digits, and houses read
 * back from the database must be ordered by them. The stations query must find a lone saved
 * station. Each test first copies the bundled database from assets, then saves objects through
 * saveKievObject or a street directly.
 */
package com.elvanex.taxi2.android.util;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elvanex.taxi2.android.AppTestCase;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.activity.PlaceSelectActivity;
import com.elvanex.taxi2.android.api.model.Category;
import com.elvanex.taxi2.android.api.model.City;
import com.elvanex.taxi2.android.api.model.GeoObject;
import com.elvanex.taxi2.android.api.model.Street;
import com.elvanex.taxi2.android.api.model.StreetHouse;
import com.elvanex.taxi2.android.content.DatabaseManager;
import com.elvanex.taxi2.android.fragment.PlacesListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The fold of queries and names with the category prefixes, and the house numbers of a street. */
public class PlaceRulesTest extends AppTestCase {

	@Test
	public void categoryPrefixesAreFoldedLikeThePlaceNamesTheyStart() {
		// Puts the bundled city database in place; the picker's categories and the search both
		// read it.
		DatabaseManager.getInstance().copyDbFromAssets(app());
		final PlaceSelectActivity select = Robolectric.setupActivity(PlaceSelectActivity.class);
		final ListAdapter categories = ((ListView) select.findViewById(R.id.object_list)).getAdapter();
		// The title is the assert message, naming the category whose query the fold changes.
		for (int i = 0; i < categories.getCount(); i++) {
			final Category category = (Category) categories.getItem(i);
			// a prefix the fold would change can start no folded name
			assertEquals(category.getTitle(), Utils.fold(category.getQuery()), category.getQuery());
		}
		// Position 17 is taken as markets; the next assert checks it by its title string.
		final Category markets = (Category) categories.getItem(17);
		assertEquals(select.getString(R.string.markets), markets.getTitle());
		// The translation turns the short market prefix into the full word, as the asserted
		// address shows.
		saveKievObject("m1", "р-к Привоз");
		final PlacesListFragment fragment = (PlacesListFragment) select.getSupportFragmentManager().findFragmentById(R.id.fr_places);
		// Runs the search synchronously with the markets query; the first hit is the translated
		// name.
		assertEquals("Рынок Привоз", new GeoObjectSearchTask(fragment).doInBackground(markets.getQuery()).get(0).getAddress());
		// separators become spaces, vowel variants one vowel, д a т
		assertEquals("жт вакзал цинтральний", Utils.fold("жд-вокзал центральный"));
	}

	@Test
	public void houseNumbersAreParsedFromTheirDigitsAndSortedByThem() throws Exception {
		// The number comes from digits before a slash or backslash: "12а/3" gives 12 and "5\2"
		// gives 5.
		assertEquals(12, new StreetHouse("12а/3").getHouseNumber());
		assertEquals(5, new StreetHouse("5\\2").getHouseNumber());
		// No digits before the slash, or none at all, gives 0, as in "/5" and "б/н".
		assertEquals(0, new StreetHouse("/5").getHouseNumber());
		assertEquals(0, new StreetHouse("б/н").getHouseNumber());
		// Leading letters are skipped: "корп. 3" gives 3.
		assertEquals(3, new StreetHouse("корп. 3").getHouseNumber());

		final List<String> names = Arrays.asList("36", "12А", "4", "22/1", "12", "1", "б/н");
		final ArrayList<StreetHouse> houses = new ArrayList<StreetHouse>();
		for (String name : names) {
			final StreetHouse house = new StreetHouse(name);
			// Ids run h0 to h6 in the unsorted order of names.
			house.setId("h" + houses.size());
			houses.add(house);
		}
		final Street street = new Street("ул. Крещатик");
		street.setId("s1");
		street.setHousesList(houses);
		street.setCityPort(City.KIEV.getPort());
		// Empty pattern and replace arrays leave the street name untranslated.
		street.update(new String[0], new String[0]);
		DatabaseManager.getInstance().copyDbFromAssets(app());
		DatabaseManager.getInstance().saveStreets(app(), City.KIEV, new ArrayList<Street>(Arrays.asList(street)));

		final List<String> sorted = new ArrayList<String>();
		// Reading back gives the houses by number, so "б/н" (0) comes first and "12" precedes
		// "12А".
		for (StreetHouse house : DatabaseManager.getInstance().getStreetsDao().queryForId("s1").getHousesList()) {
			sorted.add(house.getHouse());
		}
		assertEquals(Arrays.asList("б/н", "1", "4", "12", "12А", "22/1", "36"), sorted);
	}

	/** The railway stations' query moves the stations it knows to the top, also when it finds one alone. */
	@Test
	public void theStationsQueryFindsALoneSouthStation() {
		DatabaseManager.getInstance().copyDbFromAssets(app());
		// Saved as "Ж/Д вокзал Южный", it comes back as "Жд вокзал Южный" after the translation
		// rules.
		saveKievObject("r1", "Ж/Д вокзал Южный");
		// The query is already folded and ends in a space; with one station saved it must still be
		// the first result.
		assertEquals("Жд вокзал Южный", new GeoObjectSearchTask(new PlacesListFragment()).doInBackground("жт вакзал ").get(0).getAddress());
	}

	/** Saves a place of Kiev as the sync does, its name translated by the app's rules. */
	private void saveKievObject(String id, String name) {
		final Resources res = app().getResources();
		final GeoObject object = new GeoObject(name);
		object.setId(id);
		object.setCityPort(City.KIEV.getPort());
		// Each pattern is replaced by the reply at the same index, as the sync applies them before
		// saving.
		object.update(res.getStringArray(R.array.translation_object_pattern), res.getStringArray(R.array.translation_object_replace));
		DatabaseManager.getInstance().saveObjects(app(), City.KIEV, new ArrayList<GeoObject>(Arrays.asList(object)));
	}
}
