/*
 * Runs the add-location screen against a stub weather server that is started fresh for each test.
 * Results are checked in the locations, county_geo and debug tables through the rows helper, and
 * in the dialogs and toasts the screen shows. The tests cover the one-time notice, ZIP, city and
 * county lookups, a lookup that finishes after a rotation, and choosing among several matching
 * counties. They also cover refusal of areas already covered, bad input, and an unreachable
 * server.
 */
package com.ixsaro.android.coreweatheralert.activities;

import static com.ixsaro.android.coreweatheralert.activities.LocationScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RadioButton;

import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.TestServer;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;
import com.ixsaro.android.coreweatheralert.receivers.OnWakeUpReceiver;
import com.ixsaro.android.coreweatheralert.receivers.WatchdogReceiver;

/** Adding a location by ZIP, "City, State" or "County, State" on the add screen. */
@RunWith(RobolectricTestRunner.class)
public class LocationAddTest {

    /**
     * Each server serves its own temporary copy of the data, so a test that appends to places.csv
     * does not affect the others.
     */
    private TestServer server;

    @Before
    public void startServer() throws Exception {
        server = new TestServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private LocationAddLookupActivity open() {
        // Accepting the notice up front keeps its dialog from appearing when the screen opens.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("one_time_agreement_key", true).commit();
        return Robolectric.buildActivity(LocationAddLookupActivity.class).setup().get();
    }

    @Test
    public void zipLookupSavesLocationStartsTimersAndStoresCountyGeo() throws Exception {
        // No agreement is stored here, so the one-time notice is the first dialog shown.
        LocationAddLookupActivity add = Robolectric.buildActivity(LocationAddLookupActivity.class).setup().get();
        assertEquals("One-time Notice", shadowOf(dialog()).getTitle());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("one_time_agreement_key", false));

        lookup(add, "Home", "15222");

        // Dialog 0 is the notice and dialog 1 is the progress dialog, which is dismissed once the
        // lookup has finished.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
        assertFalse(progress.isShowing());
        assertEquals(Arrays.asList("Home|Pittsburgh, PA|Allegheny County|PAC003|42|1"),
                rows("select location_name, city_state, county, county_fips, state_fips, location_enabled from locations"));
        // Adding the first location sets both the wake-up alarm and the watchdog alarm.
        assertTrue(alarmSet(OnWakeUpReceiver.class));
        assertTrue(alarmSet(WatchdogReceiver.class));
        assertEquals(Arrays.asList("Timer Started"), rows("select tag from debug where message like 'A location was added%'"));
        assertEquals(Arrays.asList("003|42|40.4406|-79.9959"),
                rows("select county_fips, state_fips, center_lat, center_lon from county_geo"));
        // A lookup that adds everything finishes the screen.
        assertTrue(add.isFinishing());
    }

    @Test
    public void aLookupRunningWhileTheDeviceTurnsEndsOnTheScreenShown() throws Exception {
        // The paused executor holds the AsyncTask's background work until runAll, so the rotation
        // happens while the lookup is still in flight.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("one_time_agreement_key", true).commit();
        ActivityController<LocationAddLookupActivity> controller = Robolectric.buildActivity(LocationAddLookupActivity.class).setup();
        LocationAddLookupActivity add = controller.get();
        ((EditText) add.findViewById(R.id.et_location_name)).setText("Home");
        ((EditText) add.findViewById(R.id.et_zip_entry)).setText("15222");
        add.findViewById(R.id.btn_zip_lookup).performClick();
        Configuration turned = new Configuration(add.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change recreates the activity, and controller.get() now returns the
        // new instance.
        controller.configurationChange(turned);
        executor.runAll();
        // Idling delivers the task's result to the recreated screen, which saves the location,
        // dismisses the dialog and finishes.
        idle();
        assertEquals(Arrays.asList("Home|PAC003"), rows("select location_name, county_fips from locations"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(controller.get().isFinishing());
        executor.shutdownNow();
    }

    @Test
    public void countyAndFullStateLookupsSaveMixedCaseCountyAndRefuseCoveredArea() throws Exception {
        LocationAddLookupActivity add = open();
        ((RadioButton) add.findViewById(R.id.rad_county_lookup)).setChecked(true);
        lookup(add, "Parish home", "east baton rouge, Louisiana");
        lookup(open(), "Valley", "99654");
        // A city that does not exist adds nothing and shows the spelling message checked below.
        lookup(open(), "Office", "Springfield, west virginia");
        assertEquals(Arrays.asList("Parish home|Baton Rouge|East Baton Rouge Parish|LAC033",
                "Valley|Wasilla|Matanuska-Susitna Borough|AKC170"),
                rows("select location_name, city, county, county_fips from locations order by _id"));
        assertEquals("That location does not exist.  Please check your spelling and try again.  For city names, do not use"
                + " abbreviations or punctuation.", message());

        add = open();
        // Baton Rouge falls in the area already saved as "Parish home", so it is refused. The
        // screen stays open and both tables keep two rows.
        lookup(add, "Again", "Baton Rouge, LA");
        assertEquals("That NWS alert area is already covered by location: Parish home", message());
        assertFalse(add.isFinishing());
        assertEquals(2, rows("select * from locations").size());
        assertEquals(2, rows("select * from county_geo").size());
    }

    @Test
    public void severalMatchesAreChosenFromTheListAndNumbered() throws Exception {
        // Appends two more Kansas City counties to this test's copy of the places file, so a city
        // lookup returns three matches.
        FileWriter places = new FileWriter(server.dataDir + "/places.csv", true);
        places.write("64155,Kansas City,Clay,MO,29,047,39.2756,-94.5480\n64153,Kansas City,Platte,MO,29,165,39.2836,-94.7170\n");
        places.close();
        AlertDbAdapter db = new AlertDbAdapter(context());
        db.open();
        // Stored directly through the adapter, so the Jackson County choice is refused and no
        // county_geo row is written for it.
        db.createLocation("Downtown", "Jackson County", "MOC095", "Kansas City", "MO", "64106");
        db.close();

        LocationAddLookupActivity add = open();
        lookup(add, "KC", "Kansas City, Missouri");
        AlertDialog choice = dialog();
        assertEquals(Arrays.asList("JACKSON", "CLAY", "PLATTE"), Arrays.asList(shadowOf(choice).getItems()));
        for (int i = 0; i < 3; i++) {
            // Checking all three items selects every county before confirming.
            shadowOf(choice).clickOnItem(i);
        }
        click(choice, AlertDialog.BUTTON_POSITIVE);

        // Only the added locations are numbered: KC1 and KC2, with the refused Jackson choice not
        // counted.
        assertEquals(Arrays.asList("Downtown|MOC095", "KC1|MOC047", "KC2|MOC165"),
                rows("select location_name, county_fips from locations order by _id"));
        assertEquals("1 location(s) were not added because those alert areas are already covered by existing locations.  "
                + "2 location(s) were successfully added.", message());
        // When some choices are refused, the screen stays open to show the summary.
        assertFalse(add.isFinishing());
        assertEquals(Arrays.asList("047|29", "165|29"), rows("select county_fips, state_fips from county_geo order by _id"));
    }

    @Test
    public void badEntriesAndNetworkFailureAddNothing() throws Exception {
        LocationAddLookupActivity add = open();
        // A name of only a space counts as empty.
        lookup(add, " ", "15222");
        assertEquals("Please enter a name for this location", ShadowToast.getTextOfLatestToast());
        // A four-digit ZIP, a ZIP+4 and a city with an abbreviation and punctuation are all
        // refused before any lookup starts.
        for (String entry : new String[] {"1522", "15222-1234", "St. Louis, MO"}) {
            lookup(add, "Home", entry);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please enter either a 5 digit ZIP code"));
        }
        // A null backgroundTask confirms no lookup was launched for any of the bad entries.
        assertNull(add.backgroundTask);

        // With the server stopped, the next lookup fails with the connectivity message and adds
        // nothing.
        server.stop();
        lookup(add, "Home", "15222");
        assertEquals("Network connectivity error.  Please make sure the internet is available, and then try again.", message());
        assertFalse(add.isFinishing());
        assertEquals(Collections.emptyList(), rows("select * from locations"));
        // A new server is started so the @After method has a running server to stop.
        server = new TestServer();
    }
}
