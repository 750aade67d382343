/*
 * End-to-end tests of MapActivity: the home screen over the map, the two modes, station fetching
 * and marker colours, the zoom and network toasts, back navigation, configuration changes and
 * camera restore. Each test gets its stub web services and bound service through Device. openMap
 * places the camera at zoom 16 and waits for station 1, so markers are ready when it returns.
 * Tests read the map through StationMapFragment's static map and through its markers and stations
 * maps, which are keyed by station id.
 */
package com.tordatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.Menu;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.tordatia.lib.model.Station;
import com.tordatia.stubs.WebServicesServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /**
     * Reads visibility from the menu Robolectric last built, so the menu must already exist.
     */
    private static boolean menuShows(MapActivity activity, int item) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        return menu.findItem(item).isVisible();
    }

    @Test
    public void startsOnHomeOverTheMapAtTheDefaultPosition() throws Exception {
        MapActivity activity = Device.start();
        assertNotNull(TordatiaApplication.getGaTracker());
        assertTrue(Device.texts(activity.getWindow().getDecorView()).containsAll(Arrays.asList("Find a bike", "Find a dock")));
        // A hidden action bar marks the home screen; the tests below take a showing bar as the
        // sign that the map is open.
        assertFalse(activity.getActionBar().isShowing());
        CameraPosition camera = StationMapFragment.map.getCameraPosition();
        assertEquals(48.857, camera.target.latitude, 0.001);
        assertEquals(2.3415, camera.target.longitude, 0.001);
        // Zoom 12 at start is below the zoom-14 limit, so no stations are fetched yet.
        assertEquals(12, camera.zoom, 0);
    }

    @Test
    public void withoutPlayServicesTheHomeButtonsDoNothing() throws Exception {
        // Without the Play services package, start-up shows a toast and the home buttons leave the
        // home screen in place.
        Device.setUp(false);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        assertTrue(ShadowToast.showedCustomToast(activity.getString(R.string.no_google_play_services), R.id.toast_text));
        activity.findViewById(R.id.index_available_button).performClick();
        assertFalse(activity.getActionBar().isShowing());
        // The button is still found, so the home screen was not replaced.
        assertNotNull(activity.findViewById(R.id.index_available_button));
    }

    @Test
    public void eachModeOpensTheMapAndTheMenuOffersTheOther() throws Exception {
        MapActivity activity = Device.start();
        activity.findViewById(R.id.index_available_button).performClick();
        Device.waitFor(() -> false, 100);
        assertTrue(activity.getActionBar().isShowing());
        // In available mode the menu offers only the switch to free.
        assertTrue(menuShows(activity, R.id.action_switch_to_free));
        assertFalse(menuShows(activity, R.id.action_switch_to_available));

        activity.onBackPressed();
        Device.waitFor(() -> false, 100);
        Device.choose(activity, R.id.index_free_button);
        Device.waitFor(() -> false, 100);
        // The service's manager records the chosen mode, and free mode is the type free.
        assertEquals("free", activity.getService().getManager().getType());
        assertTrue(menuShows(activity, R.id.action_switch_to_available));
        assertFalse(menuShows(activity, R.id.action_switch_to_free));
    }

    @Test
    public void aMovePastZoom14DrawsEachStationFetchedWithItsCountColour() throws Exception {
        MapActivity activity = Device.start();
        StationMapFragment map = Device.openMap(activity, R.id.index_available_button);
        // Station 12 lies 890 m away, past the 800 m asked at zoom 16.
        assertEquals(new HashSet<Integer>(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11)), map.markers.keySet());
        // Pairs of a station id and its expected marker colour; the fixture counts give one
        // station for each colour.
        int[][] colours = {{2, R.color.station_marker_color_grey}, {3, R.color.station_marker_color_red},
                {5, R.color.station_marker_color_yellow}, {1, R.color.station_marker_color_green}};
        for (int[] colour : colours) {
            // Pixel 22,32 is read as the marker's colour in each icon.
            assertEquals(activity.getColor(colour[1]), map.markers.get(colour[0]).getIcon().bitmap.getPixel(22, 32));
        }
        // An empty progress bar layout shows the loading bar was removed once the stations
        // arrived.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.progress_bar_layout)).getChildCount());
    }

    @Test
    public void onlyAStationWhoseCountsChangedIsRedrawn() throws Exception {
        MapActivity activity = Device.start();
        StationMapFragment map = Device.openMap(activity, R.id.index_available_button);
        Station station = map.stations.get(1);
        Marker marker = map.markers.get(1);
        // Same counts and no position, yet the marker object is kept, so only the counts decide
        // whether to redraw.
        map.showStation(new Station().setId(1).setFree(station.getFree()).setAvailable(station.getAvailable()));
        assertSame(marker, map.markers.get(1));
        // Each count moves by one, so the marker is replaced; the position is copied so the new
        // marker can be placed.
        map.showStation(new Station().setId(1).setFree(station.getFree() + 1).setAvailable(station.getAvailable() - 1)
                .setLatitude(station.getLatitude()).setLongitude(station.getLongitude()));
        assertNotSame(marker, map.markers.get(1));
    }

    @Test
    public void atZoom14OrLessAToastAsksToZoomIn() throws Exception {
        MapActivity activity = Device.start();
        StationMapFragment map = Device.openMap(activity, R.id.index_available_button);
        // Zoom 14 itself counts as too far out.
        map.moveCamera(48.857, 2.3415, 14);
        Device.waitFor(() -> false, 100);
        assertEquals(activity.getString(R.string.zoom_out), Device.toast());
    }

    @Test
    public void withTheStationsServiceDownTheNetworkToastShows() throws Exception {
        MapActivity activity = Device.start();
        activity.findViewById(R.id.index_available_button).performClick();
        // Stopped after the map opens so the fetch started by the camera move fails. It is
        // restarted in finally so later tests find it listening.
        WebServicesServer.stop();
        try {
            Device.map(activity).moveCamera(48.857, 2.3415, 16);
            // The failure comes from a worker thread, so the test polls for the toast for up to 5
            // s.
            assertTrue(Device.waitFor(() -> activity.getString(R.string.network_exception).equals(Device.toast()), 5000));
        } finally {
            WebServicesServer.start();
        }
    }

    @Test
    public void switchingModeClosesTheDetailsAndRedrawsTheDockCounts() throws Exception {
        MapActivity activity = Device.start();
        StationMapFragment map = Device.openMap(activity, R.id.index_available_button);
        // Details for station 2 must be open before the switch, so the check below tests that the
        // switch closes them.
        assertNotNull(Device.tapMarker(activity, 2));
        shadowOf(activity).clickMenuItem(R.id.action_switch_to_free);
        Device.waitFor(() -> false, 100);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("station_2"));
        // Station 2 has no bike but 8 docks: its marker turns from grey to green.
        assertTrue(Device.waitFor(() -> map.markers.containsKey(2) && map.markers.get(2).getIcon().bitmap.getPixel(22, 32)
                == activity.getColor(R.color.station_marker_color_green), 5000));
    }

    @Test
    public void backClosesTheDetailsThenGoesHomeThenLeaves() throws Exception {
        MapActivity activity = Device.start();
        Device.openMap(activity, R.id.index_available_button);
        Device.tapMarker(activity, 1);
        // The first back closes the details but keeps the map, with its action bar still showing.
        activity.onBackPressed();
        Device.waitFor(() -> false, 100);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("station_1"));
        assertTrue(activity.getActionBar().isShowing());
        activity.onBackPressed();
        Device.waitFor(() -> false, 100);
        assertFalse(activity.getActionBar().isShowing());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("home_layout"));
        // From home, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theActionBarsHomeGoesHome() throws Exception {
        MapActivity activity = Device.start();
        Device.openMap(activity, R.id.index_free_button);
        // android.R.id.home is the action bar's up button.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Device.waitFor(() -> false, 100);
        assertFalse(activity.getActionBar().isShowing());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("home_layout").getView().isShown());
    }

    @Test
    public void aNightModeSwitchStartsAfreshAndALeaveBeforeTheMapAnswersEndsCleanly() throws Exception {
        Device.setUp(true);
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        Device.openMap(controller.get(), R.id.index_available_button);
        Device.tapMarker(controller.get(), 1);
        Configuration night = new Configuration(controller.get().getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        // A copy of the current configuration with night mode on; after the change the activity
        // starts afresh.
        controller.configurationChange(night);
        Device.waitFor(() -> false, 100);
        // The new activity has no details open and shows home.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("station_1"));
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentById(R.id.home_layout));
        // Left before the service connects and before the map's first camera change.
        Robolectric.buildActivity(MapActivity.class).create().start().stop().destroy();
    }

    @Test
    public void theMapOpensWhereItWasLeft() throws Exception {
        Device.setUp(true);
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        // The camera is moved away from the 48.857, 2.3415 default, so the values checked below
        // can only come from the closed activity.
        Device.map(controller.get()).moveCamera(48.86, 2.35, 13);
        Device.waitFor(() -> false, 100);
        // The activity ends fully, through pause, stop and destroy, before a new one is built.
        controller.pause().stop().destroy();

        Robolectric.buildActivity(MapActivity.class).setup();
        Device.waitFor(() -> false, 100);
        CameraPosition camera = StationMapFragment.map.getCameraPosition();
        assertEquals(48.86, camera.target.latitude, 0.0001);
        assertEquals(2.35, camera.target.longitude, 0.0001);
        assertEquals(13, camera.zoom, 0);
    }
}
