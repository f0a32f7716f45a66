/*
 * Drives the locations list screen against a database seeded before each test. Results are checked
 * in three places: the rows and colours shown, the stored locations and alerts read back with SQL,
 * and whether the alarm for OnWakeUpReceiver is scheduled. One test covers deleting with
 * confirmation and the options menu's add item. The other covers renaming a tracking location,
 * disabling and enabling, and the guard on the test location. Context menu items are picked
 * through choose, which also returns the titles offered, so a test can check which items a row
 * gets.
 */
package com.ixsaro.android.coreweatheralert.activities;

import static com.ixsaro.android.coreweatheralert.activities.LocationScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Adapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsaro.android.coreweatheralert.AlertObject;
import com.ixsaro.android.coreweatheralert.LocationObject;
import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.WakeUpManager;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;
import com.ixsaro.android.coreweatheralert.receivers.OnWakeUpReceiver;

/** The locations screen, its list rows, context menu and options menu. */
@RunWith(RobolectricTestRunner.class)
public class LocationSelectionTest {

    /**
     * Row ids returned by createLocation for the seeded locations; only tracker is read back, to
     * query the renamed row.
     */
    private long home, tracker, cabin;

    /**
     * Seeds Home, a tracking location with an empty city in BUTLER county, and Cabin, which is
     * stored disabled. Each of their three county codes then gets one Flood Warning, so tests can
     * see which alerts survive a delete or a disable.
     */
    @Before
    public void storeLocations() {
        AlertDbAdapter db = new AlertDbAdapter(context());
        db.open();
        home = db.createLocation("Home", "Allegheny County", "PAC003", "Pittsburgh", "PA", "15212");
        LocationObject near = new LocationObject();
        near.setName("Tracked");
        near.setCity("");
        near.setState("PA");
        near.setCounty("BUTLER");
        near.setCountyFips("PAC019");
        near.setStateFips("42");
        near.setTracking(true);
        tracker = db.createLocation(near);
        cabin = db.createLocation("Cabin", "Erie County", "PAC049", "Erie", "PA", "16501");
        db.setLocationEnabled(cabin, false);
        for (String fips : new String[] {"PAC003", "PAC019", "PAC049"}) {
            AlertObject alert = new AlertObject(0);
            alert.setEvent("Flood Warning");
            alert.setUrgency("Immediate");
            alert.setSeverity("Severe");
            alert.setTitle("Flood Warning for " + fips);
            alert.setDescription("d");
            alert.setInstruction("i");
            alert.setCapUrl("http://localhost:8642/cap/" + fips);
            alert.setEffective("2030-01-01T00:00:00-05:00");
            alert.setExpires("2030-01-02T00:00:00-05:00");
            db.createAlert(fips, alert, false, false, 0);
        }
        db.close();
        new WakeUpManager(context()).setAlertTimer(false);
    }

    /**
     * Reads a visible row as name, city line and county line, then the city text colour on the row
     * background; text2 holds the name and text1 the city. Seeded Home reads "Home|Pittsburgh,
     * PA|Allegheny County|white on black".
     */
    private static String row(ListView list, int position) {
        View row = list.getChildAt(position);
        TextView city = (TextView) row.findViewById(android.R.id.text1);
        return ((TextView) row.findViewById(android.R.id.text2)).getText() + "|" + city.getText() + "|"
                + ((TextView) row.findViewById(R.id.location_row_county)).getText() + "|" + colour(city.getCurrentTextColor())
                + " on " + colour(((ColorDrawable) row.findViewById(R.id.location_list_row_layout).getBackground()).getColor());
    }

    /**
     * Names the four colours the rows use and falls back to the decimal value for any other, so an
     * unexpected colour still shows in a failed assertion.
     */
    private static String colour(int c) {
        return c == Color.WHITE ? "white" : c == Color.YELLOW ? "yellow" : c == Color.BLACK ? "black" : c == Color.DKGRAY ? "dkgray" : "" + c;
    }

    /** Long-presses the row and picks the context menu item with this title. */
    static List<String> choose(LocationSelectionActivity screen, int position, String title) {
        screen.getListView().getChildAt(position).performLongClick();
        Adapter items = shadowOf(dialog()).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }
        shadowOf(dialog()).clickOnItem(titles.indexOf(title));
        idle();
        return titles;
    }

    @Test
    public void listShowsRowsDeletesWithConfirmAndOpensAddScreen() {
        LocationSelectionActivity screen = Robolectric.buildActivity(LocationSelectionActivity.class).setup().get();
        idle();
        ListView list = screen.getListView();
        assertEquals(3, list.getCount());
        assertEquals("Home|Pittsburgh, PA|Allegheny County|white on black", row(list, 0));
        // The tracking row shows no county line, its city line is built from the county, and its
        // text is yellow; the disabled Cabin row is black text on dark gray.
        assertEquals("Tracked|Butler County, PA||yellow on black", row(list, 1));
        assertEquals("Cabin|Erie, PA|Erie County|black on dkgray", row(list, 2));

        assertEquals(Arrays.asList("Edit Name", "Disable Location", "Delete Location"), choose(screen, 0, "Delete Location"));
        assertEquals("Are you sure?", message());
        // The cursor is taken before confirming, so the test can see that the delete replaced it
        // with a new query and closed the old one.
        Cursor shown = ((CursorAdapter) screen.getListAdapter()).getCursor();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown.isClosed());
        assertEquals(Arrays.asList("Tracked", "Cabin"), rows("select location_name from locations order by _id"));
        // Deleting Home also removed the alert for its county, PAC003; the alarm stays because
        // enabled locations remain.
        assertEquals(Arrays.asList("PAC019", "PAC049"), rows("select county_fips from alerts order by _id"));
        assertEquals(2, screen.getListView().getCount());
        assertTrue(alarmSet(OnWakeUpReceiver.class));

        shadowOf(screen).clickMenuItem(R.id.menu_add_location);
        assertEquals(LocationAddLookupActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void contextMenuRenamesDisablesEnablesAndMakesTrackingPermanent() {
        LocationSelectionActivity screen = Robolectric.buildActivity(LocationSelectionActivity.class).setup().get();
        idle();
        // The tracking row offers only Make Permanent. Its dialog holds an editable name prefilled
        // with the current one, and saving stores the new name and sets location_roving to 0.
        assertEquals(Arrays.asList("Make Permanent"), choose(screen, 1, "Make Permanent"));
        EditText name = (EditText) shadowOf(dialog()).getView();
        assertEquals("Tracked", name.getText().toString());
        name.setText("Butler");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Butler|0"), rows("select location_name, location_roving from locations where _id = " + tracker));

        choose(screen, 0, "Disable Location");
        assertEquals("Location disabled.  Changes will be reflected in next alert update.", ShadowToast.getTextOfLatestToast());
        assertTrue(alarmSet(OnWakeUpReceiver.class));
        // Disabling Home drops the PAC003 alert, while the alarm stays scheduled because Butler is
        // still enabled.
        assertEquals(Arrays.asList("PAC019", "PAC049"), rows("select county_fips from alerts order by _id"));
        choose(screen, 0, "Disable Location");
        // Row 0 now holds Butler. After this pick no location is enabled, so the alarm is
        // cancelled, and only PAC049, the alert of Cabin, which was disabled during setup,
        // remains.
        assertFalse(alarmSet(OnWakeUpReceiver.class));
        assertEquals(Arrays.asList("PAC049"), rows("select county_fips from alerts"));
        assertEquals(Arrays.asList("0", "0", "0"), rows("select location_enabled from locations"));

        // A disabled row offers Enable Location in place of Disable Location. Enabling Cabin makes
        // it the only enabled location and schedules the alarm again.
        assertEquals(Arrays.asList("Edit Name", "Enable Location", "Delete Location"), choose(screen, 2, "Enable Location"));
        assertEquals("Location enabled.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Cabin"), rows("select location_name from locations where location_enabled = 1"));
        assertTrue(alarmSet(OnWakeUpReceiver.class));

        AlertDbAdapter db = new AlertDbAdapter(context());
        db.open();
        db.createLocation("*TEST*", "Test County", "TST069", "Testburg", "OK", "00000");
        db.close();
        // The location is inserted straight into the database, and the LOCATION_UPDATED broadcast
        // makes the list reload to four rows. The test location lands at row 1, and renaming it is
        // refused.
        screen.sendBroadcast(new android.content.Intent("com.ixsaro.android.coreweatheralert.LOCATION_UPDATED"));
        idle();
        assertEquals(4, screen.getListView().getCount());
        choose(screen, 1, "Edit Name");
        assertEquals("The test location name cannot be changed.", ShadowToast.getTextOfLatestToast());
    }
}
