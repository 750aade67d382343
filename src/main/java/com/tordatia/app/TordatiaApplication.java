package com.tordatia.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

/**
 * Holds the Google Analytics instance and tracker in static fields so any class can report through
 * the static notify methods. Both are null until onCreate has run.
 */
public class TordatiaApplication extends Application {
    private static final String TRACKING_PREF_KEY = "trackingPreference";
    /**
     * Seconds between automatic dispatches of queued hits.
     */
    private static final int GA_DISPATCH_PERIOD = 30;
    private static final boolean GA_IS_DRY_RUN = false;
    private static final Logger.LogLevel GA_LOG_VERBOSITY = Logger.LogLevel.INFO;
    private static GoogleAnalytics mGa;
    private static Tracker mTracker;
    // SharedPreferences holds its listeners weakly, so the application keeps this one.
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    private void initializeGa() {
        mGa = GoogleAnalytics.getInstance(this);
        mTracker = mGa.getTracker(getString(R.string.ga_trackingId));

        // Set dispatch period.
        GAServiceManager.getInstance().setLocalDispatchPeriod(GA_DISPATCH_PERIOD);

        // Set dryRun flag.
        mGa.setDryRun(GA_IS_DRY_RUN);

        mGa.getLogger().setLogLevel(GA_LOG_VERBOSITY);

        // Only later changes to the tracking preference reach the opt-out flag. A missing value
        // reads as false, which keeps tracking on.
        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Set the opt out flag when user updates a tracking preference.
        listener =
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                          String key) {
                        // The listener fires for every preference key, and keys other than the
                        // tracking one are ignored.
                        if (key.equals(TRACKING_PREF_KEY)) {
                            GoogleAnalytics.getInstance(getApplicationContext())
                                    .setAppOptOut(sharedPreferences.getBoolean(key, false));
                        }
                    }
                };
        userPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Analytics must be set up here, before any activity calls the static notify methods that
        // use the tracker.
        initializeGa();
    }

    /**
     * Gets the {@link Tracker} instance.
     *
     * @return The tracker instance used to track screen views.
     */
    public static Tracker getGaTracker() {
        return mTracker;
    }

    /**
     * Sends a touch event and dispatches any hits that have not yet been dispatched to Google Analytics.
     */
    public static void notifyTouch(String eventAction) {
        // Sends category "ui_action", action "touch", the caller's string as label, and no value.
        getGaTracker().send(MapBuilder
                .createEvent("ui_action",
                        "touch",     // Event action (required)
                        eventAction,  // Event label
                        null)            // Event value
                .build()
        );
        // Dispatching at once means a touch does not wait up to 30 seconds for the periodic
        // dispatch.
        GAServiceManager.getInstance().dispatchLocalHits();
    }

    /**
     * Sets the screen name on the tracker.
     */
    public static void notifyView(String screen) {
        // "&cd" only sets the screen name on the tracker. Nothing is sent until a later hit, such
        // as the app view from notifyActivity, carries it.
        getGaTracker().set("&cd", screen);
    }

    /**
     * Sends an app view.
     */
    public static void notifyActivity() {
        getGaTracker().send(MapBuilder.createAppView().build());
    }

    /**
     * Gets the {@link GoogleAnalytics} instance.
     */
    public static GoogleAnalytics getGaInstance() {
        return mGa;
    }
}
