/*
 * Stand-in for the analytics library's GAServiceManager: holds the queued hits, and a dispatch
 * writes them to the log and empties the queue.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GAServiceManager {
    private static final GAServiceManager instance = new GAServiceManager();
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    int dispatchPeriod;

    public static GAServiceManager getInstance() {
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        dispatchPeriod = seconds;
    }

    synchronized void queue(Map<String, String> hit) {
        hits.add(hit);
    }

    /**
     * Only logs and drops the hits; the real manager sends them out.
     */
    public synchronized void dispatchLocalHits() {
        for (Map<String, String> hit : hits) {
            Log.i("GAV3", "Dispatching hit " + hit);
        }
        hits.clear();
    }
}
