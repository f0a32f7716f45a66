/*
 * Acts as a wake-lock intent service that checks whether the periodic alert timer has stalled, and
 * restarts it if so. doWork first records its own run time. It then measures the time since the
 * last recorded attempt and since the last watchdog restart, and compares both against a window of
 * three alarm intervals. It restarts only when both gaps exceed that window, the network counts as
 * available and at least one location is enabled. A restart cancels and re-arms the timer through
 * WakeUpManager and logs each step to the debug table.
 */
package com.ixsaro.android.coreweatheralert.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixsaro.android.coreweatheralert.GlobalApplication;
import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.WakeUpManager;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;
import com.ixsaro.android.utils.ConnectivityTools;

public class WatchdogService extends WakeLockIntentService {
    
    public WatchdogService() {
        super("WatchdogService");
    }

    @Override
    void doWork(Intent intent) {
        // The run time is stamped before any check, so it is recorded even when the rest of the
        // work fails.
        setWatchdogLastRun();
        AlertDbAdapter db = new AlertDbAdapter(this);
        db.open();
        GlobalApplication application = (GlobalApplication)getApplication();

       try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // Check if it is within spec to set the wakeup timer again
            long lastAttempted =prefs.getLong(getString(R.string.last_attempted_key), 0);
            long currentTime = System.currentTimeMillis();
            long elapsed = currentTime - lastAttempted;
            long lastAlertTimerRestart = prefs.getLong(getString(R.string.last_alert_timer_restart_key), 0);

            int maxWaitTimeInMin = WakeUpManager.getNextAlarmIntervalMinutes(getApplicationContext());
            // This is three alarm intervals in milliseconds, and the 3L forces long arithmetic;
            // with a 15-minute interval the window is 15 × 3 × 60 × 1000 = 2,700,000 ms.
            long maxAllowedElapsed = maxWaitTimeInMin * 3L * 60L * 1000L;
            
            // A missing last-attempted value reads as 0, so elapsed equals the current time and
            // counts as past due.
            boolean pastDue = (elapsed >= maxAllowedElapsed);
            
            boolean networkUp = ConnectivityTools.isNetworkAvailable(getApplicationContext());
            boolean locsEnabled = (db.getNumLocations("location_enabled = 1") > 0);
            // The restart-gap check keeps the watchdog from restarting again within one window of
            // its own previous restart.
            if (pastDue && networkUp && locsEnabled && (currentTime - lastAlertTimerRestart > maxAllowedElapsed)) {
                setWatchdogLastReset();
                WakeUpManager wakeUpMgr = new WakeUpManager(getApplicationContext());
                wakeUpMgr.cancelAlertTimer();
                db.createDebugMessage("System", "Timer Stopped", "Watchdog is restarting timer.");
                String lastPath = prefs.getString(getString(R.string.last_path_key), "None Saved");
                getString(R.string.delimiter_string);
                wakeUpMgr.setAlertTimer(true);
                db.createDebugMessage("System", "Timer Started", "Started by watchdog service.");
           }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // This block also runs after an exception, which is printed and swallowed, so the
            // database is closed and the service stopped on every path.
            if (db != null)
                db.close();
            stopSelf();
        }
    }

    public void setWatchdogLastRun() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(getString(R.string.last_watchdog_run_key), System.currentTimeMillis());
        editor.commit();
    }

    public void setWatchdogLastReset() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(getString(R.string.last_watchdog_reset_key), System.currentTimeMillis());
        editor.commit();
    }

}
