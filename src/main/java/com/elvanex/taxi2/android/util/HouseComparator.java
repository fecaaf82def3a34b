/*
 * Orders houses by their numeric house number and, on equal numbers, by the house strings, so "12"
 * comes before "12a" when both report the same number.
 */
package com.elvanex.taxi2.android.util;

import com.elvanex.taxi2.android.api.model.StreetHouse;

import java.util.Comparator;

public final class HouseComparator implements Comparator<StreetHouse> {
    @Override
    public int compare(StreetHouse streetHouse, StreetHouse streetHouse2) {
        if (streetHouse.getHouseNumber() < streetHouse2.getHouseNumber()) {
            return -1;
        } else if (streetHouse.getHouseNumber() > streetHouse2.getHouseNumber()) {
            return +1;
        } else if (streetHouse.getHouseNumber() == streetHouse2.getHouseNumber()) {
            return streetHouse.getHouse().compareTo(streetHouse2.getHouse());
        }

        return 0;
    }
}
