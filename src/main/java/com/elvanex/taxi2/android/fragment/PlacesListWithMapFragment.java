package com.elvanex.taxi2.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.api.model.Place;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The tablet's place selection: PlacesListFragment lying over the map, which shows the place the
 * list points at when the list is hidden.
 */
public final class PlacesListWithMapFragment extends Fragment {

	private PlacesListFragment placesListFragment;
	private SupportMapFragment mapFragment;
	private View layoutList;
	private Marker addressMarker;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.act_place_select, container, false);
		layoutList = v.findViewById(R.id.layout_list);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Children declared in the layout are looked up here, so setArguments before this point
		// would find placesListFragment null.
		placesListFragment = (PlacesListFragment) getChildFragmentManager().findFragmentById(R.id.fr_places);
		mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fr_map);
	}

	/**
	 * Starts a selection from the given place, or from an empty search when it is null; the
	 * favourites section is offered only when asked for.
	 */
	public void setArguments(Place place, int index, boolean isFavoritesOn) {
		// Favourites are switched on or off on every call, so a previous selection's setting never
		// carries over.
		if (isFavoritesOn) {
			placesListFragment.enableFavorites();
		} else {
			placesListFragment.disableFavorites();
		}
		if (place == null) {
			placesListFragment.clearSearch();
		} else {
			placesListFragment.onSearchedPlace(place);
			showPlaceOnMap(place);
		}
		// The list is shown on every call, even after hideList.
		showList();
	}

	public void showList() {
		layoutList.setVisibility(View.VISIBLE);
	}

	public void hideList() {
		layoutList.setVisibility(View.GONE);
	}

	/** A place without coordinates (latitude Float.MIN_VALUE) is not put on the map. */
	public void showPlaceOnMap(Place place) {
		// getMap is null while the map is not ready; the place is then not shown, and not retried
		// later.
		final GoogleMap googleMap = mapFragment.getMap();
		// An exact comparison: only the very marker value counts as having no coordinates.
		if (Float.compare(place.getLatitude(), Float.MIN_VALUE) != 0 && googleMap != null) {
			// One marker at a time: the previous place's marker is removed first.
			if (addressMarker != null) {
				addressMarker.remove();
			}
			final LatLng position = new LatLng(place.getLatitude(), place.getLongitude());
			addressMarker = googleMap.addMarker(new MarkerOptions()
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.pointer_on_map))
					.position(position).anchor(0.5f, 1.0f));
			// Jumps without animation and keeps the current zoom.
			googleMap.moveCamera(CameraUpdateFactory.newLatLng(position));
		}
	}
}
