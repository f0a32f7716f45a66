/*
 * Relays each broadcast it gets to LocationTrackingService, calling
 * WakeLockIntentService.acquireStaticLock before the service is started.
 */
package com.ixsaro.android.coreweatheralert.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixsaro.android.coreweatheralert.services.LocationTrackingService;
import com.ixsaro.android.coreweatheralert.services.WakeLockIntentService;

public class LocationTrackingReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		WakeLockIntentService.acquireStaticLock(context);

		// A broadcast with no action gives the service a bare start intent, with nothing copied
		// from the incoming intent.
		if(intent.getAction() == null) {
			Intent serviceIntent = 
				new Intent(context, LocationTrackingService.class);
			context.startService(serviceIntent);
		} else {
			// Forward the action and extras to the tracking service
			Intent serviceIntent = 
					new Intent(context, LocationTrackingService.class);
			serviceIntent.setAction(intent.getAction());
			serviceIntent.putExtras(intent);

			context.startService(serviceIntent);
		}	
	}
}
