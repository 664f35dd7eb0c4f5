/*
 * Drives the settings activity and checks three things. A chosen list entry is stored in the
 * preferences file the renderer reads. The fourth list row holds an ad banner. Each start of the
 * activity sends one analytics screen view through a single shared tracker. Analytics hits are
 * observed as log lines tagged GAv4, which the SDK writes from its own thread. The test therefore
 * polls the log while it idles the main looper.
 */
package com.cyvirix.planets3dlwp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest {

    @Test
    public void listsTheChoicesAndStoresOneWhereTheRendererReads() {
        WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
        // The stars list has four choices, and the backgrounds are the two named entries.
        assertEquals(4, ((ListPreference) settings.findPreference("stars")).getEntries().length);
        assertArrayEquals(new CharSequence[] {"Background 1", "Background 2"},
                ((ListPreference) settings.findPreference("background")).getEntries());
        ListPreference planet = (ListPreference) settings.findPreference("planet");
        assertEquals("Earth", planet.getEntry());

        // Tap the planet row, then Mars in its dialog.
        shadowOf(settings.getListView()).performItemClick(2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entry 3 of the dialog is Mars, which is stored as the string "4".
        dialog.getListView().performItemClick(null, 3, 3);
        dialog.dismiss(); // the click posts this to the dialog's window, which nothing attaches here
        // Runs the work queued on the main looper, so the preference value is written before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4", settings.getSharedPreferences("Planets3DLWP", Context.MODE_PRIVATE)
                .getString("planet", null));
        assertEquals("Mars", planet.getEntry());
    }

    @Test
    public void adRowRequestsABanner() {
        ListView list = Robolectric.buildActivity(WallpaperSettings.class).setup().get().getListView();
        // Row 3 of the settings list is the ad row.
        assertTrue(list.getChildAt(3).findViewById(R.id.ad_view) instanceof AdView);
        assertTrue(logs("Ads").contains("Starting ad request."));
    }

    @Test
    public void eachStartSendsOneScreenViewThroughTheOneTracker() throws Exception {
        Planets3DLWPApplication app = (Planets3DLWPApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        // In dry-run mode the SDK does not send hits to its servers, but the test still reads them
        // from the log.
        GoogleAnalytics.getInstance(app).setDryRun(true);

        ActivityController<WallpaperSettings> controller =
                Robolectric.buildActivity(WallpaperSettings.class).setup();
        awaitScreenViews(1);
        // Stopping and starting the activity should produce exactly one more screen view, for a
        // total of two.
        controller.stop().start();
        List<String> hits = awaitScreenViews(2);
        // The cd parameter carries the screen name, here the activity's full class name.
        assertTrue(hits.get(0).contains("cd=com.cyvirix.planets3dlwp.WallpaperSettings,"));
        assertTrue(hits.get(1).contains("cd=com.cyvirix.planets3dlwp.WallpaperSettings,"));

        assertSame(app.getTracker(Planets3DLWPApplication.TrackerName.APP_TRACKER),
                app.getTracker(Planets3DLWPApplication.TrackerName.APP_TRACKER));
        // Only one initialisation log line is allowed, so the tracker must be built once and then
        // reused.
        assertEquals(1, logs(Planets3DLWPApplication.class.getName()).stream()
                .filter("initialized app tracker"::equals).count());
    }

    /** The analytics SDK sends on its own thread: waits up to 10 s for the count. */
    private static List<String> awaitScreenViews(int count) throws InterruptedException {
        List<String> hits = List.of();
        // 200 passes of 50 ms give the 10 s limit, and the loop stops early once enough hits
        // appear.
        for (int i = 0; i < 200 && hits.size() < count; i++) {
            // Idling the main looper lets queued work reach the SDK, which then sends hits on its
            // own thread.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            hits = logs("GAv4").stream().filter(message -> message.contains("t=screenview"))
                    .collect(Collectors.toList());
        }
        // This fails both on a timeout and when more screen views arrive than expected.
        assertEquals(count, hits.size());
        return hits;
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg)
                .collect(Collectors.toList());
    }
}
