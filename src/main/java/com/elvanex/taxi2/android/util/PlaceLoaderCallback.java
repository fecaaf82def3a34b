/*
 * Finds the places near a given location and hands them to a subclass, keyed by place with the
 * street they belong to. onCreateLoader reads the position and a flag from the loader arguments,
 * then returns an AsyncTaskLoader. On a background thread the loader runs searchStreets and then
 * searchObjects, keeping only rows whose city port equals the current city's port. onLoadFinished
 * passes a non-empty result to onPlacesLoaded together with the flag saved in onCreateLoader. Both
 * searches select rows inside the same small square around the location.
 */
package com.elvanex.taxi2.android.util;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elvanex.taxi2.android.api.model.GeoObject;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.api.model.Street;
import com.elvanex.taxi2.android.api.model.StreetHouse;
import com.elvanex.taxi2.android.content.DatabaseManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public abstract class PlaceLoaderCallback implements LoaderManager.LoaderCallbacks<HashMap<Place, Street>> {
	private static final String TAG = "PlaceLoaderCallback";
	/**
	 * Argument keys: EXTRA_POSITION holds the Location parcelable and EXTRA_CURRENT_POSITION holds
	 * a flag that is passed back unchanged to onPlacesLoaded.
	 */
	public static final String EXTRA_POSITION = "position";
	public static final String EXTRA_CURRENT_POSITION = "curpos";

	private final Context context;
	/**
	 * Set by each onCreateLoader and read by onLoadFinished, so it always holds the flag from the
	 * most recently created loader.
	 */
	private boolean isCurPosition = false;

	public PlaceLoaderCallback(Context context) {
		this.context = context;
	}
	
	@Override
	public Loader<HashMap<Place, Street>> onCreateLoader(int id, Bundle args) {
		// args must not be null; the loader captures this location and reads it later on the
		// background thread.
		final Location address = args.getParcelable(EXTRA_POSITION);
		isCurPosition = args.getBoolean(EXTRA_CURRENT_POSITION, false);

		return (new AsyncTaskLoader<HashMap<Place, Street>>(context) {

			@Override
			public HashMap<Place, Street> loadInBackground() {
				Log.d(TAG, "loadInBackground");
				Log.d(TAG, "address" + address.toString());
				// Street houses are inserted before geo objects, and the LinkedHashMap keeps that
				// order; a place equal to an earlier key replaces that key's value but keeps its
				// first position.
				HashMap<Place, Street> map = new LinkedHashMap<Place, Street>();
				ArrayList<Place> favorites = DatabaseManager.getInstance().getFavorites();
				ArrayList<StreetHouse> streetHouse = searchStreets(address);
				int port = DatabaseManager.getInstance().getCity().getPort();
				if (streetHouse != null) {
					Log.d(TAG, "streetHouse != 0");
					for (StreetHouse sh : streetHouse) {
						Street s = sh.getStreet();
						Log.d(TAG, "street: " + s.getName() + " streetCityPort: " + s.getCityPort() + " port: " + port);
						if (s.getCityPort() == port) {
							// Coordinates are stored as degrees times 100000, so a latitudeE5 of
							// 5575000 becomes 55.75f.
							Place place = PlaceFactory.createPlace(s, (float) sh.getLatitudeE5() / 100000, (float) sh.getLongitudeE5() / 100000, sh.getHouse(), null);
							// reuse the stored favorite instead of the freshly built place
							if (favorites != null && favorites.contains(place)) {
								int n = favorites.indexOf(place);
								// Uses a Place built from the matching stored favorite, so the
								// result carries the favorite's data.
								place = new Place(favorites.get(n));
							}
							map.put(place, s);
						}
					}
				}
				ArrayList<GeoObject> objects = searchObjects(address);
				if (objects != null) {
					for (GeoObject go : objects) {
						if (go.getCityPort() == port) {
							Place place = PlaceFactory.createPlace(go, (float) go.getLatitudeE5() / 100000, (float) go.getLongitudeE5() / 100000);
							// Geo objects have no street, so a Street is made from the object's
							// name and display name and serves as the map value.
							Street stub = new Street(go.getName(), null);
							stub.setDisplayName(go.getDisplayName());
							map.put(place, stub);
						}
					}
				}
				Log.d(TAG, "map: " + map);
				return map;
			}
			
		});
	}

	protected abstract void onPlacesLoaded(HashMap<Place, Street> streets, boolean isCurPosition);

	@Override
	public final void onLoadFinished(Loader<HashMap<Place, Street>> loader, HashMap<Place, Street> data) {
		// A null or empty result never reaches onPlacesLoaded.
		if (data != null && !data.isEmpty()) {
			onPlacesLoaded(data, isCurPosition);
		}
	}

	@Override
	public final void onLoaderReset(Loader<HashMap<Place, Street>> loader) {

	}

	/**
	 * Returns an empty list when the DAO or the location is null, or when the query throws; the
	 * iterator is closed in every case.
	 */
	public ArrayList<StreetHouse> searchStreets(Location address) {
		ArrayList<StreetHouse> streetsHouses = new ArrayList<StreetHouse>();
		Dao<StreetHouse, String> dao = DatabaseManager.getInstance().getStreetsHousesDao();
		if (dao != null && address != null) {
			QueryBuilder<StreetHouse, String> qb = dao.queryBuilder();
			CloseableIterator<StreetHouse> i = null;
			try {
				// Truncates the location to E5 integers and keeps rows less than 140 away on each
				// axis, a box of about 0.0014 degrees; for example, latitude 55.123456 gives
				// 5512345, so latitudeE5 from 5512206 to 5512484 matches.
				qb.where().raw("(latitudeE5 - "+((int)(address.getLatitude() * 100000))+") < "+140).and().raw("(latitudeE5 - "+((int)(address.getLatitude() * 100000))+") > "+(-140)).and()
					.raw("(longitudeE5 - "+((int)(address.getLongitude() * 100000))+") < "+140).and().raw("(longitudeE5 - "+((int)(address.getLongitude() * 100000))+") > "+(-140));
				Log.d(TAG, qb.prepare().toString());
				i = dao.iterator(qb.prepare());
				while (i.hasNext()) {
					streetsHouses.add(i.next());
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} finally {
				if (i != null) {
					i.closeQuietly();
				}
			}
		} else {
			Log.d(TAG, "dao == null || query == null");
		}
		return streetsHouses;
	}

	/**
	 * Runs the same box query against the geo object table and returns an empty list on a null
	 * DAO, a null location or an error.
	 */
	public ArrayList<GeoObject> searchObjects(Location query) {
		ArrayList<GeoObject> objects = new ArrayList<GeoObject>();
		Dao<GeoObject, String> dao = DatabaseManager.getInstance().getObjectsDao();
		if (dao != null && query != null) {
			QueryBuilder<GeoObject, String> qb = dao.queryBuilder();
			CloseableIterator<GeoObject> i = null;
			try {
				qb.where().raw("(latitudeE5 - "+((int)(query.getLatitude() * 100000))+") < "+140).and().raw("(latitudeE5 - "+((int)(query.getLatitude() * 100000))+") > "+(-140)).and()
					.raw("(longitudeE5 - "+((int)(query.getLongitude() * 100000))+") < "+140).and().raw("(longitudeE5 - "+((int)(query.getLongitude() * 100000))+") > "+(-140));
				i = dao.iterator(qb.prepare());
				while (i.hasNext()) {
					objects.add(i.next());
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} finally {
				if (i != null) {
					i.closeQuietly();
				}
			}
		}
		return objects;
	}
}
