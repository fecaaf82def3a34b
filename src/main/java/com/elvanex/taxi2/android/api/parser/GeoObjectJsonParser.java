/*
 * Turns one JSON object into a GeoObject whose name and display name both come from "name", with
 * coordinates scaled to integer degrees times 100000.
 */
package com.elvanex.taxi2.android.api.parser;

import android.util.Log;

import com.oblezo.api.utils.JsonParser;
import com.elvanex.taxi2.android.api.model.GeoObject;

import org.json.JSONObject;

public final class GeoObjectJsonParser extends JsonParser<GeoObject> {

    @Override
    protected GeoObject parseObject(JSONObject jsonObject) {
        Log.d("JSONObject:", jsonObject.toString());
    	String name = jsonObject.optString("name");
        // Display name starts as the name.
        GeoObject geoObject = new GeoObject(name, name);
        // If either coordinate is absent or null, both get Integer.MIN_VALUE to mark no location.
        if (jsonObject.isNull("lat") || jsonObject.isNull("lng")) {
            geoObject.setLatitudeE5(Integer.MIN_VALUE);
            geoObject.setLongitudeE5(Integer.MIN_VALUE);
        } else {
            // The cast truncates toward zero: 50.4501234 becomes 5045012.
            geoObject.setLatitudeE5((int) (jsonObject.optDouble("lat") * 1E5));
            geoObject.setLongitudeE5((int) (jsonObject.optDouble("lng") * 1E5));
        }
        return geoObject;
    }
}
