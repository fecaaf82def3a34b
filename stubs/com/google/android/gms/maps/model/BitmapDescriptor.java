package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps marker image: it only keeps the drawable resource id.
 */
public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
