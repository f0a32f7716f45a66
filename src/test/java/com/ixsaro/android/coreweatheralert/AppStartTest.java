/*
 * Robolectric tests of app start-up. One checks the defaults the application object writes. It
 * then launches the launcher activity with one stored location and follows the expiry toast
 * through to the location screens. The other builds a version-1 database by hand and checks that
 * AlertDbAdapter upgrades it and keeps its locations.
 */
package com.ixsaro.android.coreweatheralert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.ixsaro.android.coreweatheralert.activities.AlertsListActivity;
import com.ixsaro.android.coreweatheralert.activities.LocationAddLookupActivity;
import com.ixsaro.android.coreweatheralert.activities.LocationSelectionActivity;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;

/** The launcher start through GlobalApplication, behind the beta expiry. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartWritesDefaultsExpiresBetaAndOpensLocationScreens() {
        // Robolectric creates the manifest's application class before each test, so its start-up
        // work has already run at this point.
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof GlobalApplication);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only checks that a restart time was recorded, not its value.
        assertTrue(prefs.getLong(context.getString(R.string.last_alert_timer_restart_key), 0) > 0);
        assertEquals("Nothing", prefs.getString("pref_default_notification_repeat_alerts_key", null));

        AlertDbAdapter db = new AlertDbAdapter(context);
        db.open();
        db.createLocation("Home", "Allegheny County", "PAC003", "Pittsburgh", "PA", "15212");
        db.close();

        // Resolving the launch intent through the package manager checks the manifest's launcher
        // entry, not just the class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(AlertsListActivity.class.getName(), launch.getComponent().getClassName());
        AlertsListActivity list = Robolectric.buildActivity(AlertsListActivity.class, launch).setup().get();

        // The expiry toast appears, yet the list still sets its empty text and last-checked text.
        assertEquals("This BETA-version app has expired.  Please stop using it.", ShadowToast.getTextOfLatestToast());
        assertEquals(context.getString(R.string.noAlerts_no_locations),
                ((TextView) list.findViewById(android.R.id.empty)).getText().toString());
        assertTrue(((TextView) list.findViewById(R.id.last_checked)).getText().length() > 0);
        // After start-up the list starts the location selection screen. That screen, once set up,
        // starts the lookup screen.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(LocationSelectionActivity.class.getName(), next.getComponent().getClassName());

        LocationSelectionActivity selection = Robolectric.buildActivity(LocationSelectionActivity.class, next).setup().get();
        assertEquals(LocationAddLookupActivity.class.getName(),
                shadowOf(selection).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anOlderInstallsDatabaseIsUpgradedWithItsLocations() {
        Context context = RuntimeEnvironment.getApplication();
        // Deleted first so openOrCreateDatabase makes a fresh file named "data", which is the file
        // the adapter opens below.
        context.deleteDatabase("data");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("data"), null);
        old.execSQL("create table alerts (_id integer primary key autoincrement, county_fips text not null)");
        old.execSQL("create table locations (_id integer primary key autoincrement, city text, state text not null,"
                + " zip text not null, county text, location_name text not null, county_fips text not null)");
        // Home has the upper-case county "ST. LOUIS" and Work has a null county. Both must still
        // be present after the upgrade.
        old.execSQL("insert into locations (state, zip, county, location_name, county_fips) values"
                + " ('MO', '63101', 'ST. LOUIS', 'Home', 'MOC189'), ('PA', '15212', null, 'Work', 'PAC003')");
        // Setting user_version to 1 marks the file as the old schema, so opening it through the
        // adapter upgrades it instead of creating it.
        old.setVersion(1);
        old.close();

        AlertDbAdapter db = new AlertDbAdapter(context).open();
        // Both old rows count under WHERE_LOCATIONS_ENABLED after the upgrade.
        assertEquals(2, db.getNumLocations(AlertDbAdapter.WHERE_LOCATIONS_ENABLED));
        Cursor home = db.getLocation(1);
        home.moveToFirst();
        // "ST. LOUIS" comes back as "St. Louis County": the name is rewritten in mixed case with "
        // County" appended.
        assertEquals("St. Louis County", home.getString(home.getColumnIndex("county")));
        home.close();
        // The GPS debug table exists after the upgrade and starts empty.
        Cursor gpsDebug = db.getGpsDebugEntries(null, null, null);
        assertEquals(0, gpsDebug.getCount());
        gpsDebug.close();
        db.close();
    }
}
