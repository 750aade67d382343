/*
 * Stand-in for Google Play services' GoogleMap, not a map renderer: it keeps the camera and the
 * markers, tells its listeners of camera changes and marker taps, and its view draws a plain
 * background with each marker's icon at its place; no tiles.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    final View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private boolean cameraChangePosted;
    int mapType = MAP_TYPE_NORMAL;
    boolean myLocationEnabled;

    GoogleMap(Context context) {
        view = new MapView(context);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        view.invalidate();
        postCameraChange();
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once; the real map moves the camera over an animation.
        moveCamera(update);
    }

    /** Several changes in one pass of the main looper settle into one call with the last camera. */
    private void postCameraChange() {
        if (cameraChangeListener == null || cameraChangePosted) {
            return;
        }
        cameraChangePosted = true;
        mainHandler.post(new Runnable() {
            public void run() {
                cameraChangePosted = false;
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(camera);
                }
            }
        });
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored; no location dot or button appears.
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** The first render of the map tells the new listener where the camera stands. */
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
        postCameraChange();
    }

    private class MapView extends View {
        MapView(Context context) {
            super(context);
            setBackgroundColor(0xFFEDEAE2);
        }

        /** A marker's icon stands above its place, centred on it. */
        private boolean iconHolds(Bitmap icon, Point place, float x, float y) {
            return x >= place.x - icon.getWidth() / 2f && x <= place.x + icon.getWidth() / 2f
                    && y >= place.y - icon.getHeight() && y <= place.y;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Projection projection = getProjection();
            for (Marker marker : markers) {
                // A marker without an icon is neither drawn nor tappable here, while the real map
                // shows its default pin.
                if (marker.getIcon() != null) {
                    Bitmap icon = marker.getIcon().bitmap;
                    Point place = projection.toScreenLocation(marker.getPosition());
                    canvas.drawBitmap(icon, place.x - icon.getWidth() / 2f, place.y - icon.getHeight(), null);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return true;
            }
            Projection projection = getProjection();
            // The last marker drawn is on top, so it takes the tap first.
            for (int i = markers.size() - 1; i >= 0; i--) {
                Marker marker = markers.get(i);
                Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().bitmap;
                Point place = projection.toScreenLocation(marker.getPosition());
                if (icon != null && iconHolds(icon, place, event.getX(), event.getY())) {
                    if (markerClickListener != null) {
                        // Its answer is ignored, so false never brings the real map's default of
                        // centring and showing the info window.
                        markerClickListener.onMarkerClick(marker);
                    }
                    return true;
                }
            }
            return true;
        }
    }
}
