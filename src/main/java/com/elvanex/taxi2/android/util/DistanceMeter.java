/*
 * Turns the straight-line distance from the last location passed to update to a Place into short
 * localized text; init must run first so the three format strings are loaded.
 */
package com.elvanex.taxi2.android.util;

import android.content.Context;
import android.location.Location;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.api.model.Place;

import java.text.DecimalFormat;

public final class DistanceMeter {
    private Location location;

    private DecimalFormat kmFotmat = new DecimalFormat("#.#");
    private String near;
    private String meters;
    private String kilometers;

    public void init(Context context) {
        near = context.getString(R.string.distance_near);
        meters = context.getString(R.string.distance_meters);
        kilometers = context.getString(R.string.distance_kilometers);
    }

    public void update(Location location) {
        this.location = location;
    }

    public String getDistance(Place place) {
        if (location == null) {
            return "";
        }

        // Float.MIN_VALUE is the marker PlaceFactory gives places built without coordinates, so
        // those places show no distance.
        if (place.getLatitude() == Float.MIN_VALUE) {
            return "";
        }

        float distance[] = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), place.getLatitude(), place.getLongitude(), distance);
        float v = distance[0];

        // Distance is in meters: 5 gives the near text, 2345 gives the kilometers format with
        // "2.3", and exactly 1000 still uses the meters format.
        if (v < 10) {
            return near;
        } else if (v > 1000) {
            return String.format(kilometers, kmFotmat.format(v / 1000));
        } else {
            return String.format(meters, v);
        }
    }
}
