/*
 * Opens AppPreferencesActivity as a user would, from AlertsListActivity's menu, and drives it
 * through its list rows, dialogs and option menus. The tests check the test notifications and the
 * ringer changes they cause, and the stored quiet-hour format, where each value is followed by
 * "~~". They also check that every key read elsewhere has an editor of the matching preference
 * type and value set. Finally, they check the one-time conversion of old before/after quiet hours
 * into hour lists when settings open.
 */
package com.ixsaro.android.coreweatheralert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.RingtonePreference;
import android.preference.TwoStatePreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixsaro.android.coreweatheralert.activities.AlertsListActivity;
import com.ixsaro.android.coreweatheralert.activities.AppPreferencesActivity;
import com.ixsaro.android.utils.MultiItemListPreference;

/** Settings from the list menu, the notification sub-screens, multi-choice lists. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final SharedPreferences prefs = Seed.prefs();
    private final AudioManager audio = (AudioManager) Seed.context().getSystemService(Context.AUDIO_SERVICE);

    /**
     * The intent's extras pick what the activity shows: a nested screen from a row tap, or a
     * notification level such as "urgent" or "default".
     */
    private static AppPreferencesActivity open(Intent intent) {
        return Robolectric.buildActivity(AppPreferencesActivity.class, intent).setup().get();
    }

    private static AppPreferencesActivity openSettings() {
        AlertsListActivity list = Robolectric.buildActivity(AlertsListActivity.class).setup().get();
        shadowOf(list).getNextStartedActivity(); // the location screen opened for no locations
        // The location screen intent has already been popped, so the next started activity is the
        // settings screen.
        shadowOf(list).clickMenuItem(R.id.menu_prefs);
        return open(shadowOf(list).getNextStartedActivity());
    }

    private static void tapRow(AppPreferencesActivity activity, String key) {
        // Matches the row by identity among the adapter's items and clicks it as a tap would. A
        // key that is not on the current screen is simply not clicked.
        Preference pref = activity.findPreference(key);
        ListView lv = activity.getListView();
        ListAdapter adapter = lv.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                lv.performItemClick(adapter.getView(i, null, lv), i, adapter.getItemId(i));
            }
        }
    }

    /** Picks the sub-screen's menu item and returns the title of the notification it sent. */
    private static String testNotification(AppPreferencesActivity sub) {
        // The activity fills a RoboMenu, and item 0 is its test action; selecting it must return
        // true. The title comes from the last notification posted.
        RoboMenu menu = new RoboMenu(sub);
        sub.onCreateOptionsMenu(menu);
        assertTrue(sub.onMenuItemSelected(0, menu.getItem(0)));
        NotificationManager nm = (NotificationManager) sub.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notes = shadowOf(nm).getAllNotifications();
        return notes.get(notes.size() - 1).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void emergencyScreenSendsTestNotificationAndStoresQuietHours() {
        AppPreferencesActivity settings = openSettings();
        // Tapping a nested screen row starts a new AppPreferencesActivity for it. The key check
        // confirms that it opened that screen.
        tapRow(settings, "pref_emergency_notification_screen");
        AppPreferencesActivity sub = open(shadowOf(settings).getNextStartedActivity());
        assertEquals("pref_emergency_notification_screen", sub.getPreferenceScreen().getKey());

        // The silence override (on by default for emergencies) switches the ringer back on.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals("Emergency Notification Test", testNotification(sub));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        // Quiet hours: check 1 AM and 11 PM in the multi-choice dialog, then OK.
        tapRow(sub, "pref_emergency_notification_quiet_hours_key");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item positions match hours 0 to 23, so positions 1 and 23 mark 1 AM and 11 PM.
        shadowOf(dialog).clickOnItem(1);
        shadowOf(dialog).clickOnItem(23);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's result be written to preferences before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        String stored = prefs.getString("pref_emergency_notification_quiet_hours_key", null);
        // Every value, the last one included, is followed by "~~", and getListFromValues splits
        // that back into the chosen hours.
        assertEquals("1~~23~~", stored);
        assertEquals(Arrays.asList("1", "23"), MultiItemListPreference.getListFromValues(stored));
    }

    @Test
    public void urgentAndDefaultTestsOverrideSilenceOnlyWhenTheirSettingSaysSo() {
        Intent intent = new Intent(Seed.context(), AppPreferencesActivity.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // A copy of the base intent carries the urgent extra, so that extra does not reach the
        // default run below. With the urgent override at its stored default, the ringer stays
        // silent.
        assertEquals("Urgent Notification Test", testNotification(open(new Intent(intent).putExtra("urgent", true))));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        // A default level that only vibrates turns a silent ringer to vibrate.
        prefs.edit().putBoolean("pref_default_notification_silence_override_key", true)
                .putString("default_level_notification", "Vibrate").commit();
        // With the default override on and the level set to "Vibrate", a silent ringer turns to
        // vibrate rather than normal.
        assertEquals("Default Notification Test", testNotification(open(intent.putExtra("default", true))));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    /**
     * Returns the entry values as strings. The cast throws if the key is not a ListPreference.
     */
    private static List<String> values(AppPreferencesActivity settings, String key) {
        List<String> values = new ArrayList<String>();
        for (CharSequence v : ((ListPreference) settings.findPreference(key)).getEntryValues()) {
            values.add(v.toString());
        }
        return values;
    }

    @Test
    public void everySettingTheCodeReadsIsEditableInTheFormatItCompares() {
        AppPreferencesActivity s = openSettings();
        for (String key : ("pref_notification_status_enable_key pref_notification_always_key pref_notification_reminder_key "
                + "pref_use_persistent_notification_key pref_polling_time_use_events_key pref_make_text_pretty_key "
                + "prefs_map_show_county_outline_key").split(" ")) {
            assertTrue(key, s.findPreference(key) instanceof TwoStatePreference);
        }
        for (String level : new String[] {"emergency", "urgent", "default"}) {
            // For example, "urgent" gives keys such as "pref_urgent_notification_enable_key".
            String pre = "pref_" + level + "_notification_";
            assertTrue(s.findPreference(pre + "enable_key") instanceof TwoStatePreference);
            assertTrue(s.findPreference(pre + "silence_override_key") instanceof TwoStatePreference);
            assertEquals(Arrays.asList("Normal", "Mute", "Nothing"), values(s, pre + "repeat_alerts_key"));
            for (String v : values(s, level + "_level_notification")) {
                // Each level value may contain only the words Bell, Insistent, Lights and Vibrate.
                // "Bell Vibrate" reduces to " ", which trims to "", while a comma between the
                // words would remain and fail.
                assertEquals(v, "", v.replaceAll("Bell|Insistent|Lights|Vibrate", "").trim());
            }
            assertTrue(s.findPreference(pre + "quiet_hours_key") instanceof MultiItemListPreference);
            // The quiet-hour choices are the 24 hours as the strings "0" to "23".
            assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23]",
                    values(s, pre + "quiet_hours_key").toString());
        }
        for (String key : "pref_emergency_notification_ringtone_key pref_urgent_notification_ringtone_key pref_notification_ringtone_key".split(" ")) {
            assertTrue(key, s.findPreference(key) instanceof RingtonePreference);
        }
        for (String level : new String[] {"emergency", "urgent"}) {
            for (String v : values(s, level + "_general_filter")) {
                // Each general filter value must be a severity that AlertObject recognises, which
                // it signals with a value of 0 or more.
                assertTrue(v, AlertObject.getValueForSeverity(v) >= 0);
            }
            assertTrue(s.findPreference(level + "_level_events") instanceof MultiItemListPreference);
        }
        assertTrue(s.findPreference("pref_notification_exclude_events_key") instanceof MultiItemListPreference);
        assertTrue(values(s, "pref_notification_exclude_events_key").containsAll(Arrays.asList("Severe Thunderstorm Warning", "Flood Watch")));
        assertTrue(values(s, "pref_notification_action_key").contains("details"));
        assertTrue(values(s, "alert_list_expired_alerts_key").contains("DoNotKeep"));
    }

    @Test
    public void quietHourConversionTurnsOldBeforeAfterHoursIntoHourLists() {
        // Opening settings runs the conversion. Before "2" and after "22" become hours 0, 1, 22
        // and 23. An urgent list already in the new format is kept, and an unreadable default
        // value "bad" gives an empty list. The old keys are removed and a completion flag is
        // stored.
        prefs.edit().putString("emergency_silent_hour_before_key", "2").putString("emergency_silent_hour_after_key", "22")
                .putString("pref_urgent_notification_quiet_hours_key", "3~~").putString("default_silent_hour_after_key", "bad").commit();
        openSettings();
        assertEquals("0~~1~~22~~23~~", prefs.getString("pref_emergency_notification_quiet_hours_key", null));
        assertEquals("3~~", prefs.getString("pref_urgent_notification_quiet_hours_key", null));
        assertEquals("", prefs.getString("pref_default_notification_quiet_hours_key", null));
        assertFalse(prefs.contains("emergency_silent_hour_before_key") || prefs.contains("default_silent_hour_after_key"));
        assertTrue(prefs.getBoolean("quiet_hour_conversion_completed", false));

        // An empty string gives an empty list, a value without "~~" gives one item, and values
        // containing spaces are kept whole.
        assertEquals(Arrays.asList(), MultiItemListPreference.getListFromValues(""));
        assertEquals(Arrays.asList("none"), MultiItemListPreference.getListFromValues("none"));
        assertEquals(Arrays.asList("Tornado Warning", "Flood Watch"), MultiItemListPreference.getListFromValues("Tornado Warning~~Flood Watch"));
    }
}
