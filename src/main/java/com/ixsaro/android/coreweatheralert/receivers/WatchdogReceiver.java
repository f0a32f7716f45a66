/*
 * Turns each watchdog broadcast into a start of WatchdogService, calling
 * WakeLockIntentService.acquireStaticLock first. The incoming intent's action and extras are not
 * forwarded.
 */
package com.ixsaro.android.coreweatheralert.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixsaro.android.coreweatheralert.services.WakeLockIntentService;
import com.ixsaro.android.coreweatheralert.services.WatchdogService;

public class WatchdogReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		WakeLockIntentService.acquireStaticLock(context);
		Intent serviceIntent = 
				new Intent(context, WatchdogService.class);
		context.startService(serviceIntent);
	}
}
