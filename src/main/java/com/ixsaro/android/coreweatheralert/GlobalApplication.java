/*
 * Sets up app-wide state when the process starts and serves it to the rest of the app. onCreate
 * registers a receiver for the notification-cleared broadcast, then seeds missing timestamps and
 * migrates old preferences in the default SharedPreferences. The static helpers decide which
 * edition is running by comparing the package name with the constants below. The getters read
 * stored epoch-millisecond timestamps, where 0 means never set, and format them for display.
 * getDebugInfo opens the alert database and builds a plain-text report from preferences, device
 * state and stored debug messages.
 */
package com.ixsaro.android.coreweatheralert;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;
import com.ixsaro.android.utils.ConnectivityTools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Application subclass, so Android creates one instance per process and any component can reach it
 * through its context; the plain fields below live only as long as that process.
 */
public class GlobalApplication extends Application {
	
	/**
	 * Package-name constants that isProVersion, isGPSBetaVersion, isBetaVersion and
	 * findIfBetaInstalled compare against the running or installed packages.
	 */
	public final static String PRO_PACKAGE_STRING = "com.ixsaro.android.proweatheralert";
	public final static String PRO_GPS_BETA_PACKAGE_STRING = "com.ixsaro.android.proweatheralertgpsbeta";
	public final static String PRO_BETA_PACKAGE_STRING = "com.ixsaro.android.proweatheralertbeta";
	public final static String SIMPLE_PACKAGE_STRING = "com.ixsaro.android.simpleweatheralert";
	public final static String TAG = "CoreWeatherAlert";
	public final static String GCOW_DEBUG_KEY_PACKAGE_STRING = "com.ixsaro.android.gcowdebugkey";
    public final static long ALARM_FIRST_TIME = 2000;

    public final static int MAX_ALERTS_FOR_NON_PRO = 30;

    public final static String AD_PUBLISHER_ID = "a14dcb496a064a1";

	/**
	 * Intent action that messageMonitor listens for once onCreate registers it; it is a public
	 * non-final static, so reassigning it before onCreate would change which broadcast is caught.
	 */
	public static String BROADCAST_NOTIFICATION_CLEARED = "com.ixsaro.android.coreweatheralert.NOTIF_CLEARED";
	public static boolean USE_CAPV1_2 = false;
	public static boolean debugDataSent = false;
	
	/**
	 * Package-private and assigned only in onCreate, so it is null until the application has been
	 * created.
	 */
	WakeUpManager wakeUpMgr;
	private GlobalReceiver messageMonitor;
	
	private AlertDbAdapter dbAdapter;

	// Whether the list is being viewed from the main screen.
	private boolean viewingList;

	/**
	 * In-memory flag with no persistence: it starts false on every process start and is read and
	 * written only through isChangedLocations/setChangedLocations.
	 */
	private boolean changedLocations;
	/**
	 * Like changedLocations, this lives only in memory and resets to false when the process
	 * restarts.
	 */
	private boolean locationAddShown;
	
	/**
	 * Public mutable text that getDebugInfo can print; the constructor sets it to "not set" and
	 * other code may overwrite it at any time.
	 */
	public String lastGoodAtom;
	public String lastBadAtom;

	/**
	 * kk is the hour of the day from 1 to 24, so 14:07 prints as "14:07" and a few minutes past
	 * midnight shows hour 24, not 00.
	 */
	private final static String MILITARY_TIME_DATE_FORMAT = "M/d/yy kk:mm";
	/**
	 * Twelve-hour pattern with an AM/PM marker, so 14:07 prints as "2:07 PM"; the month and day
	 * carry no leading zeros.
	 */
	private final static String PRETTY_TIME_FORMAT = "M/d/yy h:mm a";

	/**
	 * Runs before onCreate, when no Context is ready yet, so it builds only the receiver object
	 * and sets the in-memory defaults; registration waits for onCreate.
	 */
	public GlobalApplication() {
		super();
		messageMonitor = new GlobalReceiver();
		viewingList = false;
		changedLocations = false;
		locationAddShown = false;
		
		lastBadAtom = "not set";
		lastGoodAtom = "not set";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		wakeUpMgr = new WakeUpManager(this);
		dbAdapter = new AlertDbAdapter(this);
		// The receiver stays registered for the life of the process; the application context is
		// never unregistered, so there is no matching unregisterReceiver call.
		registerReceiver(messageMonitor, new IntentFilter(BROADCAST_NOTIFICATION_CLEARED));
		
		// Each of the next steps writes to the default preferences only when its own check finds
		// the value missing, so running all of them on every launch is harmless.
		setupDefaultTimerTimes();
		
		performOneTimeChanges();
		
		// Seeds last checked, updated and attempted with the current time, so getLastChecked,
		// getLastUpdated and getLastAttempted return a real time instead of "Not set" from the
		// first launch on.
		setLastRunTimes();
		
		findIfBetaInstalled();
		
		
	}
	
	/**
	 * Change notification repeat pref types from boolean to list
	 * Convert saved values to what ever was the old setting.
	 */
	private void performOneTimeChanges() {
		// Each block below migrates one priority level: the newer list preference is treated as
		// missing when getString falls back to the "notset" default.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Edits are collected in one editor and saved together at the end of the method.
		SharedPreferences.Editor ed = prefs.edit();
		
		// Changed repeat alert type from bool to list, need to reset.
		if(prefs.getString("pref_emergency_notification_repeat_alerts_key", 
				"notset").equals(
						"notset")) {
			
			// reset the saved data
			boolean oldSetting = prefs.getBoolean(
					getString(R.string.pref_emergency_notification_mute_repeated_alerts_key), false);
			
			// The old boolean mute setting maps to "Mute" when true; false or absent maps to
			// "Nothing". After the commit the list key exists, so later launches skip this block.
			if(oldSetting) {
				ed.putString("pref_emergency_notification_repeat_alerts_key", 
						"Mute");
			} else { 
				ed.putString("pref_emergency_notification_repeat_alerts_key", 
						"Nothing");
			}
		}
		
		// Changed repeat alert type from bool to list, need to reset.
		if(prefs.getString("pref_urgent_notification_repeat_alerts_key", 
				"notset").equals(
						"notset")) {
			
			// reset the saved data
			boolean oldSetting = prefs.getBoolean(
					getString(R.string.pref_urgent_notification_mute_repeated_alerts_key), false);
			
			// Same mapping as the emergency level, applied to the urgent level's keys.
			if(oldSetting) {
				ed.putString("pref_urgent_notification_repeat_alerts_key", 
						"Mute");
			} else { 
				ed.putString("pref_urgent_notification_repeat_alerts_key", 
						"Nothing");
			}
		}
		
		// Changed repeat alert type from bool to list, need to reset.
		if(prefs.getString("pref_default_notification_repeat_alerts_key", 
				"notset").equals(
						"notset")) {
			
			// reset the saved data
			boolean oldSetting = prefs.getBoolean(
					getString(R.string.pref_default_notification_mute_repeated_alerts_key), false);
			
			// Same mapping again, for the default level's keys.
			if(oldSetting) {
				ed.putString("pref_default_notification_repeat_alerts_key", 
						"Mute");
			} else { 
				ed.putString("pref_default_notification_repeat_alerts_key", 
						"Nothing");
			}
		}		
		
		// commit writes synchronously and runs even when none of the three blocks added an edit.
		ed.commit();
	}
	
	/**
	 * Try to detect if we are in the beta group and store that in prefs.
	 */
	private void findIfBetaInstalled() {
		// Once the flag is true the package scan below is skipped; it is only ever set to true,
		// never cleared, so a past detection sticks after the beta package is removed.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// return if already found
		if(prefs.getBoolean(
				getString(R.string.was_beta_tester_key),
				false))
			return;
		
		// Lists every installed package; GET_DISABLED_COMPONENTS is a PackageManager flag that
		// widens what the listing includes.
		List<PackageInfo> list = getPackageManager().getInstalledPackages(PackageManager.GET_DISABLED_COMPONENTS);
		Iterator<PackageInfo> iter = list.iterator();
		boolean found = false;
		// The loop stops at the first match, so the flag is written at most once per call.
		while(iter.hasNext() && !found) {
			PackageInfo p = iter.next();
			// Only the GPS beta package name counts here; the other beta constant is not checked.
			if(p.packageName.equals(PRO_GPS_BETA_PACKAGE_STRING)) {
				SharedPreferences.Editor ed = prefs.edit();
				ed.putBoolean(getString(R.string.was_beta_tester_key), true);
				ed.commit();
				found = true;
			}
		}
	}
	
	// Stores the current time as the last alert timer restart when none is saved yet.
	private void setupDefaultTimerTimes() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = prefs.edit();
		boolean commitIt = false;
		// A stored 0 and a missing key both mean no restart time has been recorded yet.
		long alarmTime = prefs.getLong(getString(R.string.last_alert_timer_restart_key), 0);
		
		// this is probably a first run
		if(alarmTime == 0) {
			// The current wall-clock time becomes the starting restart time, so code reading this
			// key never sees 0 after the first launch.
			ed.putLong(getString(R.string.last_alert_timer_restart_key), System.currentTimeMillis());
			commitIt = true;
		}
		
		// Writes to disk only when something changed, so later launches do no I/O here.
		if(commitIt) {
			ed.commit();
		}
	}
	
	/**
	 * Opens its own adapter for this call and closes it right after the delete.
	 */
	public void purgeDebugMessages() {
		AlertDbAdapter db = new AlertDbAdapter(this);
		db.open();
		db.deleteAllDebugMessages();
		db.close();
	}
	
	/**
	 * Handles the notification-cleared broadcast on the main thread; each broadcast opens a fresh
	 * adapter and closes it before returning.
	 */
	private class GlobalReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			AlertDbAdapter db = new AlertDbAdapter(GlobalApplication.this);
			db.open();
			// Marks every stored alert as notified when the status-bar notification is dismissed,
			// then records that event in the debug log.
			db.setAllAlertsNotified();
			db.createDebugMessage("Notification", "Notification Cleared", "Cleared from status bar.");
			db.close();

		}	
	}
	
	/**
	 * Any of the three timestamps that reads as 0 is set to the current time; non-zero values are
	 * left alone.
	 */
	private void setLastRunTimes() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApplication.this);
		boolean changes = false;
		SharedPreferences.Editor editor = prefs.edit();
		
		// Use the current time for any of these that were never set
		long val = prefs.getLong(getString(R.string.last_checked_key), 0);
		// A stored 0 and a missing key are handled the same way.
		if(val == 0) {
			editor.putLong(getString(R.string.last_checked_key), System.currentTimeMillis());
			changes = true;
		}
		val = prefs.getLong(getString(R.string.last_updated_key), 0);
		if(val == 0) {
			editor.putLong(getString(R.string.last_updated_key), System.currentTimeMillis());
			changes = true;
		}

		
        val = prefs.getLong(getString(R.string.last_attempted_key), 0);
        if(val == 0) {
            editor.putLong(getString(R.string.last_attempted_key), System.currentTimeMillis());
            changes = true;
        }
				
		// Commits only when at least one key was filled in.
		if(changes) {
			editor.commit();
		}
	}
	
	/**
	 * Any package except the simple edition, or the simple edition with a ".debug" suffix, counts
	 * as pro, which includes both beta packages.
	 */
	public static boolean isProVersion(Context context) {
		
		// The name is lowercased and then compared without regard to case, so a name that differs
		// only in letter case still matches.
		String packageName = context.getPackageName().toLowerCase();
		
		boolean simpleAlert = packageName.equalsIgnoreCase(SIMPLE_PACKAGE_STRING);
		boolean simpleAlertDebug = packageName.equalsIgnoreCase(SIMPLE_PACKAGE_STRING + ".debug");

		// For example, "com.ixsaro.android.simpleweatheralert.debug" matches simpleAlertDebug, so
		// this returns false.
		return !(simpleAlert || simpleAlertDebug);
		
	}
	
	/**
	 * True only when the running package is exactly the GPS beta package, ignoring case.
	 */
	public static boolean isGPSBetaVersion(Context context) {
		
		String packageName = context.getPackageName().toLowerCase();
		
		boolean betaAlert = packageName.equalsIgnoreCase(PRO_GPS_BETA_PACKAGE_STRING);

		return betaAlert;
	}

	/**
	 * True only for the non-GPS beta package; the GPS beta returns false here.
	 */
	public static boolean isBetaVersion(Context context) {
		
		String packageName = context.getPackageName().toLowerCase();
		
		boolean betaAlert = packageName.equalsIgnoreCase(PRO_BETA_PACKAGE_STRING);

		return betaAlert;
	}
	
	/**
	 * Always uses the 24-hour pattern, in the device's default time zone and locale; unlike the
	 * instance getters, it has no "Not set" case, so 0 formats as the epoch.
	 */
	public static String formatTime(long timeVal) {
		
        Calendar cal = Calendar.getInstance();		
		cal.setTimeInMillis(timeVal);
		SimpleDateFormat sdf = new SimpleDateFormat(MILITARY_TIME_DATE_FORMAT);
		return sdf.format(cal.getTime());
	}
	
	/**
	 * militaryTime picks between the two patterns; a stored 0 or a missing key returns "Not set"
	 * instead of a date.
	 */
	public String getLastChecked(boolean militaryTime) {
		Calendar cal = Calendar.getInstance();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		long timeVal = prefs.getLong(getString(R.string.last_checked_key), 0);
		String s;
		// Zero acts as the "never recorded" marker for every timestamp key in this class.
		if(timeVal == 0) {
			s = "Not set";
		} else {
			cal.setTimeInMillis(timeVal);
			// With a reading of 14:07, true gives "... 14:07" and false gives "... 2:07 PM".
			SimpleDateFormat sdf = new SimpleDateFormat((militaryTime ? MILITARY_TIME_DATE_FORMAT : PRETTY_TIME_FORMAT));
			s = sdf.format(cal.getTime());
		}
		return s;
	}
	
	// last time an attempt was made to refresh data. Could be failure or success.
	public String getLastAttempted() {
		Calendar cal = Calendar.getInstance();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		long timeVal = prefs.getLong(getString(R.string.last_attempted_key), 0);
		String s;
		if(timeVal == 0) {
			s = "Not set";
		} else {
			cal.setTimeInMillis(timeVal);
			// No format choice here, unlike getLastChecked: this value is always shown in 24-hour
			// form.
			SimpleDateFormat sdf = new SimpleDateFormat(MILITARY_TIME_DATE_FORMAT);
			s = sdf.format(cal.getTime());
		}
		return s;
	}
	
	/**
	 * Reads the last ended key; nothing in this class writes that key.
	 */
	public String getLastEnded() {
		Calendar cal = Calendar.getInstance();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		long timeVal = prefs.getLong(getString(R.string.last_ended_key), 0);
		String s;
		if(timeVal == 0) {
			s = "Not set";
		} else {
			cal.setTimeInMillis(timeVal);
			SimpleDateFormat sdf = new SimpleDateFormat(MILITARY_TIME_DATE_FORMAT);
			s = sdf.format(cal.getTime());
		}
		return s;
	}
	
	public String getLastUpdated(boolean militaryTime) {
		Calendar cal = Calendar.getInstance();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		long timeVal = prefs.getLong(getString(R.string.last_updated_key), 0);
		String s;
		if(timeVal == 0) {
			s = "Not set";
		} else {
			cal.setTimeInMillis(timeVal);
			SimpleDateFormat sdf = new SimpleDateFormat((militaryTime ? MILITARY_TIME_DATE_FORMAT : PRETTY_TIME_FORMAT));
			s = sdf.format(cal.getTime());
		}
		return s;
	}
	
	/**
	 * Shows the watchdog run time as written by other code; 0 or missing gives "Not set".
	 */
	public String getLastWatchdogRun() {
		Calendar cal = Calendar.getInstance();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		long timeVal = prefs.getLong(getString(R.string.last_watchdog_run_key), 0);
		String s;
		if(timeVal == 0) {
			s = "Not set";
		} else {
			cal.setTimeInMillis(timeVal);
			SimpleDateFormat sdf = new SimpleDateFormat(MILITARY_TIME_DATE_FORMAT);
			s = sdf.format(cal.getTime());
		}
		return s;
	}
	
	public String getLastWatchdogReset() {
		Calendar cal = Calendar.getInstance();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		long timeVal = prefs.getLong(getString(R.string.last_watchdog_reset_key), 0);
		String s;
		if(timeVal == 0) {
			// This getter alone reports an unset value as "Never" rather than "Not set".
			s = "Never";
		} else {
			cal.setTimeInMillis(timeVal);
			SimpleDateFormat sdf = new SimpleDateFormat(MILITARY_TIME_DATE_FORMAT);
			s = sdf.format(cal.getTime());
		}
		return s;
	}
	
	public String getLastNetworkError() {
		Calendar cal = Calendar.getInstance();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		long timeVal = prefs.getLong(getString(R.string.last_network_error_key), 0);
		String s;
		if(timeVal == 0) {
			s = "Not set";
		} else {
			cal.setTimeInMillis(timeVal);
			SimpleDateFormat sdf = new SimpleDateFormat(MILITARY_TIME_DATE_FORMAT);
			s = sdf.format(cal.getTime());
		}
		return s;
	}	
	
	/**
	 * Formats the last wake-up setup time the same way as the other 24-hour getters.
	 */
	public String getLastWakeUpSet() {
		Calendar cal = Calendar.getInstance();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		long timeVal = prefs.getLong(getString(R.string.last_wakeup_set_key), 0);
		String s;
		if(timeVal == 0) {
			s = "Not set";
		} else {
			cal.setTimeInMillis(timeVal);
			SimpleDateFormat sdf = new SimpleDateFormat(MILITARY_TIME_DATE_FORMAT);
			s = sdf.format(cal.getTime());
		}
		return s;		
	}
	
	/**
	 * Returns a Calendar rather than text; with the key unset it holds the epoch, which onCreate's
	 * seeding normally prevents.
	 */
	public Calendar getLastCheckedTime() {
		Calendar cal = Calendar.getInstance();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		long timeVal = prefs.getLong(getString(R.string.last_checked_key), 0);
		cal.setTimeInMillis(timeVal);
		return cal;
	}
	
	
	/**
	 * Setter for an in-memory flag that is lost when the process ends.
	 */
	public void setChangedLocations(boolean changedLocations) {
		this.changedLocations = changedLocations;
	}
	
	public boolean isChangedLocations() {
		return changedLocations;
	}
	
	/**
	 * Another in-memory flag; it does not survive a process restart.
	 */
	public void setLocationAddShown(boolean locationAddShown) {
		this.locationAddShown = locationAddShown;
	}
	
	public boolean isLocationAddShown() {
		return locationAddShown;
	}
	
	/**
	 * Builds the report in a fixed order: edition, SDK level, alert service, network state,
	 * timestamps, poll intervals, network messages, then the sections chosen by the local flags
	 * below.
	 */
	public String getDebugInfo() {

		// A private adapter is opened for the whole report and closed just before the return.
		AlertDbAdapter db = new AlertDbAdapter(this);
		db.open();
		StringBuffer strBuf = new StringBuffer();
		
		// The beta check comes first because isProVersion is also true for beta packages.
		if(isBetaVersion(getApplicationContext())) {
			strBuf.append("Pro Weather Alert BETA");
		} else if(isProVersion(getApplicationContext())) {
			strBuf.append("Pro Weather Alert");
		} else {
			strBuf.append("Simple Weather Alert");
		}
		
		// Build.VERSION.SDK is the platform API level as a string.
		strBuf.append("Android version: " + Build.VERSION.SDK + "\n");
		
		// Builds a new manager on the application context just to ask whether a wake-up is
		// currently set.
		WakeUpManager wakeUpMgr = new WakeUpManager(getApplicationContext());
		
		if(wakeUpMgr.isWakeUpSet())
			strBuf.append("Alert Service: Enabled\n");
		else
			strBuf.append("Alert Service: Disabled\n");		
		
		// The network state is appended without a newline so the "(Ignored)" marker can follow on
		// the same line.
		if(ConnectivityTools.isNetworkAvailable(this)) {
			strBuf.append("Network: Up");
		} else {
			strBuf.append("Network: Down");
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Marks the network state as ignored when the user has told the app to disregard it; the
		// newline after it closes the line in both cases.
		if(prefs.getBoolean(
				getString(R.string.ignore_network_state_key),
				false
		)) {
			strBuf.append(" (Ignored)");
		}

		strBuf.append("\n");
		
		// Sections included in the report
		boolean troubleIncorrectAlerts = false;
		boolean troubleRepeatingAlerts = false;
		boolean troubleNotifications = false;
		boolean troubleExcludedAlerts = false;
		boolean troubleLocationTracking = false; // all GPS issues
		boolean other = false;
		boolean troubleNetworking = true;
		
		if(troubleIncorrectAlerts || other) { 

			Cursor cursor = db.getDebugEntriesWhere("type LIKE 'Timer %'", true);
			if(cursor.moveToFirst()) {
				String msg = null;
				int count = 0;
				while (!cursor.isAfterLast() && count < 3) { // limit data to 3
					msg = cursor.getString(cursor.getColumnIndex("date_occured"))
						+ ": [" 
						+ cursor.getString(cursor.getColumnIndex("type"))
						+ "] "
						+ cursor.getString(cursor.getColumnIndex("message"));
					
					strBuf.append("Event " + (++count) + " " + msg + "\n");
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		
		// The current time uses the 12-hour pattern, while the stored timestamps below come out in
		// 24-hour form.
		strBuf.append("Current time: " + getPrettyTime(System.currentTimeMillis())+ "\n");
		strBuf.append("Last attempted: " + getLastAttempted() +"\n");
		strBuf.append("Last Checked: " + getLastChecked(true) + "\n");
		strBuf.append("Last Updated: " + getLastUpdated(true) + "\n");
		strBuf.append("Last no connection: " + getLastNetworkError() + "\n");
		// Shown as stored, falling back to 2 and 5 when the keys are absent; getInt expects these
		// keys to hold ints.
		strBuf.append("Alert poll interval: " + prefs.getInt(
				getString(R.string.pref_polling_time_when_alerts_key), 2 )+ "\n");
		strBuf.append("No alert poll interval: " + prefs.getInt(
				getString(R.string.pref_polling_time_when_no_alerts_key), 5) + "\n");
		
		// Lists logged network debug messages, reporting the total number of matches but printing
		// at most 15.
		if(troubleNetworking) {
			strBuf.append("===== Network Messages ======\n");
			Cursor cursor = db.getDebugEntriesWhere("type LIKE 'Network'", true);
			// getCount is the total number of matching rows, so the count can be larger than the
			// number of lines printed below.
			strBuf.append("There are " + cursor.getCount() + " messages.\n");
			if(cursor.moveToFirst()) {

				String msg = null;
				int count = 0;
				// Each line reads "date: [type] message"; the loop ends at 15 lines or at the end
				// of the cursor, whichever comes first.
				while (!cursor.isAfterLast() && count < 15) { // LIMIT 15

					msg = cursor.getString(cursor.getColumnIndex("date_occured"))
						+ ": [" 
						+ cursor.getString(cursor.getColumnIndex("type"))
						+ "] "
						+ cursor.getString(cursor.getColumnIndex("message"));
							
					strBuf.append(msg + "\n");
					count++;
					cursor.moveToNext();
				}
			}
			
			// The cursor is closed whether or not it had rows.
			cursor.close();
		}
		
		// Blank line that separates the network section from any sections that follow.
		strBuf.append("\n");
		
		if(troubleIncorrectAlerts || other) {
			strBuf.append("Number locations in db: " + db.getNumLocations() + "\n");
			strBuf.append("Number enabled locations in db: " + db.getNumLocations("location_enabled = 1") + "\n");
			strBuf.append("Number alerts in db: " + db.getNumAlerts() + "\n");
			strBuf.append("Number of alerts last shown in list: " + prefs.getString(getString(R.string.last_num_alerts_shown_key), "Not set") + "\n");
			
			Cursor fipsCursor = db.getAllFips();
			
			strBuf.append("Number of FIPS: " + fipsCursor.getCount() + "  [");
			
			if(fipsCursor.moveToFirst()) {
				while (!fipsCursor.isAfterLast()) {
					strBuf.append(fipsCursor.getString(fipsCursor.getColumnIndex("county_fips")) + "   ");
					fipsCursor.moveToNext();

				}
			}
			fipsCursor.close();
			strBuf.append("]\n");
			
			fipsCursor = db.getAllEnabledFips();
			
		
			if(fipsCursor.moveToFirst()) {
				while (!fipsCursor.isAfterLast()) {
					String fips = fipsCursor.getString(fipsCursor.getColumnIndex("county_fips"));
					String url;
									
					if(fips.equalsIgnoreCase("TST069")) {
						url = getString(R.string.url_rotating_test);
					} else {
						url = getString(R.string.url_base) + fips;
					}
					
					strBuf.append(":" + url + "\n");
					fipsCursor.moveToNext();

				}
			}
			fipsCursor.close();	
			
		}
		
		if(troubleNotifications) {
			// show the notification volumes
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int notificationVolumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			int ringerMode = audioManager.getRingerMode();
			
			strBuf.append("Notif Vol: " + notificationVolumeLevel + "\n");
			
			strBuf.append("Ringer Mode: ");
			
			switch (ringerMode) {
			case  AudioManager.RINGER_MODE_NORMAL: strBuf.append("Normal"); break;
			case AudioManager.RINGER_MODE_SILENT: strBuf.append("Silent"); break;
			case AudioManager.RINGER_MODE_VIBRATE: strBuf.append("Vibrate"); break;
			default: strBuf.append("Unknown"); break;
			}
			strBuf.append("\n\n");
		}
		
		if(troubleRepeatingAlerts || troubleExcludedAlerts || troubleNotifications) {
			// insert something about the repeatedAlerts
			strBuf.append("[Alerts]\n");
			Cursor cursor = db.getDebugEntriesWhere("type LIKE 'Alerts'", true);
			if(cursor.moveToFirst()) {
				String msg = null;
				int count = 0;
				while (!cursor.isAfterLast() && count < 5) { // LIMIT 5
					msg = cursor.getString(cursor.getColumnIndex("date_occured"))
						+ ": [" 
						+ cursor.getString(cursor.getColumnIndex("tag"))
						+ "] "
						+ cursor.getString(cursor.getColumnIndex("message"));
					
					strBuf.append(msg + "\n");
					count++;
					cursor.moveToNext();
				}
			}  else {
				strBuf.append("No database entries.\n");
			}	
			cursor.close();
			strBuf.append("\n");
		}
		
		if(troubleRepeatingAlerts || troubleExcludedAlerts || troubleNotifications) {
			strBuf.append("[Notifications]\n");
			Cursor cursor = db.getDebugEntriesWhere("type LIKE 'Notification'", true);
			if(cursor.moveToFirst()) {
				String msg = null;
				int count = 0;
				while (!cursor.isAfterLast() && count < 8) { // LIMIT 8
					msg = cursor.getString(cursor.getColumnIndex("date_occured"))
						+ ": [" 
						+ cursor.getString(cursor.getColumnIndex("tag"))
						+ "] "
						+ cursor.getString(cursor.getColumnIndex("message"));
					
					strBuf.append(msg + "\n");
					count++;
					cursor.moveToNext();
				}
			} else {
				strBuf.append("No database entries.\n");
			}	
			cursor.close();
			strBuf.append("\n");
		}
		
		// Recent entries from tracking code
		if(troubleLocationTracking) {
			strBuf.append("[Tracking/GPS]\n");
			Cursor cursor = db.getDebugEntriesWhere("type LIKE 'Tracking'", true);
			if(cursor.moveToFirst()) {
				String msg = null;
				int count = 0;
				while (!cursor.isAfterLast() && count < 15) { // LIMIT 15
					msg = cursor.getString(cursor.getColumnIndex("date_occured"))
						+ ": [" 
						+ cursor.getString(cursor.getColumnIndex("tag"))
						+ "] "
						+ cursor.getString(cursor.getColumnIndex("message"));
					
					strBuf.append(msg + "\n");
					count++;
					cursor.moveToNext();
				}
			}  else {
				strBuf.append("No database entries.\n");
			}	
			cursor.close();
			strBuf.append("\n");
		}
		
		if(troubleLocationTracking) {
			
			// show enabled providers
			String providers = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);	
			
			strBuf.append("Providers: " + providers + "\n");
			
			strBuf.append("Tracking enabled: "
					+ prefs.getBoolean(getString(R.string.location_tracking_enabled_key), false)
					+ "\n");
			
			strBuf.append("Last Started: "
					+ getPrettyTime(prefs.getLong("last_tracking_start_time_key", 0))
					+ "\n\n");
		}
		
		
		if(troubleRepeatingAlerts || troubleNotifications) {
			
			strBuf.append("Remind Me: " + prefs.getBoolean(getString(R.string.pref_notification_reminder_key), false) + "\n");
			strBuf.append("E Rep: " + 
					prefs.getString("pref_emergency_notification_repeat_alerts_key", "Not set") + "\n");
			
			if(GlobalApplication.isProVersion(getApplicationContext())) {
				strBuf.append("U Rep: " + 
						prefs.getString("pref_urgent_notification_repeat_alerts_key", "Not set") + "\n");
			}
			
			strBuf.append("D Rep: " + 
					prefs.getString("pref_default_notification_repeat_alerts_key", "Not set") + "\n");
		}
		
		if(troubleExcludedAlerts || troubleNotifications) {
			strBuf.append("Exc List: " + prefs.getString(getString(R.string.pref_notification_exclude_events_key), "None set") + "\n");	
		}
		
		// use blank line as a spacer
		strBuf.append("\n");
		
		if(troubleRepeatingAlerts) {
			if(!GlobalApplication.isProVersion(getApplicationContext())) {
				strBuf.append("Last bad:\n");
				strBuf.append(lastBadAtom + "\n\n");
				strBuf.append("Last good:\n");
				strBuf.append(lastGoodAtom + "\n\n");
			}
		}
		
		if(troubleNotifications) {
			strBuf.append("Master Enable: " + prefs.getBoolean(getString(R.string.pref_notification_status_enable_key), true) + "\n");
			strBuf.append("Notify in List: " + prefs.getBoolean( getString(R.string.pref_notification_always_key), true) + "\n");
	
			strBuf.append("E_Enabled: " + prefs.getBoolean(getString(R.string.pref_emergency_notification_enable_key), true) + "\n");
			strBuf.append("E_Actions: " + prefs.getString("emergency_level_notification", "BellInsistentLightsVibrate(d)") + "\n");
			strBuf.append("E_Severity: " + prefs.getString("emergency_general_filter", "Extreme(d)") + "\n");
			strBuf.append("E_Override: " + prefs.getBoolean( getString(R.string.pref_emergency_notification_silence_override_key), true ) + "\n");
			strBuf.append("E_Quiet: " + prefs.getString( "pref_emergency_notification_quiet_hours_key", "not set(d)") + "\n");
			strBuf.append("E_Events: " + prefs.getString("emergency_level_events", "not set(d)") + "\n");
			
			if(isProVersion(getApplicationContext())) {
				strBuf.append("U_Enabled: " + prefs.getBoolean(getString(R.string.pref_urgent_notification_enable_key), true) + "\n");
				strBuf.append("U_Actions: " + prefs.getString("urgent_level_notification", "BellLightsVibrate(d)") + "\n");
				strBuf.append("U_Severity: " + prefs.getString("urgent_general_filter", "Severe(d)") + "\n");
				strBuf.append("U_Override: " + prefs.getBoolean(getString(R.string.pref_urgent_notification_silence_override_key), false ) + "\n");
				strBuf.append("U_Quiet: " + prefs.getString( "pref_urgent_notification_quiet_hours_key", "not set(d)") + "\n");
				strBuf.append("U_Events: " + prefs.getString("urgent_level_events", "not set(d)") + "\n");
			}
			
			strBuf.append("D_Enabled: " + prefs.getBoolean(getString(R.string.pref_default_notification_enable_key), true) + "\n");
			strBuf.append("D_Actions: " + prefs.getString("default_level_notification", "not set(d)") + "\n");
			strBuf.append("D_Override: " + prefs.getBoolean(getString(R.string.pref_default_notification_silence_override_key), false ) + "\n");

			strBuf.append("D_Quiet: " + prefs.getString( "pref_default_notification_quiet_hours_key", "not set(d)") + "\n");
		}
		
		
		
		// The database is closed only after every section has been read, because several sections
		// query it.
		db.close();
		
		// The buffer is turned into one String, with sections separated by the newlines added
		// above.
		return strBuf.toString();
	}

	
	/**
	 * Formats with the 12-hour pattern in the device's default time zone.
	 */
	private String getPrettyTime(long currentTimeMillis) {
		
		SimpleDateFormat sdf = new SimpleDateFormat(PRETTY_TIME_FORMAT);
		// DateFormat.format(Object) accepts a Number as epoch milliseconds, so the long is boxed
		// and formatted directly without building a Date.
		return sdf.format(currentTimeMillis);
	}

	/**
	 * Setter for the viewingList flag; like the other UI flags, it is kept only in memory.
	 */
	public void setViewingList(boolean viewingList) {
		this.viewingList = viewingList;
	}

	public boolean isViewingList() {
		return viewingList;
	}
	
	/**
	 * Reads the running package's own version name through the package manager; if the lookup
	 * throws NameNotFoundException, null is returned.
	 */
	public static String getVersionName(Context context) {
		String versionName = null;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException nnfe) {
			// do nothing and swallow the error for now
		}
		// Callers must handle null when the lookup failed.
		return versionName;
	} 
	
	/**
	 * Same lookup as getVersionName, but returns the integer version code.
	 */
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException nnfe) {
			// do nothing and swallow the error for now
		}
		// Returns 0 when the package lookup failed, so 0 means the version is unknown.
		return versionCode;
	} 


}
