/*
 * Asks geodata/search for streets and geo objects within radius 500 of a coordinate and parses the
 * reply into a SearchResponse. The four translation arrays are read from resources in the
 * constructor, so parseResponse needs no Resources. Each parsed street and object is then
 * rewritten through update with its own pattern and replace arrays.
 */
package com.elvanex.taxi2.android.api.request;

import android.content.res.Resources;

import com.oblezo.api.AbstractRequest;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.api.model.GeoObject;
import com.elvanex.taxi2.android.api.model.Street;
import com.elvanex.taxi2.android.api.parser.GeoObjectJsonParser;
import com.elvanex.taxi2.android.api.parser.StreetJsonParser;

import java.util.ArrayList;

import org.json.JSONObject;

public final class SearchNearestRequest extends AbstractRequest<SearchResponse> {
    
    /**
     * Loaded once per request; streets and geo objects use separate pattern/replace pairs.
     */
    private final String[] streetPattern;
    private final String[] streetReplace;
    private final String[] objectPattern;
    private final String[] objectReplace;
    
    public SearchNearestRequest(double latitude, double longitude, Resources resources) {
        super("geodata/search", GET);
        addNameValuePair("lat", String.valueOf(latitude));
        addNameValuePair("lng", String.valueOf(longitude));
        addNameValuePair("r", "500");
        
        streetPattern = resources.getStringArray(R.array.translation_street_pattern);
        streetReplace = resources.getStringArray(R.array.translation_street_replace);
        objectPattern = resources.getStringArray(R.array.translation_object_pattern);
        objectReplace = resources.getStringArray(R.array.translation_object_replace);
    }

    @Override
    public SearchResponse parseResponse(String response) throws Exception {
        Taxi2App.log("(Search) " + response);
        JSONObject object = new JSONObject(response);
        // Both geo_streets and geo_objects must be present in the reply. optJSONObject returns
        // null for a missing key, and the chained call would then throw out of parseResponse.
        ArrayList<Street> streets = new StreetJsonParser().parse(object.optJSONObject("geo_streets").optJSONArray("geo_street"));
        for (Street street : streets) {
            street.update(streetPattern, streetReplace);
        }
        ArrayList<GeoObject> objects = new GeoObjectJsonParser().parse(object.optJSONObject("geo_objects").optJSONArray("geo_object"));
        for (GeoObject geoObject : objects) {
            geoObject.update(objectPattern, objectReplace);
        }
        return new SearchResponse(streets, objects);
    }

    @Override
    public SearchResponse createErrorResponse(String errorTitle, String errorMessage) {
        return new SearchResponse(errorTitle, errorMessage);
    }
}
