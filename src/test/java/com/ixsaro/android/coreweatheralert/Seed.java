/*
 * Test helpers that set up stored state and device conditions on the Robolectric application
 * context. Database helpers each open their own AlertDbAdapter and close it before returning, so
 * they can be called in any order. Network and alarm state go through Robolectric shadows.
 * broadcast drains the main looper so queued receivers have run by the time it returns.
 */
package com.ixsaro.android.coreweatheralert;

import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;

/** Stored state and device conditions for the receiver and widget tests. */
final class Seed {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /**
     * The adapter comes back already open and the caller owns it. Every helper here closes it when
     * done.
     */
    static AlertDbAdapter db() {
        AlertDbAdapter db = new AlertDbAdapter(context());
        db.open();
        return db;
    }

    /** An enabled (or disabled) location for PAC003. */
    static void location(boolean enabled) {
        AlertDbAdapter db = db();
        db.createLocation("Home", "Allegheny County", "PAC003", "Pittsburgh", "PA", "15212");
        db.close();
        // The update that follows has no selection, so it overwrites the enabled flag of every
        // location stored so far, not just the one created here.
        setLocations("location_enabled", enabled ? 1 : 0);
    }

    /** Sets one column of every stored location. */
    static void setLocations(String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        AlertDbAdapter db = db();
        // The null selection is what makes this touch every row rather than one location.
        db.updateLocationsWhere(values, null);
        db.close();
    }

    /** Stores the sample severe thunderstorm warning as an alert of PAC003. */
    static void alert() throws Exception {
        // The path is relative, so the test must run with the project root as its working
        // directory.
        String xml = new String(Files.readAllBytes(Paths.get("stubs/server/data/alerts/pbz-svr-pac003.xml")), "UTF-8");
        AlertDbAdapter db = db();
        db.createAlert("PAC003", new AlertObject("http://localhost:8642/alerts/pbz-svr-pac003.xml", xml), false, false, 1);
        db.close();
    }

    static NetworkInfo network(boolean up) {
        // Builds a Wi-Fi NetworkInfo whose detailed state and coarse state both follow up.
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // When the network is down, the active network is cleared to null rather than set to the
        // disconnected info. Code that checks getActiveNetworkInfo() then sees no network, while
        // the returned info can still be handed to a receiver in an intent.
        shadowOf(cm).setActiveNetworkInfo(up ? info : null);
        return info;
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    static void broadcast(Intent intent) {
        context().sendBroadcast(intent);
        // Idling runs the queued receivers before the helper returns, so the test can assert on
        // their effects right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean hasDebug(String message) {
        AlertDbAdapter db = db();
        // Looks for an exact message match in the debug table. found is true when one or more rows
        // match, and the cursor and adapter are both closed before returning.
        android.database.Cursor c = db.getDebugEntriesWhere("message = '" + message + "'", true);
        boolean found = c.getCount() > 0;
        c.close();
        db.close();
        return found;
    }
}
