/*
 * Reacts to connectivity broadcasts by deciding whether the device is online, then starting or
 * cancelling the alert timer through WakeUpManager and writing each step as a debug message
 * through AlertDbAdapter. The whole handler runs under a partial wake lock. When the preference to
 * ignore network state is set, it does nothing beyond taking and releasing that lock. When online,
 * it stores the check time and a success result, broadcasts BROADCAST_NETWORK_ACTION, schedules
 * the alert timer from the last attempt time and starts location tracking if it is enabled. When
 * offline, it cancels any alert timer and broadcasts BROADCAST_NO_NETWORK_ACTION.
 */
package com.ixsaro.android.coreweatheralert.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.WakeUpManager;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;
import com.ixsaro.android.coreweatheralert.services.AlertService;

public class NetworkConnectivityReceiver extends BroadcastReceiver {
	private static final String LOCK_NAME_NET_CONN = 
			"com.ixsaro.android.coreweatheralert.lockNameNetConn"; 
	/**
	 * Overwritten on every onReceive call, so it only ever holds the context of the latest
	 * broadcast.
	 */
	Context context;

	@Override
	public void onReceive(Context ctx, Intent intent) {
		this.context = ctx;
		
		PowerManager mgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				LOCK_NAME_NET_CONN);
		// Because the lock is not reference counted, the single release at the end frees it on
		// every path, including the one taken when network state is ignored.
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()); 
		NetworkInfo intentInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		
		if(!prefs.getBoolean(context.getString(R.string.ignore_network_state_key), false)) {
			WakeUpManager wakeUpMgr = new WakeUpManager(context.getApplicationContext());

			AlertDbAdapter dbAdapter = new AlertDbAdapter(context.getApplicationContext());
			// If opening throws, dbAdapter becomes null, and the null checks below then skip debug
			// logging, the enabled-location count and the close.
			try {
				dbAdapter.open();
			} catch (Exception e) {
				dbAdapter = null;
			}

			boolean connected = false;

			String intentInfoStr = "No intent info (NULL)";
			boolean intentSaysYes = false;
			if(intent != null && intentInfo != null) {
				intentInfoStr = 
						"Intent[info: " + intentInfo.getTypeName() + "  State: " +
								intentInfo.getState().name() + "] ";
				if(intentInfo.getState() == NetworkInfo.State.CONNECTED) {
					intentSaysYes = true;
				}
			}
			
			ConnectivityManager connMgr = 
					(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo connMgrNetInfo = connMgr.getActiveNetworkInfo();

			String connMgrNetInfoStr = "No connection manager info (NULL)";
			if(connMgrNetInfo != null) {
				connMgrNetInfoStr = "NetInfo[info: " + connMgrNetInfo.getTypeName() +
						" State: " + connMgrNetInfo.getState().name() +
						"  Conn?: " + connMgrNetInfo.isConnectedOrConnecting() + "]";
			}
			// The active network counts as online when it is connected or still connecting, while
			// the broadcast's extra counts only when it is CONNECTED. Either source saying yes
			// sets connected.
			boolean connMgrSaysYes = false;
			if(connMgrNetInfo != null && connMgrNetInfo.isConnectedOrConnecting()) {
				connMgrSaysYes = true; 
			}

			if(connMgrSaysYes || intentSaysYes) {
				connected = true;
			}
			
			if(dbAdapter != null) {
				dbAdapter.createDebugMessage("Network", "Network Changed", intentInfoStr);
				dbAdapter.createDebugMessage("Network", "Network Changed", connMgrNetInfoStr);
			}
			
			// When the database could not be opened, this stays true, so the alert timer is still
			// scheduled.
			boolean enabledLocations = true;
			if(dbAdapter != null) {
				// Any row matching the location_enabled = 1 selection is enough to keep the alert
				// timer path open.
				if(dbAdapter.getNumLocations("location_enabled = 1") > 0) {
					enabledLocations = true;
				} else {
					enabledLocations = false;
				}
			}

			if(connected) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(context.getString(R.string.last_checked_key), System.currentTimeMillis());
				// A successful result is stored with the check time; the disconnected branch stores a network error.
				editor.putInt(context.getString(R.string.last_try_result_key), AlertService.RESULT_SUCCESSFUL);
				editor.commit();

				Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(AlertService.BROADCAST_NETWORK_ACTION);
		        context.sendBroadcast(broadcastIntent);
				
				if(enabledLocations) {
					// An alert timer that is already set is left alone, so repeated connectivity
					// broadcasts do not reschedule it.
					if(!wakeUpMgr.isWakeUpSet()) {
						int currentAlarmInterval = WakeUpManager.getNextAlarmIntervalMinutes(context.getApplicationContext());
			    		long intervalInMillis = currentAlarmInterval * 60L * 1000L;
			    		
						long lastAttempted = 
								prefs.getLong(context.getString(R.string.last_attempted_key), 0L);
	
						// Example: with a 30 minute interval (1,800,000 ms) and a last attempt at
						// T, the next alarm is T + 1,800,000. If the network returns 10 minutes
						// after T, the timer is delayed by 1,200,000 ms. If it returns 40 minutes
						// after T, the timer fires now.
						long nextAlarmTime = lastAttempted + intervalInMillis;
						long currentTime = System.currentTimeMillis();
	
						if(currentTime >= nextAlarmTime) {
							wakeUpMgr.setAlertTimer(true);
							if(dbAdapter != null) {
								dbAdapter.createDebugMessage("Network", "Network Changed", "Network available (timer now)");
								Log.d("CoreWeatherAlert", "Network available");
							}
						} else {
							wakeUpMgr.setAlertTimerWithDelay(nextAlarmTime - currentTime);
							if(dbAdapter != null) {
								dbAdapter.createDebugMessage("Network", "Timer Started", "Network available (timer delayed)");
							}
						}
					} else {
						if(dbAdapter != null) {
							dbAdapter.createDebugMessage("Network", "Network Changed", "Network available (timer already set)");
							Log.d("CoreWeatherAlert", "Network available.");
						}
					}
				} else {
					dbAdapter.createDebugMessage("Network", "Network Changed", "Network available but no enabled locations.");
				}

				// Tracking is checked separately from the alert timer, so it restarts even when no
				// location is enabled.
				boolean isEnabled = prefs.getBoolean(context.getString(R.string.location_tracking_enabled_key), false);
				boolean isTrackingTimerSet = wakeUpMgr.isLocationTrackingTimerSet();
				if(isEnabled && !isTrackingTimerSet) {
					wakeUpMgr.startLocationTrackingTimer();
					if(dbAdapter != null) {
						dbAdapter.createDebugMessage("Tracking", "Tracking Started", "Tracking started by network return.");
					}
				}
			} else {
				// Cancels the alert timer only if one is set; the error time and network error result are
				// stored only in that case.
				if(wakeUpMgr.isWakeUpSet()) {
					wakeUpMgr.cancelAlertTimer();
					if(dbAdapter != null) {
						dbAdapter.createDebugMessage("Network", "Network Changed", "Network not available, alert timer was cancelled.");
					}
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong(context.getString(R.string.last_network_error_key), System.currentTimeMillis());
					editor.putInt(context.getString(R.string.last_try_result_key), AlertService.RESULT_NETWORK_ERROR);
					editor.commit();
				} else {
					if(dbAdapter != null) {
						dbAdapter.createDebugMessage("Network", "Network Changed", "Network not available, timer was not set anyway.");
					}
				}
				
				// This broadcast is sent whether or not a timer was cancelled.
				Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(AlertService.BROADCAST_NO_NETWORK_ACTION);
		        context.sendBroadcast(broadcastIntent);
			}

			if(dbAdapter != null) {
				dbAdapter.close();
			}
		}
		
		wakeLock.release();
	}
}
