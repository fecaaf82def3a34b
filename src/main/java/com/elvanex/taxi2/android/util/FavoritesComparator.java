/*
 * Orders Places by title, ignoring case through toLowerCase in the default locale, with null
 * titles first.
 */
package com.elvanex.taxi2.android.util;

import com.elvanex.taxi2.android.api.model.Place;

import java.util.Comparator;

public final class FavoritesComparator implements Comparator<Place> {
    @Override
    public int compare(Place place, Place place2) {
        String titleLhs = place.getTitle();
        String titleRhs = place2.getTitle();
        // A null title sorts first; two null titles are equal.
        if (titleLhs == null) {
            return titleRhs == null ? 0 : -1;
        } else if (titleRhs == null) {
            return +1;
        }

        // Compares lowercased copies, so "apple" and "Apple" compare equal.
        return titleLhs.toLowerCase().compareTo(titleRhs.toLowerCase());
    }
}
