/*
 * Sends CONNECTIVITY_ACTION broadcasts carrying a network-info extra through Seed, and checks what
 * the manifest's receiver leaves behind. That covers result codes and times in preferences, the
 * last broadcast the app sent, and the wake-up and tracking alarms as WakeUpManager reports them.
 * Seed supplies the context, preferences, location rows, alarm shadow and debug-log lookups the
 * tests rely on.
 */
package com.ixsaro.android.coreweatheralert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.ixsaro.android.coreweatheralert.services.AlertService;

/** CONNECTIVITY_CHANGE, delivered to the receiver the manifest registers for it. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {

    private final SharedPreferences prefs = Seed.prefs();
    private final WakeUpManager mgr = new WakeUpManager(Seed.context());

    /**
     * Builds a connectivity broadcast whose network info is up or down, and delivers it through
     * Seed.
     */
    private static void change(boolean up) {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, Seed.network(up));
        Seed.broadcast(intent);
    }

    /**
     * Returns the action of the most recent broadcast from the app, and throws if none has been
     * sent.
     */
    private static String lastSent() {
        List<Intent> sent = shadowOf((Application) Seed.context()).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void networkUpStartsTimerAndTrackingThenDownCancelsTimer() {
        Seed.location(true);
        long start = System.currentTimeMillis();
        // The last attempt was an hour ago, so the wake-up alarm is due at once (its trigger is at
        // or before now). Because tracking is enabled, the tracking timer is started as well.
        prefs.edit().putLong("last_attempted_key", start - 60 * 60 * 1000)
                .putBoolean("location_tracking_enabled_key", true).commit();

        change(true);
        // Network up stores result 5, stamps last_checked and sends BROADCAST_NETWORK_ACTION.
        assertEquals(5, prefs.getInt("last_try_result_key", 0));
        assertTrue(prefs.getLong("last_checked_key", 0) >= start);
        assertEquals(AlertService.BROADCAST_NETWORK_ACTION, lastSent());
        assertTrue(mgr.isWakeUpSet());
        assertTrue(Seed.alarms().peekNextScheduledAlarm().getTriggerAtMs() <= System.currentTimeMillis());
        assertTrue(Seed.hasDebug("Network available (timer now)"));
        assertTrue(mgr.isLocationTrackingTimerSet());

        // Network down cancels the wake-up, stores result 6, stamps the error time and sends
        // BROADCAST_NO_NETWORK_ACTION.
        change(false);
        assertFalse(mgr.isWakeUpSet());
        assertEquals(6, prefs.getInt("last_try_result_key", 0));
        assertTrue(prefs.getLong("last_network_error_key", 0) >= start);
        assertEquals(AlertService.BROADCAST_NO_NETWORK_ACTION, lastSent());
    }

    @Test
    public void timerWaitsOutTheIntervalNeedsLocationsAndIgnorePrefSkipsAll() {
        // With no enabled location rows, network up schedules nothing and logs why.
        Seed.location(false);
        change(true);
        assertFalse(mgr.isWakeUpSet());
        assertTrue(Seed.hasDebug("Network available but no enabled locations."));

        Seed.setLocations("location_enabled", 1);
        // Attempted 2 minutes ago with a 5-minute interval: the first poll comes 3 minutes later.
        long attempted = System.currentTimeMillis() - 2 * 60 * 1000;
        prefs.edit().putLong("last_attempted_key", attempted).commit();
        change(true);
        // The trigger must fall within one second of attempted + 300000 ms. A second up event with
        // the timer already set logs that it is set rather than scheduling again.
        long trigger = Seed.alarms().peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(Math.abs(trigger - (attempted + 5 * 60 * 1000)) < 1000);
        change(true);
        assertTrue(Seed.hasDebug("Network available (timer already set)"));

        // With ignore_network_state set, a down event leaves the wake-up in place and result 5
        // unchanged. It sends no broadcast of its own, so the last action seen is the connectivity
        // broadcast itself.
        prefs.edit().putBoolean("ignore_network_state_key", true).commit();
        change(false);
        assertTrue(mgr.isWakeUpSet());
        assertEquals(5, prefs.getInt("last_try_result_key", 0));
        assertEquals(ConnectivityManager.CONNECTIVITY_ACTION, lastSent());
    }
}
