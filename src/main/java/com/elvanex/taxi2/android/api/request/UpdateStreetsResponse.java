/*
 * Pairs a date string with a list of streets, readable only through getters; the class itself
 * never assigns either field.
 */
package com.elvanex.taxi2.android.api.request;

import com.elvanex.taxi2.android.api.model.Street;

import java.util.ArrayList;

public final class UpdateStreetsResponse {
    
    private String date;
    private ArrayList<Street> streets;
    
    public String getDate() {
        return date;
    }

    public ArrayList<Street> getStreets() {
        return streets;
    }

}
