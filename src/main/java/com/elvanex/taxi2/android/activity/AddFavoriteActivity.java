package com.elvanex.taxi2.android.activity;

import android.content.Intent;
import android.os.Bundle;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.content.DatabaseManager;
import com.elvanex.taxi2.android.fragment.AddFavoriteFragment;

/**
 * Activity used to add a Place as a favorite. 
 *
 */
public final class AddFavoriteActivity extends AbstractActivity implements AddFavoriteFragment.AddFavoriteListener {

	/** Minimal Place object (only address infos) to add to fill the form */
	public static final String EXTRA_PLACE = "place";

	/** Request code sent to PlaceSelectActivity */
	private static final int REQ_ADDRESS = 100;

	/** Presentation fragment */
	private AddFavoriteFragment addFavoriteFragment;

	/** Standard onCreate, setting content view, title and instanciating fragment */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_add_fav);

		setTitle(R.string.title_favorites);

		// instanciating fragment
		addFavoriteFragment = (AddFavoriteFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fr_add_fav);

		// if minimal Place has been passed, use it to populate the form
		final Place place = getIntent().getParcelableExtra(EXTRA_PLACE);
		// A missing extra leaves the form empty, which is the new favorite case.
		if (place != null) {
			addFavoriteFragment.setPlace(place);
		}
	}

	/**
	 * Modifying address data in the form from the Place selected in the 
	 * PlaceSelectActivity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQ_ADDRESS && resultCode == RESULT_OK && data != null) {
			// The key must match the one PlaceSelectActivity returns, which is the same literal
			// sent in the request below.
			Place placeNew = data.getParcelableExtra("place");
			if (placeNew != null) {
				addFavoriteFragment.setPlace(placeNew);
			}
		}
	}

	/** Called when user chooses "edit address" button */
	@Override
	public void onPlacesSelectRequested(Place place) {
		Intent intent = new Intent(this, PlaceSelectActivity.class);

		Bundle extras = new Bundle(2);
		// Two extras are sent, hence the bundle capacity of 2.
		extras.putBoolean("favOff", true);
		extras.putParcelable("place", place);
		intent.putExtras(extras);

		startActivityForResult(intent, REQ_ADDRESS);
	}

	/**
	 * Called when user chooses "add favorite" button, storing the favorite into database, then
	 * ending the activity.
	 */
	@Override
	public void onPlaceAdded(Place place) {
		// The favorite flag and the current city's port are set before saving so the stored row is
		// tied to that city; getCity must not return null here.
		place.setFavorite(true);
		place.setCityPort(DatabaseManager.getInstance().getCity().getPort());
		DatabaseManager.getInstance().savePlace(place);
		
		Intent data = new Intent();
		Bundle extras = new Bundle(1);
		extras.putParcelable(EXTRA_PLACE, place);
		data.putExtras(extras);
		// The saved place is returned under EXTRA_PLACE so the caller can refresh its list without
		// reloading from the database.
		setResult(RESULT_OK,data);
		finish();
	}
	
}
