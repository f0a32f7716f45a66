package com.ixsaro.android.coreweatheralert.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.WakeUpManager;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;
import com.ixsaro.android.coreweatheralert.services.AlertService;
import com.ixsaro.android.utils.ConnectivityTools;

/**
 * On boot, clears old debug messages and alerts, then restarts the watchdog, the alert timer and,
 * if set, location tracking.
 */
public class OnBootReceiver extends BroadcastReceiver {
	private final String TAG = "CoreWeatherAlert";
	
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs =
    			PreferenceManager.getDefaultSharedPreferences(context);

		AlertDbAdapter dbAdapter = new AlertDbAdapter(context);
		dbAdapter.open();

		// Check for enabled locations
		int numEnabledLocs = 
			dbAdapter.getNumLocations("location_enabled = 1");

		// Clear old debug messages and alerts on boot
		try {
			dbAdapter.deleteAllDebugMessages();
			dbAdapter.deleteAllAlerts();
		} catch(Exception e) {
			
		}

		// Start watchdog
    	WakeUpManager wakeUpMgr = new WakeUpManager(context);
    	// The watchdog is set on every boot, even when no location is enabled.
    	wakeUpMgr.setWatchdogTimer();

    	// If enabled locations exist, add alert timer
    	if(numEnabledLocs > 0) {
    		// Check if network is available. If not, set a last result but don't
    		// start an alert timer. A Network State broadcast should set the
    		// Alert Timer later when it comes back on.
    		if(ConnectivityTools.isNetworkAvailable(context)) {
    			wakeUpMgr.setAlertTimer(true);
    			try {
    				dbAdapter.createDebugMessage("System", "Timer Started", "Phone booted.");
    			} catch(Exception e) {

    			}
    			
    			if(prefs.getBoolean(context.getString(R.string.location_tracking_enabled_key), false)) {
    				wakeUpMgr.startLocationTrackingTimer();
    				try {
            			dbAdapter.createDebugMessage("Tracking", "Tracking Started", "Tracking started by phone boot.");
            		} catch(Exception e) {
    				
    				}
    			}
    		} else {
    			SharedPreferences.Editor editor = prefs.edit();
    			// A network error result is stored without a time; the network broadcast receiver sets the
    			// alert timer later.
    			editor.putInt(context.getString(R.string.last_try_result_key), AlertService.RESULT_NETWORK_ERROR);
    			editor.commit();
    		}
    	}
    	
		dbAdapter.close();
	}
}
