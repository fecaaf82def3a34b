/*
 * Opens the ORMLite-backed SQLite database named by NAME at schema version 8. On a fresh install,
 * onCreate builds the place, service, order and temp-order tables from their model classes. On an
 * older database, onUpgrade runs every block whose threshold is above the stored version, in
 * order, so a version-2 database passes through all five. Each block catches its own SQLException
 * and only prints it. A failed step therefore does not stop later blocks, but it does skip the
 * rest of its own block.
 */
package com.elvanex.taxi2.android.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.api.model.City;
import com.elvanex.taxi2.android.api.model.GeoObject;
import com.elvanex.taxi2.android.api.model.Order;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.api.model.Service;
import com.elvanex.taxi2.android.api.model.Street;
import com.elvanex.taxi2.android.api.model.TempOrder;

import java.sql.SQLException;

public final class UserContentHelper extends OrmLiteSqliteOpenHelper {

	private static final String TAG = "UserContentHelper";
	/**
	 * Raising this makes the framework call onUpgrade with the stored and new numbers. A new
	 * migration goes as a further block at the end of onUpgrade, and onCreate must build the same
	 * final schema directly.
	 */
	private static final int VERSION = 8;
	static final String NAME = "datadb";

	public UserContentHelper(Context context) {
		super(context, NAME, null, VERSION);
		Log.d(TAG, "new");
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		Log.d(TAG, "onCreate");
		try {
			TableUtils.createTable(connectionSource, Place.class);
			TableUtils.createTable(connectionSource, Service.class);
			TableUtils.createTable(connectionSource, Order.class);
			TableUtils.createTable(connectionSource, TempOrder.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		Log.d(TAG, oldVersion + " " + newVersion);
		int count;
		// Below 3 the order table is dropped and rebuilt from the current Order class, so stored
		// orders are lost.
		if (oldVersion < 3) {
			try {
				TableUtils.dropTable(connectionSource, Order.class, true);
				TableUtils.createTable(connectionSource, Order.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (oldVersion < 5) {
			try {
				// Passing true makes the drop ignore errors, for example a table that is already
				// absent. These tables are not recreated anywhere in this helper.
				TableUtils.dropTable(connectionSource, Street.class ,true);
				TableUtils.dropTable(connectionSource, GeoObject.class ,true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (oldVersion < 6) {
			try {
				Dao<Order,Integer> daoOrders = getDao(Order.class);
				// Below 3 the order table was just recreated with these columns.
				if (oldVersion >= 3) {
					daoOrders.executeRaw("ALTER TABLE `order` ADD COLUMN `cityPort` INTEGER;");
					daoOrders.executeRaw("ALTER TABLE `order` ADD COLUMN `isReservation` INTEGER;");
				}
				// The update has no where clause, so every existing order gets the Kiev port as
				// its cityPort.
				UpdateBuilder<Order,Integer> updateBuilder = daoOrders.updateBuilder();
				updateBuilder.updateColumnValue("cityPort", City.KIEV.getPort());
				count = daoOrders.update(updateBuilder.prepare());
				Taxi2App.log("updated orders count = " + count);
				Dao<Place,Integer> daoPlaces = getDao(Place.class);
				// The place table is never rebuilt by an earlier step, so this column is always
				// added with ALTER TABLE, unlike the order columns.
				daoPlaces.executeRaw("ALTER TABLE `place` ADD COLUMN `cityPort` INTEGER;");
				UpdateBuilder<Place,Integer> updatePlaces = daoPlaces.updateBuilder();
				updatePlaces.updateColumnValue("cityPort", City.KIEV.getPort());
				count = daoPlaces.update(updatePlaces.prepare());
				Taxi2App.log("updated places count = " + count);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (oldVersion < 7) {
			try {
				// Databases from before 7 lack this table; fresh installs get it from onCreate
				// instead.
				TableUtils.createTable(connectionSource, TempOrder.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (oldVersion < 8) {
			try {
				Dao<Place,Integer> daoPlaces = getDao(Place.class);
				// Fresh installs get this column from the Place class in onCreate; only upgraded
				// databases need the ALTER.
				daoPlaces.executeRaw("ALTER TABLE `place` ADD COLUMN `entrance` TEXT;");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

}
