/*
 * Opens a separate SQLite database for each city through OrmLite, naming the file from the city's
 * id. When that file is first created, onCreate builds the street, geo object and street house
 * tables in that order, then sets a flag so a repeat call on the same helper skips them. An
 * SQLException only prints a stack trace and leaves the flag unset. Upgrades do nothing.
 */
package com.elvanex.taxi2.android.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.elvanex.taxi2.android.api.model.City;
import com.elvanex.taxi2.android.api.model.GeoObject;
import com.elvanex.taxi2.android.api.model.Street;
import com.elvanex.taxi2.android.api.model.StreetHouse;

import java.sql.SQLException;

/**
 * Database helper which creates the geo tables of a city database.
 *
 */
public final class CityGeoContentHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = CityGeoContentHelper.class.getSimpleName();

    /**
     * The city id fills the placeholder, so id 42 gives "city_42.data".
     */
    private static final String FORMAT_NAME = "city_%s.data";
    /**
     * Raising this value would route existing databases to onUpgrade, which changes nothing.
     */
    private static final int VERSION = 1;

    /**
     * Set once this helper has created the tables of its database.
     */
    private boolean tablesCreated = false;

    public static final String getDatabaseName(final City city) {
        return String.format(FORMAT_NAME, city.getId());
    }

    private Context context;

    public CityGeoContentHelper(Context context, City city) {
        // The name is built before super runs, so a null city throws here.
        super(context, getDatabaseName(city), null, VERSION);
        this.context = context;

        Log.d(TAG, "new CityGeoContentHelper " + city.getId());
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {

        // The flag belongs to this helper, so every city's new database gets its tables.
        if (!tablesCreated) {

            Log.d(TAG, "onCreate");
            try {

                TableUtils.createTable(connectionSource, Street.class);
                TableUtils.createTable(connectionSource, GeoObject.class);
                TableUtils.createTable(connectionSource, StreetHouse.class);

                // Reached only when all three createTable calls succeed; if one throws, tables
                // already created remain.
                tablesCreated = true;

            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }
}
