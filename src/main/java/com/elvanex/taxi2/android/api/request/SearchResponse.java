/*
 * Carries search results as a street list and a geo-object list, or an error through the
 * superclass. Either list may be null: error responses set neither, and the street-only and
 * object-only searches leave the other list null, so callers check before use.
 */
package com.elvanex.taxi2.android.api.request;

import com.oblezo.api.AbstractResponse;
import com.elvanex.taxi2.android.api.model.GeoObject;
import com.elvanex.taxi2.android.api.model.Street;

import java.util.ArrayList;

public final class SearchResponse extends AbstractResponse {
    
    private ArrayList<Street> streets = null;
    private ArrayList<GeoObject> geoObjects = null;

    public SearchResponse(ArrayList<Street> streets, ArrayList<GeoObject> geoObjects) {
        this.streets = streets;
        this.geoObjects = geoObjects;
    }
    
    public SearchResponse(String errorTitle, String errorMessage) {
        super(errorTitle, errorMessage);
    }

    public ArrayList<Street> getStreets() {
        return streets;
    }

    public ArrayList<GeoObject> getGeoObjects() {
        return geoObjects;
    }

}
