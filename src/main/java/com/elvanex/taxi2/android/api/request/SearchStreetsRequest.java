/*
 * Sends a free-text query to geodata/streets/search and parses the top-level geo_street array into
 * a SearchResponse holding streets only, with geo objects left null.
 */
package com.elvanex.taxi2.android.api.request;

import com.oblezo.api.AbstractRequest;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.api.model.Street;
import com.elvanex.taxi2.android.api.parser.StreetJsonParser;

import java.util.ArrayList;

import org.json.JSONObject;

public final class SearchStreetsRequest extends AbstractRequest<SearchResponse> {
    
    public SearchStreetsRequest(String query) {
        super("geodata/streets/search", GET);
        addNameValuePair("q", query);
    }

    @Override
    public SearchResponse parseResponse(String response) throws Exception {
        Taxi2App.log("(Search Streets) " + response);
        JSONObject object = new JSONObject(response);
        // The array is read from the top level of the reply, not from a geo_streets wrapper as in
        // SearchRequest.
        ArrayList<Street> streets = new StreetJsonParser().parse(object.optJSONArray("geo_street"));
        return new SearchResponse(streets, null);
    }

    @Override
    public SearchResponse createErrorResponse(String errorTitle, String errorMessage) {
        return new SearchResponse(errorTitle, errorMessage);
    }

}
