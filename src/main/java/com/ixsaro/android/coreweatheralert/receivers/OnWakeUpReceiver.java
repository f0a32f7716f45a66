/*
 * Turns each wake-up broadcast into a start of AlertService, calling
 * WakeLockIntentService.acquireStaticLock first and passing on none of the incoming action or
 * extras.
 */
package com.ixsaro.android.coreweatheralert.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixsaro.android.coreweatheralert.services.AlertService;
import com.ixsaro.android.coreweatheralert.services.WakeLockIntentService;

public class OnWakeUpReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		WakeLockIntentService.acquireStaticLock(context);
		Intent serviceIntent = 
			new Intent(context, AlertService.class);
		context.startService(serviceIntent);
	}
}
