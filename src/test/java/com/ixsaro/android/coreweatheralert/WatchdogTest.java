/*
 * Checks when the watchdog service restarts a stalled alert timer. stalled writes the last-attempt
 * and last-restart times as minutes before now and removes the reset marker. runService runs the
 * service once, so whether the marker reappears shows whether that run restarted the timer. The
 * first test follows the real path from the repeating alarm to the started service. The second
 * walks through the conditions that block a restart one at a time.
 */
package com.ixsaro.android.coreweatheralert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixsaro.android.coreweatheralert.services.WatchdogService;

/** The watchdog alarm restarts a stalled alert timer. */
@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {

    private final SharedPreferences prefs = Seed.prefs();
    /**
     * One minute in milliseconds.
     */
    private static final long MIN = 60 * 1000;

    /**
     * Removing last_watchdog_reset_key gives each run a clean signal: prefs.contains is true only
     * if that run restarted the timer. For example, stalled(14, 60) stores times 840000 ms and
     * 3600000 ms before now.
     */
    private void stalled(long attemptedMinAgo, long restartedMinAgo) {
        long now = System.currentTimeMillis();
        prefs.edit().putLong("last_attempted_key", now - attemptedMinAgo * MIN)
                .putLong("last_alert_timer_restart_key", now - restartedMinAgo * MIN)
                .remove("last_watchdog_reset_key").commit();
    }

    private static void runService(Intent intent) {
        Robolectric.buildIntentService(WatchdogService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void watchdogAlarmRestartsStalledTimer() throws Exception {
        // An enabled location is needed for a restart, as the last case of the second test shows.
        Seed.location(true);
        // Sixty minutes is far beyond three intervals, so the restart is expected.
        stalled(60, 60);
        long start = System.currentTimeMillis();
        new WakeUpManager(Seed.context()).setWatchdogTimer();
        ScheduledAlarm alarm = Seed.alarms().peekNextScheduledAlarm();
        // The watchdog alarm repeats at the default watchdog interval.
        assertEquals(WakeUpManager.DEFAULT_WATCHDOG_INTERVAL, alarm.getIntervalMs());

        // Sending the PendingIntent stands in for the alarm firing. Idling lets the receiver run
        // and start the service, whose intent is then fetched and run.
        alarm.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent service = shadowOf((Application) Seed.context()).getNextStartedService();
        assertEquals(WatchdogService.class.getName(), service.getComponent().getClassName());
        runService(service);

        assertTrue(prefs.getLong("last_watchdog_run_key", 0) >= start);
        assertTrue(prefs.getLong("last_watchdog_reset_key", 0) >= start);
        assertTrue(prefs.getLong("last_alert_timer_restart_key", 0) >= start);
        // After the restart the wake-up alarm is set again and the restart is logged.
        assertTrue(new WakeUpManager(Seed.context()).isWakeUpSet());
        assertTrue(Seed.hasDebug("Started by watchdog service."));
    }

    @Test
    public void restartsOnlyPastThreeIntervalsWithNetworkLocationsAndNoRecentRestart() throws Exception {
        Seed.location(true);
        // No alerts: 5-minute interval, so 15 minutes without an attempt is past due.
        stalled(14, 60);
        runService(null);
        assertFalse(prefs.contains("last_watchdog_reset_key"));
        assertTrue(prefs.contains("last_watchdog_run_key"));

        // 16 minutes is past due, but a restart 14 minutes ago falls within the window, so there
        // is no reset.
        stalled(16, 14);  // restarted within the window already
        runService(null);
        assertFalse(prefs.contains("last_watchdog_reset_key"));

        stalled(16, 16);
        // With the network down, a stall that would otherwise be past due is not restarted.
        Seed.network(false);
        runService(null);
        assertFalse(prefs.contains("last_watchdog_reset_key"));
        // The network is brought back so the remaining cases test other conditions.
        Seed.network(true);

        // With an alert stored the interval is 2 minutes, so 7 minutes is past due.
        Seed.alert();
        // 7 minutes exceeds 3 × 2 = 6, so this one resets.
        stalled(7, 7);
        runService(null);
        assertTrue(prefs.contains("last_watchdog_reset_key"));

        com.ixsaro.android.coreweatheralert.database.AlertDbAdapter db = Seed.db();
        // With no locations, even a 60-minute stall causes no restart.
        db.deleteAllLocations();
        db.close();
        stalled(60, 60);
        runService(null);
        assertFalse(prefs.contains("last_watchdog_reset_key"));
    }
}
