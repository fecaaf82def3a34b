/*
 * Sends a free-text query to geodata/search and parses both the streets and the geo objects of the
 * reply into one SearchResponse. It uses the same endpoint as SearchNearestRequest but searches by
 * q rather than coordinates, and applies no translation to the results.
 */
package com.elvanex.taxi2.android.api.request;

import com.oblezo.api.AbstractRequest;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.api.model.GeoObject;
import com.elvanex.taxi2.android.api.model.Street;
import com.elvanex.taxi2.android.api.parser.GeoObjectJsonParser;
import com.elvanex.taxi2.android.api.parser.StreetJsonParser;

import java.util.ArrayList;

import org.json.JSONObject;

public final class SearchRequest extends AbstractRequest<SearchResponse> {
    
    public SearchRequest(String query) {
        super("geodata/search", GET);
        addNameValuePair("q", query);
    }

    @Override
    public SearchResponse parseResponse(String response) throws Exception {
        Taxi2App.log("(Search) " + response);
        JSONObject object = new JSONObject(response);
        // Both the geo_streets and geo_objects wrappers are required. A missing one makes
        // optJSONObject return null, and the next call then throws.
        ArrayList<Street> streets = new StreetJsonParser().parse(object.optJSONObject("geo_streets").optJSONArray("geo_street"));
        ArrayList<GeoObject> objects = new GeoObjectJsonParser().parse(object.optJSONObject("geo_objects").optJSONArray("geo_object"));
        return new SearchResponse(streets, objects);
    }

    @Override
    public SearchResponse createErrorResponse(String errorTitle, String errorMessage) {
        return new SearchResponse(errorTitle, errorMessage);
    }

}
