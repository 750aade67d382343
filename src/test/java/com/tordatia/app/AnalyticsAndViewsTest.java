/*
 * Robolectric tests of analytics hits, the app's lifecycle monitor, ScalableImageView's
 * scale-and-crop drawing, and the activity's list-click and toast handling. dispatched() reads
 * analytics hits back from the GAV3 log tag, so each test clears ShadowLog just before the action
 * it checks. Most tests start the activity through Device.start, which first brings up the stub
 * web services, the bound service and Play services.
 */
package com.tordatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GAServiceManager;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.tordatia.view.ScalableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndViewsTest {
    /**
     * Joins every GAV3 log message since the last ShadowLog.clear; an empty string means no hit
     * was logged.
     */
    private static String dispatched() {
        return ShadowLog.getLogsForTag("GAV3").stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void aTouchReachesTheTrackerAfterTheScreenNameAndADispatchEmptiesTheQueue() throws Exception {
        MapActivity activity = Device.start();
        Device.choose(activity, R.id.index_available_button);
        // Lets the hits from opening the map go out before the log is cleared, so only the menu
        // click's hit is checked.
        Device.waitFor(() -> false, 100);
        ShadowLog.clear();
        shadowOf(activity).clickMenuItem(R.id.action_switch_to_free);
        String hit = dispatched();
        // The hit must carry the category, action and label of the touch, plus the map_activity
        // screen name that was set when the map opened.
        for (String field : new String[] {"&ec=ui_action", "&ea=touch", "&el=action_switch_to_free", "&cd=map_activity"}) {
            assertTrue(hit, hit.contains(field));
        }
        ShadowLog.clear();
        // After a dispatch the local queue holds nothing, so dispatching again logs nothing.
        GAServiceManager.getInstance().dispatchLocalHits();
        assertEquals("", dispatched());
    }

    @Test
    public void theTrackingPreferenceOptsTheAppOut() throws Exception {
        Device.start();
        // Flushes the hits queued at start-up, so any hit in the log after the clear can only come
        // from the touch.
        GAServiceManager.getInstance().dispatchLocalHits();
        System.gc();
        // With trackingPreference set to true, the touch that follows must produce no hit at all.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("trackingPreference", true).commit();
        ShadowLog.clear();
        TordatiaApplication.notifyTouch("station_marker");
        assertEquals("", dispatched());
    }

    @Test
    public void activityStartsAndStopsAreReportedToTheMonitor() throws Exception {
        Device.setUp(true);
        ThreadPoolExecutor monitor = ApplicationStateMonitor.getInstance().getExecutor();
        // Task count before the activity's lifecycle runs; the difference afterwards counts the
        // reports that lifecycle causes.
        long reports = monitor.getTaskCount();
        Robolectric.buildActivity(MapActivity.class).setup().pause().stop();
        // One report a start and one a stop; the monitor's own periodic check may add one more.
        assertTrue(monitor.getTaskCount() - reports >= 2);
    }

    @Test
    public void scalableImageViewScalesToTheWidthAndCropsTheCentre() {
        // A 200x100 image whose top quarter is red, in a 400x150 view: scaled twice, rows 25 to
        // 174 of the 400x200 result are kept.
        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        for (int y = 0; y < 25; y++) {
            for (int x = 0; x < 200; x++) {
                image.setPixel(x, y, Color.RED);
            }
        }
        ScalableImageView view = new ScalableImageView(RuntimeEnvironment.getApplication());
        view.setImageDrawable(new BitmapDrawable(view.getResources(), image));
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 150);
        // The scaling checked below is expected to follow this global-layout dispatch, not the
        // measure alone.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        Bitmap shown = Bitmap.createBitmap(400, 150, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        // Both corners must come out with alpha 50, whatever colour the image has there.
        for (int[] place : new int[][] {{2, 2}, {397, 147}}) {
            assertEquals(50, Color.alpha(shown.getPixel(place[0], place[1])));
        }
        // Shown row 20 is scaled row 45, inside the red band of rows 0 to 49, so there is no blue;
        // shown row 30 is scaled row 55, which is blue.
        assertEquals(0, Color.blue(shown.getPixel(200, 20)));
        assertEquals(0, Color.red(shown.getPixel(200, 30)));
        // A later layout with no new measure leaves the image as it is, and a view with no height
        // shows nothing.
        Drawable scaled = view.getDrawable();
        // Getting the same drawable object back shows that a layout with no new measure does not
        // rescale.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertSame(scaled, view.getDrawable());
        // The test passes if this layout, with a height of 0 and no fixed size, finishes without
        // an exception.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    @Test
    public void anItemClickToastsItsTextAndANewToastReplacesTheLast() throws Exception {
        MapActivity activity = Device.start();
        ListView list = new ListView(activity);
        // Two items, so position 1 is Place Dauphine; the view argument below is null, so the text
        // can only come from the list's adapter.
        list.setAdapter(new ArrayAdapter<String>(activity, R.layout.list_item, new String[] {"Pont Neuf", "Place Dauphine"}));
        activity.onItemClick(list, null, 1, 1);
        assertEquals("Place Dauphine", ShadowToast.getTextOfLatestToast());

        activity.toastShort(R.string.zoom_out);
        // Kept so the test can check it is cancelled when the next toast shows, which stops toasts
        // from stacking.
        Toast first = ShadowToast.getLatestToast();
        activity.toastLong(R.string.network_exception);
        assertTrue(shadowOf(first).isCancelled());
        // Device.toast reads the text view of the custom toast layout.
        assertEquals(activity.getString(R.string.network_exception), Device.toast());
    }
}
