/*
 * Holds analytics trackers for the app, one per TrackerName. Each is made on first request from
 * the ga_tracker XML settings and then reused.
 */
package com.cyvirix.planets3dlwp;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class Planets3DLWPApplication extends Application {
    private static final String TAG = Planets3DLWPApplication.class.getName();

    public enum TrackerName {
        APP_TRACKER,
    }

    private HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    public Planets3DLWPApplication() {
        Log.d(TAG, "init");
    }

    /**
     * Synchronized so two first calls can't both build a tracker for the same name; a new tracker
     * has advertising ID collection turned on before it is cached.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        Log.d(TAG, "getTracker");
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker = analytics.newTracker(R.xml.ga_tracker);
            tracker.enableAdvertisingIdCollection(true);
            trackers.put(trackerId, tracker);

            Log.d(TAG, "initialized app tracker");
        }
        return trackers.get(trackerId);
    }
}
