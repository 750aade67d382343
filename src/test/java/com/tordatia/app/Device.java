/*
 * Test helpers that stand in for the device. setUp starts the stub web services, registers a
 * started TordatiaService as the answer to bindService, and can install the Play services package;
 * start then builds the activity on top. The other helpers drive the UI the way a user would, with
 * button clicks, camera moves and taps at a marker's screen point. Robolectric runs queued
 * main-thread work only when the looper is idled, so after each action they pump the looper with
 * waitFor. setUp must run before a MapActivity is built so that its binding reaches the registered
 * service.
 */
package com.tordatia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.tordatia.service.TordatiaService;
import com.tordatia.stubs.WebServicesServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as a device and Android do it: the web services' replacement listening, the
 * bound service created and registered for bindService, and Play services installed.
 */
final class Device {
    static void setUp(boolean playServices) throws Exception {
        // Started first so that requests made during activity start-up find it listening.
        WebServicesServer.start();
        Application application = RuntimeEnvironment.getApplication();
        TordatiaService service = Robolectric.setupService(TordatiaService.class);
        // Every bindService for TordatiaService now receives this instance's binder, so the
        // activity and the tests share one service.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, TordatiaService.class), service.onBind(new Intent()));
        // Leaving the package out makes the Play services check fail, which MapActivityTest uses
        // to test the no-Play-services path.
        if (playServices) {
            PackageInfo info = new PackageInfo();
            info.packageName = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE;
            shadowOf(application.getPackageManager()).installPackage(info);
        }
    }

    /** Starts MapActivity as its launcher does, once the device is set up. */
    static MapActivity start() throws Exception {
        setUp(true);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // The condition is always false, so this runs the queued start-up work for the full 200 ms
        // before returning.
        waitFor(() -> false, 200);
        return activity;
    }

    static StationMapFragment map(MapActivity activity) {
        return (StationMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_layout);
    }

    /** Taps a button of the home screen shown; one that home hid earlier stays in the layout. */
    static void choose(MapActivity activity, int button) {
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("home_layout");
        (home != null ? home.getView() : activity.getWindow().getDecorView()).findViewById(button).performClick();
    }

    /** Opens the map from the home screen and waits for the stations at the default position, zoom 16. */
    static StationMapFragment openMap(MapActivity activity, int button) throws InterruptedException {
        choose(activity, button);
        StationMapFragment map = map(activity);
        // Zoom 16 is above the zoom-14 limit, so stations are fetched; the wait ends once station
        // 1's marker exists.
        map.moveCamera(48.857, 2.3415, 16);
        waitFor(() -> map.markers.containsKey(1), 5000);
        return map;
    }

    /** Taps a station's marker where the map draws it, and waits for its details. */
    static StationDetailsFragment tapMarker(MapActivity activity, int id) throws InterruptedException {
        StationMapFragment map = map(activity);
        // Screen point of the marker taken from the map's projection; the tap lands 10 px above
        // it.
        Point place = StationMapFragment.map.getProjection().toScreenLocation(map.markers.get(id).getPosition());
        tap(map.getView(), place.x, place.y - 10);
        waitFor(() -> false, 100);
        // Details fragments are tagged station_ plus the id, so null means no details opened.
        return (StationDetailsFragment) activity.getSupportFragmentManager().findFragmentByTag("station_" + id);
    }

    /** Runs the main looper, animations included, until done, giving worker threads up to timeout ms. */
    static boolean waitFor(BooleanSupplier done, long timeout) throws InterruptedException {
        // Each pass advances the looper clock by 100 ms, checks the condition, then sleeps 20 ms
        // of real time so worker threads can post their results. With an always-false condition it
        // runs until the timeout. A final idle runs anything posted late before the last check.
        long end = System.currentTimeMillis() + timeout;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** A finger's tap at x, y in the view. */
    static void tap(View view, float x, float y) {
        // A down and an up at the same point, 50 ms apart, read as a tap rather than a drag or a
        // long press.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the toast showing last. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast was shown; otherwise it reads toast_text, so it works only
        // for the app's custom toast layout.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** The texts shown in a view and its children. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // A hidden text view is skipped. The children of a hidden group are still visited, but
        // they fail isShown themselves.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
