package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for a Google Maps marker: it keeps its options and its place in the map's marker list.
 * Nothing is drawn, so no info window is ever shown.
 */
public final class Marker {

    private final MarkerOptions options;
    private final List<Marker> markers;

    /**
     * Made by GoogleMap.addMarker, which passes the map's list of markers.
     */
    public Marker(MarkerOptions options, List<Marker> markers) {
        this.options = options;
        this.markers = markers;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public boolean isInfoWindowShown() {
        return false;
    }

    public void hideInfoWindow() {
    }

    public void remove() {
        markers.remove(this);
    }
}
