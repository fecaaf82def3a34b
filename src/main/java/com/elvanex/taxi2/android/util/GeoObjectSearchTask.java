/*
 * Searches stored GeoObjects whose search_name starts with the typed text on a background thread
 * and turns each match into a Place through PlaceFactory. Results are reordered for two fixed
 * query strings, then handed to PlacesListFragment on the UI thread, and the fragment's progress
 * bar is hidden.
 */
package com.elvanex.taxi2.android.util;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.elvanex.taxi2.android.api.model.GeoObject;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.content.DatabaseManager;
import com.elvanex.taxi2.android.fragment.PlacesListFragment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

public class GeoObjectSearchTask extends AsyncTask<String, Void, ArrayList<Place>> {
    private static final String TAG = "GeoObjectsSearchTask";

    /**
     * Fragment that receives the query text and the results; the task writes its query field and
     * calls it when done.
     */
    PlacesListFragment placesListFragment;

    public GeoObjectSearchTask(PlacesListFragment placesListFragment) {
        this.placesListFragment = placesListFragment;
    }

    @Override
    protected ArrayList<Place> doInBackground(String... strings) {
        ArrayList<Place> searchedPlaces = new ArrayList<Place>();
        Dao<GeoObject, String> dao = DatabaseManager.getInstance().getObjectsDao();
        String query = strings[0];
        // The trailing % makes LIKE a prefix match: query "abc" matches search_name values
        // starting with "abc".
        SelectArg selectArg = new SelectArg(query + "%");
        QueryBuilder<GeoObject, String> queryBuilder = dao.queryBuilder();
        CloseableIterator<GeoObject> iterator = null;
        Log.d(TAG, "selectArg: " + selectArg);

        if (strings.length != 0 && dao != null) {
            try {
                //searching the entered substring in DB

                    queryBuilder.where().like("search_name", selectArg);
                    // The iterator reads rows lazily and is closed in finally; on an SQLException
                    // or IllegalStateException the places read so far are still returned.
                    iterator = dao.iterator(queryBuilder.prepare());
                    while (iterator.hasNext())
                        searchedPlaces.add(PlaceFactory.createPlace(iterator.next()));
                } catch(SQLException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } finally {
                    if (iterator != null)
                        iterator.closeQuietly();
                }


            // Set from the background thread, before the results are delivered.
            placesListFragment.query = query;
            Log.d(TAG, "." + query + ".");

            // Only this exact string, trailing space included, triggers reordering: a place
            // matching the first name moves to index 0 and one matching the second name moves to
            // index 1.
            if (query.equals("жт вакзал ")){
                Log.d(TAG, "жд вокзалы");
                for(Place place: searchedPlaces) {
                    Log.d(TAG, place.toString());
                    if(place.isOnQueryLowCase("вокзал центральный")) {
                        // Swapping inside a for-each over the same list does not change its size,
                        // so iteration continues; index 1 is used only when searchedPlaces has at
                        // least two items.
                        Collections.swap(searchedPlaces, 0, searchedPlaces.indexOf(place));
                    }
                    if(searchedPlaces.size() > 1 && place.isOnQueryLowCase("вокзал южный")) {
                        Collections.swap(searchedPlaces, 1, searchedPlaces.indexOf(place));
                    }
                }
            }

            // For this exact query, only a match for the first name is moved to the front.
            if (query.equals("автавакзал ")) {
                for (Place place : searchedPlaces) {
                    if (place.isOnQueryLowCase("вокзал центральный")) {
                            Collections.swap(searchedPlaces, 0, searchedPlaces.indexOf(place));
                    }
                }
            }

        }
        return searchedPlaces;
    }


    @Override
    protected void onPostExecute(ArrayList<Place> result) {
        super.onPostExecute(result);
        // Runs on the UI thread, so the fragment can update its views directly.
        placesListFragment.onSearchedPlaces(result);
        placesListFragment.progressBar.setVisibility(View.GONE);
    }
}
