/*
 * Preference activity that loads the pro or standard preference XML. It opens the emergency,
 * urgent and default notification sub-screens as new instances of itself, so each can offer a menu
 * item that sends a test notification. onCreate gives each sub-screen an intent with a boolean
 * extra, and a relaunched instance reads that extra and shows the matching screen.
 * onCreateOptionsMenu compares the shown screen to choose an item, and onMenuItemSelected builds
 * and sends a MyNotification at the matching level, first changing the ringer when silence
 * override applies. onPause sets the ongoing notification again.
 */
package com.ixsaro.android.coreweatheralert.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;

import com.ixsaro.android.coreweatheralert.CommonUtils;
import com.ixsaro.android.coreweatheralert.GlobalApplication;
import com.ixsaro.android.coreweatheralert.MyNotification;
import com.ixsaro.android.coreweatheralert.R;

public class AppPreferencesActivity extends PreferenceActivity  {
	/**
	 * Menu item ids, matched again in onMenuItemSelected to pick the test level.
	 */
	private static final int		EMERGENCY_MENU_ID 					= 20;
	private static final int		URGENT_MENU_ID 						= 21;
	private static final int		DEFAULT_MENU_ID 					= 22;
	private static final int		MAIN_MENU_ID 						= 23;

	/**
	 * Kept so onCreateOptionsMenu can tell which screen is shown; each stays null when the loaded
	 * XML lacks that key.
	 */
	private PreferenceScreen		emergencyPref						= null;
	private PreferenceScreen		urgentPref							= null;
	private PreferenceScreen		defaultPref							= null;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		
		if (GlobalApplication.isProVersion(getApplicationContext()))  {
			addPreferencesFromResource(R.xml.pro_preferences);
		} else {
			addPreferencesFromResource(R.xml.preferences);
		}

		// Runs before the screens are looked up, on every creation of this activity.
		CommonUtils.oneTimePreferenceConversions(getApplicationContext());
		
		// Lets the user test what an urgent, emergency or default notification
		// looks like depending on the preferences settings.
		emergencyPref = (PreferenceScreen)findPreference("pref_emergency_notification_screen");
		if (emergencyPref != null) {
			// Relaunching this same activity makes the sub-screen the root of a new instance,
			// where the options menu can identify it.
			Intent intent = new Intent(AppPreferencesActivity.this, AppPreferencesActivity.class);
			intent.putExtra("emergency", true);
			emergencyPref.setIntent(intent);
		}
		
		urgentPref = (PreferenceScreen)findPreference("pref_urgent_notification_screen");
		if (urgentPref != null) {
			Intent intent = new Intent(AppPreferencesActivity.this, AppPreferencesActivity.class);
			intent.putExtra("urgent", true);
			urgentPref.setIntent(intent);
		}
		
		defaultPref = (PreferenceScreen)findPreference("pref_default_notification_screen");
		if (defaultPref != null) {
			Intent intent = new Intent(AppPreferencesActivity.this, AppPreferencesActivity.class);
			intent.putExtra("default", true);
			defaultPref.setIntent(intent);
		} else {
			// Fallback key for the default screen when the loaded XML does not contain the first
			// one.
			defaultPref = (PreferenceScreen)findPreference("simple_pref_default_notification_screen");
			if (defaultPref != null) {
				Intent intent = new Intent(AppPreferencesActivity.this, AppPreferencesActivity.class);
				intent.putExtra("default", true);
				defaultPref.setIntent(intent);
			}
		}
		
		// Extras are checked in this order; an instance launched without any shows the full
		// preference hierarchy.
		if (getIntent().getBooleanExtra("emergency", false)) {
			setPreferenceScreen(emergencyPref);

		} else if (getIntent().getBooleanExtra("urgent", false)) {
			setPreferenceScreen(urgentPref);

		} else if (getIntent().getBooleanExtra("default", false)) {
			setPreferenceScreen(defaultPref);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, so the ongoing notification is set again after the user may have
		// changed settings.
		MyNotification.setOngoingNotification(getApplicationContext());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)  {
		// equals against a null field is false, so screens absent from the XML fall through to the
		// default menu.
		if (getPreferenceScreen().equals(emergencyPref)) {
			menu.add(0, EMERGENCY_MENU_ID, 0, "Test Emergency Notification");
		} else if (getPreferenceScreen().equals(urgentPref)) {
			menu.add(0, URGENT_MENU_ID, 0, "Test Urgent Notification");
		} else if (getPreferenceScreen().equals(defaultPref)) {
			menu.add(0, DEFAULT_MENU_ID, 0, "Test Default Notification");
		} else {
			return super.onCreateOptionsMenu(menu);
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)  {		
		// Exactly one of these flags becomes true for the three test ids; an unknown id leaves all
		// three false and falls to super.
		boolean emergencyAlertFound = false;
		boolean urgentAlertFound = false;
		boolean defaultAlertFound = false;
		String notifTitle = "Not set";
		// Level 2 is emergency and 1 is urgent, matching the notif_level values queried in
		// WakeUpManager; the default test keeps 0.
		int notifLevel = 0;

		switch (item.getItemId())  {
			case EMERGENCY_MENU_ID:
				notifTitle = "Emergency Notification Test";
				notifLevel = 2;
				emergencyAlertFound = true;
				break;
			case URGENT_MENU_ID:
				notifTitle = "Urgent Notification Test";
				notifLevel = 1;
				urgentAlertFound = true;
				break;
			case DEFAULT_MENU_ID:
				notifTitle = "Default Notification Test";
				defaultAlertFound = true;
				break;
			default:
				//Do nothing
				break;
		}
		
		if (emergencyAlertFound || urgentAlertFound || defaultAlertFound)  {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			Intent notifIntent = new Intent();
			// An empty intent with FLAG_ONE_SHOT gives the test notification a PendingIntent to
			// attach.
			PendingIntent pi = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_ONE_SHOT);

			MyNotification notification = new MyNotification(this, notifTitle, "A test message");
			notification.setIntent(pi);

			notification.setNotificationLevel(notifLevel);
			notification.setNotificationActions();

			// Defaults differ: emergency overrides silence unless turned off, while urgent and
			// default do not unless turned on.
			boolean overrideForEmer = prefs.getBoolean(getString(R.string.pref_emergency_notification_silence_override_key), true);
			boolean overrideForUrgent = prefs.getBoolean(getString(R.string.pref_urgent_notification_silence_override_key), false);
			boolean overrideForDef = prefs.getBoolean(getString(R.string.pref_default_notification_silence_override_key), false);
			
			// Only the override flag for the level being tested counts.
			boolean overrideSilence = (emergencyAlertFound && overrideForEmer) || 
									(urgentAlertFound && overrideForUrgent) ||
									(defaultAlertFound && overrideForDef);

			AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
			int notificationVolumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

			// Example: an emergency test that wants sound while in vibrate mode switches the
			// ringer to normal and sets the volume to max/2, so 7 becomes 3. If the device is
			// silent and the test only wants vibration, it switches to vibrate. These device
			// settings remain changed after the test.
			if (overrideSilence) {
				int ringerMode = audioManager.getRingerMode();
				if (notification.wantsToSound() &&
										((AudioManager.RINGER_MODE_VIBRATE == ringerMode) ||
										 (ringerMode == AudioManager.RINGER_MODE_SILENT) || 
										 (notificationVolumeLevel == 0))) {
					
						// Switch the ringer to normal and set the notification volume to half
						audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
						audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 
										(audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)/2), 0);
						
				} else if ((ringerMode == AudioManager.RINGER_MODE_SILENT) && notification.wantsToVibrate()) {
					audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
				}
			}
			
			notification.send();
			return true;
		} 
		// Items other than the three test ids are handled by the superclass.
		return super.onMenuItemSelected(featureId, item);
	}
}
