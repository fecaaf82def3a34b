/*
 * Runs the order-entry screen. It finds the OrderFragment, restores any order passed in, and
 * restores the state of the Google Play services check. The fragment's requests for place, service
 * and status screens are sent to other activities, and their results are applied back to the
 * fragment's Order. A LocationClient is connected in onResume and disconnected in onPause. Once
 * connected, it stores the last location and requests periodic updates. Each update either keeps
 * the current place or restarts a loader that geocodes the location into places. The check flags
 * survive restarts through saved state, or through the intent extras written by prepareNewIntent.
 */
package com.elvanex.taxi2.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.mobileapptracker.MobileAppTracker;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.api.model.Order;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.api.model.Service;
import com.elvanex.taxi2.android.api.model.Street;
import com.elvanex.taxi2.android.fragment.ErrorDialogFragment;
import com.elvanex.taxi2.android.fragment.OrderFragment;
import com.elvanex.taxi2.android.fragment.PreferencesFragment;
import com.elvanex.taxi2.android.util.PlaceLoaderCallback;
import com.parse.ParseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends AbstractActivity implements OrderFragment.OnOrderActionListener,
		LocationListener, GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {
	/**
	 * Request code given to the Google Play services error dialog. onActivityResult re-runs the
	 * availability check when this code comes back.
	 */
	public static final int REQ_GOOGLE_ERROR = 100;
	private static final int REQ_SERVICES = 101;
	private static final int REQ_PLACE_SELECT = 102;
	private static final int REQ_PREFERENCES = 103;
	
	/**
	 * Extra holding the fully qualified class name of an activity that onCreate starts on top of
	 * this one once setup is done.
	 */
	protected static final String EXTRA_CLASS_TO_START = "classToStart";

	public static final String EXTRA_ORDER = "order";

	public static final String TAG = "com.elvanex.taxi2.android.activity.MainActivity";

	private static boolean isFirstLaunchWatchNew = false;

	/**
	 * Result of the last isGooglePlayServicesAvailable call, or the value restored under
	 * "google_result".
	 */
	private int googleConnectionResult;
	/**
	 * Once true, servicesConnected returns the cached isServicesConnected without checking again
	 * or showing the error dialog.
	 */
	private boolean isServicesChecked = false;

	private boolean isServicesConnected;

	protected OrderFragment orderFragment;

	private LocationClient mLocationClient;

	/**
	 * Created on the first location update that needs geocoding, then reused for every
	 * restartLoader call.
	 */
	private PlaceLoaderCallback loaderCallbacks;
	// Parameters of the periodic location updates
	private LocationRequest mLocationRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getLayoutResId can be overridden, but the layout it returns must contain fr_order,
		// because the fragment lookups below cast it to OrderFragment.
		setContentView(getLayoutResId());
		orderFragment = (OrderFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fr_order);
		ParseAnalytics.trackAppOpened(getIntent());
		
		// This activity is its own connection and failure listener; the client does nothing until
		// connect() is called in onResume.
		mLocationClient = new LocationClient(this, this, this);

		// Used by startPeriodicUpdates: updates every 30 s, accepted as often as every 2 s.
		mLocationRequest = LocationRequest.create();

		// Set the update interval
		mLocationRequest.setInterval(30000L);

		// Set the fastest update interval
		mLocationRequest.setFastestInterval(2000L);

		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		// An order passed in EXTRA_ORDER replaces the fragment's order. It comes from
		// OrderStatusActivity.onOrderRepeat, prepareNewIntent or the locale restart.
		Order order = getIntent().getParcelableExtra(EXTRA_ORDER);
		orderFragment = (OrderFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fr_order);

		if (order != null) {
			orderFragment.setOrder(order);
		}

		// With no saved state, the launching intent's extras are used instead, which is how
		// prepareNewIntent hands the check flags to the new activity.
		if (savedInstanceState == null) {
			savedInstanceState = getIntent().getExtras();
		}
		if (savedInstanceState != null) {
			isServicesChecked = savedInstanceState.getBoolean(
					"google_check", false);
			isServicesConnected = savedInstanceState.getBoolean(
					"google_connect", false);
			googleConnectionResult = savedInstanceState.getInt(
					"google_result", 0);
		}
		
		MobileAppTracker.getInstance().setReferralSources(this);
		
		final Taxi2App taxi2App = (Taxi2App) getApplication();
		if (taxi2App.isExistedUser()) {
			MobileAppTracker.getInstance().setExistingUser(true);
		}
		
		// The advertising ID lookup blocks, so it runs on its own thread. If any of the three
		// caught exceptions is thrown, the tracker simply gets no ID.
		Thread thread = new Thread(new Runnable(){
		    @Override
		    public void run() {
		        try {
		            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
		            MobileAppTracker.getInstance().setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());

		        } catch (IOException e) {
		        	
		        } catch (GooglePlayServicesNotAvailableException e) {
		        	
		        } catch (GooglePlayServicesRepairableException e) {
		        	
		        }
		    }
		});
		thread.start();
		
		String className = getIntent().getStringExtra(EXTRA_CLASS_TO_START);
		if (className != null) {
			Intent intent = new Intent();
			intent.setClassName(this, className);
			startActivity(intent);
		}

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only tablets react to rotation. Landscape hands off to MainTabletActivity, and the
		// portrait hook is empty here for subclasses.
		if (Taxi2App.isTablet(this)) {
			int newOrientation = newConfig.orientation;
			if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {
				onSwitchToPortrait();
			} else if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				onSwitchToLandscape();
			}
		}
	}
	
	
	protected void onSwitchToPortrait() { ; }
	
	/**
	 * Carries the order and the check state into the new activity, then finishes this one so only
	 * one main screen stays on the stack.
	 */
	protected void onSwitchToLandscape() {
		Intent intent = new Intent(this, MainTabletActivity.class);
		prepareNewIntent(intent);
		startActivity(intent);
		finish();
	}
	
	/**
	 * These keys must match the ones onCreate reads from the extras.
	 */
	protected void prepareNewIntent(Intent intent) {
		intent.putExtra("google_check", isServicesChecked);
		intent.putExtra("google_connect", isServicesConnected);
		intent.putExtra("google_result", googleConnectionResult);
		
		intent.putExtra(EXTRA_ORDER, orderFragment.getOrder());
	}
	
	/**
	 * Same keys as prepareNewIntent, so onCreate restores both sources the same way.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("google_check",
				isServicesChecked);
		outState.putBoolean("google_connect",
				isServicesConnected);
		outState.putInt("google_result", googleConnectionResult);
	}

	protected int getLayoutResId() {
		return R.layout.act_main;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The fragment changes only when the intent carries an order; otherwise the current order
		// is kept.
		Order order = intent.getParcelableExtra(EXTRA_ORDER);
		OrderFragment orderFragment;
		if (order != null) {
			orderFragment = (OrderFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fr_order);
			orderFragment.setOrder(order);
		}
	}

	/**
	 * Builds a custom action bar. Favorites opens FavoritesActivity; settings opens
	 * PreferencesActivity for a result handled under REQ_PREFERENCES.
	 */
	@Override
	protected void createActionBar() {
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

		View actionBarView = getLayoutInflater().inflate(
				R.layout.l_actionbar_main, null);

		actionBarView.findViewById(R.id.favs).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivity(new Intent(view.getContext(),
								FavoritesActivity.class));
					}
				});

		actionBarView.findViewById(R.id.settings).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivityForResult(new Intent(view.getContext(),
								PreferencesActivity.class), REQ_PREFERENCES);
					}
				});

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(actionBarView, layoutParams);
	}
	
	/**
	 * Updates can only be removed while connected. disconnect is still always called, so
	 * onResume's connect starts from a clean client.
	 */
	@Override
	protected void onPause() {
	    super.onPause();

	    // Stop the periodic location updates
	    if (mLocationClient.isConnected()) {
	        stopPeriodicUpdates();
	    }

	    // Disconnecting the client invalidates it.
	    mLocationClient.disconnect();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		MobileAppTracker.getInstance().measureSession();
		Taxi2App taxi2App = (Taxi2App) getApplication();
		
		// Connecting is asynchronous; onConnected also stores the last known location.
		mLocationClient.connect();
		// servicesConnected runs first and, on its first call, may show the error dialog. The
		// location is read here only if the client is already connected; otherwise onConnected
		// stores it.
		if (servicesConnected() && mLocationClient.isConnected()) {
			Location currentLocation = mLocationClient.getLastLocation();
			taxi2App.updateCurentLocation(currentLocation);
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isFirstLaunch = prefs.getBoolean("isFirstLaunchWatchNew", true);
		
		// The flag defaults to true and is cleared on the first resume, so later resumes read
		// false.
		if (isFirstLaunch) {
			prefs.edit().putBoolean("isFirstLaunchWatchNew", false).commit();
		}
	}

	public void requestWhatsNew() {
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Removes the extra cost shown in textAddCost. It strips the currency suffix and the title
		// prefix, parses the number, subtracts it from the order's additional cost, and resets the
		// label to zero. Example: a label of "<title> 50 <money>" gives 50, so a stored cost of 70
		// becomes 20. If parsing fails, 0 is subtracted.
		if (requestCode == REQ_SERVICES) {
			if (data != null) {
				ArrayList<Service> services = data
						.getParcelableArrayListExtra("services");
				Order order = orderFragment.getOrder();
				int additionalCost = 0;
				try {
					additionalCost = Integer.valueOf(orderFragment.textAddCost.getText().toString()
							.replace(" "+getString(R.string.money), "").replace(getString(R.string._title_add_cost)+" ", "") );
				} catch(NumberFormatException e) {
					
				}
				Log.d(TAG, String.valueOf(additionalCost));
				order.setAdditionalCost(order
						.getAdditionalCost() - additionalCost);
				orderFragment.textAddCost.setText(getString(R.string.title_add_cost_format, 0));
				updateServices(services);
				orderFragment.onCostAdded(0);
			}
		} else if (requestCode == REQ_PLACE_SELECT) {
			Log.d(TAG, "place_select");
			orderFragment.onCostAdded(0);
			// The data is read only on RESULT_OK. An index of -1, used when the extra is missing,
			// makes updatePlace append.
			if (resultCode == RESULT_OK) {
				int index = data.getIntExtra("index", -1);

				Place place = data.getParcelableExtra("place");
				updatePlace(index, place);
				
			}
		}
		else if (requestCode == REQ_GOOGLE_ERROR) {
			Log.d(TAG, "req_google_error");
			// Re-checks availability after the user has acted on the error dialog. Only
			// googleConnectionResult is updated here, and onGoogleSuccessResult runs only on
			// success.
			googleConnectionResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (googleConnectionResult == ConnectionResult.SUCCESS) {
				onGoogleSuccessResult();
			}
		}
		else if (requestCode == REQ_PREFERENCES) {
			Log.d(TAG, "preferences");
			Taxi2App taxi2App = (Taxi2App) getApplication();
			orderFragment.updateServices(taxi2App.getFavoriteServices());
			Log.d(TAG, "isChangeServices: " + PreferencesFragment.isChangeServices);
			Log.d(TAG, "place_select_isFirst");
			orderFragment.onCostAdded(0);
			// If the app locale differs from the activity's locale, the activity finishes and
			// relaunches without animation, carrying the current order, so the UI is rebuilt.
			if (!taxi2App.getLocale().equals(locale)) {
				finish();
				Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra(EXTRA_ORDER, orderFragment.getOrder());
				startActivity(intent);
			}
		}
	}

	/**
	 * An in-range index replaces, out of range appends, null with an in-range index removes, and
	 * null out of range does nothing. Example: [A,B] with index 1 and C gives [A,C]; with index -1
	 * and C it gives [A,B,C].
	 */
	protected void updatePlace(int index, Place place) {
		Order order = orderFragment.getOrder();
		if (place != null) {
			if (index >= 0 && index < order.getPlaces().size()) {
				order.getPlaces().remove(index);
				order.getPlaces().add(index, place);
			} else {
				order.getPlaces().add(place);
			}
			orderFragment.refreshPlaces();
			
		} else if (index >= 0 && index < order.getPlaces().size()) {
			order.getPlaces().remove(index);
			orderFragment.refreshPlaces();
		}
	}

	protected void updateServices(ArrayList<Service> services) {
		orderFragment.updateServices(services);
	}

	@Override
	public void onPlaceSelectRequested(int index, Place place) {
		Intent intent = new Intent(this, PlaceSelectActivity.class);
		Bundle args = new Bundle(2);
		args.putInt("index", index);
		// The place is left out when null, so PlaceSelectActivity gets only the index.
		if (place != null)
			args.putParcelable("place", place);
		intent.putExtras(args);
		startActivityForResult(intent,
				REQ_PLACE_SELECT);
	}

	@Override
	public void onServicesSelectRequested(
			ArrayList<Service> servicesList,
			View anchor) {
		Intent intent = new Intent(this, ServicesActivity.class);
		intent.putExtra("services", servicesList);
		startActivityForResult(intent, REQ_SERVICES);
	}

	@Override
	public void onOrderStatusRequested(Order order) {
		Intent intent = new Intent(this, OrderStatusActivity.class);
		intent.putExtra(OrderStatusActivity.EXTRA_ORDER, order);
		startActivity(intent);
		// Finishes the main screen; OrderStatusActivity starts a new MainActivity when going back.
		finish();
	}

	/**
	 * Checks availability once, until isServicesChecked is reset by restored state. On failure it
	 * shows the Google error dialog, whose result returns under REQ_GOOGLE_ERROR.
	 */
	protected boolean servicesConnected() {
		if (!isServicesChecked) {
			googleConnectionResult = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(this);
			onGoogleCheckResult(googleConnectionResult);
			isServicesChecked = true;
			isServicesConnected = googleConnectionResult == ConnectionResult.SUCCESS;
			if (!isServicesConnected) {
				showErrorDialog(googleConnectionResult);
			}
		}
		return isServicesConnected;
	}

	/**
	 * Empty hooks for subclasses: one gets every check result, the other runs after a successful
	 * re-check.
	 */
	protected void onGoogleCheckResult(int resultCode) {
		
	}
	
	protected void onGoogleSuccessResult() { ; }

	private void showErrorDialog(int errorCode) {
		// getErrorDialog returns null for codes it has no dialog for, and then nothing is shown.
		Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode,
				this, MainActivity.REQ_GOOGLE_ERROR);
		// If Google Play services can provide an error dialog
		if (errorDialog != null) {
			// Create a new DialogFragment in which to show the error dialog
			ErrorDialogFragment errorFragment = new ErrorDialogFragment();

			// Set the dialog in the DialogFragment
			errorFragment.setDialog(errorDialog);

			// Show the error dialog in the DialogFragment
			errorFragment.show(getSupportFragmentManager(),
					"google_dlg");
		}
	}

    /**
     * Stores the updated location and starts geocoding it into places.
     *
     * @param location The updated location.
     */
    @Override
    public void onLocationChanged(Location location) {
    	Taxi2App.log("(onLocationChanged) location=" + location);
    	Log.d(TAG, "(onLocationChanged) location=" + location);
    	Taxi2App taxi2App = (Taxi2App) getApplication();
        Location locationPrev = taxi2App.getCurrentLocation();
        if (locationPrev != null) {
	        Log.d(TAG, "locationPrev: " + locationPrev);
	        float[] dist = new float[1];
	        Location.distanceBetween(location.getLatitude(), location.getLongitude(), locationPrev.getLatitude(), locationPrev.getLongitude(), dist);
	        // If the new fix is within 30 m of the stored one and the app wants the start check,
	        // the current place is added to an empty order. If the order then has places, the
	        // method returns without storing the location or geocoding. Example: a 12 m move with
	        // a pickup set returns; a 45 m move falls through.
	        if (dist[0] < 30 && taxi2App.shouldCheckLocationOnStart()) {
	        	Order order = orderFragment.getOrder();
	        	Log.d(TAG, "order: " + order.getPlaces().toString());
	        	if (taxi2App.getCurrentPlace() != null && order.getPlaces().isEmpty()) {
	        		order.getPlaces().add(taxi2App.getCurrentPlace());
	        		orderFragment.setOrder(order);
	        	}
	        	if (!order.getPlaces().isEmpty()) {
	        		Log.d(TAG, "order.getPlaces: " + order.getPlaces().toString());
	        		return;
	        	}
	        }
        }
    	// Stores the fix and geocodes it, flagged as the current position.
    	taxi2App.updateCurentLocation(location);
        Bundle args = new Bundle(2);
        Log.d(TAG, "locationBundle " + location.getLatitude());
        args.putParcelable(PlaceLoaderCallback.EXTRA_POSITION, location);
        args.putBoolean(PlaceLoaderCallback.EXTRA_CURRENT_POSITION, true);
        // The callbacks are built once. restartLoader with id 101 drops any earlier load under
        // that id, and forceLoad starts the new one at once.
        if (loaderCallbacks == null) {
        	Log.d(TAG, "loaderCallback == null");
        	loaderCallbacks = new PlaceLoaderCallback(this) {
					@Override
					protected void onPlacesLoaded(final HashMap<Place, Street> places,
							final boolean isCurPosition) {
						Log.d(TAG, "places1: " + places);
						Taxi2App taxi2App = (Taxi2App) getApplication();
						taxi2App.fillCurrentPositions(places);
						Location location = taxi2App.getCurrentLocation();
						// This runs only when places came back and the order has fewer than two
						// places. It picks the place nearest the stored location in whole metres,
						// and ties keep the earlier one. Example: distances 80 and 25 pick the
						// second. With no stored location, the first key of the HashMap is used,
						// and that order is unspecified.
						if (!places.isEmpty() && orderFragment.getOrder().getPlaces().size() < 2) {
		
							ArrayList<Place> placesList = new ArrayList<Place>(places.keySet());
							Place place = placesList.get(0);
							if (location != null) {
								final float[] distance = new float[1];
								int distanceMin = Integer.MAX_VALUE;
								for (Place each : placesList) {
									Log.d(TAG, "places2:" + each.getLatitude());
									Location.distanceBetween(
											location.getLatitude(),
											location.getLongitude(),
											each.getLatitude(),
											each.getLongitude(), distance);
									int distanceCur = (int) distance[0];
									if (distanceCur < distanceMin) {
										distanceMin = distanceCur;
										place = each;
									}
								}
							}
							taxi2App.setCurrentPlace(place);
							// Makes the chosen place the order's only place.
							if (taxi2App.shouldCheckLocationOnStart()) {
								Log.d(TAG, "place:" + place.getLatitude());
								Order order = orderFragment.getOrder();
								order.getPlaces().clear();
								order.getPlaces().add(place);
								orderFragment.setOrder(order);
							}
						}
		
					}
	        };
        }
        getSupportLoaderManager().restartLoader(101,
        		args,
        		loaderCallbacks).forceLoad();
    }
	
    /**
     * Called by Location Services if the connection to the location client
     * drops because of an error.
     */
	@Override
	public void onDisconnected() {
		// This only logs; nothing here reconnects the client.
		Taxi2App.log("(onDisconnected)");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Taxi2App.log("(onConnectionFailed) connectionResult=" + connectionResult);
		
	}

	@Override
	public void onConnected(Bundle bundle) {
		Taxi2App.log("(onConnected)");
		// The services check guards this path. Periodic updates then arrive in onLocationChanged.
		if (servicesConnected()) {
			Location currentLocation = mLocationClient.getLastLocation();
			((Taxi2App) getApplication()).updateCurentLocation(currentLocation);
			startPeriodicUpdates();
		}
	}
	/**
     * In response to a request to start updates, send a request
     * to Location Services
     */
    private void startPeriodicUpdates() {

        mLocationClient.requestLocationUpdates(mLocationRequest, this);
    }
    /**
     * In response to a request to stop updates, send a request to
     * Location Services
     */
    private void stopPeriodicUpdates() {
        mLocationClient.removeLocationUpdates(this);
    }
}
