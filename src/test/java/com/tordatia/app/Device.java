package com.tordatia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.tordatia.service.TordatiaService;
import com.tordatia.stubs.WebServicesServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as a device and Android do it: the web services' replacement listening, the
 * bound service created and registered for bindService, and Play services installed.
 */
final class Device {
    static TordatiaService setUp(boolean playServices) throws Exception {
        WebServicesServer.start();
        Application application = RuntimeEnvironment.getApplication();
        TordatiaService service = Robolectric.setupService(TordatiaService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, TordatiaService.class), service.onBind(new Intent()));
        if (playServices) {
            PackageInfo info = new PackageInfo();
            info.packageName = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE;
            shadowOf(application.getPackageManager()).installPackage(info);
        }
        return service;
    }

    /** Starts MapActivity as its launcher does, once the device is set up. */
    static MapActivity start() throws Exception {
        setUp(true);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        waitFor(() -> false, 200);
        return activity;
    }

    /** Runs the main looper until done, giving worker threads up to timeout ms. */
    static boolean waitFor(BooleanSupplier done, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** The texts shown in a view and its children. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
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
