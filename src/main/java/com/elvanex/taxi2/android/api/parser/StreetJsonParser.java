/*
 * Builds a Street from its name and its houses, which are parsed one at a time with
 * StreetHouseJsonParser and then sorted by numeric house number. The house array is read from
 * "house" first and from "houses" only when that key holds no array.
 */
package com.elvanex.taxi2.android.api.parser;

import com.oblezo.api.utils.JsonParser;
import com.elvanex.taxi2.android.api.model.Street;
import com.elvanex.taxi2.android.api.model.StreetHouse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StreetJsonParser extends JsonParser<Street> {

    private final StreetHouseJsonParser houseJsonParser = new StreetHouseJsonParser();
    /**
     * Compares parsed numbers, so "10", "2", "10A" sort as 2, 10, 10 rather than as text; labels
     * with no digits get 0 and come first. Collections.sort is stable, so houses with equal
     * numbers keep their input order.
     */
    private final Comparator<StreetHouse> houseComparator = new Comparator<StreetHouse>() {
        @Override
        public int compare(StreetHouse lhs, StreetHouse rhs) {
            return lhs.getHouseNumber() < rhs.getHouseNumber() ? -1 : lhs.getHouseNumber() > rhs.getHouseNumber() ? 1 : 0;
        }
    };

    @Override
    protected Street parseObject(JSONObject jsonObject) {
        JSONArray housesJson = jsonObject.optJSONArray("house");
        if (housesJson == null) {
            housesJson = jsonObject.optJSONArray("houses");
        }
        ArrayList<StreetHouse> houses = houseJsonParser.parse(housesJson);
        Collections.sort(houses, houseComparator);
        String name = jsonObject.optString("name");
        return new Street(name, houses);
    }
}
