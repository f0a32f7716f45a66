/*
 * Schedules and cancels AlarmManager broadcasts for three receivers: a repeating alert poll to
 * OnWakeUpReceiver, a repeating watchdog to WatchdogReceiver, and both a repeating
 * location-tracking alarm and a one-shot GPS timeout to LocationTrackingReceiver. Each alarm is
 * identified by a PendingIntent built from its receiver class with request code 0. The "is set"
 * checks probe for that PendingIntent with FLAG_NO_CREATE, and set and cancel rebuild the matching
 * one. The alert poll interval comes from getNextAlarmIntervalMinutes, which picks minutes from
 * preferences based on alert counts in the database. Start times and intervals are recorded in the
 * default SharedPreferences.
 */
package com.ixsaro.android.coreweatheralert;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.ixsaro.android.coreweatheralert.activities.LocationTrackingControlActivity;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;
import com.ixsaro.android.coreweatheralert.receivers.LocationTrackingReceiver;
import com.ixsaro.android.coreweatheralert.receivers.OnWakeUpReceiver;
import com.ixsaro.android.coreweatheralert.receivers.WatchdogReceiver;

import java.util.Calendar;

public class WakeUpManager {
	/**
	 * Five minutes in milliseconds, 5 * 60 * 1000 = 300000; used when the watchdog preference is
	 * absent.
	 */
	public static final long DEFAULT_WATCHDOG_INTERVAL = 5 * 60 * 1000;
	
	/**
	 * Minute fallbacks read by getNextAlarmIntervalMinutes when the polling preferences have no
	 * stored value.
	 */
	public static final int DEFAULT_ALARM_ALERTS_MIN = 2;
	public static final int DEFAULT_ALARM_NO_ALERTS_MIN = 5;
	
	private SharedPreferences prefs;
	private Context context;
	
	public WakeUpManager(Context ctx) {
		// The application context lives as long as the process, so keeping it does not tie this
		// manager to an activity's lifetime.
		context = ctx.getApplicationContext(); //use the application context
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	// True if a pending intent is already set
	public boolean isWakeUpSet() {
        Intent alarmIntent = new Intent(context, OnWakeUpReceiver.class);
        // FLAG_NO_CREATE returns null instead of creating one, so this reports whether a matching
        // PendingIntent exists. Extras are ignored when matching, so any such intent to
        // OnWakeUpReceiver with code 0 counts.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        return (pIntent != null);
	}

	public boolean isWatchdogWakeUpSet() {
        Intent i = new Intent(context, WatchdogReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_NO_CREATE);
        return (pIntent != null);
	}

	public void cancelAlertTimer() {
        AlarmManager mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, OnWakeUpReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        mAlarmManager.cancel(pIntent);
        // Cancelling the PendingIntent itself, not only the alarm, makes the FLAG_NO_CREATE probe
        // in isWakeUpSet return null afterwards.
        pIntent.cancel();
	}
	
	
	/**
	 * Replaces any existing poll alarm, whatever its interval, and records the first trigger time
	 * and interval. Example: interval 120000 and startFromNow 0 fire now and then every 2 minutes.
	 */
	private void setRecurringFromNow(long alarmInterval, long startFromNow) {
        AlarmManager mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, OnWakeUpReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        mAlarmManager.cancel(pIntent);
        pIntent.cancel();
        // A fresh PendingIntent is required because the previous one was just cancelled.
        pIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        long timeToStart = System.currentTimeMillis() + startFromNow;
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, timeToStart, alarmInterval, pIntent);

        SharedPreferences.Editor ed = prefs.edit();
    	ed.putLong(context.getString(R.string.wakeup_time_set_key), timeToStart);
    	ed.putLong(context.getString(R.string.wakeup_interval_set_key), alarmInterval);
    	ed.commit();
	}
	
	private void setRecurringWatchdogFromNow(long millisecFromNow) {
        AlarmManager mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, WatchdogReceiver.class);
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, i, 0);
        mAlarmManager.cancel(pIntent);
        pIntent.cancel();

		Calendar timeToStart = Calendar.getInstance();
		// With the default 300000 ms, the first trigger lands 300000 + 45000 ms = 5 min 45 s from
		// now, then repeats every 5 minutes.
		timeToStart.add(Calendar.MILLISECOND, (int)millisecFromNow);
		
		pIntent = PendingIntent.getBroadcast(context, 0, i, 0);
		// First trigger is one interval plus an extra 45 seconds from now.
		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, timeToStart.getTimeInMillis()+45*1000, millisecFromNow, pIntent); 
	}
	
	public void setWatchdogTimer() {
    	// Skipping when a watchdog already exists keeps repeated calls from restarting its
    	// schedule.
    	if (!isWatchdogWakeUpSet()) {
    		long watchdogTime = prefs.getLong(context.getString(R.string.wakeup_watchdog_key), WakeUpManager.DEFAULT_WATCHDOG_INTERVAL);
    		setRecurringWatchdogFromNow(watchdogTime);
    	}
    }

	//Will not schedule another alarm for an already-planned pattern. 
    public void setAlertTimer(boolean startNow) {
    	// The restart time and chosen minutes are written even when an alarm already exists.
    	// Example: prefTime 2 gives 120000 ms; startNow fires at once, otherwise after 2 minutes.
    	int prefTime = getNextAlarmIntervalMinutes(context.getApplicationContext());
    	long alarmInterval  = prefTime * 60 * 1000;
    	long startFromNow = alarmInterval;
    	
    	if (startNow) {
    		startFromNow = 0;
    	}
    	
    	SharedPreferences.Editor ed = prefs.edit();
    	ed.putLong(context.getString(R.string.last_alert_timer_restart_key), System.currentTimeMillis());
    	ed.putInt(context.getString(R.string.last_wakeup_minutes_value_set_key), prefTime);
    	ed.commit();
    	
    	// An existing alarm keeps its old interval here; changeAlertTimer is the path that
    	// replaces it.
    	if (!isWakeUpSet()) { //if one isn't already set
    		setRecurringFromNow(alarmInterval, startFromNow);
    	}
    }
    
    public void setAlertTimerWithDelay(long delay) {
    	// Same as setAlertTimer, except the first trigger comes after the caller's delay in
    	// milliseconds.
    	int prefTime = getNextAlarmIntervalMinutes(context.getApplicationContext());
    	long alarmInterval  = prefTime * 60 * 1000;
    	
    	SharedPreferences.Editor ed = prefs.edit();
    	ed.putLong(context.getString(R.string.last_alert_timer_restart_key), System.currentTimeMillis());
    	ed.putInt(context.getString(R.string.last_wakeup_minutes_value_set_key), prefTime);
    	ed.commit();
    	
    	if (!isWakeUpSet()) { //if one isn't already set
    		setRecurringFromNow(alarmInterval, delay);
    	}
    }
    
    public void changeAlertTimer(int newMinutesValue) {
    	// Always replaces the alarm, with the first trigger one full interval away. Example: 10
    	// minutes gives 600000 ms. last_alert_timer_restart_key is not updated here.
    	long alarmTime = newMinutesValue * 60 * 1000;
    	setRecurringFromNow(alarmTime, alarmTime);
    	
	    SharedPreferences.Editor edit = prefs.edit();
	    edit.putInt(context.getString(R.string.last_wakeup_minutes_value_set_key), newMinutesValue);
	    edit.commit();
    }
    
    public void startGpsTimeout() {
        AlarmManager mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, LocationTrackingReceiver.class);
        // The action makes this intent differ from the tracking timer's, so the two PendingIntents
        // are separate and cancelling one leaves the other.
        intent.setAction("com.ixsaro.android.GPS_TIMEOUT");
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        //Time right now from boot
		mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 45 * 1000, pIntent);
    }
    
    public void cancelGpsTimeout() {
        AlarmManager mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, LocationTrackingReceiver.class);
        intent.setAction("com.ixsaro.android.GPS_TIMEOUT");
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        mAlarmManager.cancel(pIntent);
        pIntent.cancel();
    }
    
    /**
     * Replaces any tracking alarm with one that fires immediately and then every preferenced
     * number of minutes. Its start time is stored under a literal key, not a resource string.
     */
    public void startLocationTrackingTimer() {
        AlarmManager mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, LocationTrackingReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        mAlarmManager.cancel(pIntent);
        pIntent.cancel();
        
        // The current time is captured before the preference write; it is used as the first
        // trigger time.
        Calendar now = Calendar.getInstance();
        int minutes = prefs.getInt(context.getString(R.string.location_tracking_interval_key), LocationTrackingControlActivity.DEFAULT_TRACKING_INTERVAL);
        
		SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("last_tracking_start_time_key", System.currentTimeMillis());
        ed.commit();

		long interval =  minutes * 60 * 1000;
        pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), interval, pIntent);
    }
    
    public void cancelLocationTrackingTimer() {
        AlarmManager mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, LocationTrackingReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        mAlarmManager.cancel(pIntent);
        pIntent.cancel();
    }
    
	public boolean isLocationTrackingTimerSet() {
        Intent intent = new Intent(context, LocationTrackingReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        return (pIntent != null);
	}

	/**
	 * Static, so callers can compute the interval without an instance. Any non-excluded alert
	 * selects whenAlerts. With event polling on, an emergency (level 2) or else urgent (level 1)
	 * preference overrides it, falling back to whenAlerts. Example: one level-1 alert with the
	 * urgent preference unset returns 2.
	 */
	public static int getNextAlarmIntervalMinutes(Context applicationContext) {
        AlertDbAdapter dbAdapter = new AlertDbAdapter(applicationContext);
		SharedPreferences localPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
    	int whenAlerts = localPrefs.getInt(applicationContext.getString(R.string.pref_polling_time_when_alerts_key), WakeUpManager.DEFAULT_ALARM_ALERTS_MIN);
    	int whenNoAlerts = localPrefs.getInt(applicationContext.getString(R.string.pref_polling_time_when_no_alerts_key), WakeUpManager.DEFAULT_ALARM_NO_ALERTS_MIN);
    	boolean useSpecificPolling = localPrefs.getBoolean("pref_polling_time_use_events_key", false);
    	
    	int nextAlarmTime;
    	
    	if (dbAdapter.getNumAlertsWhere("excluded = 0") > 0) {
    		nextAlarmTime = whenAlerts;
    		if (useSpecificPolling) {

    			// Emergency is checked first, so it wins when both levels are present.
    			if (dbAdapter.getNumAlertsWhere("notif_level = 2 AND excluded = 0") > 0) {
    				nextAlarmTime = localPrefs.getInt("pref_polling_time_when_emergency_alerts_key",
													nextAlarmTime);
    				
    			} else if (dbAdapter.getNumAlertsWhere("notif_level = 1 AND excluded = 0") > 0) {
    				nextAlarmTime = localPrefs.getInt("pref_polling_time_when_urgent_alerts_key",
													nextAlarmTime);
    			}
    		}
    	} else { //There are no alerts
    		// No non-excluded alerts yields the no-alerts interval, default 5 minutes.
    		nextAlarmTime = whenNoAlerts;
    	}
    	return nextAlarmTime;
	}
}
