/*
 * Robolectric tests that broadcast BOOT_COMPLETED through Seed and check what follows. Those
 * checks are that stored alerts and earlier debug messages are cleared, that boot debug entries
 * are written, and which WakeUpManager timers (watchdog, wake-up, tracking) are set.
 */
package com.ixsaro.android.coreweatheralert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;

/** BOOT_COMPLETED, delivered to the receiver the manifest registers for it. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    /**
     * One intent is reused for every broadcast, including the two boots in the second test.
     */
    private final Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);

    @Test
    public void bootClearsOldDataAndStartsWatchdogAlertTimerAndTracking() throws Exception {
        Seed.location(true);
        Seed.alert();
        AlertDbAdapter db = Seed.db();
        db.createDebugMessage("Network", "Network Changed", "Before the boot.");
        db.close();
        // With tracking enabled before the boot, the boot writes "Tracking started by phone boot."
        // and sets the tracking timer.
        Seed.prefs().edit().putBoolean("location_tracking_enabled_key", true).commit();

        Seed.broadcast(boot);

        db = Seed.db();
        assertEquals(0, db.getNumAlerts());
        db.close();
        assertFalse(Seed.hasDebug("Before the boot."));
        assertTrue(Seed.hasDebug("Phone booted."));
        assertTrue(Seed.hasDebug("Tracking started by phone boot."));
        WakeUpManager mgr = new WakeUpManager(Seed.context());
        assertTrue(mgr.isWatchdogWakeUpSet());
        assertTrue(mgr.isWakeUpSet());
        assertTrue(mgr.isLocationTrackingTimerSet());
    }

    @Test
    public void bootWithoutEnabledLocationsOrNetworkStartsOnlyTheWatchdog() {
        WakeUpManager mgr = new WakeUpManager(Seed.context());
        Seed.location(false);
        Seed.broadcast(boot);
        // The watchdog is set even when the regular wake-up is not.
        assertTrue(mgr.isWatchdogWakeUpSet());
        assertFalse(mgr.isWakeUpSet());
        assertFalse(Seed.prefs().contains("last_try_result_key"));

        Seed.location(true);
        Seed.network(false);
        Seed.broadcast(boot);
        assertFalse(mgr.isWakeUpSet());
        // Unlike the first boot, this one stores 6 under last_try_result_key, while still setting
        // no wake-up.
        assertEquals(6, Seed.prefs().getInt("last_try_result_key", 0));
    }
}
