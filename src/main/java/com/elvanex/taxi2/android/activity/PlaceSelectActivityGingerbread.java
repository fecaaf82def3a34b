/*
 * Lets the user pick an address either from a search list or by tapping or dragging a marker on a
 * Google map, and returns the selected place with its index to the calling activity. The list is a
 * PlacesListFragment hosted by hand inside a FrameLayout and slid over the map by animating its
 * top margin between 0 and bottomPosition. Map taps, marker drags and the first location fix go to
 * loadPlaceAddress, which restarts a loader. The loader's callback fills the list, stores
 * current-position results in the application, or retitles the marker and posts a message that
 * reopens the list. The isOnList and isOnChange flags are shared by the animations, the options
 * menu and a layout listener that opens the list when the keyboard shrinks the top layout.
 */
package com.elvanex.taxi2.android.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.api.model.City;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.api.model.Street;
import com.elvanex.taxi2.android.fragment.LocationDisabledDialogFragment;
import com.elvanex.taxi2.android.fragment.PlacesListFragment;
import com.elvanex.taxi2.android.util.PlaceLoaderCallback;
import com.elvanex.taxi2.android.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity for manual address selection with Google Maps
 */
public final class PlaceSelectActivityGingerbread extends AbstractActivity
        implements GoogleMap.OnMyLocationChangeListener, PlacesListFragment.OnPlaceSelectedListener {
    /**
     * These keys are read from the incoming extras and written into the result bundle. The same
     * keys are used for saved state, so onCreate can read a fresh launch and a restore the same
     * way.
     */
    public static final String EXTRA_PLACE = "place";
    public static final String EXTRA_INDEX = "index";
    /**
     * When true in the extras or saved state, favorites are disabled in the list. It is saved as
     * the negation of isOnFavorites.
     */
    public static final String EXTRA_FAVORITE_OFF = "favOff";
    /**
     * These keys are private and are only written to and read from the saved instance state.
     */
    private static final String EXTRA_ZOOM_LEVEL = "zoomLevel";
    private static final String EXTRA_POSITION = "position";
    private static final String EXTRA_IS_ON_LIST = "list";
    /**
     * The fragment is never added through a FragmentTransaction. This activity calls its lifecycle
     * methods itself and forwards onResume, onPause and onSaveInstanceState to it.
     */
    private PlacesListFragment placesListFragment;
    private GoogleMap googleMap;
    private SupportMapFragment supportMapFragment;
    /**
     * The single marker for the chosen point. It is removed and re-added rather than moved. It
     * stays null until the first marker is placed, which onMyLocationChange uses to decide whether
     * to centre the camera.
     */
    private Marker addressMarker;
    private View layoutList;
    private TextView clickView;

    /**
     * True while the list covers the map. It decides which menu action is visible and turns off
     * keyboard detection.
     */
    private boolean isOnList = true;
    private boolean isOnFavorites = true;
    /**
     * True while a slide animation runs, so the layout listener does not treat the margin changes
     * as the keyboard appearing.
     */
    private boolean isOnChange = false;
    /**
     * The address slot being edited, or -1 if none was given. Only index 0 shows current
     * positions.
     */
    private int index = -1;
    private PlaceLoaderCallback loaderCallbacks;
    private int bottomPosition = 0; // top margin of the list when it is hidden
    private static final int MSG_SHOW_LIST = 10;
    /**
     * Posting MSG_SHOW_LIST runs showList(false) later on the thread this handler was created on,
     * after the loader callback has returned.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == MSG_SHOW_LIST) {
                showList(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_place_select_gingerbread);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getting UI elements and instances
        FragmentManager fragmentManager = getSupportFragmentManager();

        supportMapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.fr_map);
        googleMap = supportMapFragment.getMap();
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setCompassEnabled(false);
        uiSettings.setZoomControlsEnabled(true);

        // The my-location layer both shows the location button and delivers fixes to
        // onMyLocationChange.
        googleMap.setMyLocationEnabled(true);
        googleMap.setOnMyLocationChangeListener(this);

        // A tap moves the marker to the tapped point and starts an address lookup that is not
        // treated as the current position.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (addressMarker != null) {
                    addressMarker.remove();
                }
                // An anchor of (0.5, 1.0) puts the bottom centre of the pointer image on the
                // coordinate.
                addressMarker = googleMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pointer_on_map))
                        .position(latLng).anchor(0.5f, 1.0f)
                        .draggable(true));

                // The Location only carries latitude and longitude into the loader bundle as a
                // Parcelable; the provider name has no other use here.
                Location location = new Location(LocationManager.PASSIVE_PROVIDER);
                location.setLatitude(latLng.latitude);
                location.setLongitude(latLng.longitude);
                loadPlaceAddress(location, false);
            }
        });

      // The info window appears only on the titled marker created after a successful lookup.
      // Tapping the window opens the list.
      googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                marker.hideInfoWindow();
                showList();
            }
        });

        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }

            // Only the end of a drag starts a lookup, so intermediate drag steps send no requests.
            @Override
            public void onMarkerDragEnd(Marker marker) {
                Location location = new Location(LocationManager.PASSIVE_PROVIDER);
                location.setLatitude(marker.getPosition().latitude);
                location.setLongitude(marker.getPosition().longitude);
                loadPlaceAddress(location, false);
            }
        });

        placesListFragment = new PlacesListFragment();

        // creating fragment dynamically on layout
        layoutList = findViewById(R.id.layout_list);
        FrameLayout layout = (FrameLayout) layoutList;
        // The fragment's view is created by calling onCreateView directly with this FrameLayout as
        // container and is added by hand. Then onAttach and onActivityCreated are called in that
        // order.
        View view = placesListFragment.onCreateView(getLayoutInflater(), layout, savedInstanceState);
        layout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        placesListFragment.onAttach(this);
        placesListFragment.onActivityCreated(savedInstanceState);

        // event listener to show the list
        clickView = (TextView) findViewById(R.id.bottom);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showList();
            }
        };
        clickView.setOnClickListener(onClickListener);
        // Tapping the fragment's search field also slides the list up.
        placesListFragment.setOnSearchEditClickListener(onClickListener);

        // without saved state, use the intent extras
        if (savedInstanceState == null) {
            // With no saved state, the intent extras are read through the same keys. Both the
            // saved state and the extras may be null, which is handled by the else branch below.
            savedInstanceState = getIntent().getExtras();
        }

        final Taxi2App taxi2App = (Taxi2App) getApplication();
        City city = taxi2App.getCity();

        // restoring state
        LatLng targetLocation;
        float zoomLevel;
        if (savedInstanceState != null) {
            // disabling favorites if turned off
            if (savedInstanceState.getBoolean(EXTRA_FAVORITE_OFF, false)) {
                isOnFavorites = false;
                placesListFragment.disableFavorites();
            }

            // restoring index
            index = savedInstanceState.getInt(EXTRA_INDEX, -1);

            // retrieving places
            Place place = savedInstanceState.getParcelable(PlaceSelectActivityGingerbread.EXTRA_PLACE);

            if (place != null) {
                // A place that was passed in is selected and also shown as a one-item search
                // result.
                placesListFragment.setSelectedPlace(place);
                placesListFragment.onSearchedPlace(place);
                ArrayList<Place> places = new ArrayList<Place>(1);
                places.add(place);
                placesListFragment.onSearchedPlaces(places);
            } else {
                // no place given: show current positions for the first address
                HashMap<Place, Street> map = taxi2App.getCurrentPositions();
                // Cached current positions are listed only when editing slot 0 and the cache is
                // not empty.
                if (!map.isEmpty() && (index == 0)) {
                    placesListFragment.onSearchedPlaces(map, false);
                }
            }

            placesListFragment.setVisibilityOnCurrentPositions(index == 0);

            isOnList = savedInstanceState.getBoolean(EXTRA_IS_ON_LIST, true);

            // reset camera to last saved position and zoom level
            targetLocation = savedInstanceState.getParcelable(EXTRA_POSITION);
            // If no zoom was saved, the maximum zoom is used. If no target was saved, the camera
            // goes to the city centre at maximum zoom minus 5.
            zoomLevel = savedInstanceState.getFloat(EXTRA_ZOOM_LEVEL, googleMap.getMaxZoomLevel());
            if (targetLocation != null) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(targetLocation, zoomLevel));
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(city.getLatitude(),
                        city.getLongitude()), googleMap.getMaxZoomLevel() - 5.0f));
            }
        } else /* savedInstanceState == null */ {
            // check if we have current positions
            HashMap<Place, Street> map = taxi2App.getCurrentPositions();
            if (!map.isEmpty()) {
                placesListFragment.onSearchedPlaces(map, false);
                // A HashMap has no defined order, so the camera goes to whichever cached position
                // the iterator returns first.
                Place place = map.keySet().iterator().next();
                targetLocation = new LatLng(place.getLatitude(), place.getLongitude());
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(targetLocation,
                        googleMap.getMaxZoomLevel() - 5.0f));
            } else {
                // setting camera to current city
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(city.getLatitude(),
                        city.getLongitude()), googleMap.getMaxZoomLevel() - 5.0f));

            }
        }

        // if activity is fully loaded, we got bottom Y position to properly make
        // animation
        layoutList.post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable runs after layout, so getBottom is measured. For example, a
                // bottom of 1200 and a header of 150 give a margin of 1050, which leaves the 150
                // px header visible. If the restored state says the map was showing, the list is
                // placed at that margin without animation.
                bottomPosition = layoutList.getBottom() - placesListFragment.getHeaderHeight();
                if (!isOnList) {
                    clickView.setText(placesListFragment.getEditText());
                    ((ViewGroup.MarginLayoutParams) layoutList.getLayoutParams())
                            .topMargin = bottomPosition;
                    layoutList.requestLayout();
                }
            }
        });

        // attach listener on keyboard to show list when edit field is focused
        final View layoutTop = findViewById(R.id.layout_top);
        layoutTop.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // previousHeight starts at 0, so the first callback only records a baseline height.
            int previousHeight = 0;

            @Override
            public void onGlobalLayout() {
                // While the list is showing, during an animation, or with no baseline yet, only
                // the baseline is updated.
                if (isOnChange || isOnList || (previousHeight == 0)) {
                    previousHeight = layoutTop.getHeight();
                    return;
                }

                // Keyboard shown
                int heightDiff = previousHeight - layoutTop.getHeight();
                previousHeight = layoutTop.getHeight();

                Log.v("PlaceSelectActivity", "onGlobalLayout: heightDiff=" + heightDiff);
                // A shrink of more than 200 px is taken as the keyboard opening. For example,
                // going from 900 to 500 gives a difference of 400 and opens the list; smaller
                // changes are ignored.
                if (heightDiff > 200) {
                    showList();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Only when checkOnBack returns false is the result set and the activity allowed to close.
        // The result is set before super.onBackPressed runs.
        if (!placesListFragment.checkOnBack()) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle(2);
            bundle.putParcelable(EXTRA_PLACE, placesListFragment.getSelectedPlace());
            bundle.putInt(EXTRA_INDEX, index);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            super.onBackPressed();
        }
    }

    /**
     * The result carries the fragment's selected place and the index, the same as back navigation,
     * and then the activity finishes.
     */
    @Override
    public void onPlaceSelected(Place place) {
        // returning to the calling activity with data
        Intent intent = new Intent();
        Bundle bundle = new Bundle(2);
        bundle.putParcelable(EXTRA_PLACE, placesListFragment.getSelectedPlace());
        bundle.putInt(EXTRA_INDEX, index);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void showPlaceOnMap(Place place) {
        // A latitude equal to Float.MIN_VALUE is treated as "no coordinates": no marker is placed
        // and the camera does not move.
        if (Float.compare(place.getLatitude(), Float.MIN_VALUE) != 0) {
            if (addressMarker != null) {
                addressMarker.remove();
            }
            final LatLng latLng = new LatLng(place.getLatitude(), place.getLongitude());
            addressMarker = googleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pointer_on_map))
                    .position(latLng).anchor(0.5f, 1.0f)
                    .draggable(true));

            // newLatLng only recentres the camera and keeps the current zoom.
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // saving index, camera zoom and position into state
        outState.putInt(EXTRA_INDEX, index);
        // The camera target and zoom are saved so that onCreate can restore the same view instead
        // of the city centre.
        outState.putFloat(EXTRA_ZOOM_LEVEL, googleMap.getCameraPosition().zoom);
        outState.putParcelable(EXTRA_POSITION, googleMap.getCameraPosition().target);
        outState.putBoolean(EXTRA_FAVORITE_OFF, !isOnFavorites);
        outState.putBoolean(EXTRA_IS_ON_LIST, isOnList);
        // The fragment is not managed by the FragmentManager, so it writes its own state into this
        // same bundle.
        placesListFragment.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.act_place_select, menu);
        // Both items are forced into the action bar. onPrepareOptionsMenu hides whichever one does
        // not apply.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_list),
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_map),
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded by hand because the fragment is not registered with the FragmentManager.
        placesListFragment.onResume();
        checkOnLocationEnabled();
    }

    @Override
    protected void onPause() {
        super.onPause();
        placesListFragment.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The menu offers the other view: the map action while the list is showing, the list
        // action while the map is showing. supportInvalidateOptionsMenu in hideList and showList
        // runs this method again.
        if (isOnList) {
            menu.findItem(R.id.action_list).setVisible(false);
            menu.findItem(R.id.action_map).setVisible(true);
        } else {
            menu.findItem(R.id.action_list).setVisible(true);
            menu.findItem(R.id.action_map).setVisible(false);
        }

        return true;
    }

    /**
     * Reads the allowed-providers setting. If it contains neither "gps" nor "network" and the
     * application reports the location has not been checked, the dialog is shown. Any dialog
     * already tagged "gps_dlg" is removed in the same transaction, so only one is shown.
     */
    protected void checkOnLocationEnabled() {
        // geolocation check and dialog showing
        String locationProviders = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (!locationProviders.contains("gps") && !locationProviders.contains("network")) {
            Taxi2App app = (Taxi2App) getApplication();
            if (app.isLocationNotChecked()) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Fragment prev = fragmentManager.findFragmentByTag("gps_dlg");
                if (prev != null) {
                    fragmentTransaction.remove(prev);
                }

                Fragment locationDlg = new LocationDisabledDialogFragment();
                fragmentTransaction.add(locationDlg, "gps_dlg");
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Slides the list down to show the map
     */
    protected void hideList() {
        // The soft keyboard is hidden before the list slides down.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(layoutList.getApplicationWindowToken(), 0);

        isOnList = false;
        // Both flags are set before the animation starts, so the layout passes caused by margin
        // updates are ignored by the keyboard listener.
        isOnChange = true;
        supportInvalidateOptionsMenu();
        // Animates the top margin from 0 to bottomPosition over 400 ms after a 100 ms delay,
        // requesting a layout on each frame.
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(0, bottomPosition);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ((ViewGroup.MarginLayoutParams) layoutList.getLayoutParams())
                        .topMargin = (Integer) animation.getAnimatedValue();
                layoutList.requestLayout();
            }
        });
        valueAnimator.setDuration(400).setStartDelay(100);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isOnChange = false;
                // Once the list is hidden, the bottom bar shows the current search text.
                clickView.setText(placesListFragment.getEditText());
                Taxi2App.log("onAnimationEnd");
            }
        });
        valueAnimator.start();
    }

    /**
     * Slides the list up over the map
     */
    protected void showList() {
        showList(true);
    }

    /**
     * Slides the list up over the map
     *
     * @param withStartDelay to add start delay to animation or not
     */
    protected void showList(boolean withStartDelay) {
        // The marker's info window is closed before the list covers the map.
        if ((addressMarker != null) && addressMarker.isInfoWindowShown()) {
            addressMarker.hideInfoWindow();
        }

        isOnList = true;
        isOnChange = true;
        supportInvalidateOptionsMenu();
        // The reverse of hideList: the margin goes from bottomPosition back to 0.
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(bottomPosition, 0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ((ViewGroup.MarginLayoutParams) layoutList.getLayoutParams())
                        .topMargin = (Integer) animation.getAnimatedValue();
                layoutList.requestLayout();
            }
        });
        // The handler path calls this with no delay; menu and click paths use 100 ms.
        valueAnimator.setDuration(400).setStartDelay(withStartDelay ? 100 : 0);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isOnChange = false;
            }
        });
        valueAnimator.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The list and map actions are handled here. Any other item, including Up, goes to the
        // superclass.
        boolean result = true;
        if (item.getItemId() == R.id.action_list) {
            showList();
        } else if (item.getItemId() == R.id.action_map) {
            hideList();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onMyLocationChange(Location location) {
        // Only a fix that arrives while there is no marker centres the camera and places one.
        // Later fixes do not overwrite the point the user chose.
        if (addressMarker == null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
                location.getLongitude()), googleMap.getMaxZoomLevel() - 5.0f));

            addressMarker = googleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pointer_on_map))
                    .position(new LatLng(location.getLatitude(), location.getLongitude()))
                    .anchor(0.5f, 1.0f)
                    .draggable(true));

            Taxi2App taxi2App = (Taxi2App) getApplication();

            // The lookup runs only when the application has no cached current positions. Its
            // results are then cached through fillCurrentPositions.
            if (taxi2App.getCurrentPositions().isEmpty()) {
                loadPlaceAddress(location, true);
            }
        }
    }

    /**
     * A null location is ignored. The callback object is created once and reused for every lookup.
     */
    private final void loadPlaceAddress(Location location, boolean isCurrentPosition) {
        if (location != null) {
            // filling bundle for loader
            final Bundle args = new Bundle(1);
            args.putParcelable(PlaceLoaderCallback.EXTRA_POSITION, location);
            args.putBoolean(PlaceLoaderCallback.EXTRA_CURRENT_POSITION, isCurrentPosition);

            if (loaderCallbacks == null) {
                loaderCallbacks = new PlaceLoaderCallback(PlaceSelectActivityGingerbread.this) {
                    @Override
                    protected void onPlacesLoaded(HashMap<Place, Street> places,
                                                  boolean isCurPosition) {
                        // Every result set goes to the list, along with the flag saying whether it
                        // is for the current position.
                        placesListFragment.onSearchedPlaces(places, isCurPosition);
                        if (isCurPosition) {
                            Taxi2App taxi2App = (Taxi2App) getApplication();
                            taxi2App.fillCurrentPositions(places);
                        } else {
                            int count = places.size();
                            // When a lookup that is not for the current position finds places and
                            // a marker exists, the marker is rebuilt with a title and snippet so
                            // it gets an info window. The list is then shown through the handler.
                            if ((count != 0) && (addressMarker != null)) {
                                String title = Utils.getPlacesFoundTitle(PlaceSelectActivityGingerbread.this, count);
                                // The old marker's position is read before it is removed. The
                                // new marker reuses that position so the title can be attached at
                                // the same spot.
                                final LatLng position = addressMarker.getPosition();
                                addressMarker.remove();
                                addressMarker = googleMap.addMarker(new MarkerOptions()
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pointer_on_map))
                                        .title(title)
                                        .snippet(getString(R.string.map_toest_snippet))
                                        .position(position).anchor(0.5f, 1.0f)
                                        .draggable(true));
                                handler.sendEmptyMessage(MSG_SHOW_LIST);
                            }
                        }
                    }
                };
            }

            // Restarting loader 101 replaces any earlier lookup with the same id, and forceLoad
            // starts loading at once.
            getSupportLoaderManager().restartLoader(101, args, loaderCallbacks).forceLoad();
        }
    }
}
