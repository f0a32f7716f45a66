/*
 * Drives the version check the alerts list runs when it starts. Each test writes a version.json
 * answer into the test server's data directory, then starts the list while AsyncTask work waits on
 * a paused executor. startListAndCheck runs that held work and idles the main looper, so the
 * check's dialog exists before the assertions read it. The check keeps its schedule in default
 * shared preferences, and the tests move those saved times back to stand for a day passing. The
 * first test also covers the what's-new and user-guide menu items on the resulting list.
 */
package com.ixsaro.android.coreweatheralert.activities;

import static com.ixsaro.android.coreweatheralert.activities.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixsaro.android.coreweatheralert.GlobalApplication;
import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.TestServer;

/** The version check on list start, and the what's-new and user-guide menu items. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. Saved next-check times are
     * compared against now plus a multiple of this, with a 60,000 ms tolerance.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private TestServer server;
    /**
     * Holds every AsyncTask until runAll is called, so each test decides when the version check's
     * background fetch runs.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * The preferences the version check reads and writes; tests assert on its keys directly and
     * edit them to move the schedule.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());

    @Before
    public void startServer() throws Exception {
        // A new server for each test, so each test's answer is the only version.json it serves.
        server = new TestServer();
        // Must happen before any list starts, or the check's task would run on the normal executor
        // outside the test's control.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds the JSON by plain concatenation with no escaping, so messages must not contain quotes
     * or backslashes; answer(8, "x", "critical", "none") writes {"versionCode": 8,
     * "versionMessage": "x", ...}.
     */
    private void answer(int versionCode, String message, String urgency, String oneTime) throws Exception {
        Files.writeString(new File(server.dataDir, "version.json").toPath(), "{\"versionCode\": " + versionCode
                + ", \"versionMessage\": \"" + message + "\", \"urgency\": \"" + urgency
                + "\", \"oneTimeMessage\": \"" + oneTime + "\"}");
    }

    /** Starts the list and lets its version check run to its end. */
    private AlertsListActivity startListAndCheck() {
        // startList queues the check; runAll then runs it, and the idle that follows delivers the
        // task's result on the main thread, which shows the dialog.
        AlertsListActivity list = startList();
        background.runAll();
        idle();
        return list;
    }

    /** The app reads the wall clock, which tests can't move: the saved next-check time is moved back. */
    private void aDayLater() {
        // One millisecond in the past makes the next list start treat the message check as due;
        // commit writes synchronously, so the next start sees the new value.
        prefs.edit().putLong("next_message_check_time_key", System.currentTimeMillis() - 1).commit();
    }

    @Test
    public void listStartShowsANewNoticeOnceAndThenTheUpdateNotice() throws Exception {
        // A version code one above the installed one makes an update available, but the one-time
        // message is shown first, on this start.
        answer(GlobalApplication.getVersionCode(context()) + 1, "Version 2 brings the map back.", "critical", "Maps are down today.");
        startListAndCheck();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Maps are down today.", shadowOf(notice).getMessage().toString());
        // Accepting the notice saves its text as seen and pushes the next message check one day
        // ahead.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Maps are down today.", prefs.getString("one_time_message_key", null));
        assertEquals(System.currentTimeMillis() + DAY, prefs.getLong("next_message_check_time_key", 0), 60000);

        // A day later the one-time message is already saved, so this start shows the update
        // notice, and critical urgency puts the next version check one day out.
        aDayLater();
        AlertsListActivity list = startListAndCheck();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("An Update is Available", shadowOf(update).getTitle().toString());
        assertEquals("Version 2 brings the map back.", shadowOf(update).getMessage().toString());
        assertEquals(System.currentTimeMillis() + DAY, prefs.getLong("next_version_check_time_key", 0), 60000);
        // Drops earlier started activities so the next read returns the intent the update button
        // starts.
        shadowOf(list).clearNextStartedActivities();
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.ixsaro.android.proweatheralertbeta",
                shadowOf(list).getNextStartedActivity().getDataString());

        shadowOf(list).clickMenuItem(R.id.menu_whats_new);
        idle();
        assertEquals(context().getString(R.string.whats_new_pro_weather_alert),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shadowOf(list).clickMenuItem(R.id.menu_user_guide);
        Intent guide = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        assertEquals(context().getString(R.string.url_user_guide), guide.getDataString());
    }

    @Test
    public void urgencySetsTheNextVersionCheckAndTheUpdateNoticeWaitsForIt() throws Exception {
        // Same version as installed, so no notice; "important" urgency still sets the next version
        // check three days ahead.
        int mine = GlobalApplication.getVersionCode(context());
        answer(mine, "", "important", "none");
        startListAndCheck();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        long threeDays = prefs.getLong("next_version_check_time_key", 0);
        assertEquals(System.currentTimeMillis() + 3 * DAY, threeDays, 60000);

        aDayLater();
        // A newer version with "normal" urgency is not announced while the three-day version check
        // time is still in the future, and that time stays unchanged.
        answer(mine + 1, "", "normal", "none");
        startListAndCheck();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(threeDays, prefs.getLong("next_version_check_time_key", 0));

        aDayLater();
        // Only once the version check time is also moved back does the update notice appear;
        // "normal" urgency then sets the next check seven days out.
        prefs.edit().putLong("next_version_check_time_key", System.currentTimeMillis() - 1).commit();
        startListAndCheck();
        assertEquals("This app has a new version available on the market.  Please update!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(System.currentTimeMillis() + 7 * DAY, prefs.getLong("next_version_check_time_key", 0), 60000);
    }
}
