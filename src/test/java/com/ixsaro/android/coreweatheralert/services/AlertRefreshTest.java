/*
 * Fires the scheduled alert alarm through AlertTestBase, which takes the wake lock and runs
 * AlertService against the test server's feed. It then checks the stored alert, the saved result
 * and times, the broadcasts and the rescheduled polling interval. A second alarm, after the alert
 * file is removed, shows the stored alert is deleted once it leaves the feed.
 */
package com.ixsaro.android.coreweatheralert.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import android.app.AlarmManager;

import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.WakeUpManager;

/** The alert alarm fires OnWakeUpReceiver, which runs AlertService against the feeds. */
@RunWith(RobolectricTestRunner.class)
public class AlertRefreshTest extends AlertTestBase {

    @Test
    public void alarmFetchesStoresDeletesAndReschedules() throws Exception {
        addLocation("Home", "PAC003");
        server.addSampleAlert("pbz-svr-pac003.xml");
        // With no alerts stored, the timer uses a 5-minute interval.
        new WakeUpManager(app).setAlertTimer(true);
        assertEquals(5, prefs().getInt(app.getString(R.string.last_wakeup_minutes_value_set_key), 0));

        fireAlertAlarm();

        // The service released the wake lock the receiver took.
        assertFalse(wakeLockHeld());
        assertEquals(1, queryInt("select count(*) from alerts where county_fips = 'PAC003' and notif_level = 1"
                + " and duplicate = 0 and excluded = 0 and notified = 0 and event = 'Severe Thunderstorm Warning'"));
        assertEquals(AlertService.RESULT_SUCCESSFUL, prefs().getInt(app.getString(R.string.last_try_result_key), 0));
        assertTrue(prefs().getLong(app.getString(R.string.last_checked_key), 0) >= start);
        assertTrue(prefs().getLong(app.getString(R.string.last_updated_key), 0) >= start);
        // (Robolectric delivers the service's reused Intent after its action was changed to DATA_UPDATED.)
        assertEquals(List.of(AlertService.BROADCAST_UPDATE_ACTION, AlertService.BROADCAST_UPDATE_ACTION), actions());
        // One alert stored: polling moves to the "alerts" interval of 2 minutes.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // 2 minutes = 120,000 ms.
        assertEquals(2 * 60 * 1000, alarm.interval);
        assertEquals(2, prefs().getInt(app.getString(R.string.last_wakeup_minutes_value_set_key), 0));

        // The alert leaves the feed: the next alarm deletes it.
        new File(server.dataDir, "alerts/pbz-svr-pac003.xml").delete();
        // Sends the alarm that was rescheduled at the 2-minute interval.
        fireAlertAlarm();
        assertEquals(0, queryInt("select count(*) from alerts"));
    }
}
