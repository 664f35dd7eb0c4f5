/*
 * Settings screen for the wallpaper. It lists the preferences from the settings XML and, on each
 * start, sends a screen view named after this class through the app's shared tracker.
 */
package com.cyvirix.planets3dlwp;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class WallpaperSettings extends PreferenceActivity {
    private static final String TAG = WallpaperSettings.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Must come before addPreferencesFromResource so the entries read and write the
        // Planets3DLWP file, the same one the renderer listens to.
        getPreferenceManager().setSharedPreferencesName("Planets3DLWP");
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();

        // Get tracker.
        Tracker t = ((Planets3DLWPApplication) getApplication())
                .getTracker(Planets3DLWPApplication.TrackerName.APP_TRACKER);

        // Set screen name.
        t.setScreenName(getClass().getName());

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }
}
