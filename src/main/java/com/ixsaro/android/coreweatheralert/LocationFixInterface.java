package com.ixsaro.android.coreweatheralert;

import android.location.Location;

/**
 * Interface to retrieve location fix data from various classes/asyncTask/etc. that receive location updates
 */
public interface LocationFixInterface {
	
	/**
	 * Called by whatever received a location update, passing that fix.
	 */
	public void onLocationFixReceived(Location location);
	
}
