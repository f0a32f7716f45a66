package com.ixsaro.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.ixsaro.android.coreweatheralert.R;

/**
 * Static helpers that read the active network from ConnectivityManager.
 */
public class ConnectivityTools {

    /**
     * This method should be called to determine if the device has network connectivity
     * available to get the weather alert.
     * @return true If there is network connectivity or the user is choosing to ignore
     * the network state, otherwise false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean ignoreNetworkState = prefs.getBoolean(context.getString(R.string.ignore_network_state_key), false);
        
        // The ignore preference overrides a missing or down network, so callers can see true with
        // no network at all. A connecting network already counts as available.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting() || ignoreNetworkState);
    }
    
    /**
     * Builds a readable one-line summary of the active network, for example for debug messages.
     */
    public static String getNetworkDescription(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        
        if (networkInfo != null) {
            return ("Type: " + networkInfo.getTypeName() + "  Available: " + networkInfo.isAvailable() +
                    "  Connected: " + networkInfo.isConnected() + "  ConnectedOrConnecting:  " + networkInfo.isConnectedOrConnecting());
        } else {
            return "No active networks";
        }

    }
}
