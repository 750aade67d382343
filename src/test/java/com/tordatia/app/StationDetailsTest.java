/*
 * Tests of the station details panel opened by tapping a marker. They cover its address, count and
 * colour, the line graph of past details and taps on its points, the wording in free mode,
 * rebuilding on rotation, and the wording of the time since an update. openStation reaches the map
 * at zoom 16 through Device and taps the station's marker. Afterwards the details fragment is
 * tagged station_ plus the id, and its info child station__info_ plus the id.
 */
package com.tordatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.tordatia.lib.model.Station;
import com.tordatia.lib.model.StationDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StationDetailsTest {
    private static MapActivity openStation(int button, int id) throws Exception {
        MapActivity activity = Device.start();
        Device.openMap(activity, button);
        Device.tapMarker(activity, id);
        return activity;
    }

    /**
     * Reads the count shown in the details panel, which must be in the activity's window.
     */
    private static String count(MapActivity activity) {
        return ((TextView) activity.findViewById(R.id.station_details_count_text)).getText().toString();
    }

    @Test
    public void aTapOnAMarkerOpensItsStation() throws Exception {
        MapActivity activity = openStation(R.id.index_available_button, 3);
        List<String> texts = Device.texts(activity.getWindow().getDecorView());
        // In available mode station 3 shows 1 bike; the address comes from the stub web services.
        assertTrue(texts.containsAll(List.of("14 Quai de la Megisserie, 75001 Paris", "1", "bike")));
        // The count's text colour for station 3 must be exactly this ARGB value.
        assertEquals(Color.parseColor("#CCE1280C"), ((TextView) activity.findViewById(R.id.station_details_count_text)).getCurrentTextColor());
        // The text just before the count is the time since the update.
        assertTrue(texts.get(texts.indexOf("1") - 1).endsWith(" ago"));
        LineGraph graph = (LineGraph) activity.findViewById(R.id.linegraph);
        // Station 3 has four past details, so the graph has four points.
        assertEquals(4, graph.lines.get(0).points.size());
        assertNotNull(activity.findViewById(R.id.station_details_piegraph));

    }

    @Test
    public void inFreeModeTheDetailsCountDocks() throws Exception {
        MapActivity activity = openStation(R.id.index_free_button, 3);
        assertEquals("12", count(activity));
        assertTrue(Device.texts(activity.getWindow().getDecorView()).contains("docks"));
    }

    @Test
    public void aTapOnAGraphPointShowsThatMomentAndOnTheShownPointNothing() throws Exception {
        // A panel closed before leaves no info fragment behind to hang the next one's swap.
        MapActivity activity = openStation(R.id.index_available_button, 2);
        activity.onBackPressed();
        // Half a second lets the closing transaction and its child fragments finish.
        Device.waitFor(() -> false, 500);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("station__info_2"));
        FragmentManager fragments = Device.tapMarker(activity, 1).getChildFragmentManager();
        LineGraph graph = (LineGraph) activity.findViewById(R.id.linegraph);
        Fragment shown = fragments.findFragmentByTag("station__info_1");
        List<LinePoint> points = graph.lines.get(0).points;
        // Points run from the oldest detail to the newest, which is shown first.
        Device.tap(graph, graph.screenX(points.get(3), graph.rangeX()), graph.screenY(points.get(3)));
        Device.waitFor(() -> false, 100);
        // Point 3 is the newest detail, which is already shown, so the info fragment is kept.
        assertSame(shown, fragments.findFragmentByTag("station__info_1"));
        Device.tap(graph, graph.screenX(points.get(0), graph.rangeX()), graph.screenY(points.get(0)));
        Device.waitFor(() -> false, 500);
        // Point 0, the oldest detail, swaps in a new info fragment whose count reads 18.
        assertNotSame(shown, fragments.findFragmentByTag("station__info_1"));
        assertEquals("18", count(activity));
    }

    @Test
    public void aRotationMakesTheDetailsAndTheProgressBarAnew() throws Exception {
        MapActivity activity = openStation(R.id.index_available_button, 1);
        // Shows the progress bar so both fragments exist to be rebuilt.
        activity.displayProgressBar(true);
        Device.waitFor(() -> false, 100);
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment details = fragments.findFragmentByTag("station_1");
        Fragment progressBar = fragments.findFragmentByTag("progress_bar");
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Called directly with landscape: both fragments must come back as new instances and be
        // shown.
        activity.onConfigurationChanged(landscape);
        Device.waitFor(() -> false, 500);
        assertNotSame(details, fragments.findFragmentByTag("station_1"));
        assertTrue(fragments.findFragmentByTag("station_1").getView().isShown());
        assertNotSame(progressBar, fragments.findFragmentByTag("progress_bar"));
        assertTrue(fragments.findFragmentByTag("progress_bar").getView().isShown());
    }

    @Test
    public void theTimeSinceTheUpdateTakesTheLargestUnit() throws Exception {
        MapActivity activity = Device.start();
        StationDetail detail = new StationDetail().setAvailable(2).setFree(3).setDateTime(new Date());
        // The detail is attached to a station with an address and a total before the fragment is
        // built from it.
        new Station().setAddress("Rue").setTotal(5).addDetail(detail);
        StationInfoFragment info = new StationInfoFragment(detail);
        // commitNow attaches the fragment synchronously, so getTimeDiff runs on an attached
        // fragment.
        activity.getSupportFragmentManager().beginTransaction().add(info, "info").commitNow();
        // 49 h gives 2 days and 3 h 1 min gives 3 hours, both rounded down. 50 min gives less than
        // an hour, 30 min 5 s gives 30 minutes, and 30 s gives less than a minute.
        long[] ago = {49 * 3600000L, 3 * 3600000L + 60000, 50 * 60000L, 30 * 60000L + 5000, 30000};
        String[] said = {"2 days ago", "3 hours ago", "less than an hour ago", "30 minutes ago", "less than a minute ago"};
        for (int i = 0; i < ago.length; i++) {
            detail.setDateTime(new Date(System.currentTimeMillis() - ago[i]));
            assertEquals(said[i], info.getTimeDiff(detail.getDateTime()));
        }
    }
}
