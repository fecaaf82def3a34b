/*
 * Lets the user pick a place from a searchable list or by tapping or dragging a marker on a Google
 * map, and returns the chosen Place with its index to the caller as the activity result. The list
 * layout slides between y 0 (list mode) and bottomPosition (map mode); the menu, the keyboard
 * layout listener and both animations share the isOnList, isOnChange and bottomPosition state. Map
 * taps, marker drags and the first my-location fix all go through loadPlaceAddress, whose loader
 * callback feeds the places it finds to the list fragment. For a picked point, that callback also
 * retitles the marker and posts MSG_SHOW_LIST to bring the list back. Start-up state comes from
 * saved instance state first, otherwise from the intent extras, and onSaveInstanceState writes the
 * same keys back.
 */
package com.elvanex.taxi2.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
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
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.api.model.Street;
import com.elvanex.taxi2.android.fragment.LocationDisabledDialogFragment;
import com.elvanex.taxi2.android.fragment.PlacesListFragment;
import com.elvanex.taxi2.android.util.PlaceLoaderCallback;
import com.elvanex.taxi2.android.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Screen for choosing a place either from a list or on a map.
 */
public final class PlaceSelectActivity extends AbstractActivity
        implements GoogleMap.OnMyLocationChangeListener, PlacesListFragment.OnPlaceSelectedListener {
    /**
     * Extra key for a flag that disables the favorites list.
     */
    public static final String EXTRA_FAVORITE_OFF = "favOff";
    /**
     * Extra key used to transmit the index of the place being selected.
     */
    public static final String EXTRA_INDEX = "index";
    /**
     * Extra key used to transmit the selected {@link Place} object.
     */
    public static final String EXTRA_PLACE = "place";
    /**
     * These keys are only written to saved instance state, for list mode, the camera target and
     * the camera zoom, and are read back in onCreate.
     */
    private static final String EXTRA_IS_ON_LIST = "list";
    private static final String EXTRA_POSITION = "position";
    private static final String EXTRA_ZOOM_LEVEL = "zoomLevel";
    /**
     * The what value of handler messages that slide the list back in without the usual start
     * delay.
     */
    private static final int MSG_SHOW_LIST = 10;
    /**
     * Instance of {@link PlacesListFragment}.
     */
    private PlacesListFragment placesListFragment;
    /**
     * Instance of Google {@link SupportMapFragment}.
     */
    private SupportMapFragment supportMapFragment;
    /**
     * Instance of Google {@link GoogleMap}.
     */
    private GoogleMap googleMap;
    /**
     * Marker of the chosen address on the map.
     * If <code>null</code> - no marker is placed yet.
     */
    private Marker addressMarker;
    /**
     * Layout containing the places list.
     */
    private View layoutList;
    /**
     * Bottom bar shown in map mode; opens the list on click.
     */
    private TextView clickView;
    /**
     * Determines whether the places list is shown instead of the map.
     */
    private boolean isOnList = true;
    /**
     * Determines whether we should display favorites list.
     *
     * @see #EXTRA_FAVORITE_OFF
     */
    private boolean isOnFavorites = true;
    /**
     * Determines whether the list is currently being animated.
     */
    private boolean isOnChange = false;
    /**
     * Callbacks of the place address loader.
     */
    private PlaceLoaderCallback loaderCallbacks;
    /**
     * The index of the place being selected, read from EXTRA_INDEX and returned unchanged in every
     * result; it stays -1 when absent. An index of 0 also turns on the current-positions part of
     * the list.
     */
    private int index = -1;
    /**
     * The y the list layout slides down to in map mode: the list bottom minus the fragment header
     * height. It stays 0 until measured after the first layout pass, and is never measured when
     * there is no map.
     */
    private int bottomPosition = 0;
    /**
     * Shows the list when {@link #MSG_SHOW_LIST} arrives.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_LIST:
                    // Passes false so the list starts moving at once, without the 100 ms delay
                    // used for clicks and menu items.
                    showList(false);
                    break;
                default:
            }
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_place_select);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Any initialization failure is only printed and onCreate continues; all map setup below
        // runs only when getMap returns a map.
        try {
            MapsInitializer.initialize(getApplicationContext());
        } catch (final Throwable e) {
            e.printStackTrace();
        }
        final FragmentManager manager = getSupportFragmentManager();
        // Gets (or create) map instance.

        supportMapFragment = (SupportMapFragment) manager.findFragmentById(R.id.fr_map);
        // When getMap returns null, no map listeners are set, both menu toggles are hidden and the
        // screen is forced into list mode.
        googleMap = supportMapFragment.getMap();
        if (googleMap != null) {
            final UiSettings settings = googleMap.getUiSettings();
            settings.setMyLocationButtonEnabled(true);
            settings.setCompassEnabled(false);
            settings.setZoomControlsEnabled(true);
            googleMap.setMyLocationEnabled(true);
            googleMap.setOnMyLocationChangeListener(this);
            // A tap replaces any existing marker with a new draggable one, anchored at its bottom
            // centre on the tapped point, then looks up places near that point as a picked point
            // rather than the user's own position.
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(final LatLng latLng) {
                    if (addressMarker != null) {
                        addressMarker.remove();
                    }
                    addressMarker = googleMap.addMarker(
                            new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.pointer_on_map))
                                    .position(latLng).anchor(0.5f, 1.0f).draggable(true)
                    );
                    // The Location only carries the coordinates to the loader; its constructor
                    // needs some provider name.
                    final Location location = new Location(LocationManager.PASSIVE_PROVIDER);
                    location.setLatitude(latLng.latitude);
                    location.setLongitude(latLng.longitude);
                    loadPlaceAddress(location, false);
                }
            });
            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(final Marker marker) {
                    // An info window only has content after a places-found title was set on the
                    // marker; clicking it closes the window and slides the list in.
                    marker.hideInfoWindow();
                    showList();
                }
            });
            googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(final Marker marker) {
                }

                @Override
                public void onMarkerDrag(final Marker marker) {
                }

                @Override
                public void onMarkerDragEnd(final Marker marker) {
                    // When a drag ends, places near the marker's new position are looked up, just
                    // as after a tap.
                    final Location location = new Location(LocationManager.PASSIVE_PROVIDER);
                    location.setLatitude(marker.getPosition().latitude);
                    location.setLongitude(marker.getPosition().longitude);
                    loadPlaceAddress(location, false);
                }
            });
        }

        placesListFragment = (PlacesListFragment) manager.findFragmentById(R.id.fr_places);
        layoutList = findViewById(R.id.layout_list);
        // The fragment found in the layout is handed this activity and the saved state through its
        // lifecycle methods before the setters below are called on it.
        placesListFragment.onAttach(this);
        placesListFragment.onActivityCreated(savedInstanceState);
        clickView = (TextView) findViewById(R.id.bottom);
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showList();
            }
        };
        clickView.setOnClickListener(clickListener);
        // Saved state takes precedence over intent extras. Both use the same keys, so a restore
        // after rotation goes down the same path as a first launch.
        Bundle bundle = savedInstanceState;
        if (bundle == null) {
            bundle = getIntent().getExtras();
        }
        if (bundle != null) {
            // The flag is stored inverted: true means favorites are off, and a missing key keeps
            // favorites on.
            isOnFavorites = !bundle.getBoolean(EXTRA_FAVORITE_OFF, false);
            if (!isOnFavorites) {
                placesListFragment.disableFavorites();
            }
            index = bundle.getInt(EXTRA_INDEX, -1);
            // A passed place becomes both the selection and the only search result. Without one,
            // cached current positions are listed, but only for index 0.
            final Place place = bundle.getParcelable(EXTRA_PLACE);
            if (place != null) {
                placesListFragment.setSelectedPlace(place);
                placesListFragment.onSearchedPlace(place);
                final ArrayList<Place> places = new ArrayList<Place>(1);
                places.add(place);
                placesListFragment.onSearchedPlaces(places);
            } else { // Fill current positions here if needed.
                final Taxi2App app = (Taxi2App) getApplication();
                final HashMap<Place, Street> places = app.getCurrentPositions();
                if (!places.isEmpty() && index == 0) {
                    placesListFragment.onSearchedPlaces(places, false);
                }
            }
            // The current-positions section is shown only for index 0, whether or not a place was
            // passed.
            placesListFragment.setVisibilityOnCurrentPositions(index == 0);
            if (googleMap != null) {
                // List mode defaults to true, so the screen opens on the list unless saved state
                // recorded map mode.
                isOnList = bundle.getBoolean(EXTRA_IS_ON_LIST, true);
                final LatLng position = bundle.getParcelable(EXTRA_POSITION);
                // The zoom is only used together with a saved camera target. Without a target, the
                // fixed default centre is used at five levels below the maximum zoom; for example,
                // a maximum of 21 gives zoom 16.
                final float zoom = bundle.getFloat(EXTRA_ZOOM_LEVEL, googleMap.getMaxZoomLevel());
                if (position != null) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
                } else {
                    googleMap.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(new LatLng(50.43009948730469, 30.516542434692383),
                                    googleMap.getMaxZoomLevel() - 5)
                    );
                }
            } else {
                isOnList = true;
            }
        } else {
            // With neither saved state nor extras, the camera goes to the same default centre, and
            // any cached current positions are listed whatever the index, which stays -1.
            if (googleMap != null) {
                googleMap.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(new LatLng(50.43009948730469, 30.516542434692383),
                                googleMap.getMaxZoomLevel() - 5)
                );
                final Taxi2App app = (Taxi2App) getApplication();
                final HashMap<Place, Street> places = app.getCurrentPositions();
                if (!places.isEmpty()) {
                    placesListFragment.onSearchedPlaces(places, false);
                }
            } else {
                isOnList = true;
            }
        }

        if (googleMap != null) {
            // Measuring is posted so it runs after layout, when getBottom is valid; for example, a
            // bottom of 1200 px with a 150 px header gives a bottomPosition of 1050. In map mode
            // the list is then moved there at once and hidden together with its fragment, and the
            // bottom bar shows the search text.
            layoutList.post(new Runnable() {
                @Override
                public void run() {
                    bottomPosition = layoutList.getBottom() - placesListFragment.getHeaderHeight();
                    if (!isOnList) {
                        clickView.setText(placesListFragment.getEditText());
                        ViewHelper.setTranslationY(layoutList, bottomPosition);
                        layoutList.setVisibility(View.INVISIBLE);
                        getSupportFragmentManager().beginTransaction().hide(placesListFragment).commit();
                    }
                }
            });
            final View layoutTop = findViewById(R.id.layout_top);
            layoutTop.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // Height of layout_top at the previous layout pass; it is 0 until the first pass
                // records a height.
                int previousHeight = 0;

                @Override
                public void onGlobalLayout() {
                    // The height is only resynced, with no action, while a slide runs, in list
                    // mode or on the first pass. This stops animations and the initial layout from
                    // looking like the keyboard.
                    if (isOnChange || isOnList || previousHeight == 0) {
                        previousHeight = layoutTop.getHeight();
                        return;
                    }
                    // For example, a drop from 1600 to 1100 px gives 500 and opens the list, while
                    // a drop from 1600 to 1500 px gives 100 and does nothing.
                    final int heightDiff = previousHeight - layoutTop.getHeight();
                    previousHeight = layoutTop.getHeight();
                    Log.v("PlaceSelectActivity", "onGlobalLayout: heightDiff=" + heightDiff);
                    if (heightDiff > 200) // the soft keyboard was probably opened
                    {
                        showList();
                    }
                }
            });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // Back first leaves the object sub-view by restoring the object and category views and
        // clearing the list. If the fragment's checkOnBack returns true, the fragment has handled
        // back itself. Only otherwise is the current selection returned with the index and
        // RESULT_OK before the screen closes.
        if (placesListFragment.isObject) {
            placesListFragment.isObject = false;
            placesListFragment.listViewObject.setVisibility(View.VISIBLE);
            placesListFragment.categoryView.setVisibility(View.VISIBLE);
            placesListFragment.clearList();
        } else if (!placesListFragment.checkOnBack()) {
            final Intent intent = new Intent();
            final Bundle bundle = new Bundle(2);
            bundle.putParcelable(EXTRA_PLACE, placesListFragment.getSelectedPlace());
            bundle.putInt(EXTRA_INDEX, index);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            super.onBackPressed();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPlaceSelected(final Place place) {
        // The result carries the fragment's currently selected place and the index this screen was
        // opened with.
        final Intent intent = new Intent();
        final Bundle bundle = new Bundle(2);
        bundle.putParcelable(EXTRA_PLACE, placesListFragment.getSelectedPlace());
        bundle.putInt(EXTRA_INDEX, index);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showPlaceOnMap(final Place place) {
        // A latitude equal to Float.MIN_VALUE marks a place without coordinates; such a place, or
        // a missing map, leaves the map untouched. Otherwise the marker is replaced and the camera
        // is centred on it without changing the zoom.
        if (Float.compare(place.getLatitude(), Float.MIN_VALUE) != 0 && googleMap != null) {
            if (addressMarker != null) {
                addressMarker.remove();
            }
            final LatLng position = new LatLng(place.getLatitude(), place.getLongitude());
            addressMarker = googleMap.addMarker(
                    new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.pointer_on_map))
                            .position(position).anchor(0.5f, 1.0f).draggable(true)
            );
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(position));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Writes the keys onCreate reads, with the favorites flag inverted again. The camera keys
        // are only written when there is a map, and the fragment then adds its own state to the
        // same bundle.
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_INDEX, index);
        outState.putBoolean(EXTRA_FAVORITE_OFF, !isOnFavorites);
        outState.putBoolean(EXTRA_IS_ON_LIST, isOnList);
        if (googleMap != null) {
            outState.putFloat(EXTRA_ZOOM_LEVEL, googleMap.getCameraPosition().zoom);
            outState.putParcelable(EXTRA_POSITION, googleMap.getCameraPosition().target);
        }
        placesListFragment.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.act_place_select, menu);
        // Both toggles are placed in the action bar; onPrepareOptionsMenu decides which one is
        // visible.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_list), MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_map), MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        placesListFragment.onResume();
        // The check runs on every resume, so coming back from location settings re-evaluates it.
        checkOnLocationEnabled();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        placesListFragment.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Without a map both toggles are hidden. Otherwise exactly one is shown: the one that
        // switches to the other mode. supportInvalidateOptionsMenu in showList and hideList
        // re-runs this method.
        if (googleMap == null) {
            menu.findItem(R.id.action_list).setVisible(false);
            menu.findItem(R.id.action_map).setVisible(false);
        } else {
            if (isOnList) {
                menu.findItem(R.id.action_list).setVisible(false);
                menu.findItem(R.id.action_map).setVisible(true);
            } else {
                menu.findItem(R.id.action_list).setVisible(true);
                menu.findItem(R.id.action_map).setVisible(false);
            }
        }
        return true;
    }

    protected void checkOnLocationEnabled() {
        // This setting is a comma-separated list of enabled location providers. The dialog is only
        // considered when the list names neither gps nor network, and only shown while the
        // application reports that the check has not been made yet.
        final String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (!provider.contains("gps") && !provider.contains("network")) {
            final Taxi2App app = (Taxi2App) getApplication();
            if (app.isLocationNotChecked()) {
                final FragmentManager fm = getSupportFragmentManager();
                final FragmentTransaction ft = fm.beginTransaction();
                // Any dialog already added under the same tag is removed in the same transaction,
                // so repeated resumes do not stack dialogs.
                final Fragment prevDlg = fm.findFragmentByTag("gps_dlg");
                if (prevDlg != null) {
                    ft.remove(prevDlg);
                }
                ft.add(new LocationDisabledDialogFragment(), "gps_dlg");
                ft.commit();
            }
        }
    }

    /**
     * The keyboard is hidden and the flags are set before the slide starts. isOnChange stays true
     * until the slide ends, so the layout listener ignores the resize from the keyboard closing.
     * The layout moves to bottomPosition over 400 ms after a 100 ms delay.
     */
    protected void hideList() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(layoutList.getApplicationWindowToken(), 0);
        isOnList = false;
        isOnChange = true;
        supportInvalidateOptionsMenu();
        ViewPropertyAnimator.animate(layoutList).setStartDelay(100).y(bottomPosition).setDuration(400)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        isOnChange = false;
                        // Only once the slide has ended does the bottom bar take the list's search
                        // text and the layout become invisible. The hide commit can throw if state
                        // was already saved, so it is caught.
                        clickView.setText(placesListFragment.getEditText());
                        Taxi2App.log("onAnimationEnd");
                        layoutList.setVisibility(View.INVISIBLE);
                        try {
                            getSupportFragmentManager().beginTransaction().hide(placesListFragment).commit();
                        } catch (final Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
    }

    protected void showList() {
        showList(true);
    }

    protected void showList(final boolean withStartDelay) {
        if (addressMarker != null && addressMarker.isInfoWindowShown()) {
            addressMarker.hideInfoWindow();
        }
        // The flags flip first, so the menu swaps toggles at once and the layout listener ignores
        // resizes until the slide ends.
        isOnList = true;
        isOnChange = true;
        supportInvalidateOptionsMenu();
        try {
            // The fragment and layout are made visible before the slide so the list is seen while
            // it moves up to y 0. State loss is allowed, as a loader result may show the list after
            // the state was saved.
            getSupportFragmentManager().beginTransaction().show(placesListFragment).commitAllowingStateLoss();
        } catch (final Throwable e) { // Just suppress this.
        }
        layoutList.setVisibility(View.VISIBLE);
        // Slides the layout back to y 0 over 400 ms: after 100 ms when started from a click or
        // menu item, and at once when started from the handler.
        ViewPropertyAnimator.animate(layoutList).setStartDelay(withStartDelay ? 100 : 0).y(0).setDuration(400)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        isOnChange = false;
                    }
                }).start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean result;
        if (item.getItemId() == R.id.action_list) {
            showList();
            result = true;
        } else if (item.getItemId() == R.id.action_map) {
            hideList();
            result = true;
        } else {
            // Any other item is handed to the superclass.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onMyLocationChange(final Location location) {
        // A fix only moves the camera and places a marker while no marker exists yet, so later
        // fixes, or a fix after a tap, are ignored. Nearby places are looked up as current
        // positions only when the application has none cached, and the loader fills that cache.
        if (addressMarker == null) {
            googleMap.moveCamera(CameraUpdateFactory
                    .newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()),
                            googleMap.getMaxZoomLevel() - 5));
            addressMarker = googleMap.addMarker(
                    new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.pointer_on_map))
                            .position(new LatLng(location.getLatitude(), location.getLongitude()))
                            .anchor(0.5f, 1.0f).draggable(true)
            );
            final Taxi2App app = (Taxi2App) getApplication();
            if (app.getCurrentPositions().isEmpty()) {
                loadPlaceAddress(location, true);
            }
        }
    }

    /**
     * Loads places nearest to location.
     *
     * @param location          Location to search places for.
     * @param isCurrentPosition Whether the location is the user's current position.
     */
    private final void loadPlaceAddress(final Location location, final boolean isCurrentPosition) {
        if (location != null) {
            // The loader gets the point and whether it is the user's own position; that flag comes
            // back to onPlacesLoaded and picks the branch there.
            final Bundle loaderArgs = new Bundle(1);
            loaderArgs.putParcelable(PlaceLoaderCallback.EXTRA_POSITION, location);
            loaderArgs.putBoolean(PlaceLoaderCallback.EXTRA_CURRENT_POSITION, isCurrentPosition);
            // The callback is made once and reused. restartLoader with id 101 replaces any lookup
            // still running under that id, and forceLoad starts the new one.
            if (loaderCallbacks == null) {
                loaderCallbacks = new PlaceLoaderCallback(this) {
                    @Override
                    protected void onPlacesLoaded(final HashMap<Place, Street> result, final boolean onCurrentPosition) {
                        // Every result goes to the list. Results for the user's own position are
                        // also cached on the application object, where onCreate and
                        // onMyLocationChange read them.
                        placesListFragment.onSearchedPlaces(result, onCurrentPosition);
                        if (onCurrentPosition) {
                            final Taxi2App app = (Taxi2App) getApplication();
                            app.fillCurrentPositions(result);
                        } else {
                            // An empty result for a picked point changes nothing. Otherwise the
                            // title text is built from the number of places found.
                            final int amount = result.size();
                            if (amount != 0 && addressMarker != null) {
                                String address = Utils.getPlacesFoundTitle(PlaceSelectActivity.this, amount);
                                if (googleMap != null) {
                                    // The position is read before the marker is removed, so the
                                    // new marker takes the previous marker's position. The marker
                                    // is rebuilt so it carries the title and snippet for its info
                                    // window.
                                    final LatLng position = addressMarker.getPosition();
                                    addressMarker.remove();
                                    addressMarker = googleMap.addMarker(new MarkerOptions()
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pointer_on_map))
                                            .title(address).snippet(getString(R.string.map_toest_snippet))
                                            .position(position)
                                            .anchor(0.5f, 1.0f).draggable(true));
                                }
                                // Sent through the handler so that the list slides in with no
                                // start delay.
                                handler.sendEmptyMessage(MSG_SHOW_LIST);
                            }
                        }
                    }
                };
            }
            getSupportLoaderManager().restartLoader(101, loaderArgs, loaderCallbacks).forceLoad();
        }
    }

    /**
     * Creates intent to launch the {@link PlaceSelectActivity} activity.
     *
     * @param context The context in which the resulting {@link Intent} is going to resolve.
     * @return Returns the {@link Intent} object for launching selecting
     * new place for search.
     */
    public static final Intent createPlaceSelectIntent(final Activity context) {
        final Intent retVal;
        // Devices before Honeycomb get the PlaceSelectActivityGingerbread class; API 11 and later
        // get this class.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            retVal = new Intent(context, PlaceSelectActivityGingerbread.class);
        } else {
            retVal = new Intent(context, PlaceSelectActivity.class);
        }
        return retVal;
    }
}
