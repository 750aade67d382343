/*
 * Shows stations as map markers and keeps them current as the user pans and zooms. Attaching binds
 * to TordatiaService and creates the handler. setUpMap must then set the static map, restore the
 * saved camera and register the listeners. Each camera change above zoom 14 starts a
 * StationThread, which asks the service for nearby stations and posts them as a DISPLAY_STATIONS
 * message; the handler runs showStation for each station. The stations cache and the markers
 * table, both keyed by station id, decide when a marker is redrawn, and isVisible gates drawing.
 * Detaching unbinds when bound and saves the last camera to preferences.
 */
package com.tordatia.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.tordatia.lib.manager.StationManager;
import com.tordatia.lib.model.Station;
import com.tordatia.lib.util.NetworkException;
import com.tordatia.service.TordatiaService;
import com.tordatia.service.payload.UpdatePayload;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class StationMapFragment extends SupportMapFragment
        implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener
{
    public static final String PREFS_NAME = "tordatia_preferences";
    /**
     * Static so the static StationThread can reach the service and the handler without a fragment
     * reference.
     */
    static TordatiaService tordatiaService;
    /**
     * Set in setUpMap; every method that draws markers or moves the camera expects it to be
     * non-null already.
     */
    static GoogleMap map;
    private boolean mBound = false;
    /**
     * Updated on every camera change and written to preferences in onDetach; stays null until the
     * first change.
     */
    private CameraPosition lastPosition;
    private boolean isVisible = false;
    static private Handler handler;
    /**
     * Marker currently drawn for each station id. Every key here is also in stations, because
     * addMarker is only reached after showStation puts the station there, or while showStations
     * iterates that map.
     */
    final HashMap<Integer, Marker> markers = new HashMap<Integer, Marker>();
    /**
     * Last seen state per station id, updated even while hidden so show can redraw without
     * fetching again.
     */
    final HashMap<Integer, Station> stations = new HashMap<Integer, Station>();
    private Thread stationThread;

    public static final int DISPLAY_STATIONS = 1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            TordatiaService.TordatiaServiceBinder localBinder = (TordatiaService.TordatiaServiceBinder) binder;
            tordatiaService = localBinder.getService();
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            tordatiaService = null;
            mBound = false;
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Intent intent = new Intent(activity, TordatiaService.class);
        activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // A Handler built with no arguments binds to the looper of the thread calling onAttach,
        // the main thread, so handleMessage may touch the map and the markers. The static field is
        // replaced on each attach.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case DISPLAY_STATIONS:
                        UpdatePayload updatePayload= (UpdatePayload) msg.obj;
                        HashMap<Integer, Station> stations = updatePayload.getStations();
                        for (Integer key : stations.keySet()) {
                            Station station = stations.get(key);
                            showStation(station);
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };
    }

    public void showStation(Station station) {
        // A known station whose free and available counts are unchanged keeps its marker.
        // Otherwise the old marker is removed so addMarker can draw one with the new count and
        // colour.
        if (markers.containsKey(station.getId())) {
            Station lastStation = stations.get(station.getId());
            if (station.getFree() == lastStation.getFree() && station.getAvailable() == lastStation.getAvailable()) {
                // No updates
                return;
            }
            else {
                Marker marker = markers.get(station.getId());
                if (marker != null) {
                    marker.remove();
                    markers.remove(station.getId());
                }
            }
        }

        // The station is cached before drawing, so one that arrives while hidden is still drawn by
        // the next show.
        stations.put(station.getId(), station);
        addMarker(station);
    }

    public void addMarker(Station station) {
        if (!isVisible) {
            return;
        }

        // The title holds the station id as text, which onMarkerClick parses back to find the
        // station. A null bitmap leaves the map's default marker icon.
        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(station.getLatitude(), station.getLongitude()))
                .title(station.getId().toString());
        Bitmap bitmap = getStationMarker(station);
        if (bitmap != null) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        }

        Marker marker = map.addMarker(markerOptions);
        markers.put(station.getId(), marker);
    }

    /**
     * SVG based markers
     * @param station
     * @return Bitmap
     */
    public Bitmap getStationMarker(Station station) {
        // Uses the same count choice as the detail view: free docks when the manager's type is
        // "free", otherwise available bikes.
        Integer value = station.getAvailable();
        if (getManager().getType().equals("free")) {
            value = station.getFree();
        }

        String s;
        String svgImagePath = "marker.svg";

        try {
            AssetManager assetManager = getActivity().getAssets();
            InputStream svgFile = assetManager.open(svgImagePath);

            // The bands match the detail view: 0, 1, 2 to 3, and 4 or more.
            int colorId = R.color.station_marker_color_green;
            if (value == 0) {
                colorId = R.color.station_marker_color_grey;
            }
            else if (value <= 1) {
                colorId = R.color.station_marker_color_red;
            }
            else if(value <= 3) {
                colorId = R.color.station_marker_color_yellow;
            }

            // getColor returns ARGB; for an opaque colour such as 0xFF112233, toHexString gives
            // "ff112233" and substring(2) drops the alpha, leaving "112233".
            String color = Integer.toHexString(getResources().getColor(colorId)).substring(2);
            s = this.fromStream(svgFile, value);
            svgFile.close();
            // The asset text holds the literal placeholders "{{ value }}" and "{{ color }}", which
            // are filled in here before parsing.
            s = s.replace("{{ value }}", value.toString());
            s = s.replace("{{ color }}", "#"+color);
        }
        catch (IOException e) {
            Log.e("StationMapFragment::getStationMarker", "IOException: " + e.getMessage(), e);
            showAssetException();
            return null;
        }

        Bitmap bitmap;
        try {
            SVG svg = SVG.getFromString(s);

            // Drawn at a fixed 75 by 75 pixels. On a parse failure a toast is shown and null is
            // returned, so the marker falls back to the default icon.
            bitmap = Bitmap.createBitmap(75, 75, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            svg.renderToCanvas(canvas, new RectF(0, 0, 75, 75));
        }
        catch (SVGParseException e) {
            Log.e("StationMapFragment::getStationMarker", "IOException: " + e.getMessage(), e);
            showSvgException();
            return null;
        }

        return bitmap;
    }

    /**
     * InputStream -> String conversion
     * @param stream
     * @return
     * @throws IOException
     */
    private String fromStream(InputStream stream, int number) throws IOException {
        // Lines are joined with their line breaks dropped.
        BufferedReader r = new BufferedReader(new InputStreamReader(stream));
        StringBuilder total = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) {
            line.replaceAll("value", String.valueOf(number));
            total.append(line);
        }
        return total.toString();
    }

    /**
     * Save the last position onDetach
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // unbindService throws for a connection that is not registered, so it is called only while
        // bound.
        if (mBound) {
            getActivity().unbindService(serviceConnection);
            mBound = false;
        }
        // Before the first camera change there is no position to save.
        if (lastPosition == null) {
            return;
        }

        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // SharedPreferences has no double type, so each coordinate is stored as its long bits and
        // read back in setUpMap with longBitsToDouble.
        editor.putLong("latitude", Double.doubleToRawLongBits(lastPosition.target.latitude));
        editor.putLong("longitude", Double.doubleToRawLongBits(lastPosition.target.longitude));
        editor.putFloat("zoom", lastPosition.zoom);

        // Commit the edits!
        editor.commit();
    }

    public void show() {
        // Must follow setUpMap; only cached stations inside the current visible bounds are drawn.
        isVisible = true;
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        showStations(bounds);
    }

    public void hide() {
        isVisible = false;
        // clear removes every marker from the map, so the markers table is emptied to match and
        // show can add them again. The stations cache is kept.
        map.clear();
        markers.clear();
    }

    public void reset() {
        getManager().reset();
    }

    /**
     * A station outside the bounds loses its markers entry; a station inside is passed to
     * addMarker.
     */
    public void showStations(LatLngBounds bounds){
        for (Integer key : stations.keySet()) {
            Station station = stations.get(key);
            LatLng position = new LatLng(station.getLatitude(), station.getLongitude());

            if (!bounds.contains(position)) {
                markers.remove(station.getId());
            }
            else {
                addMarker(station);
            }
        }
    }

    // ##########################################################
    //                          Events
    // ##########################################################

    /**
     * onCameraChangeEvent
     */
    public void onCameraChange(CameraPosition position) {
        // Saved even when nothing is fetched, so onDetach stores the latest view.
        lastPosition = position;
        if (mBound) {
            // At zoom 14 or below nothing is fetched and a short zoom_out toast is shown instead.
            if (position.zoom > 14) {
                MapActivity context = (MapActivity) getActivity();
                context.displayProgressBar(true);

                // A new thread starts on each qualifying change; the field keeps only the latest
                // one.
                stationThread = new StationThread(context, position);

                // The thread rethrows network failures as RuntimeException, which lands here on
                // the worker thread, so the toast is posted to the UI thread.
                Thread.UncaughtExceptionHandler h = new Thread.UncaughtExceptionHandler() {
                    public void uncaughtException(Thread th, Throwable ex) {
                        System.out.println("Uncaught exception: " + ex);
                        // A toast can only be made on the main thread.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                ((MapActivity) getActivity()).toastLong(R.string.network_exception);
                            }
                        });
                    }
                };

                stationThread.setUncaughtExceptionHandler(h);
                stationThread.start();
            }
            else {
                ((MapActivity) getActivity()).toastShort(R.string.zoom_out);
            }
        }
    }

    /**
     * Thread for retrieving stations
     */
    public static class StationThread extends Thread {
        CameraPosition position;
        MapActivity context;

        public StationThread(MapActivity context, CameraPosition position) {
            this.position = position;
            this.context = context;
        }

        public void run() {
            try {
                // Runs on the worker thread. The result reaches the main-thread handler as
                // msg.obj, which handleMessage casts back to UpdatePayload.
                UpdatePayload payload = new UpdatePayload(
                        position,
                        tordatiaService.getNearStations(position)
                );

                Message msg = Message.obtain(null, DISPLAY_STATIONS, 0, 0, payload);
                handler.sendMessage(msg);
            }
            catch (NetworkException e) {
                Log.e("StationMapFragment", "[webservice]IOException: " + e.getMessage(), e);
                throw new RuntimeException();
            }
            finally {
                // finally runs on both success and failure, so the progress bar turned on in
                // onCameraChange is always asked to turn off.
                if (context != null) {
                    context.displayProgressBar(false);
                }
            }
        }
    }

    /**
     * onMarkerClickEvent
     * Should move current position to the marker
     * @param marker
     * @return boolean
     */
    public boolean onMarkerClick(Marker marker) {
        // Parses the id that addMarker stored as the marker title. Returning true tells the map
        // the click is handled, so its default click behaviour does not run.
        Station station = getManager().getStation(Integer.parseInt(marker.getTitle()));
        ((MapActivity) getActivity()).loadDetailsFragment(station);
        setLocation(station.getLatitude(), station.getLongitude());

        TordatiaApplication.notifyTouch("station_marker");
        return true;
    }

    /**
     * @return StationManager
     */
    private StationManager getManager() {
        return ((MapActivity) getActivity()).getService().getManager();
    }

    public void setLocation (Double latitude, Double longitude) {
        // A zoom of -1 keeps the current zoom, because the three-argument setLocation only zooms
        // for values of 0 or more.
        setLocation(latitude, longitude, -1);
    }

    /**
     * Move the camera to coordinates
     *
     * @param latitude The new latitude
     * @param longitude The new longitude
     */
    public void setLocation(Double latitude, Double longitude, Integer zoom) {
        map.animateCamera(CameraUpdateFactory.newLatLng(
            new LatLng(latitude, longitude)
        ));

        // animate to the zoom
        if (zoom >= 0) {
            map.animateCamera(CameraUpdateFactory.zoomTo(zoom));
        }
    }

    public void moveCamera(Double latitude, Double longitude, Integer zoom) {
        // Animates, rather than jumps, to the point at the given zoom, with tilt and bearing both
        // 0.
        CameraPosition cameraPosition = new CameraPosition(new LatLng(latitude, longitude), zoom, 0, 0);
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    public void setUpMap() {
        map = this.getMap();

        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The keys match those onDetach writes; when nothing was saved, these defaults and zoom 12
        // are used.
        Double latitude = Double.longBitsToDouble(settings.getLong("latitude", Double.doubleToLongBits(48.8573469280337)));
        Double longitude = Double.longBitsToDouble(settings.getLong("longitude", Double.doubleToLongBits(2.341530919075012)));
        float zoom = settings.getFloat("zoom", 12);

        // These calls jump without animation, so the map opens directly on the restored view.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
        map.moveCamera(CameraUpdateFactory.zoomTo(zoom));
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.setMyLocationEnabled(true);

        // Enable custom onMarkerClick
        map.setOnMarkerClickListener(this);

        // Set settings
        UiSettings uiSettings = map.getUiSettings();
        // Disable the locate_button
        uiSettings.setMyLocationButtonEnabled(false);
        // Disable the zoom_controls
        uiSettings.setZoomControlsEnabled(false);
        // Disable the compass_controls
        uiSettings.setCompassEnabled(false);
        // From here on, camera changes drive station fetching through onCameraChange.
        map.setOnCameraChangeListener(this);
    }

    /**
     * Shown when the marker asset can't be read.
     */
    public void showAssetException() {
        ((MapActivity) getActivity()).toastLong(R.string.asset_exception);
    }

    public void showLocationException() {
        ((MapActivity) getActivity()).toastLong(R.string.location_exception);
    }

    public void showSvgException() {
        ((MapActivity) getActivity()).toastLong(R.string.svg_exception);
    }
}
