package com.elvanex.taxi2.android.activity;

import android.content.Intent;
import android.os.Bundle;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.fragment.FavoritesListFragment;

/**
 * Favorites list activity. 
 *
 */
public final class FavoritesActivity extends AbstractActivity implements FavoritesListFragment.OnFavoritesListActionListener {

	/** Used to start AddFavoriteActivity to add a favorite */
	private static final int REQ_ADD = 100;

	/** Favorites list presentation fragment */
	private FavoritesListFragment favoritesListFragment;

	/** Standard onCreate(), setting content view and home button and instanciating the fragment */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_favs);

		// enabling home button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// instanciate fragment
		favoritesListFragment = (FavoritesListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fr_favs);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both add and edit share REQ_ADD, so one handler refreshes the list for either case; a
		// cancelled or empty result leaves the list unchanged.
		if (requestCode == REQ_ADD && resultCode == RESULT_OK && data != null) {
			final Place place = data.getParcelableExtra(AddFavoriteActivity.EXTRA_PLACE);
			if (place != null) {
				// The returned place already carries the favorite flag and city port set by
				// AddFavoriteActivity before it finished.
				favoritesListFragment.updateWithPlace(place);
			}
		}
	}

	/** Called when user chooses "add favorite" : starts AddFavoriteActivity */
	@Override
	public void onAddFavoriteRequested() {
		Intent intent = new Intent(this, AddFavoriteActivity.class);
		startActivityForResult(intent, REQ_ADD);
	}

	/** Called when user chooses "edit favorite" : starts AddFavoriteActivity with Place param */
	@Override
	public void onEditFavoriteRequested(Place place) {
		Intent intent = new Intent(this, AddFavoriteActivity.class);

		Bundle extras = new Bundle(1);
		// Passing the existing place pre-fills the form, which is what separates edit from add.
		extras.putParcelable(AddFavoriteActivity.EXTRA_PLACE, place);
		intent.putExtras(extras);

		startActivityForResult(intent, REQ_ADD);
	}

}
