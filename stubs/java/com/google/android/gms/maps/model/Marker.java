/*
 * Stand-in for Google Play services' Marker: a marker placed on a map, which it can leave.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> placed;

    /** placed is the map's list of markers, which remove() takes this one out of. */
    public Marker(MarkerOptions options, List<Marker> placed) {
        this.options = options;
        this.placed = placed;
    }

    public String getTitle() {
        return options.title;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }

    public void remove() {
        placed.remove(this);
    }
}
