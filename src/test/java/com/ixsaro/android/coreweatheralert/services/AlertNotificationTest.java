/*
 * Runs one full refresh through the alarm path of AlertTestBase with the persistent notification
 * enabled, then inspects both notifications it posts. Firing the normal notification's delete
 * intent marks the stored alert as notified. Firing its content intent opens the alerts list
 * flagged as coming from a notification, and that list goes on to start ViewAlertActivity for the
 * stored alert.
 */
package com.ixsaro.android.coreweatheralert.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.ixsaro.android.coreweatheralert.MyNotification;
import com.ixsaro.android.coreweatheralert.WakeUpManager;
import com.ixsaro.android.coreweatheralert.activities.AlertsListActivity;
import com.ixsaro.android.coreweatheralert.activities.ViewAlertActivity;

/** The refresh ends in a status-bar notification that is cleared or tapped. */
@RunWith(RobolectricTestRunner.class)
public class AlertNotificationTest extends AlertTestBase {

    @Test
    public void newAlertIsNotifiedClearedAndTappedOpen() throws Exception {
        // Enables the ongoing notification that counts active alerts, read back below.
        prefs().edit().putBoolean("pref_use_persistent_notification_key", true).commit();
        addLocation("Home", "PAC003");
        server.addSampleAlert("pbz-svr-pac003.xml");
        // Schedules the alert alarm that fireAlertAlarm sends; without it there is no alarm to
        // fire.
        new WakeUpManager(app).setAlertTimer(true);
        fireAlertAlarm();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification note = shadowOf(manager).getNotification(MyNotification.NORMAL_NOTIFICATION_ID);
        assertEquals("Severe Thunderstorm Warning @ Home", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1 new NWS alert.", note.extras.getString(Notification.EXTRA_TEXT));
        // Urgent level (Severe), whose default actions are "BellLightsVibrate".
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, note.defaults);
        // Masking with both flags checks that lights are on and the insistent flag is off.
        assertEquals(Notification.FLAG_SHOW_LIGHTS, note.flags & (Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_INSISTENT));
        Notification ongoing = shadowOf(manager).getNotification(MyNotification.ONGOING_NOTIFICATION_ID);
        assertEquals("1 active NWS alert", ongoing.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The new alert starts as not notified, and the delete intent's receiver clears that once
        // the main looper runs it.
        assertEquals(1, queryInt("select count(*) from alerts where notified = 0"));
        note.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, queryInt("select count(*) from alerts where notified = 0"));

        // The tap starts the list rather than the details screen.
        note.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertsListActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("true", tap.getStringExtra("from_notification"));
        // The list may start several activities, so the loop drains them all and keeps the last
        // ViewAlertActivity intent; if none is started, view stays null and the final line fails.
        AlertsListActivity list = Robolectric.buildActivity(AlertsListActivity.class, tap).setup().get();
        Intent view = null;
        for (Intent next; (next = shadowOf(list).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(ViewAlertActivity.class.getName())) {
                view = next;
            }
        }
        // There is a single stored row, so its _id is the one the details screen must open.
        assertEquals(String.valueOf(queryInt("select _id from alerts")), view.getStringExtra("_id"));
    }
}
