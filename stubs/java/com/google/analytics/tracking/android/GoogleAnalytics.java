/*
 * Stand-in for the analytics library's GoogleAnalytics, not an analytics service: one instance an
 * application, holding its trackers' settings, the dry run flag and the opt-out.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Context context;
    private final Logger logger = new Logger();
    boolean dryRun;
    boolean appOptOut;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static GoogleAnalytics getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    public Tracker getTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /**
     * Only stored; no Tracker here reads it, since no hit is ever sent.
     */
    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }
}
