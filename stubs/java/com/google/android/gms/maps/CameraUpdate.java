/*
 * Stand-in for Google Play services' CameraUpdate: a change of camera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition applyTo(CameraPosition camera);
}
