package com.ixsaro.android.coreweatheralert;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Gives the fix receiver a single callback on the first recent location, then keeps
 * currentLocation up to date for later polling.
 */
public class LocationUpdatesListener implements LocationListener {

    private LocationFixInterface fixReceiver;
    private Location currentLocation = null;
    /**
     * Ten minutes in milliseconds: 1000 * 60 * 10 = 600000.
     */
    public static final long TEN_MINUTES = 1000 * 60 * 10;
    private boolean done = false;


    public LocationUpdatesListener(LocationFixInterface fixReceiver) {
        super();
        this.fixReceiver = fixReceiver;
        this.done = false;
    }

    public boolean hasLocation() {
        return currentLocation != null;
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        if (newLocation != null) {
            String message = "Location received (" + newLocation.getProvider() + "):";
            if (newLocation.hasAccuracy())
                message += "  Accuracy: " + newLocation.getAccuracy();
            message += "  Lat: " + newLocation.getLatitude() + "  Lon: " + newLocation.getLongitude();

            // If the incoming location is only a few minutes old, then we're good.  Receive EVERY location
            // that looks like it's telling the truth.  Detect this by setting the done variable.
            // There is no reason to continue to update the location after the first location has been
            // found.
            if (System.currentTimeMillis() - newLocation.getTime() < TEN_MINUTES) {
                // Every recent fix replaces the current one, even after the callback has fired, so
                // getCurrentLocation reflects the latest fresh reading.
                currentLocation = newLocation;
                // Guards the callback so it fires only once per listener instance; nothing in this
                // class resets done.
                if (!done) {
                    done = true;
                    fixReceiver.onLocationFixReceived(currentLocation);
                }
            }
            else {
                // Stale fixes never trigger the callback; they are kept only when they are newer
                // than what is already held.
                if ((currentLocation == null) || (newLocation.getTime() > currentLocation.getTime())) {
                    currentLocation = newLocation;
                }
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // This method does not need to do anything.
    }

    @Override
    public void onProviderEnabled(String provider) {
        // This method does not need to do anything.
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // This method does not need to do anything.
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }


    public LocationFixInterface getFixReceiver() {
        return fixReceiver;
    }

    public void setFixReceiver(LocationFixInterface fixReceiver) {
        this.fixReceiver = fixReceiver;
    }

}
