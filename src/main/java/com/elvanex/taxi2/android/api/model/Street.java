/*
 * Describes a street for address lookup, stored by ORMLite with its houses in a lazy foreign
 * collection, plus a cached, sorted list of houses. update builds a display name by swapping a
 * known prefix and derives a folded, lower-case search name from it. init attaches an empty
 * ORMLite collection and loads any houses already set, and getHousesList loads the collection into
 * a sorted list the first time it is called. Equality and hashing use only name, which therefore
 * has to be set before a street is compared or put in a hash-based collection.
 */
package com.elvanex.taxi2.android.api.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvanex.taxi2.android.util.HouseComparator;
import com.elvanex.taxi2.android.util.Utils;
import com.parse.ParseClassName;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

@DatabaseTable
@ParseClassName("Street")
public final class Street implements Serializable {

    /**
     * Indexed, along with search_name, so lookups by either column can use an index.
     */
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

    /**
     * Lazy collection that ORMLite fills on load or init sets up; housesList is the sorted,
     * in-memory view of it.
     */
    @ForeignCollectionField(eager = false)
    private ForeignCollection<StreetHouse> houses;

    private ArrayList<StreetHouse> housesList;

    public Street() {
    }

    public Street(String name) {
        this.name = name;
    }

    public Street(String name, ArrayList<StreetHouse> housesList) {
        this.name = name;
        this.housesList = housesList;
    }

    /**
     * Gets an empty collection from the DAO for the houses field and adds any houses passed to the
     * constructor. If the DAO call fails the error is only printed and houses stays as it was.
     */
    public void init(final Dao<Street, String> streetDao) {
        try {
            this.houses = streetDao.getEmptyForeignCollection("houses");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (houses != null && housesList != null)
            houses.addAll(housesList);
    }

    /**
     * The two arrays are parallel and goodPrefixes must be at least as long as badPrefixes. Only
     * the first bad prefix found is replaced, e.g. with bad "ul." and good "street", "ul. Lenina"
     * becomes "street Lenina". The search name is the lower-cased display name, folded as a query
     * is folded.
     */
    public void update(String[] badPrefixes, String[] goodPrefixes) {
        // Starts from the raw name, so a street with none of the bad prefixes keeps its name
        // unchanged as display name.
        this.displayName = name;
        for (int i = 0, length = badPrefixes.length; i < length; i++) {
            final String badPrefix = badPrefixes[i];
            // Matches the prefix anywhere in the name, and String.replace then removes every
            // occurrence of it, not only the first one.
            if (name.contains(badPrefix)) {
                final StringBuilder nameBuilder = new StringBuilder();
                nameBuilder.append(goodPrefixes[i])
                        .append(" ")
                        .append(displayName.replace(badPrefix, ""));
                // Removing the prefix leaves a leading space, so good prefix plus " " plus "
                // Lenina" would give two spaces; this replace turns them into one.
                this.displayName = nameBuilder.toString().replace("  ", " ");
                break;
            }
        }
        // The search name is rebuilt on every call, so searches see the new display name only
        // after update has run.
        this.searchName = Utils.fold(this.displayName.toLowerCase());
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public int getCityPort() {
        return cityPort;
    }

    public void setCityPort(int cityPort) {
        this.cityPort = cityPort;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getSearchName() {
        return searchName;
    }

    public ArrayList<StreetHouse> getHousesList() {
        // Built only once; later changes to the ORMLite collection are not reflected in the
        // returned list unless setHousesList replaces it.
        if (housesList == null && houses != null) {
            // An empty lazy collection is refreshed from the database before copying, so a street
            // loaded without houses fetches them here.
            if (houses.isEmpty())
                try {
                    houses.refreshCollection();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            housesList = new ArrayList<>(houses);
            // Sorted with HouseComparator, so callers get the houses in that order rather than in
            // database order.
            Collections.sort(housesList, new HouseComparator());
        }
        return housesList;
    }

    public void setHousesList(ArrayList<StreetHouse> housesList) {
        this.housesList = housesList;
        if (housesList != null) {
            // Each house is pointed back at this street before being added, so the foreign key
            // links it to this street.
            for (StreetHouse house : housesList)
                house.setStreet(this);
            if (houses != null)
                houses.addAll(housesList);
        }
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Street street = (Street) o;

        // Only name is compared; two streets with the same name but different id or cityPort are
        // equal.
        if (!name.equals(street.name)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Street{");
        sb.append("name='").append(name).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
