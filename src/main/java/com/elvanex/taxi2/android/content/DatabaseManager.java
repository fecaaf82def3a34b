/*
 * Gives a single app-wide access point to two ORMLite database groups: a per-city geo database of
 * streets, street houses and objects, and a shared user database of orders, places, services and
 * temp orders. initialize must run before getInstance returns anything but null. DAO getters cache
 * each DAO in a field on first use, and setCity replaces the geo helper and clears the geo DAO
 * caches so that later lookups read the new city's file. saveStreets and saveObjects write through
 * a separate per-city helper map, so any city can be filled regardless of the current one.
 * copyDbFromAssets seeds city files from bundled assets, and copyDbToSDCard copies them to
 * external storage.
 */
package com.elvanex.taxi2.android.content;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.activity.SplashActivity;
import com.elvanex.taxi2.android.api.model.City;
import com.elvanex.taxi2.android.api.model.GeoObject;
import com.elvanex.taxi2.android.api.model.Order;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.api.model.Service;
import com.elvanex.taxi2.android.api.model.Street;
import com.elvanex.taxi2.android.api.model.StreetHouse;
import com.elvanex.taxi2.android.api.model.TempOrder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public final class DatabaseManager {
	private static final String TAG = "DatabaseManager";
	/**
	 * Only initialize assigns this, so it stays null until that runs, and each later initialize
	 * call replaces it and drops all cached DAOs.
	 */
	private static volatile DatabaseManager INSTANCE = null;
	/**
	 * Upper bound on the size of the list that getLastUsed returns.
	 */
	private static final int MAX_LAST_USED = 10;
	/**
	 * Target size for getLatestOrders when it tops up with inactive orders; active orders
	 * themselves are not capped by it.
	 */
	private static final int MAX_HISTORY_SIZE = 5;
	/**
	 * Helper for the current city's geo database; the three geo DAO getters read from it, and
	 * setCity replaces it.
	 */
	private CityGeoContentHelper cityGeoContentHelper;
	/**
	 * Cached geo DAOs; null means the next getter call fetches a fresh one from
	 * cityGeoContentHelper.
	 */
	private Dao<Street, String> streetsDao;
	private Dao<StreetHouse, String> streetsHousesDao;
	private Dao<GeoObject, String> objectsDao;
	private Dao<Place, Integer> placesDao;
	private Dao<Service, Integer> servicesDao;

	/**
	 * User-database DAOs are never reset by setCity, because orders and places for every city live
	 * in one database and are told apart by a cityPort column.
	 */
	private Dao<Order, Integer> ordersDao;

	private final UserContentHelper userContentHelper;
	public static final void initialize( Context context ){
		Log.d(TAG, "initialize");
		INSTANCE = new DatabaseManager(context);
	}
	public static final DatabaseManager getInstance(){
		return INSTANCE;
	}
	private Dao<TempOrder, String> tempOrdersDao;

	/**
	 * Current city; its port filters the order and place queries, and the constructor builds the
	 * first geo helper for it.
	 */
	private City city = City.KIEV;

	/**
	 * Helpers used only by saveStreets and saveObjects, created on demand per city and kept for
	 * the life of this instance, separate from cityGeoContentHelper.
	 */
	private HashMap<City,CityGeoContentHelper> cityHelpers = new HashMap<City,CityGeoContentHelper>();

	public City getCity(){
		return city;
	}
	/**
	 * Selecting the city already in use does nothing, so the cached DAOs survive; otherwise the
	 * geo DAO caches are nulled so the getters rebuild them from the new helper.
	 */
	public void setCity( Context context,City city ){
		if( !this.city.equals(city) ){
			this.city = city;
			Log.d(TAG, "createcityGeoContentHelper setCity");
			cityGeoContentHelper = new CityGeoContentHelper(context, city);
			streetsDao = null;
			streetsHousesDao = null;
			objectsDao = null;
		}
	}
	private DatabaseManager(Context context){
		userContentHelper = new UserContentHelper(context);
		Log.d(TAG, "createcityGeoContentHelper DataBase");
		cityGeoContentHelper = new CityGeoContentHelper(context,city);
	}
	/**
	 * Matches the given value against the "name" column, not the id, and also requires the current
	 * city's port; returns null when the DAO is missing, nothing matches, or the query fails.
	 */
	public Street findStreet( String streetId ){
		Dao<Street, String> dao = getStreetsDao();
		if(dao == null){
			return null;
		}
		QueryBuilder<Street,String> builder = dao.queryBuilder();

		Street result = null;
		try {
			Where<Street,String> where = builder.where();
			where.eq( "name", streetId).and().
					eq("cityPort", city.getPort());
			result = dao.queryForFirst(builder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Replaces each given street, together with its houses, in the target city's database inside
	 * one batch: for each street the old row and its houses are deleted by id, then the street is
	 * created again, so re-importing a street never collides with an existing id.
	 */
	public void saveStreets(Context context,City city,final ArrayList<Street> streets) {
		CityGeoContentHelper geoContentHelper;
		geoContentHelper = cityHelpers.get(city);
		if( geoContentHelper == null ){
			Log.d(TAG, "createcityGeoContentHelper save Streets");

			geoContentHelper = new CityGeoContentHelper(context,city);
			cityHelpers.put(city, geoContentHelper);
		}
		final Dao<Street, String> dao;
		try {
			dao = geoContentHelper.getDao(Street.class);
			if(dao == null){
				return;
			}
		} catch (SQLException e1) {
			e1.printStackTrace();
			return;
		}
		try {
			// An exception thrown by init or create ends the whole batch and is caught below, so
			// the streets after the failing one are not written.
			dao.callBatchTasks(new Callable<Object>() {
	            @Override
	            public Object call() throws Exception {
	            	
	            	// The delete statements are built once and reused, with only the SelectArg
	            	// values rebound for each street.
	            	DeleteBuilder<Street, String> deleteBuilder = dao.deleteBuilder();
	            	SelectArg streetIdArg = new SelectArg();
	            	deleteBuilder.where().eq("id",streetIdArg);
	            	
	            	// The houses DAO comes from the target city's connection source and not from
	            	// getStreetsHousesDao, which serves the current city.
	            	Dao<StreetHouse, String> streetsHousesDao = DaoManager.createDao(dao.getConnectionSource(), StreetHouse.class);
	            	DeleteBuilder<StreetHouse, String> deleteHousesBuilder = null;
	            	SelectArg houseIdArg = new SelectArg();
	            	if( streetsHousesDao != null ){
	            		deleteHousesBuilder = streetsHousesDao.deleteBuilder();
	            		deleteHousesBuilder.where().eq("street_id",houseIdArg);
	            	}
	               for (Street street : streets) {
	            	   try {
	            		   streetIdArg.setValue(street.getId());
	            		   deleteBuilder.delete();
	            		   if( deleteHousesBuilder !=null ){
	            			   houseIdArg.setValue(street.getId());
	            			   deleteHousesBuilder.delete();
	            		   }
	            	} catch (SQLException e) {
	            		e.printStackTrace();
	            	}
					street.init(dao);
	            	dao.create(street);
	               }
	               return null;
	            }
	          });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same replace-by-id batch as saveStreets, for geo objects and without any child rows.
	 */
	public void saveObjects(Context context,City city,final ArrayList<GeoObject> geoObjects) {
		Log.d(TAG, "saveObject");
		CityGeoContentHelper geoContentHelper = cityHelpers.get(city);
		if( geoContentHelper == null ){
			Log.d(TAG, "createcityGeoContentHelper saveObjects");
			geoContentHelper = new CityGeoContentHelper(context,city);
			cityHelpers.put(city, geoContentHelper);
		}
		final Dao<GeoObject, String> dao;
		try {
			dao = geoContentHelper.getDao(GeoObject.class);
			if(dao == null){
				return;
			}
		} catch (SQLException e1) {
			e1.printStackTrace();
			return;
		}
		try {
			dao.callBatchTasks(new Callable<Object>() {
	            @Override
	            public Object call() throws Exception {
	            	DeleteBuilder<GeoObject, String> deleteBuilder = dao.deleteBuilder();
	            	SelectArg objectIdArg = new SelectArg();
	            	deleteBuilder.where().eq("id",objectIdArg);

	               for (GeoObject object : geoObjects) {
	            	   try {
		            		   objectIdArg.setValue(object.getId());
		            		   deleteBuilder.delete();
	            		   } catch (SQLException e) {
	            		e.printStackTrace();
						}
						dao.create(object);
					}
	               return null;
	            }
	          });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Checks the primary key in the current city's database; unlike findStreet it uses the id and
	 * does not filter by cityPort. Any error yields false.
	 */
	public boolean isStreetAvailable(String streetId){
		Dao<Street, String> dao = getStreetsDao();
		if(dao == null){
			return false;
		}
		try {
			return dao.idExists(streetId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Returns null when the DAO is missing, no row has this id, or the query fails; a found order
	 * has its lists filled before it is returned.
	 */
	public Order getOrderById( int id ){
		Dao<Order, Integer> dao = getOrdersDao();
		if(dao == null){
			return null;
		}
		Order result = null;
		try {
			result = dao.queryForId(id);
		} catch (SQLException e) {
			Taxi2App.handle(e);
		} catch (IllegalArgumentException e) {
			Taxi2App.handle(e);
		}
		if(result != null){
			result.initLists();
		}
		return result;
	}
	/**
	 * Newest first by descending _id, limited to the current city; orders whose place list is
	 * empty after initLists are left out but kept in the database.
	 */
	public List<Order> getOrders(){
		List<Order> result = new ArrayList<Order>(0);
		Dao<Order, Integer> dao = getOrdersDao();
		if(dao == null){
			return result;
		}
		List<Order> orders = null;
		try {
			orders=dao.queryBuilder().orderBy("_id", false).where().eq("cityPort",city.getPort()).query();
		} catch ( SQLException e ) {
			Taxi2App.handle(e);
		} catch (IllegalStateException e){
			Taxi2App.handle(e);
		}
		if(orders != null){
			for(Order one:orders){
				one.initLists();
				if( one.getPlaces().isEmpty() ){
					continue;
				}
				result.add(one);
			}
		}
		return result;
	}
	/**
	 * Returns every active order of the current city, then tops the list up to MAX_HISTORY_SIZE
	 * with the newest inactive ones and deletes the inactive orders that were not used. Example:
	 * two active and six inactive orders, all with places, gives two active plus three inactive,
	 * and the other three inactive rows are deleted. With five or more active orders the second
	 * query is skipped and nothing is deleted.
	 */
	public List<Order> getLatestOrders(){
		List<Order> result = new ArrayList<Order>(0);
		Dao<Order, Integer> dao = getOrdersDao();
		if( dao == null ){
			return result;
		}
		List<Order> orders = null;

		try {
			orders=dao.queryBuilder().orderBy("_id", false).where().
					eq("isActive",Boolean.TRUE).and().
					eq("cityPort",city.getPort()).query();
		} catch ( SQLException e ) {
			Taxi2App.handle(e);
		} catch (IllegalStateException e){
			Taxi2App.handle(e);
		}
		if(orders != null){
			for(Order one:orders){
				one.initLists();
				if( one.getPlaces().isEmpty() ){
					continue;
				}
				result.add(one);
			}
		}
		// fill up with inactive orders, deleting those that don't fit
		if( result.size() < MAX_HISTORY_SIZE ){
			// A failed query leaves null here, not the active orders read above.
			orders = null;
			try {
				orders=dao.queryBuilder().orderBy("_id", false).where().
						eq("isActive",Boolean.FALSE).and().
						eq("cityPort",city.getPort()).query();
			} catch ( SQLException e ) {
				Taxi2App.handle(e);
			} catch (IllegalStateException e){
				Taxi2App.handle(e);
			}
			if(orders != null){
				LinkedList<Order> trash = new LinkedList<Order>();
				for(Order one:orders){
					one.initLists();
					// Inactive orders with no places, or equal to one already listed, are deleted
					// here, unlike in getOrders, which only skips them.
					if( one.getPlaces().isEmpty() || result.contains(one)){
						trash.add(one);
						continue;
					}
					if( result.size() < MAX_HISTORY_SIZE ){
						result.add(one);
					}else{
						trash.add(one);
					}
				}
				try {
					// The list may be empty when every inactive order found a slot.
					dao.delete(trash);
				} catch (SQLException e) {
					Taxi2App.handle(e);
				} catch (IllegalArgumentException e){
					Taxi2App.handle(e);
				}
			}
		}

		return result;
	}
	/**
	 * remove temp order with the given order's uid from database
	 *
	 * @param order the order whose temp order is deleted from database
	 */
	public void removeTempOrder(Order order) {
		Dao<TempOrder, String> dao = getTempOrdersDao();
		if(dao == null){
			return;
		}
		try {
			// Temp orders use the order's uid as their id, so this removes the one linked to the
			// given order, if any.
			dao.deleteById(order.getUid());
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}
	/**
	 * update temp order record in database
	 *
	 * @param order the order to update into database
	 */
	public void updateTempOrder(TempOrder order) {
		Dao<TempOrder, String> dao = getTempOrdersDao();
		if(dao == null){
			return;
		}
		try {
			// Inserts the row when no record with its id exists yet, otherwise updates it.
			dao.createOrUpdate(order);
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}
	/**
	 * @param order the order to search for in database by uid
	 * @return temp order with given uid or null if it isn't found
	 */
	public TempOrder getTempOrder(Order order) {
		Dao<TempOrder, String> dao = getTempOrdersDao();
		if(dao == null){
			return null;
		}
		TempOrder result = null;
		try {
			// Null when there is no temp order for this uid or the query fails.
			result = dao.queryForId(order.getUid());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;

	}
	/**
	 * Deletes only the order row; its places and services are not deleted here.
	 */
	public void deleteOrder( Order order ){
		Dao<Order, Integer> dao = getOrdersDao();
		if(dao == null){
			return;
		}
		try {
			dao.delete(order);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Needs all three DAOs and otherwise writes nothing. The order is stored first, and its places
	 * and services are written only if that succeeds.
	 */
	public void saveOrder(final Order order){
		Dao<Order, Integer> dao = getOrdersDao();
		Dao<Service, Integer> servicesDao = getServicesDao();
		Dao<Place, Integer> placesDao = getPlacesDao();
		if(dao == null || placesDao == null || servicesDao == null){
			return;
		}
		boolean saved = true;
		try {
			dao.createOrUpdate(order);
		} catch (SQLException e) {
			e.printStackTrace();
			// On a failed write, every inactive order in every city is deleted (there is no
			// cityPort condition), and the write is retried once.
			DeleteBuilder<Order, Integer> builder = dao.deleteBuilder();
			try {
				builder.where().eq("isActive",Boolean.FALSE);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			try {
				dao.delete(builder.prepare());
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			try {
				dao.createOrUpdate(order);
			} catch (SQLException e1) {
				// After a second failure the places and services are skipped.
				saved = false;
				e1.printStackTrace();
			}
		}
		if(saved){
			for(Place place:order.getPlaces()){
				// Each place and service gets its back-reference set before it is written. A
				// failed item is logged and the rest are still written.
				place.setOrder(order);
				try {
					placesDao.createOrUpdate(place);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			for(Service service:order.getServices()){
				service.setOrder(order);
				try {
					servicesDao.createOrUpdate(service);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
	public void deletePlace( Place place ){
		Dao<Place, Integer> dao = getPlacesDao();
		if( dao == null ){
			return;
		}
		try {
			dao.delete(place);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public void savePlace(Place place ){
		Dao<Place, Integer> dao = getPlacesDao();
		if( dao == null ){
			return;
		}
		try {
			dao.createOrUpdate(place);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Built lazily from the current city's helper; if getDao throws, null is returned and the
	 * field stays null, so the next call tries again.
	 */
	public Dao<GeoObject, String> getObjectsDao() {
		if( objectsDao == null ){
			Log.d(TAG, "getObjectDaoCityGeo");
			try {
				objectsDao =  cityGeoContentHelper.getDao(GeoObject.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		Log.d(TAG, "getObjectDaoCityGeoFinish");
		return objectsDao;
	}
	/**
	 * Lazy DAO for the current city's street houses, with the same retry-on-next-call behaviour as
	 * getObjectsDao.
	 */
	public Dao<StreetHouse, String> getStreetsHousesDao() {
		if( streetsHousesDao == null ){
			try {
				streetsHousesDao =  cityGeoContentHelper.getDao(StreetHouse.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return streetsHousesDao;
	}
	/**
	 * Lazy DAO for the current city's streets; findStreet and isStreetAvailable go through it.
	 */
	public Dao<Street, String> getStreetsDao() {
		if( streetsDao == null ){
			Log.d(TAG, "getStreetDaoCityGeo");
			try {
				streetsDao =  cityGeoContentHelper.getDao(Street.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return streetsDao;
	}

	/**
	 * User-database DAOs are fetched lazily in the same way, and nothing here ever resets them.
	 */
	private Dao<Service, Integer> getServicesDao() {
		if( servicesDao == null ){
			try {
				servicesDao =  userContentHelper.getDao(Service.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return servicesDao;
	}
	private Dao<Order, Integer> getOrdersDao() {
		if( ordersDao == null ){
			try {
				ordersDao =  userContentHelper.getDao(Order.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return ordersDao;
	}
	private Dao<TempOrder, String> getTempOrdersDao() {
		if( tempOrdersDao == null ){
			try {
				tempOrdersDao =  userContentHelper.getDao(TempOrder.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return tempOrdersDao;
	}
	private Dao<Place, Integer> getPlacesDao() {
		if( placesDao == null ){
			try {
				placesDao =  userContentHelper.getDao(Place.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return placesDao;
	}
	/**
	 * Takes the current city's non-favourite places in reverse of the order the query returns
	 * them, skips places equal to one already taken, and stops after MAX_LAST_USED. Example:
	 * fifteen distinct rows gives the last ten.
	 */
	public ArrayList<Place> getLastUsed() {
		ArrayList<Place> result = new ArrayList<Place>(0);
		Dao<Place, Integer> dao = getPlacesDao();
		if(dao == null){
			return result;
		}
		List<Place> places = null;
		try {
			places = dao.queryBuilder().where().
						eq("isFavorite", Boolean.FALSE).and().
						eq("cityPort",city.getPort()).
						query();
		} catch (SQLException e) {
			Taxi2App.handle(e);
		} catch (IllegalArgumentException e){
			Taxi2App.handle(e);
		}
		if(places != null){
			for(int i = places.size()-1; i>=0; i--){
			Place place = places.get(i);
				if(!result.contains(place)){
					result.add(place);
					if(result.size() == MAX_LAST_USED){
						break;
					}
				}
			}
		}
		return result;
	}
	/**
	 * Returns the current city's favourites, leaving out every place that is attached to an order.
	 */
	public ArrayList<Place> getFavorites() {
		ArrayList<Place> result = new ArrayList<Place>(0);
		Dao<Place, Integer> dao = getPlacesDao();
		if(dao == null){
			return result;
		}
		List<Place> favs = null;
		try {
			favs = dao.queryBuilder().where().
					eq("isFavorite", Boolean.TRUE).and().
					eq("cityPort",city.getPort()).
					query();
		} catch (SQLException e) {
			Taxi2App.handle(e);
		} catch (IllegalArgumentException e){
			Taxi2App.handle(e);
		}
		if(favs != null){
			Iterator<Place> i = favs.iterator();
			while (i.hasNext()){
				Place fav = i.next();
				Order order = fav.getOrder();
				if(order != null){
					i.remove();
				}
			}
			result.addAll(favs);
		}
		return result;
	}
	/**
	 * Copies every city's database and then the current city again, with the first-launch flag set
	 * by then, so the final call copies only if that file is still missing. &= keeps the result
	 * false after any failure, but the loop still tries every city.
	 */
	public boolean copyDbFromAssets( Context context ){
		Log.d(TAG, "copyDbFromAssets");
		boolean isSuccess = true;
		City[]  cities = City.all();
		for( City cityToCopy:cities ){
			isSuccess &= copyDbFromAssets( context,cityToCopy);
		}
		// Every city's database has been replaced on the first launch by now.
		SplashActivity.isNotFirstLaunch = true;
		isSuccess &= copyDbFromAssets( context, city);
		return isSuccess;
	}
	/**
	 * On first launch the existing file is deleted so that the bundled copy replaces it; otherwise
	 * the asset is copied only when the file is absent. Example: not a first launch and the file
	 * exists gives true with no copying.
	 */
	public boolean copyDbFromAssets( Context context,City city ){
		boolean isSuccess = true;
		String sDBName = CityGeoContentHelper.getDatabaseName(city);
		final File destination = context.getDatabasePath(sDBName);
		// on first launch the existing database is replaced by the bundled one
		if(!SplashActivity.isNotFirstLaunch){
			Log.d(TAG, "createcityGeoContentHelper file.exist");
			destination.delete();
		}
		if( !destination.exists() ){
			Log.d(TAG, "createcityGeoContentHelper copeDBFromAssets");
			// Opening the helper once makes the databases directory exist, so the FileOutputStream
			// below can be created. It is closed before the file it makes is overwritten by the
			// asset bytes.
			final CityGeoContentHelper helper = new CityGeoContentHelper(context,city);
			helper.getReadableDatabase();
			helper.close();
			InputStream input = null;
			OutputStream output = null;
			try{
				input = context.getAssets().open(sDBName);
		        output = new FileOutputStream(destination);
		        final byte[] buf = new byte[4096];
		        int rc = 0;
		        // read returns -1 at end of stream, which ends the loop.
		        while((rc = input.read(buf)) > 0) {
		        	output.write(buf, 0, rc);
		        }
		        output.flush();
			}catch(IOException exc){
				isSuccess = false;
				exc.printStackTrace();
			}finally{
				if( output != null ){
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if( input != null ){
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return isSuccess;
	}
	/**
	 * Static, so it can be called before initialize; copies the database file of each city.
	 */
	public static void copyDbToSDCard( Context context ){
		City[]  cities = City.all();
		for( City city:cities ){
			copyDbToSDCard( context ,CityGeoContentHelper.getDatabaseName(city));
		}
	}
	/**
	 * A missing source makes FileInputStream throw before the old external copy is deleted, so
	 * that copy is left as it was.
	 */
	public static void copyDbToSDCard( Context context,String sDBName ){
		File source = context.getDatabasePath(sDBName);
		File destinationSDCard = new File(Environment.getExternalStorageDirectory(),sDBName);
		InputStream input = null;
		OutputStream output = null;
		try {
			input = new FileInputStream(source);
			if( destinationSDCard.exists() ){
				destinationSDCard.delete();
			}
			output = new FileOutputStream(destinationSDCard);
			int read=0;
			byte[] buffer = new byte[1024];
			while( (read=input.read(buffer) ) > 0 ){
		        output.write(buffer, 0, read);
			}
		    output.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if( output != null ){
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if( input != null ){
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
