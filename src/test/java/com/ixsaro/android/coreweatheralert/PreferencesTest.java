package com.ixsaro.android.coreweatheralert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.preference.TwoStatePreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixsaro.android.coreweatheralert.activities.AlertsListActivity;
import com.ixsaro.android.coreweatheralert.activities.AppPreferencesActivity;
import com.ixsaro.android.utils.MultiItemListPreference;

/** Job 12: settings from the list menu, a notification sub-screen, its test notification, multi-choice lists. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private AppPreferencesActivity openSettings() {
        AlertsListActivity list = Robolectric.buildActivity(AlertsListActivity.class).setup().get();
        shadowOf(list).getNextStartedActivity(); // the location screen opened for no locations
        shadowOf(list).clickMenuItem(R.id.menu_prefs);
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(AppPreferencesActivity.class, intent).setup().get();
    }

    /** Taps the row of the given preference in the activity's list. */
    private static void tapRow(AppPreferencesActivity activity, Preference pref) {
        ListView lv = activity.getListView();
        ListAdapter adapter = lv.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                lv.performItemClick(adapter.getView(i, null, lv), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row for " + pref.getKey());
    }

    @Test
    public void emergencyScreenSendsTestNotificationAndStoresQuietHours() {
        AppPreferencesActivity settings = openSettings();
        tapRow(settings, settings.findPreference("pref_emergency_notification_screen"));
        Intent subIntent = shadowOf(settings).getNextStartedActivity();
        assertTrue(subIntent.getBooleanExtra("emergency", false));

        AppPreferencesActivity sub = Robolectric.buildActivity(AppPreferencesActivity.class, subIntent).setup().get();
        assertEquals("pref_emergency_notification_screen", sub.getPreferenceScreen().getKey());

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        RoboMenu menu = new RoboMenu(sub);
        sub.onCreateOptionsMenu(menu);
        assertEquals(1, menu.size());
        assertEquals("Test Emergency Notification", menu.getItem(0).getTitle().toString());
        assertTrue(sub.onMenuItemSelected(0, menu.getItem(0)));

        // The silence override (on by default for emergencies) switches the ringer back on.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notes = shadowOf(nm).getAllNotifications();
        assertEquals(1, notes.size());
        assertEquals("Emergency Notification Test", notes.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notes.get(0).flags & Notification.FLAG_INSISTENT) != 0);

        // Quiet hours: check 1 AM and 11 PM in the multi-choice dialog, then OK.
        tapRow(sub, sub.findPreference("pref_emergency_notification_quiet_hours_key"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        shadowOf(dialog).clickOnItem(23);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String stored = prefs.getString("pref_emergency_notification_quiet_hours_key", null);
        assertEquals("1~~23~~", stored);
        assertEquals(Arrays.asList("1", "23"), MultiItemListPreference.getListFromValues(stored));

        // Opened again, the dialog shows the stored hours checked.
        tapRow(sub, sub.findPreference("pref_emergency_notification_quiet_hours_key"));
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < 24; i++) {
            items.getAdapter().getView(i, null, items); // rows are checked as they are shown
        }
        assertTrue(items.isItemChecked(1) && items.isItemChecked(23));
        assertFalse(items.isItemChecked(0));
    }

    @Test
    public void everySettingTheCodeReadsIsEditableInTheFormatItCompares() {
        AppPreferencesActivity settings = openSettings();
        String[] checks = {"pref_notification_status_enable_key", "pref_notification_always_key",
                "pref_notification_reminder_key", "pref_use_persistent_notification_key",
                "pref_polling_time_use_events_key", "pref_make_text_pretty_key", "prefs_map_show_county_outline_key"};
        String[] levels = {"emergency", "urgent", "default"};
        for (String key : checks) {
            assertTrue(key, settings.findPreference(key) instanceof TwoStatePreference);
        }
        for (String level : levels) {
            assertTrue(settings.findPreference("pref_" + level + "_notification_screen") instanceof PreferenceScreen);
            assertTrue(settings.findPreference("pref_" + level + "_notification_enable_key") instanceof TwoStatePreference);
            assertTrue(settings.findPreference("pref_" + level + "_notification_silence_override_key") instanceof TwoStatePreference);
            assertEquals(Arrays.asList("Normal", "Mute", "Nothing"),
                    values(settings, "pref_" + level + "_notification_repeat_alerts_key"));
            for (String v : values(settings, level + "_level_notification")) {
                assertEquals(v, "", v.replaceAll("Bell|Insistent|Lights|Vibrate", "").trim());
            }
            MultiItemListPreference quiet = (MultiItemListPreference)
                    settings.findPreference("pref_" + level + "_notification_quiet_hours_key");
            for (int h = 0; h < 24; h++) {
                assertEquals(String.valueOf(h), quiet.getEntryValues()[h].toString());
            }
        }
        for (String key : new String[] {"pref_emergency_notification_ringtone_key",
                "pref_urgent_notification_ringtone_key", "pref_notification_ringtone_key"}) {
            assertTrue(key, settings.findPreference(key) instanceof RingtonePreference);
        }
        for (String level : new String[] {"emergency", "urgent"}) {
            for (String v : values(settings, level + "_general_filter")) {
                assertTrue(v, AlertObject.getValueForSeverity(v) >= 0);
            }
            assertTrue(settings.findPreference(level + "_level_events") instanceof MultiItemListPreference);
        }
        assertTrue(settings.findPreference("pref_notification_exclude_events_key") instanceof MultiItemListPreference);
        assertTrue(values(settings, "pref_notification_action_key").contains("details"));
        assertTrue(values(settings, "alert_list_expired_alerts_key").contains("DoNotKeep"));
    }

    private static List<String> values(AppPreferencesActivity settings, String key) {
        CharSequence[] entryValues = ((ListPreference) settings.findPreference(key)).getEntryValues();
        String[] out = new String[entryValues.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = entryValues[i].toString();
        }
        return Arrays.asList(out);
    }

    @Test
    public void quietHourConversionTurnsOldBeforeAfterHoursIntoHourLists() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("emergency_silent_hour_before_key", "2")
                .putString("emergency_silent_hour_after_key", "22")
                .putString("pref_urgent_notification_quiet_hours_key", "3~~")
                .putString("default_silent_hour_after_key", "bad").commit();
        openSettings();
        assertEquals("0~~1~~22~~23~~", prefs.getString("pref_emergency_notification_quiet_hours_key", null));
        assertEquals("3~~", prefs.getString("pref_urgent_notification_quiet_hours_key", null));
        assertEquals("", prefs.getString("pref_default_notification_quiet_hours_key", null));
        assertFalse(prefs.contains("emergency_silent_hour_before_key") || prefs.contains("default_silent_hour_after_key"));
        assertTrue(prefs.getBoolean("quiet_hour_conversion_completed", false));

        assertEquals(Arrays.asList(), MultiItemListPreference.getListFromValues(""));
        assertEquals(Arrays.asList("none"), MultiItemListPreference.getListFromValues("none"));
        assertEquals(Arrays.asList("Tornado Warning", "Flood Watch"),
                MultiItemListPreference.getListFromValues("Tornado Warning~~Flood Watch"));
    }
}
