/*
 * Shows the saved favorite places as a list and lets the user add, edit and remove them. A loader
 * reads the favorites from DatabaseManager on a background thread, then fills the adapter and
 * sorts it with FavoritesComparator. The adapter is wrapped so that a non-selectable footer with
 * an add button follows the items. Removal goes through onRemove, which deletes from both the
 * database and the adapter. A remove button reaches it after a slide-out animation, and a swipe
 * reaches it directly. The adapter is created in onCreateView, so refresh, updateWithPlace,
 * onResume and onPause all rely on that having run first.
 */
package com.elvanex.taxi2.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.content.DatabaseManager;
import com.elvanex.taxi2.android.util.FavoritesComparator;
import com.elvanex.taxi2.android.util.SwipeDismissListViewTouchListener;
import com.elvanex.taxi2.android.widget.FavoritesListAdapter;

import java.util.ArrayList;

public final class FavoritesListFragment extends Fragment {
	/**
	 * The host activity implements this; every call site checks with instanceof, and nothing
	 * happens if the activity does not implement it.
	 */
	public interface OnFavoritesListActionListener {
		void onAddFavoriteRequested();
		void onEditFavoriteRequested(Place place);
	}

	private FavoritesListAdapter listAdapter;
	private HeaderViewListAdapter headerViewListAdapter;
	private ListView listView;

    // remove button of a list item
	private final View.OnClickListener onRemoveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Acts only when the button's tag is a Place. The listener is cleared first, so a
			// second tap during the animation cannot start another removal of the same place. The
			// button's direct parent is the row that gets animated.
			Object object = v.getTag();
			if (object instanceof Place) {
				v.setOnClickListener(null);
				View listItem = (View)v.getParent();
				requestRemoveViewAnimation((Place)object, listItem);
			}
		}
	};

    // callbacks
	private final LoaderManager.LoaderCallbacks<ArrayList<Place>> placesLoaderCallbacks = new LoaderManager.LoaderCallbacks<ArrayList<Place>>() {

        @Override
        public Loader<ArrayList<Place>> onCreateLoader(int id, Bundle args) {
            // The loader's context is the activity, so this cannot run before the fragment is
            // attached. The anonymous loader does not start itself on onStartLoading, which is why
            // refresh calls forceLoad.
            return new AsyncTaskLoader<ArrayList<Place>>(getActivity()) {

                @Override
                public ArrayList<Place> loadInBackground() {
                    return DatabaseManager.getInstance().getFavorites();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<Place>> loader, ArrayList<Place> data) {
            // A null result leaves the list as it was.
            if (data != null) {
                fillPlaces(data);
            }
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<Place>> loader) {}
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fr_favs_list, container, false);
		listView = (ListView)rootView.findViewById(R.id.list);

		// Inflated with the list as parent only for its layout params. It is not attached, because
		// the wrapping adapter below places it.
		View footerView = inflater.inflate(R.layout.list_footer_add_fav, listView, false);
		footerView.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof OnFavoritesListActionListener) {
					((OnFavoritesListActionListener)getActivity()).onAddFavoriteRequested();
				}
			}
		});

		// The footer is described by hand as a FixedViewInfo, an inner class of ListView, hence
		// listView.new. It is not selectable, so only its add button reacts to taps.
		ListView.FixedViewInfo footerViewInfo = listView.new FixedViewInfo();
		footerViewInfo.isSelectable = false;
		footerViewInfo.view = footerView;
		ArrayList<ListView.FixedViewInfo> footerList = new ArrayList<ListView.FixedViewInfo>(1);
		footerList.add(footerViewInfo);

		listAdapter = new FavoritesListAdapter(inflater.getContext());
		// No headers, so positions 0 to count-1 are favorites and position count is the footer.
		headerViewListAdapter = new HeaderViewListAdapter(new ArrayList<ListView.FixedViewInfo>(0), footerList, listAdapter);
		listView.setAdapter(headerViewListAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer position yields the footer's data, which is never set here, so the
				// instanceof check skips it.
				Object object = parent.getItemAtPosition(position);
				if (object instanceof Place) {
					if (getActivity() instanceof OnFavoritesListActionListener) {
						((OnFavoritesListActionListener)getActivity()).onEditFavoriteRequested((Place)object);
					}
				}
			}
		});

		new SwipeDismissListViewTouchListener(listView,
			new SwipeDismissListViewTouchListener.DismissCallbacks() {
				@Override
				public boolean canDismiss(int position) {
					// Positions at or past the item count are the footer. With 3 favorites,
					// positions 0 to 2 can be swiped and position 3 cannot.
					return (position < listAdapter.getCount());
				}

				@Override
				public void onDismiss(ListView listView, int[] reverseSortedPositions) {
					// Positions arrive in descending order, so removing later items first keeps
					// the earlier positions valid during the loop.
					for (int position : reverseSortedPositions) {
						Object object = listView.getItemAtPosition(position);
						if (object instanceof Place) {
							onRemove((Place)object);
						}
					}
				}
			}
		);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load waits until the activity exists, because the loader needs it as context.
		refresh();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The remove listener is attached only while the fragment is resumed, so row buttons do
		// nothing once paused.
		listAdapter.setOnRemoveClickListener(onRemoveClickListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		listAdapter.setOnRemoveClickListener(null);
	}

	/**
	 * The database row and the adapter entry are deleted on the calling thread, with no animation
	 * of their own.
	 */
	protected void onRemove(final Place place) {
        DatabaseManager.getInstance().deletePlace(place);
        listAdapter.remove(place);
	}

	public void refresh() {
		LoaderManager lm = getLoaderManager();
        // Restarting with the fixed id 99 discards any earlier load, and forceLoad starts this one
        // at once.
        lm.restartLoader(99, null, placesLoaderCallbacks).forceLoad();
	}

	public void updateWithPlace(Place place) {
		// A place not found (negative position) is appended. A found one is replaced at its old
		// position. The sort afterwards decides the final order either way.
		int position = listAdapter.getPosition(place);
		if (position < 0) {
			listAdapter.add(place);
		} else {
			listAdapter.remove(listAdapter.getItem(position));
			listAdapter.insert(place, position);
		}
		sortPlaces();
	}

	private void fillPlaces(ArrayList<Place> list) {
		// Replaces the adapter contents, then sorts them.
		listAdapter.fillAll(list);
		sortPlaces();
	}

	private void sortPlaces() {
		listAdapter.sort(new FavoritesComparator());
	}

	protected void requestRemoveViewAnimation(final Place place, final View view) {
		// Slides the row left by its own width while fading it out, over the platform's short
		// animation time.
		ViewPropertyAnimator.animate(view)
			.translationX(-view.getWidth()).alpha(0f)
			.setDuration(view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime))
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// reset view state, because it can be reused in ListView
					ViewHelper.setAlpha(view, 1f);
					ViewHelper.setTranslationX(view, 0f);
					// The row is reset before onRemove, because the ListView may reuse the view
					// for another place.
					onRemove(place);
				}
			});
	}
}
