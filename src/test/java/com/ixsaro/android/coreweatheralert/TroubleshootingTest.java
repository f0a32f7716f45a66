/*
 * Drives the troubleshooting screen reached from the alert list's menu. open builds the list,
 * seeds one System and one Network debug message and optionally an enabled location, then builds
 * the screen from the intent the menu click started. run types a command into the command box and
 * presses its button. Tests check the status labels, the ignore-network checkbox, the emailed
 * report, and the dump, purge, start, stop, test and mark commands. They observe the results
 * through toasts, preferences, alarms, the debug table and files on emulated external storage.
 */
package com.ixsaro.android.coreweatheralert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsaro.android.coreweatheralert.activities.AlertsListActivity;
import com.ixsaro.android.coreweatheralert.activities.TroubleshootingActivity;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;

/** The troubleshooting screen from the list menu. */
@RunWith(RobolectricTestRunner.class)
public class TroubleshootingTest {

    /**
     * These are the same default shared preferences the app reads and writes, so the test sees the
     * checkbox and command results directly.
     */
    private final SharedPreferences prefs = Seed.prefs();

    /**
     * The order matters here. The list is built before any location exists, and the location
     * screen it starts is consumed so that the next started activity is the troubleshooting
     * screen. The location is stored before that screen is set up so its status labels see it.
     */
    private static TroubleshootingActivity open(boolean withLocation) {
        AlertsListActivity list = Robolectric.buildActivity(AlertsListActivity.class).setup().get();
        shadowOf(list).getNextStartedActivity(); // the location screen opened for no locations
        if (withLocation) {
            Seed.location(true);
        }
        AlertDbAdapter db = Seed.db();
        // Seeding both categories gives the report a Network section and the dump at least one
        // System row.
        db.createDebugMessage("System", "Timer Started", "Phone booted.");
        db.createDebugMessage("Network", "Network Changed", "NetInfo[up]");
        db.close();
        shadowOf(list).clickMenuItem(R.id.menu_troubleshooting);
        // Passing the menu's intent builds the screen exactly as the click would have launched it.
        return Robolectric.buildActivity(TroubleshootingActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private static String text(TroubleshootingActivity t, int id) {
        return ((TextView) t.findViewById(id)).getText().toString();
    }

    /**
     * A command that succeeds clears the box, while a failed dump leaves "dump" in place, as the
     * last test checks.
     */
    private static void run(TroubleshootingActivity t, String cmd) {
        ((EditText) t.findViewById(R.id.edit_debug_cmd)).setText(cmd);
        t.findViewById(R.id.btn_debug_cmd).performClick();
    }

    @Test
    public void showsStatusTogglesNetworkSendsReportAndRunsCommands() throws Exception {
        // The wake-up alarm is armed before the screen opens. Later, once the timer is stopped,
        // the report reads "Alert Service: Disabled".
        WakeUpManager mgr = new WakeUpManager(Seed.context());
        mgr.setAlertTimer(false);
        TroubleshootingActivity t = open(true);
        assertEquals("Enabled", text(t, R.id.txt_alert_service_status));
        assertEquals("Up", text(t, R.id.txt_network_status));
        // Although the Network message was stored after it, the last-debug label is expected to
        // show the System entry.
        assertTrue(text(t, R.id.txt_last_debug), text(t, R.id.txt_last_debug).endsWith(": [Timer Started] Phone booted."));

        // Ignoring the network restarts the timer at once.
        long start = System.currentTimeMillis();
        t.findViewById(R.id.chk_ignore_network_state).performClick();
        assertTrue(prefs.getBoolean("ignore_network_state_key", false));
        // A trigger time between start and now means the timer was rescheduled to fire
        // immediately, not one interval later.
        long trigger = Seed.alarms().peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(trigger >= start && trigger <= System.currentTimeMillis());

        // Respecting it again with the network down stops the timer.
        Seed.network(false);
        t.findViewById(R.id.chk_ignore_network_state).performClick();
        assertFalse(prefs.getBoolean("ignore_network_state_key", true));
        assertFalse(mgr.isWakeUpSet());

        t.findViewById(R.id.btn_send_debug_email).performClick();
        // The report button starts a chooser, and the email intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(t).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("PWA Debug", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String report = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(report, report.startsWith("Version: "));
        // The report reflects the state after the toggles above: the timer is stopped and the
        // network is down.
        assertTrue(report, report.contains("Alert Service: Disabled\nNetwork: Down\n"));
        assertTrue(report, report.contains("===== Network Messages ======\n"));
        assertTrue(report, report.contains("] NetInfo[up]\n"));

        // Mounted storage is required for a dump to succeed. Read-only or removed storage produces
        // the error toasts in the last test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        run(t, "dump");
        File[] dumps = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixsaro.android.weatheralert/files").listFiles();
        // The files directory starts empty in each test, so exactly one file means a single dump
        // was written.
        assertEquals(1, dumps.length);
        assertEquals("Debug data written to " + dumps[0].getName(), ShadowToast.getTextOfLatestToast());
        List<String> lines = Files.readAllLines(dumps[0].toPath());
        assertEquals("Timestamp,Tag,Type,Message", lines.get(0));
        // Each row follows the header's column order. The seeded entry appears as tag "Timer
        // Started", type "System", message "Phone booted.".
        assertTrue(lines.get(1), lines.get(1).endsWith(",Timer Started,System,Phone booted."));

        run(t, "purge");
        assertEquals("Debug DB purged.", ShadowToast.getTextOfLatestToast());
        // Purging removes the seeded rows from the debug table itself, not just from the screen.
        assertFalse(Seed.hasDebug("Phone booted."));

        // Upper-case "START" works like the lower-case commands, so commands are matched
        // regardless of case.
        run(t, "START");
        assertEquals("Debug started.", ShadowToast.getTextOfLatestToast());
        run(t, "stop");
        assertEquals("Debug stopped.", ShadowToast.getTextOfLatestToast());
        long before = System.currentTimeMillis();
        run(t, "test");
        // The test command sets both next-check times to no earlier than the moment before it ran.
        assertTrue(prefs.getLong("next_message_check_time_key", 0) >= before);
        assertTrue(prefs.getLong("next_version_check_time_key", 0) >= before);
        assertEquals("", text(t, R.id.edit_debug_cmd));
    }

    @Test
    public void markAloneOrWithTextIsWrittenToTheLogThatDumpShows() throws Exception {
        // No location is needed for mark or dump.
        TroubleshootingActivity t = open(false);
        run(t, "mark");
        run(t, "mark before the storm");
        assertEquals("", text(t, R.id.edit_debug_cmd));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        run(t, "dump");
        List<String> lines = Files.readAllLines(new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixsaro.android.weatheralert/files").listFiles()[0].toPath());
        // A bare "mark" writes an empty message. Text after "mark " becomes the message, with tag
        // Mark and type System.
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.endsWith(",Mark,System,")));
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.endsWith(",Mark,System,before the storm")));
    }

    @Test
    public void ignoredNetworkWithoutLocationsAndUnwritableStorage() {
        // The flag is set before opening, so the network label reads Ignored from the start.
        prefs.edit().putBoolean("ignore_network_state_key", true).commit();
        TroubleshootingActivity t = open(false);
        assertEquals("Disabled", text(t, R.id.txt_alert_service_status));
        assertEquals("Ignored", text(t, R.id.txt_network_status));

        // Ignoring the network with no enabled location starts no timer.
        t.findViewById(R.id.chk_ignore_network_state).performClick();
        // Two clicks leave the box checked again. With no enabled location, re-ignoring the
        // network does not start the timer.
        t.findViewById(R.id.chk_ignore_network_state).performClick();
        assertTrue(prefs.getBoolean("ignore_network_state_key", false));
        assertFalse(new WakeUpManager(Seed.context()).isWakeUpSet());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        run(t, "dump");
        // Read-only storage counts as available but not writable, while removed storage counts as
        // neither.
        assertEquals("Could not write to SD card.  Available: true  Writeable: false", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        run(t, "dump");
        assertEquals("Could not write to SD card.  Available: false  Writeable: false", ShadowToast.getTextOfLatestToast());
        // A failed dump leaves the command in the box so it can be retried.
        assertEquals("dump", text(t, R.id.edit_debug_cmd));
    }
}
