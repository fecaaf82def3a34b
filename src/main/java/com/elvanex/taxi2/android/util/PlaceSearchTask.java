/*
 * Searches streets, house numbers and geo objects by typed text on a background thread. start
 * launches the task, and doInBackground treats a trailing number as a house number. It first
 * matches street names, then matches houses on those streets, then matches geo objects against the
 * full text. Main streets, meaning names without "(", are moved to the front of the list.
 * Subclasses get onStreetsIterationStart once and then onStreetsIteration for each street place,
 * and finally onSearchedPlaces on the UI thread with the list and the query. Cancellation is
 * checked between steps and inside every result loop, so a cancelled task stops early with a
 * partial list.
 */
package com.elvanex.taxi2.android.util;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.api.Client;
import com.elvanex.taxi2.android.api.model.GeoObject;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.api.model.Street;
import com.elvanex.taxi2.android.api.model.StreetHouse;
import com.elvanex.taxi2.android.content.DatabaseManager;
import com.elvanex.taxi2.android.fragment.PlacesListFragment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class PlaceSearchTask extends AsyncTask<String, Void, ArrayList<Place>> {

	/**
	 * Written in doInBackground and read in onPostExecute; it stays null if the task runs with no
	 * argument.
	 */
	private String searchQuery;
	public PlacesListFragment placesListFragment;
	
	public void start(String searchQuery) {
    	// Before Honeycomb, execute already runs tasks in parallel. Later versions run execute
    	// serially, so the thread pool is chosen explicitly to let several searches run at once.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	execute(searchQuery);
        } else {
        	executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
            		searchQuery);
        }
	}
	
	@Override
	protected ArrayList<Place> doInBackground(String... strings) {
		ArrayList<Place> searchedPlaces = new ArrayList<Place>();

		if (strings.length != 0) {
			String query = strings[0];

			// a trailing numeric word is treated as the house number
			final int lastSpaceIndex = query.lastIndexOf(' ');
			final boolean containsHouse = lastSpaceIndex != -1 && Utils.isNumeric(query, lastSpaceIndex + 1);
			String streetsQuery;
			String house = null;

			searchQuery = query;

			if (containsHouse) {
				streetsQuery = query.substring(0, lastSpaceIndex);
				house = query.substring(lastSpaceIndex + 1);
				Taxi2App.log("loader search by text streetsQuery=" + streetsQuery);
				Taxi2App.log("loader search by text number=" + house);
			} else {
				streetsQuery = query;
			}
			// Each isCancelled check skips the remaining database work; what has been collected so
			// far is still returned.
			if (isCancelled()) {
				Taxi2App.log("loader search by text stopped " + query);
			} else {
				Taxi2App.log("loader search by text before searchStreets " + query);
				ArrayList<Street> streets = searchStreets(streetsQuery);
				Taxi2App.log("loader search by text after searchStreets " + query);
				if (isCancelled()) {
					Taxi2App.log("loader search by text stopped " + query);
				} else {
					if (streets != null) {
						onStreetsIterationStart();
						if (containsHouse) {
							LinkedList<String> streetIds = new LinkedList<String>();

							// Indexes the streets by id so that house rows, which carry only a
							// street id, can be joined back to their street; a repeated id keeps
							// only the last street.
							HashMap<String, Street> streetsMap = new HashMap<String, Street>(streets.size());
							for (Street s : streets) {
								streetIds.add(s.getId());
								streetsMap.put(s.getId(), s);
							}

							ArrayList<StreetHouse> streetsHouses = searchStreetsHouses(streetIds, house);

							for (StreetHouse sh : streetsHouses) {
								Street s = streetsMap.get(sh.getStreetId());

								if (s != null) {
									// Each main street is inserted at index 0, which reverses
									// their order: main streets A then B end up as B, A ahead of
									// all other streets.
									boolean isMainStreet = !s.getName().contains("(");
									Place place = PlaceFactory.createPlace(s);
									place.setNumber(sh.getHouse());
									if (isMainStreet) {
										searchedPlaces.add(0, place);
									} else {
										searchedPlaces.add(place);
									}
									onStreetsIteration(place, s);
								}
							}

							// no matching houses: offer every found street with the typed number
							if (streetsHouses.isEmpty()) {
								// HashMap iteration order is unspecified, so the order of these
								// fallback places does not follow the query order.
								for (Map.Entry<String, Street> e : streetsMap.entrySet()) {
									Street s = e.getValue();
									Place place = PlaceFactory.createPlace(s);
									place.setNumber(house);

									boolean isMainStreet = !s.getName().contains("(");
									if (isMainStreet) {
										searchedPlaces.add(0, place);
									} else {
										searchedPlaces.add(place);
									}

									onStreetsIteration(place, s);
								}
							}
						} else {
							for (Street s : streets) {
								boolean isMainStreet = !s.getName().contains("(");
								Place place = PlaceFactory.createPlace(s);
								if (isMainStreet) {
									searchedPlaces.add(0, place);
								} else {
									searchedPlaces.add(place);
								}
								onStreetsIteration(place, s);
							}
						}
					}
					if (isCancelled()) {
						Taxi2App.log("loader search by text stopped " + query);
					} else {
						Taxi2App.log("loader search by text before searchObjects " + query);
						// Uses the full text, including any house number, not just the street
						// part.
						ArrayList<GeoObject> objects = searchObjects(query);
						Taxi2App.log("loader search by text after searchObjects " + query);
						if (isCancelled()) {
							Taxi2App.log("loader search by text stopped " + query);
						} else if (objects != null) {
							// Geo object places are always appended after every street place.
							for (GeoObject go : objects) {
								Place place = PlaceFactory.createPlace(go);
								searchedPlaces.add(place);
							}
						}
					}
				}
			}
		}
		return searchedPlaces;
	}
	
	protected abstract Client getClient();
	protected abstract Context getContext();
	
	/**
	 * Called from onPostExecute with the list and the original text. AsyncTask calls onCancelled
	 * instead of onPostExecute for a cancelled task, so that task's partial list is not delivered
	 * here.
	 */
	protected abstract void onSearchedPlaces(ArrayList<Place> places, String query);
	protected abstract void onStreetsIteration(Place place, Street street);
	protected abstract void onStreetsIterationStart();

	@Override
	protected void onPostExecute(ArrayList<Place> result) {
		Taxi2App.log("loader search by text finished: " + result);
		super.onPostExecute(result);
		Log.d("PlaceSearchTask", result.toString());
		onSearchedPlaces(result, searchQuery);
	}
	
	public ArrayList<Street> searchStreets(String query) {
		ArrayList<Street> streets = new ArrayList<Street>();
		Dao<Street, String> dao = DatabaseManager.getInstance().getStreetsDao();
		if (dao != null && query != null) {
			// The query is lowercased and wrapped in % for a substring LIKE. SelectArg binds it as
			// a parameter rather than pasting it into the SQL.
			SelectArg arg = new SelectArg("%"+query.toLowerCase()+"%");
			QueryBuilder<Street, String> qb = dao.queryBuilder();
			CloseableIterator<Street> i = null;
			try {
				qb.where().like("search_name", arg);
				i = dao.iterator(qb.prepare());
				while (i.hasNext()) {
					// Stopping here returns only the streets read so far.
					if (isCancelled()) {
						Taxi2App.log("loader search by text stop in iterator of streets");
						break;
					} else {
						streets.add(i.next());
					}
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
		return streets;
	}

	public ArrayList<StreetHouse> searchStreetsHouses(List<String> streetIds, String query) {
		 ArrayList<StreetHouse> streetsHouses = new ArrayList<StreetHouse>();
		 Dao<StreetHouse, String> dao = DatabaseManager.getInstance().getStreetsHousesDao();
		 if (dao != null && query != null) {
			 // Uppercased, so "12a" matches houses containing "12A", such as "12A" or "112A".
			 SelectArg arg = new SelectArg("%"+query.toUpperCase()+'%');
			 SelectArg equalsArg = new SelectArg(query.toUpperCase());
			 QueryBuilder<StreetHouse, String> qb = dao.queryBuilder();
			 CloseableIterator<StreetHouse> i = null;
			 try {
				 Where <StreetHouse, String> where = qb.where();
				 where.and(where.in("street_id", streetIds), where.or(where.like("house", arg), where.eq("house", equalsArg)));
				 i = dao.iterator(qb.prepare());
				 // read only the needed columns straight from the cursor
				 final AndroidDatabaseResults results = (AndroidDatabaseResults) i.getRawResults();
				 final Cursor cursor = results.getRawCursor();
				 if (cursor.moveToFirst()) {
					 final int streetIdColIdx = cursor.getColumnIndex("street_id");
					 final int houseColIdx = cursor.getColumnIndex("house");
					 do {
						 if (isCancelled()) {
							 Taxi2App.log("loader search by text stop in iterator of streets");
							 break;
						 } else {
							 final String sId = cursor.getString(streetIdColIdx);
							 final String house = cursor.getString(houseColIdx);
							 // These StreetHouse objects carry only the house and street id, with
							 // no coordinates or street object.
							 StreetHouse sh = new StreetHouse(house);
							 sh.setStreetId(sId);
							 streetsHouses.add(sh);
						 }
					 } while (cursor.moveToNext());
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
		 return streetsHouses;
	}

	/**
	 * Looks up houses on one street whose number contains the lowercased query, stopping early if
	 * the task is cancelled.
	 */
	public ArrayList<StreetHouse> searchStreetsHouses(int streetId, String query) {
		 ArrayList<StreetHouse> streetsHouses = new ArrayList<StreetHouse>();
		 Dao<StreetHouse, String> dao = DatabaseManager.getInstance().getStreetsHousesDao();
		 if (dao != null && query != null) {
			 SelectArg arg = new SelectArg("%"+query.toLowerCase()+'%');
			 QueryBuilder<StreetHouse, String> qb = dao.queryBuilder();
			 CloseableIterator<StreetHouse> i = null;
			 try {
				 qb.where().like("house", arg).and().eq("street_id", streetId);
				 i = dao.iterator(qb.prepare());
				 while (i.hasNext()) {
					 if (isCancelled()) {
						 Taxi2App.log("loader search by text stop in iterator of streets");
						 break;
					 } else {
						 streetsHouses.add(i.next());
					 }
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
		 return streetsHouses;
	 }

	/**
	 * Matches geo objects whose search_name contains the lowercased query and returns an empty
	 * list on a null DAO, a null query or an error.
	 */
	public ArrayList<GeoObject> searchObjects(String query) {
		ArrayList<GeoObject> objects = new ArrayList<GeoObject>();
		Dao<GeoObject, String> dao = DatabaseManager.getInstance().getObjectsDao();
		if (dao != null && query != null) {
			SelectArg arg = new SelectArg("%" + query.toLowerCase() + '%');
			QueryBuilder<GeoObject, String> qb = dao.queryBuilder();
			CloseableIterator<GeoObject> i = null;
			try {
				qb.where().like("search_name", arg);
				i = dao.iterator(qb.prepare());
				while (i.hasNext()) {
					if (isCancelled()) {
						Taxi2App.log("loader search by text stop in iterator of objects");
						break;
					} else {
						objects.add(i.next());
					}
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
