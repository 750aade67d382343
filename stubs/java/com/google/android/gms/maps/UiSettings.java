/*
 * Stand-in for Google Play services' UiSettings: the map's control flags.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * Flags are only stored; no controls are drawn.
     */
    boolean myLocationButtonEnabled = true;
    boolean zoomControlsEnabled = true;
    boolean compassEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
