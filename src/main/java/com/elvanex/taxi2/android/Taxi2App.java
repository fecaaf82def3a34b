/*
 * Keeps the app-wide state for one process: the user settings in the default shared preferences,
 * the fixed list of order services, a lazily built API client, and the last location with the
 * places found around it. onCreate must run before any other member is used, because it sets the
 * preferences, marks the user as existing, prepares the distance meter, points DatabaseManager at
 * the stored city and sets up Parse. Each setter commits at once, and setCity also switches
 * DatabaseManager. The location, place and positions map are kept only in memory and are shared
 * through the getters.
 */
package com.elvanex.taxi2.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elvanex.taxi2.android.api.Client;
import com.elvanex.taxi2.android.api.model.City;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.api.model.Service;
import com.elvanex.taxi2.android.api.model.Street;
import com.elvanex.taxi2.android.content.DatabaseManager;
import com.elvanex.taxi2.android.util.DistanceMeter;
import com.parse.Parse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The application: user settings, the city, the services, the API client and the last known
 * location with the places found around it.
 */
public final class Taxi2App extends Application {
	private static final String TAG = "Taxi2App";

	/**
	 * Laid out in the Android vibration pattern form: an initial delay, then alternating on and
	 * off times in milliseconds, so {0, 300} buzzes at once for 300 ms.
	 */
	public static final long[] NOTIFICATION_VIBRATE_PATTERN = {0, 300};
	public static final long[] ALARM_VIBRATE_PATTERN = {0, 500, 300, 500, 300, 500};

	/** The smallest cost, in the API's currency, accepted for an order with an extra cost. */
	private static final int MIN_COST = 40;

	/**
	 * Keys in the default shared preferences, the same file BackupHelper hands to the backup
	 * manager.
	 */
	private static final String KEY_LOCALE = "locale";
	private static final String KEY_CITY_PORT = "city_port";
	private static final String KEY_PHONE = "phone";
	private static final String KEY_SERVICES = "favorite_services";
	private static final String KEY_TIME_DELAY = "favorite_time_delay";
	private static final String KEY_CHECK_LOCATION = "check_location_on_start";
	private static final String KEY_STREETS_UPDATE = "streets_update_date";
	private static final String KEY_OBJECTS_UPDATE = "objects_update_date";
	private static final String KEY_EXISTED_USER = "existed_user";

	/**
	 * Set in onCreate, and every settings getter and setter reads it, so none of them may run
	 * earlier.
	 */
	private SharedPreferences preferences;
	/**
	 * Fixed order that getFavoriteServices follows, whatever order the favourites were saved in.
	 */
	private List<Service> allServices;
	private Client client;
	private final DistanceMeter distanceMeter = new DistanceMeter();
	/**
	 * Read before the flag is written in onCreate, so it is false on the very first start and true
	 * on every later one.
	 */
	private boolean isExistedUser;
	/**
	 * Kept in memory only, so it resets when the process restarts.
	 */
	private boolean isLocationChecked;

	private Location currentLocation;
	private Place currentPlace;
	/**
	 * The same map instance is kept for the whole run, so a map taken from getCurrentPositions
	 * sees each later fill.
	 */
	private final HashMap<Place, Street> currentPositions = new HashMap<Place, Street>();

	@Override
	public void onCreate() {
		super.onCreate();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The old value is read first and written afterwards; commit saves it synchronously, so
		// later starts read true.
		isExistedUser = preferences.getBoolean(KEY_EXISTED_USER, false);
		if (!isExistedUser) {
			preferences.edit().putBoolean(KEY_EXISTED_USER, true).commit();
		}
		// Arrays.asList returns a fixed-size list, so callers of getAllServices cannot add or
		// remove services.
		allServices = Arrays.asList(
				new Service(R.drawable.ic_service_route_undefined, R.drawable.ic_service_route_undefined_active, R.string.service_route_undefined, "route_undefined"),
				new Service(R.drawable.ic_service_premium, R.drawable.ic_service_premium_active, R.string.service_premium, "premium"),
				new Service(R.drawable.ic_service_wagon, R.drawable.ic_service_wagon_active, R.string.service_wagon, "wagon"),
				new Service(R.drawable.ic_service_minibus, R.drawable.ic_service_minibus_active, R.string.service_minibus, "minibus"),
				new Service(R.drawable.ic_service_baggage, R.drawable.ic_service_baggage_active, R.string.service_baggage, "baggage"),
				new Service(R.drawable.ic_service_animal, R.drawable.ic_service_animal_active, R.string.service_animal, "animal"),
				new Service(R.drawable.ic_service_conditioner, R.drawable.ic_service_conditioner_active, R.string.service_conditioner, "conditioner"),
				new Service(R.drawable.ic_service_courier, R.drawable.ic_service_courier_active, R.string.service_courier, "courier"),
				new Service(R.drawable.ic_service_driver, R.drawable.ic_service_driver_active, R.string.service_driver, "driver"),
				new Service(R.drawable.ic_service_jumpstart, R.drawable.ic_service_jumpstart_active, R.string.service_jumpstart, "jump_start"),
				new Service(R.drawable.ic_service_greet, R.drawable.ic_service_greet_active, R.string.service_greet, "meet"),
				new Service(R.drawable.ic_service_smoking, R.drawable.ic_service_smoking_active, R.string.service_smoking, "smoking"),
				new Service(R.drawable.ic_service_nonsmoking, R.drawable.ic_service_nonsmoking_active, R.string.service_nonsmoking, "no_smoking"),
				new Service(R.drawable.ic_service_cheque, R.drawable.ic_service_cheque_active, R.string.service_cheque, "check_out"),
				new Service(R.drawable.ic_service_card, R.drawable.ic_service_card_active, R.string.service_card, "card"),
				new Service(R.drawable.ic_service_woman, R.drawable.ic_service_woman_active, R.string.service_woman, "woman"));
		distanceMeter.init(this);

		// DatabaseManager has to be initialized before getInstance is called, and getCity needs
		// the preferences set above.
		DatabaseManager.initialize(this);
		DatabaseManager.getInstance().setCity(this, getCity());

		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_application_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url))
				.build());
	}

	public static void log(String message) {
		Log.d(TAG, message);
	}

	public static void handle(Throwable e) {
		Log.e(TAG, e.getMessage(), e);
	}

	public static boolean isTablet(Context context) {
		// Masks out the screen size bits; only the LARGE size and larger ones count as a tablet.
		final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public boolean isTablet() {
		return isTablet(this);
	}

	/**
	 * Synchronized so that two threads asking at the same moment still share a single client.
	 */
	public synchronized Client getClient() {
		if (client == null) {
			client = new Client(getString(R.string.api_base_url));
		}
		return client;
	}

	public DistanceMeter getDistanceMeter() {
		return distanceMeter;
	}

	public List<Service> getAllServices() {
		return allServices;
	}

	public int getMinCost() {
		return MIN_COST;
	}

	public boolean isExistedUser() {
		return isExistedUser;
	}

	/** True only on the first call, so the location-disabled dialog shows once per run. */
	public boolean isLocationNotChecked() {
		// The first call returns true, and every later call in the same run returns false.
		final boolean notChecked = !isLocationChecked;
		isLocationChecked = true;
		return notChecked;
	}

	public String getLocale() {
		// "ru" is returned until a locale has been saved.
		return preferences.getString(KEY_LOCALE, "ru");
	}

	public void setLocale(String locale) {
		preferences.edit().putString(KEY_LOCALE, locale).commit();
	}

	public int getLocaleResId() {
		final String locale = getLocale();
		// "uk" and "en" have their own titles; any other value, the default included, falls back
		// to the Russian title.
		if ("uk".equals(locale)) {
			return R.string.lang_ua;
		} else if ("en".equals(locale)) {
			return R.string.lang_en;
		}
		return R.string.lang_ru;
	}

	public City getCity() {
		// A city is stored by its port. A missing key gives Kiev's port, and a stored port that
		// matches no city also ends at Kiev after the loop.
		final int port = preferences.getInt(KEY_CITY_PORT, City.KIEV.getPort());
		for (City city : City.all()) {
			if (city.getPort() == port) {
				return city;
			}
		}
		return City.KIEV;
	}

	public void setCity(City city) {
		// The choice is saved first and then the databases are switched to the new city.
		preferences.edit().putInt(KEY_CITY_PORT, city.getPort()).commit();
		DatabaseManager.getInstance().setCity(this, city);
	}

	public String getPhoneNumber() {
		return preferences.getString(KEY_PHONE, "");
	}

	public void savePhoneNumber(String phoneNumber) {
		preferences.edit().putString(KEY_PHONE, phoneNumber).commit();
	}

	/** The favourite services, kept as their title resource ids. */
	public ArrayList<Service> getFavoriteServices() {
		final ArrayList<Service> result = new ArrayList<Service>();
		// Commas are added at both ends so that only whole ids match: a saved "a,bc" becomes
		// ",a,bc,", which contains ",bc," but not ",b,". Saved ids that match no service are
		// dropped.
		final String ids = "," + preferences.getString(KEY_SERVICES, "") + ",";
		for (Service service : allServices) {
			if (ids.contains("," + service.getId() + ",")) {
				result.add(service);
			}
		}
		return result;
	}

	public void saveFavoriteServices(List<Service> services) {
		// Joins the ids with a comma between them and none before the first, which is the form
		// getFavoriteServices splits on.
		final StringBuilder ids = new StringBuilder();
		for (Service service : services) {
			if (ids.length() > 0) {
				ids.append(',');
			}
			ids.append(service.getId());
		}
		preferences.edit().putString(KEY_SERVICES, ids.toString()).commit();
	}

	/** An index into the time_titles and time_value arrays. */
	public int getFavoriteTimeDelay() {
		// Defaults to index 0 when nothing has been saved.
		return preferences.getInt(KEY_TIME_DELAY, 0);
	}

	public void saveFavoriteTimeDelay(int index) {
		preferences.edit().putInt(KEY_TIME_DELAY, index).commit();
	}

	public boolean shouldCheckLocationOnStart() {
		return preferences.getBoolean(KEY_CHECK_LOCATION, true);
	}

	public void setCheckLocationOnStart(boolean check) {
		preferences.edit().putBoolean(KEY_CHECK_LOCATION, check).commit();
	}

	public Date getStreetsUpdateDate() {
		return getDate(KEY_STREETS_UPDATE);
	}

	public void saveStreetsUpdateDate(Date date) {
		// The date must not be null, because its time in milliseconds is what gets stored.
		preferences.edit().putLong(KEY_STREETS_UPDATE, date.getTime()).commit();
	}

	public Date getObjectsUpdateDate() {
		return getDate(KEY_OBJECTS_UPDATE);
	}

	public void saveObjectsUpdateDate(Date date) {
		preferences.edit().putLong(KEY_OBJECTS_UPDATE, date.getTime()).commit();
	}

	private Date getDate(String key) {
		// The contains check makes a date that was never saved come back as null instead of a date
		// built from the 0 default.
		return preferences.contains(key) ? new Date(preferences.getLong(key, 0)) : null;
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	public void updateCurentLocation(Location location) {
		// The distance meter is fed the same location, so its readings follow each update.
		currentLocation = location;
		distanceMeter.update(location);
	}

	public Place getCurrentPlace() {
		return currentPlace;
	}

	public void setCurrentPlace(Place place) {
		currentPlace = place;
	}

	public HashMap<Place, Street> getCurrentPositions() {
		return currentPositions;
	}

	public void fillCurrentPositions(HashMap<Place, Street> positions) {
		// Replaces the contents without replacing the map, so references handed out earlier stay
		// current.
		currentPositions.clear();
		currentPositions.putAll(positions);
	}
}
