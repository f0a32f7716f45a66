/*
 * Runs the alert check under Robolectric through the base class's helpers and checks what it posts
 * under MyNotification.NORMAL_NOTIFICATION_ID: which alert names the title, the summary text, the
 * default sound, vibrate and lights bits, the flags, and the notified column of the alerts table.
 * Each test changes preferences between runService() calls, and each run sees the preferences and
 * rows the run before it left, so the order of steps inside a test matters. note() reads whatever
 * notification holds that id at the moment, so it shows only the latest run's result.
 */
package com.ixsaro.android.coreweatheralert.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.os.Looper;

import com.ixsaro.android.coreweatheralert.MyNotification;
import com.ixsaro.android.coreweatheralert.R;

/** The rules the alert notification rests on. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest extends AlertTestBase {

    /**
     * The defaults value expected when a level has sound, vibration and lights all on.
     */
    private static final int ALL = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;

    /**
     * Gives null when no notification with this id is showing, which the last test relies on after
     * cancelAll().
     */
    private Notification note() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(MyNotification.NORMAL_NOTIFICATION_ID);
    }

    private String text() {
        return note().extras.getString(Notification.EXTRA_TEXT);
    }

    private void pref(String key, boolean value) {
        // commit() writes at once, so the next runService() already sees the new value.
        prefs().edit().putBoolean(key, value).commit();
    }

    @Test
    public void firstUnnotifiedAlertOfAnEnabledLevelAndReminders() throws Exception {
        addLocation("Home", "PAC003");
        writeCap("T1", "Tornado Warning", "Extreme", "PAC003", "a");
        writeCap("F1", "Dense Fog Advisory", "Minor", "PAC003", "b");
        // With the emergency level off, the Minor fog advisory names the title rather than the
        // Extreme tornado warning, yet the text still counts both alerts.
        pref(app.getString(R.string.pref_emergency_notification_enable_key), false);
        runService();
        assertEquals("Dense Fog Advisory @ Home", note().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 new NWS alerts.", text());
        assertEquals(0, note().defaults);

        // Reminders leave the alerts unnotified, so the next check notifies again.
        pref(app.getString(R.string.pref_emergency_notification_enable_key), true);
        runService();
        assertEquals("Tornado Warning @ Home", note().extras.getString(Notification.EXTRA_TITLE));
        // Once emergency alerts are enabled, the tornado warning takes the title and all three
        // defaults.
        assertEquals(ALL, note().defaults);
        // Insistent, and still cleared when tapped.
        int flags = Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
        // Masks the flags so that only these two bits are checked, whatever other bits are set.
        assertEquals(flags, note().flags & flags);
        assertEquals(2, queryInt("select count(*) from alerts where notified = 0"));

        // With reminders off, this run marks both alerts notified, so the count drops from 2 to 0.
        pref(app.getString(R.string.pref_notification_reminder_key), false);
        pref(app.getString(R.string.pref_emergency_notification_enable_key), false);
        runService();
        assertEquals(0, queryInt("select count(*) from alerts where notified = 0"));
    }

    @Test
    public void quietHoursMasterSwitchAndSilenceOverride() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Starts silent, so the test can show that quiet hours leave the ringer alone and a custom
        // ringtone later switches it to normal.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        addLocation("Home", "PAC003");
        writeCap("T1", "Tornado Warning", "Extreme", "PAC003", "a");
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The window runs from this hour to the next as "start~~end", wrapping at midnight (hour
        // 23 gives "23~~0"), so the check always falls inside it.
        prefs().edit().putString("pref_emergency_notification_quiet_hours_key", hour + "~~" + (hour + 1) % 24).commit();
        runService();
        assertEquals("1 new NWS alert. (During quiet hour)", text());
        assertEquals(0, note().defaults);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        prefs().edit().remove("pref_emergency_notification_quiet_hours_key").commit();
        pref(app.getString(R.string.pref_notification_status_enable_key), false);
        runService();
        assertEquals("1 new NWS alert. (Sounds disabled)", text());
        assertEquals(0, note().defaults);

        pref(app.getString(R.string.pref_notification_status_enable_key), true);
        String sound = "content://media/internal/audio/media/7";
        prefs().edit().putString(app.getString(R.string.pref_emergency_notification_ringtone_key), sound).commit();
        runService();
        assertEquals("1 new NWS alert.", text());
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, note().defaults);
        assertEquals(sound, String.valueOf(note().sound));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // Expects half the maximum notification volume by integer division; for example, a maximum
        // of 7 gives 3.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) / 2,
                audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void duplicatesAreMutedOrNotNotified() throws Exception {
        // "BellVibrate" expects sound and vibration without lights, which the defaults assert
        // below confirms.
        prefs().edit().putString("default_level_notification", "BellVibrate")
                .putString("pref_default_notification_repeat_alerts_key", "Mute").commit();
        addLocation("Washington", "PAC125");
        server.addSampleAlert("pbz-ffa-pac125-wvc069.xml");
        runService();
        assertEquals("1 new NWS alert.", text());
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, note().defaults);
        note().deleteIntent.send();
        // Runs the main-looper work queued by sending the delete intent, so that it is done before
        // the next check.
        shadowOf(Looper.getMainLooper()).idle();

        // The second location's code matches the same sample alert, so the alert is reported
        // again, this time as a muted duplicate.
        addLocation("Ohio", "WVC069");
        runService();
        assertEquals("Flood Watch @ Ohio", note().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1 new NWS alert. (Muted Duplicate)", text());
        assertEquals(0, note().defaults);

        // Clears the shade, so a notification seen after the next run could only have been posted
        // by that run.
        app.getSystemService(NotificationManager.class).cancelAll();
        prefs().edit().putString("pref_default_notification_repeat_alerts_key", "Nothing").commit();
        runService();
        assertEquals(null, note());
        // Under "Nothing", the duplicate is not shown, but it is still marked notified.
        assertEquals(0, queryInt("select count(*) from alerts where notified = 0"));
    }
}
