/*
 * Holds one house on a street, stored as an ORMLite table row and tagged as a Parse class, with
 * coordinates kept as integer degrees times 100000. Only the house label takes part in equality
 * and hashing, so two entries with the same label match even if their ids or streets differ.
 * getHouseNumber turns the label into an integer once and caches it, and the label-taking
 * constructor fills that cache straight away.
 */
package com.elvanex.taxi2.android.api.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.parse.ParseClassName;

import java.io.Serializable;

@DatabaseTable
@ParseClassName("StreetHouse")
public class StreetHouse implements Serializable {

    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String house;
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private Street street;
    @DatabaseField
    private int latitudeE5;
    @DatabaseField
    private int longitudeE5;
    
    /**
     * -1 means not computed yet; a parse never yields -1, since minus signs are stripped and
     * failures give 0.
     */
    private int houseNumber = -1;
    private String streetId;

    public StreetHouse() {
    }

	/**
	 * A null label makes the eager getHouseNumber call throw NullPointerException from indexOf.
	 */
	public StreetHouse(String house) {
        this.house = house;
        //initialize 
        getHouseNumber();
    }

    public void setId(String id) {
        this.id = id;
    }
    
    public String getId() {
        return id;
    }

    public Street getStreet() {
        return street;
    }
    
    public void setStreet(Street street) {
        this.street = street;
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

    public String getStreetId() {
        return streetId;
    }

    public void setStreetId(String streetId) {
        this.streetId = streetId;
    }
    
    public String getHouse() {
        return house;
    }

    /**
     * Keeps the part before the first '/', or before '\' when no '/' exists, then drops every
     * non-digit: "12A/3" becomes "12A", then "12", giving 12. No digits, or more digits than an
     * int holds, gives 0.
     */
    public int getHouseNumber() {
        if(houseNumber == -1) {
            String houseStr = house;
            int end = houseStr.indexOf('/');
            if(end < 0) {
                end = houseStr.indexOf('\\');
            }
            if(end >= 0) {
                houseStr = houseStr.substring(0, end);
            }
            houseStr = houseStr.replaceAll("\\D+","");
            try {
                houseNumber = Integer.parseInt(houseStr);
            } catch (NumberFormatException ignored) {
                houseNumber = 0;
            }
        }
        return houseNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StreetHouse that = (StreetHouse) o;

        // Null-safe comparison: two null labels count as equal.
        return !(house != null ? !house.equals(that.house) : that.house != null);
    }

    @Override
    public int hashCode() {
        return house != null ? house.hashCode() : 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("StreetHouse{");
        sb.append("house='").append(house).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
