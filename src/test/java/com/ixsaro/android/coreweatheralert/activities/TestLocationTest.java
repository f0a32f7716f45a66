/*
 * Adds test locations in two ways and reads back what is stored: lookups on the add screen with
 * entries starting "@@", and the test location checkbox on the troubleshooting screen. The
 * checkbox adds or removes the *TEST* location in county TST069 and mirrors its state in the
 * use_test_location_key preference, leaving the "@@" locations in place.
 */
package com.ixsaro.android.coreweatheralert.activities;

import static com.ixsaro.android.coreweatheralert.activities.LocationScreens.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.receivers.OnWakeUpReceiver;
import com.ixsaro.android.coreweatheralert.receivers.WatchdogReceiver;

/** Test locations from "@@" entries on the add screen and the troubleshooting checkbox. */
@RunWith(RobolectricTestRunner.class)
public class TestLocationTest {

    @Test
    public void atAtEntriesAndTroubleshootingCheckboxManageTestLocations() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("one_time_agreement_key", true).commit();
        LocationAddLookupActivity add = Robolectric.buildActivity(LocationAddLookupActivity.class).setup().get();
        // The first test location schedules both the OnWakeUpReceiver and the WatchdogReceiver
        // alarms.
        lookup(add, "Lab", "@@");
        assertEquals("Test location successfully added.", ShadowToast.getTextOfLatestToast());
        assertTrue(alarmSet(OnWakeUpReceiver.class));
        assertTrue(alarmSet(WatchdogReceiver.class));
        lookup(add, "Cell", "@@storm cell");
        // As the stored rows show, a bare "@@" gives county code TST001, while "@@storm cell"
        // gives TSTSTORM_CELL and county "Tststorm_cellco County"; both are stored in PA with
        // state fips 42.
        assertEquals(Arrays.asList("Lab|TST001|PA|Tst001co County|42", "Cell|TSTSTORM_CELL|PA|Tststorm_cellco County|42"),
                rows("select location_name, county_fips, state, county, state_fips from locations order by _id"));

        TroubleshootingActivity trouble = Robolectric.buildActivity(TroubleshootingActivity.class).setup().get();
        CheckBox box = (CheckBox) trouble.findViewById(R.id.chk_test_location);
        assertFalse(box.isChecked());
        box.performClick();
        assertEquals("Test location successfully added.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("*TEST*|Testburg, OK|Test County"),
                rows("select location_name, city_state, county from locations where county_fips = 'TST069'"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("use_test_location_key", false));

        // Unchecking removes only the TST069 location and clears the preference; the two "@@"
        // locations stay, so two rows remain.
        box.performClick();
        assertEquals("Test location removed.", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), rows("select * from locations where county_fips = 'TST069'"));
        assertEquals(2, rows("select * from locations").size());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("use_test_location_key", true));
    }
}
