/*
 * Builds a StreetHouse from the "house" label and "lat"/"lng"; the constructor also caches the
 * parsed house number.
 */
package com.elvanex.taxi2.android.api.parser;

import com.oblezo.api.utils.JsonParser;
import com.elvanex.taxi2.android.api.model.StreetHouse;

import org.json.JSONObject;

public final class StreetHouseJsonParser extends JsonParser<StreetHouse> {

    @Override
    protected StreetHouse parseObject(JSONObject jsonObject) {
        String house = jsonObject.optString("house");
        StreetHouse streetHouse = new StreetHouse(house);
        // Integer.MIN_VALUE stays as the no-location marker unless both coordinates are present
        // and non-null.
        int latitudeE5 = Integer.MIN_VALUE;
        int longitudeE5 = Integer.MIN_VALUE;
        if (!jsonObject.isNull("lat") && !jsonObject.isNull("lng")) {
            // Scaled and truncated: 30.52345678 becomes 3052345.
            latitudeE5 = (int) (jsonObject.optDouble("lat") * 1E5);
            longitudeE5 = (int) (jsonObject.optDouble("lng") * 1E5);
        }
        streetHouse.setLatitudeE5(latitudeE5);
        streetHouse.setLongitudeE5(longitudeE5);
        return streetHouse;
    }
}
