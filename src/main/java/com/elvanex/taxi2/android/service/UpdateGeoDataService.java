/*
 * Runs once per intent on the IntentService worker thread and, for each City, calls updateStreets
 * and then updateGeoObjects. Both methods page through Parse results ordered by updatedAt and save
 * each page to the local database through DatabaseManager as soon as it arrives. Each returns the
 * newest updatedAt it saw, or the saved sync date when nothing new came. onHandleIntent keeps the
 * latest of these dates per kind across cities and stores it in Taxi2App for the next run, unless
 * a query of that kind failed; the two failure flags are instance state shared with the update
 * methods.
 */
package com.elvanex.taxi2.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.api.model.City;
import com.elvanex.taxi2.android.api.model.GeoObject;
import com.elvanex.taxi2.android.api.model.Street;
import com.elvanex.taxi2.android.api.model.StreetHouse;
import com.elvanex.taxi2.android.content.DatabaseManager;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Pulls Street and GeoObject records changed since the last sync for every city from Parse, stores
 * them locally, then advances the saved sync date of each kind whose queries all succeeded.
 */
public final class UpdateGeoDataService extends IntentService {

    private final static String TAG = "UpdateGeoDataService";
    /**
     * Page size for every Parse query here, including the per-street houses query.
     */
    private static final int LIMIT = 300;

    // Set when a query of this run fails; the sync date of that kind is then not advanced, so
    // the next run fetches again what this one missed.
    private boolean streetsFailed;
    private boolean objectsFailed;

    public UpdateGeoDataService() {
        super("UpdateGeoDataService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
        Taxi2App application = (Taxi2App) getApplication();
        Date updateDateStreets = null;
        Date updateDateObjects = null;
        // Reset on each intent because one service instance can handle several intents in turn,
        // and a flag left true from an earlier run would otherwise block saving.
        streetsFailed = false;
        objectsFailed = false;

        // Every city queries from the same saved date, since that date is only written after this
        // loop ends.
        for (City city : City.all()) {
            Taxi2App.log("update city " + city.getId());

            Date cityStreetsDate = updateStreets(application, city);
            Date cityObjectsDate = updateGeoObjects(application, city);
            // Keeps the latest non-null date over all cities, so a null from one city (no saved
            // date and no rows) never replaces a date found for another. E.g. city A returns time
            // 5000 ms and city B 3000 ms, so 5000 is kept.
            if (updateDateStreets == null) {
                updateDateStreets = cityStreetsDate;
            } else {
                if (cityStreetsDate != null && updateDateStreets.getTime() < cityStreetsDate.getTime()) {
                    updateDateStreets = cityStreetsDate;
                }
            }
            if (updateDateObjects == null) {
                updateDateObjects = cityObjectsDate;
            } else {
                if (cityObjectsDate != null && updateDateObjects.getTime() < cityObjectsDate.getTime()) {
                    updateDateObjects = cityObjectsDate;
                }
            }
        }

        // Dates are saved only after every city is processed, so a crash or a failed query mid-run
        // repeats the whole sync of that kind next time.
        if (updateDateStreets != null && !streetsFailed)
            application.saveStreetsUpdateDate(updateDateStreets);
        // Only objectsFailed gates this save; a street failure does not hold back the objects
        // date.
        if (updateDateObjects != null && !objectsFailed)
            application.saveObjectsUpdateDate(updateDateObjects);
    }

    /**
     * Updates Streets list for the City
     * @param application application instance
     * @param city City model object
     * @return Date - updatedAt parameter of latest Street object in the list
     */
    protected Date updateStreets(Taxi2App application, City city) {
        ParseQuery<ParseObject> streetsQuery = ParseQuery.getQuery("Street");
        streetsQuery.setLimit(LIMIT);

        // Get the date of last synchronization
        Date since = application.getStreetsUpdateDate();
        // With no saved date every Street of the city is fetched; otherwise only rows changed
        // strictly after that date are fetched.
        if (since != null)
            streetsQuery.whereGreaterThan("updatedAt", since);
        // The city's port is both the cityId filter on the server and the city key stored on each
        // Street.
        final int cityPort = city.getPort();
        streetsQuery.whereEqualTo("cityId", cityPort);
        // Ascending order makes the last row of each page the newest, which the date taken after
        // each page relies on, and it keeps skip-based paging stable.
        streetsQuery.orderByAscending("updatedAt");
        int skip = 0;
        List<ParseObject> streets = null;
        // Starting from the saved date means a city with no changes returns that date unchanged,
        // or null if none was saved.
        Date lastStreetUpdate = since;

        Resources resources = getResources();
        // Read once per call and handed, with replaces, to each Street's update; the two arrays
        // are used as a pair.
        final String[] patterns = resources.getStringArray(R.array.translation_street_pattern);
        final String[] replaces = resources.getStringArray(R.array.translation_street_replace);

        // Each pass reads up to LIMIT rows at offset skip, and the loop ends at the first empty
        // page or failed find. E.g. 650 changed streets give pages of 300, 300 and 50, then an
        // empty page at skip 650, so four queries in all.
        do {
            streetsQuery.setSkip(skip);
            try {
                // If a later find fails, the paging of this city ends there.
                streets = streetsQuery.find();
            } catch (ParseException e) {
                e.printStackTrace();
                streets = null;
                streetsFailed = true;
            }
            if (streets != null && !streets.isEmpty()) {
                Taxi2App.log("got streets from " + skip + " " + (skip + streets.size()));
                ArrayList<Street> cityStreets = new ArrayList<Street>(streets.size());

                // Because rows are sorted ascending, the last one holds the newest updatedAt of
                // this page and, after the final page, of the whole city.
                lastStreetUpdate = streets.get(streets.size() - 1).getUpdatedAt();

                for (ParseObject street : streets) {
                    String id = street.getObjectId();

                    Street newStreet = new Street(street.getString("name"));
                    Taxi2App.log("add street " + newStreet.getName());
                    newStreet.setId(id);
                    newStreet.setCityPort(cityPort);
                    newStreet.update(patterns, replaces);
                    // Each street adds one query: its houses relation is read in a single request
                    // capped at LIMIT rows, with no skip paging.
                    ParseRelation<ParseObject> relation = street.getRelation("houses");
                    ParseQuery<ParseObject> housesQuery = relation.getQuery();
                    housesQuery.setLimit(LIMIT);
                    List<ParseObject> houses = null;
                    try {
                        houses = housesQuery.find();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        // The street is still saved, here with an empty houses list, while the
                        // flag keeps the streets date from advancing so the street is fetched
                        // again next run.
                        streetsFailed = true;
                    }
                    ArrayList<StreetHouse> streetHouses = new ArrayList<StreetHouse>();
                    if (houses != null && !houses.isEmpty()) {
                        for (ParseObject house : houses) {
                            StreetHouse houseObject = new StreetHouse(house.getString("name"));
                            houseObject.setId(house.getObjectId());
                            final ParseGeoPoint parseGeoPoint = house.getParseGeoPoint("location");
                            // Coordinates are stored as integers in units of 1e-5 degrees,
                            // truncated toward zero: latitude 50.450129 becomes 5045012.
                            houseObject.setLatitudeE5((int) (parseGeoPoint.getLatitude() * 1E5));
                            houseObject.setLongitudeE5((int) (parseGeoPoint.getLongitude() * 1E5));
                            streetHouses.add(houseObject);
                        }
                    }
                    Taxi2App.log("add houses " + streetHouses);
                    newStreet.setHousesList(streetHouses);
                    cityStreets.add(newStreet);

                }

                // Each page is written as soon as it is built, so rows from earlier pages stay
                // saved even if a later page fails.
                DatabaseManager.getInstance().saveStreets(this, city, cityStreets);

                // Advancing by the page size moves to the next page of the same ordered result.
                skip += streets.size();
            }
        } while (streets != null && !streets.isEmpty());

        return lastStreetUpdate;
    }

    /**
     * Updates Geo Objects list for the City
     * @param application application instance
     * @param city City model object
     * @return Date - updatedAt parameter of latest GeoObject object in the list
     */
    protected Date updateGeoObjects(Taxi2App application, City city) {
        ParseQuery<ParseObject> objectsQuery = ParseQuery.getQuery("GeoObject");
        objectsQuery.setLimit(LIMIT);

        // Get the date of last synchronization
        Date since = application.getObjectsUpdateDate();
        // Same rule as for streets: with no saved date, all objects of the city are fetched.
        if (since != null)
            objectsQuery.whereGreaterThan("updatedAt", since);
        final int cityPort = city.getPort();
        objectsQuery.whereEqualTo("cityId", cityPort);
        objectsQuery.orderByAscending("updatedAt");
        int skip = 0;
        List<ParseObject> objects = null;
        Date lastObjectUpdate = since;

        Resources resources = getResources();
        final String[] patterns = resources.getStringArray(R.array.translation_object_pattern);
        final String[] replaces = resources.getStringArray(R.array.translation_object_replace);

        // Unlike the streets loop, this one stops on any page shorter than LIMIT: 650 objects give
        // pages of 300, 300 and 50 in three queries, while exactly 600 need a fourth, empty query
        // to stop.
        do {
            objectsQuery.setSkip(skip);
            try {
                objects = objectsQuery.find();
                Log.d(TAG, "objects" + objects + "");
            } catch (ParseException e) {
                e.printStackTrace();
                objects = null;
                objectsFailed = true;
            }
            if (objects != null && !objects.isEmpty()) {
                ArrayList<GeoObject> cityGeoObjects = new ArrayList<GeoObject>(objects.size());

                // As for streets, the last row of the ascending page carries the newest updatedAt.
                lastObjectUpdate = objects.get(objects.size() - 1).getUpdatedAt();

                for (ParseObject object : objects) {

                    GeoObject geoObject = new GeoObject(object.getString("name"));
                    geoObject.setCityPort(cityPort);
                    Log.d(TAG, "add geoObject " + geoObject.getName());
                    Taxi2App.log("add geoObject " + geoObject.getName());
                    ParseGeoPoint parseGeoPoint = object.getParseGeoPoint("location");
                    geoObject.setLatitudeE5((int) (parseGeoPoint.getLatitude()*1E5));
                    geoObject.setLongitudeE5((int) (parseGeoPoint.getLongitude()*1E5));
                    geoObject.setId(object.getObjectId());
                    // patterns and replaces come from the object-specific arrays, not the street
                    // ones.
                    geoObject.update(patterns, replaces);
                    cityGeoObjects.add(geoObject);
                }
                Taxi2App.log("save geoobjects from " + skip + " " + (skip + cityGeoObjects.size()));

                // Saved page by page, as for streets, so earlier pages persist if a later find
                // fails.
                DatabaseManager.getInstance().saveObjects(this, city, cityGeoObjects);

                skip += objects.size();
            }
        } while(objects != null && objects.size() == LIMIT);

        return lastObjectUpdate;
    }

}
