/*
 * Exercises the phone lookup button on the add-location screen, with the shadow location manager
 * standing in for the device's providers and fixes. Each case sets which providers are on and what
 * last known fix they hold, clicks the button, and follows the screen's dialogs. These are
 * provider statuses, a county choice, a settings prompt, or a progress dialog while a fresh fix is
 * awaited. finishTask waits for the background lookup before the stored location is read back with
 * SQL. A TestServer is started before each test and stopped after it.
 */
package com.ixsaro.android.coreweatheralert.activities;

import static com.ixsaro.android.coreweatheralert.activities.LocationScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.TestServer;

/** Adding a location from the device's position with the "phone lookup" button. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLocationTest {

    private TestServer server;
    private LocationManager lm;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("one_time_agreement_key", true).commit();
        lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a GPS fix timestamped ageMillis before now, so 60000 gives a fix one minute old and
     * 3600000 one an hour old.
     */
    private static Location fix(double lat, double lon, long ageMillis) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis() - ageMillis);
        return l;
    }

    private LocationAddLookupActivity clickPhoneLookup(String name) {
        LocationAddLookupActivity add = Robolectric.buildActivity(LocationAddLookupActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.et_location_name)).setText(name);
        add.findViewById(R.id.btn_phone_lookup).performClick();
        return add;
    }

    /**
     * Appends " green" or " red" by the text colour, and nothing for any other colour, giving for
     * example "ENABLED green".
     */
    private static String status(LocationAddLookupActivity add, int id) {
        TextView tv = (TextView) add.findViewById(id);
        return tv.getText() + (tv.getCurrentTextColor() == Color.GREEN ? " green" : tv.getCurrentTextColor() == Color.RED ? " red" : "");
    }

    @Test
    public void recentFixIsLookedUpAndChosenCountySaved() throws Exception {
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A one-minute-old fix is looked up at once, without waiting for a fresh one.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(40.4406, -79.9959, 60000));

        LocationAddLookupActivity add = clickPhoneLookup("Here");
        assertEquals("ENABLED green", status(add, R.id.txt_gps_status));
        assertEquals("ENABLED green", status(add, R.id.txt_network_loc_status));
        finishTask(add);

        AlertDialog choice = dialog();
        // The lookup offers several counties; only the first three are checked, in order.
        assertEquals(Arrays.asList("ALLEGHENY", "WASHINGTON", "BUTLER"), Arrays.asList(shadowOf(choice).getItems()).subList(0, 3));
        shadowOf(choice).clickOnItem(0);
        click(choice, AlertDialog.BUTTON_POSITIVE);
        // Picking ALLEGHENY and confirming stores the location under the name "Here1" with
        // Allegheny County, PAC003 and state fips 42, and the screen then finishes.
        assertEquals(Arrays.asList("Here1|Allegheny County|PAC003|42"),
                rows("select location_name, county, county_fips, state_fips from locations"));
        assertTrue(add.isFinishing());
    }

    @Test
    public void noProvidersStaleAndFreshFixes() throws Exception {
        // With neither provider enabled, both statuses read DISABLED and a No Providers Enabled
        // dialog appears; its positive button opens the system location settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LocationAddLookupActivity add = clickPhoneLookup("Here");
        assertEquals("DISABLED red", status(add, R.id.txt_gps_status));
        assertEquals("DISABLED red", status(add, R.id.txt_network_loc_status));
        assertEquals("No Providers Enabled", shadowOf(dialog()).getTitle());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(add).getNextStartedActivity().getAction());

        // A fix older than ten minutes: a fresh one is awaited, the old one offered.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With an hour-old fix, a progress dialog offers Use Last Known while one listener waits
        // for a fresh fix. Choosing it looks up the old fix, which saves North in Fairbanks North
        // Star Borough.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(64.8378, -147.7164, 3600000));
        add = clickPhoneLookup("North");
        ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Use Last Known", waiting.getButton(Dialog.BUTTON_NEGATIVE).getText());
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        click(waiting, Dialog.BUTTON_NEGATIVE);
        finishTask(add);
        assertEquals(Arrays.asList("North|Fairbanks North Star Borough|AKC090"),
                rows("select location_name, county, county_fips from locations"));
        assertTrue(add.isFinishing());

        // No fix at all: the first fresh fix is looked up.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        add = clickPhoneLookup("South");
        waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Getting location fix...", shadowOf(waiting).getMessage());
        // With no last known fix, the Use Last Known button is hidden. The first simulated fix
        // removes the listener and is looked up, saving South as the second row.
        assertEquals(View.GONE, waiting.getButton(Dialog.BUTTON_NEGATIVE).getVisibility());
        shadowOf(lm).simulateLocation(fix(58.3019, -134.4197, 0));
        idle();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        finishTask(add);
        assertEquals(Arrays.asList("South|Juneau Borough|AKC110"),
                rows("select location_name, county, county_fips from locations where _id = 2"));

        // A stale fix held by a provider that is off: the fresh fix is asked of the one that is on.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(64.8378, -147.7164, 3600000));
        add = clickPhoneLookup("Here");
        Location fresh = fix(40.4406, -79.9959, 0);
        fresh.setProvider(LocationManager.NETWORK_PROVIDER);
        shadowOf(lm).simulateLocation(fresh);
        idle();
        finishTask(add);
        assertEquals(Arrays.asList("ALLEGHENY", "WASHINGTON", "BUTLER"), Arrays.asList(shadowOf(dialog()).getItems()).subList(0, 3));
    }
}
