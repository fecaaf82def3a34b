/*
 * Sends a free-text query to geodata/objects/search and parses the reply into a SearchResponse
 * that carries objects only, with streets left null. Errors become a SearchResponse built from a
 * title and message.
 */
package com.elvanex.taxi2.android.api.request;

import com.oblezo.api.AbstractRequest;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.api.model.GeoObject;
import com.elvanex.taxi2.android.api.parser.GeoObjectJsonParser;

import java.util.ArrayList;

import org.json.JSONObject;

public final class SearchObjectsRequest extends AbstractRequest<SearchResponse> {
    
    public SearchObjectsRequest(String query) {
        super("geodata/objects/search", GET);
        addNameValuePair("q", query);
    }

    @Override
    public SearchResponse parseResponse(String response) throws Exception {
        Taxi2App.log("(Search Objects) " + response);
        JSONObject object = new JSONObject(response);
        // Unlike SearchRequest, the array is read from the top level of the reply, not from inside
        // a geo_objects wrapper.
        ArrayList<GeoObject> objects = new GeoObjectJsonParser().parse(object.optJSONArray("geo_object"));
        return new SearchResponse(null, objects);
    }

    @Override
    public SearchResponse createErrorResponse(String errorTitle, String errorMessage) {
        return new SearchResponse(errorTitle, errorMessage);
    }

}
