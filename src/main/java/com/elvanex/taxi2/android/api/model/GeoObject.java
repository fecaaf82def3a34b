package com.elvanex.taxi2.android.api.model;

import com.elvanex.taxi2.android.util.Utils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.parse.ParseClassName;

import java.io.Serializable;

/**
 * A place of a city (airport, station, hotel...) persisted by ORMLite like Street. Its search name
 * is folded as PlacesListFragment folds a query, so that category prefixes match it.
 */
@DatabaseTable
@ParseClassName("GeoObject")
public final class GeoObject implements Serializable {

    @DatabaseField(index = true)
    private String name;

    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private int cityPort;

    @DatabaseField
    private String displayName;

    @DatabaseField(columnName = "search_name", index = true)
    private String searchName;

    @DatabaseField
    private int latitudeE5;

    @DatabaseField
    private int longitudeE5;

    /**
     * ORMLite needs the no-argument constructor to build objects from rows.
     */
    public GeoObject() {
    }

    public GeoObject(String name) {
        this.name = name;
    }

    public GeoObject(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    /**
     * As Street.update: the first pattern found in the name is replaced by its full form in
     * front of the rest of the name; the search name is the folded, lower-cased display name.
     */
    public void update(String[] patterns, String[] replaces) {
        // Name must be set. With no matching pattern, the display name is the name unchanged.
        displayName = name;
        // Patterns are tried in array order and only the first match is applied. replaces[i] is
        // the full form of patterns[i], so replaces needs an entry at every index a pattern can
        // match.
        for (int i = 0; i < patterns.length; i++) {
            if (name.contains(patterns[i])) {
                // Every occurrence of the pattern is removed, even inside a word, and the double
                // space this leaves is collapsed. For example, "st. Central" with pattern "st."
                // and replace "Station" gives "Station  Central", then "Station Central".
                displayName = (replaces[i] + " " + name.replace(patterns[i], "")).replace("  ", " ");
                break;
            }
        }
        // Recomputed on every update, so searches follow the latest display name.
        searchName = Utils.fold(displayName.toLowerCase());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getCityPort() {
        return cityPort;
    }

    public void setCityPort(int cityPort) {
        this.cityPort = cityPort;
    }

    public int getLatitudeE5() {
        return latitudeE5;
    }

    public void setLatitudeE5(int latitudeE5) {
        this.latitudeE5 = latitudeE5;
    }

    public int getLongitudeE5() {
        return longitudeE5;
    }

    public void setLongitudeE5(int longitudeE5) {
        this.longitudeE5 = longitudeE5;
    }

    @Override
    public String toString() {
        return "GeoObject{name='" + name + "'}";
    }
}
