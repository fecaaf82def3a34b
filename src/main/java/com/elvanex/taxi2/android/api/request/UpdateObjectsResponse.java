/*
 * Pairs a date string with a list of geo objects, readable only through getters; the class itself
 * never assigns either field.
 */
package com.elvanex.taxi2.android.api.request;

import com.elvanex.taxi2.android.api.model.GeoObject;

import java.util.ArrayList;

public final class UpdateObjectsResponse {
    
    private String date;
    private ArrayList<GeoObject> objects;
    
    public String getDate() {
        return date;
    }

    public ArrayList<GeoObject> getObjects() {
        return objects;
    }

}
