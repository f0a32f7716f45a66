/*
 * Tests the alert list in two ways. The first goes through the activity after an update broadcast,
 * checking row text, colours, icons, the status message and the sort and filter context menus. The
 * second calls AlertDbAdapter.getAllAlerts directly to pin the query order. The chosen sort is
 * stored in alert_list_sort_by_key, as "0" for severity and "1" for location.
 */
package com.ixsaro.android.coreweatheralert.activities;

import static com.ixsaro.android.coreweatheralert.activities.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;
import com.ixsaro.android.coreweatheralert.services.AlertService;

/** The alert list after an update, its sorting and filtering by location. */
@RunWith(RobolectricTestRunner.class)
public class AlertListTest {

    @Test
    public void updatedListColoursRowsSortsAndFiltersByLocation() throws Exception {
        // The list starts before any data exists, so the rows appear only through the update
        // broadcast below.
        AlertsListActivity list = startList();
        AlertDbAdapter db = new AlertDbAdapter(context()).open();
        db.createLocation("Home", "Allegheny County", "PAC003", "Pittsburgh", "PA", "15212");
        db.createLocation("Camp", "Washington County", "PAC125", "Washington", "PA", "15301");
        storeAlert(db, "PAC003", cap(SVR));
        storeAlert(db, "PAC125", cap(FFA));
        // A third alert for the same county gets Extreme severity and is then expired, so it shows
        // grey with "(EXPIRED)" and sorts last.
        long old = storeAlert(db, "PAC003", cap(SVR).replace("Severe</severity>", "Extreme</severity>"));
        db.expireAlerts(new Long[] {old});
        db.close();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());
        // The stored try result decides the status message. 6 gives the "network is currently
        // unavailable" text here, and 7 gives the NWS error at the end.
        prefs.edit().putString("pref_keywords_key", "HAZARD").putInt("last_try_result_key", 6)
                .putLong("last_attempted_key", System.currentTimeMillis()).commit();
        broadcast(AlertService.BROADCAST_UPDATE_ACTION);

        ListView lv = list.getListView();
        assertEquals(3, lv.getCount());
        View first = row(lv, 0);
        assertTrue(text(first, R.id.alert_row_text).startsWith("Home: Severe Thunderstorm Warning issued"));
        assertEquals(Color.YELLOW, ((ColorDrawable) first.getBackground()).getColor());
        assertNotNull(((ImageView) first.findViewById(R.id.alert_row_image)).getDrawable());
        assertTrue(text(row(lv, 1), R.id.alert_row_text).startsWith("Camp: Flood Watch"));
        assertNull(((ImageView) row(lv, 1).findViewById(R.id.alert_row_image)).getDrawable());
        assertTrue(text(row(lv, 2), R.id.alert_row_text).endsWith("(EXPIRED)"));
        assertEquals(Color.GRAY, ((ColorDrawable) row(lv, 2).getBackground()).getColor());
        assertTrue(text(list, R.id.messages).startsWith("The network is currently unavailable."));
        // The next-update field holds a plain number, expected to be positive.
        assertTrue(Long.parseLong(text(list, R.id.next_update)) > 0);

        // Sorting by location puts Camp ahead of Home and stores "1".
        contextMenu(row(lv, 0), R.id.menu_sortby_location);
        assertTrue(text(row(lv, 0), R.id.alert_row_text).startsWith("Camp: "));
        assertEquals("1", prefs.getString("alert_list_sort_by_key", null));

        contextMenu(row(lv, 0), R.id.menu_filterby);
        // The first filter item leaves Home's two alerts, the live one and the expired one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(2, lv.getCount());
        assertTrue(text(row(lv, 1), R.id.alert_row_text).startsWith("Home: "));
        // While a filter is active, the message ends with the filter notice.
        assertTrue(text(list, R.id.messages).endsWith(".   [Filter is ON]"));

        // Removing the filter brings back all three rows and keeps the location sort.
        contextMenu(row(lv, 0), R.id.menu_remove_filter);
        assertEquals(3, lv.getCount());
        assertTrue(text(row(lv, 0), R.id.alert_row_text).startsWith("Camp: "));
        assertTrue(text(list, R.id.messages).endsWith("will be updated."));
        contextMenu(row(lv, 0), R.id.menu_sortby_severity);
        assertTrue(text(row(lv, 0), R.id.alert_row_text).startsWith("Home: Severe"));
        assertEquals("0", prefs.getString("alert_list_sort_by_key", null));

        prefs.edit().putInt("last_try_result_key", 7).commit();
        // A partial update with result 7 replaces the whole message text.
        broadcast(AlertService.BROADCAST_PARTIAL_UPDATE);
        assertEquals("An error occurred contacting the NWS feed.  Alerts may not be completely updated.",
                text(list, R.id.messages));
    }

    /**
     * Renders each row as "name:severity" separated by spaces and closes the cursor, so the query
     * tests can compare a single string.
     */
    private static String rows(android.database.Cursor c) {
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            out.append(c.getString(c.getColumnIndex("location_name"))).append(':')
                    .append(c.getInt(c.getColumnIndex("severity"))).append(' ');
        }
        c.close();
        return out.toString().trim();
    }

    @Test
    public void queriesPutExpiredLastSortLocationsIgnoringCaseAndFilterQuotedNames() throws Exception {
        AlertDbAdapter db = new AlertDbAdapter(context()).open();
        db.createLocation("birch", "Allegheny County", "PAC003", "Pittsburgh", "PA", "15212");
        db.createLocation("Apple Farm", "Washington County", "PAC125", "Washington", "PA", "15301");
        // The apostrophe in this name exercises the quoted location filter.
        db.createLocation("Al's Camp", "Ohio County", "WVC069", "Wheeling", "WV", "26003");
        storeAlert(db, "PAC003", cap(SVR));
        storeAlert(db, "PAC125", cap(FFA));
        storeAlert(db, "PAC003", cap(SVR).replace("Severe</severity>", "Extreme</severity>"));
        // The fourth alert is Moderate changed to Extreme, and it is expired as soon as it is
        // stored.
        db.expireAlerts(new Long[] {storeAlert(db, "WVC069", cap(FFA).replace("Moderate<", "Extreme<"))});

        // Rows sort by severity code ascending (Extreme 0, Severe 1, Moderate 2), with expired
        // alerts last. That is why Al's Camp comes last despite code 0.
        assertEquals("birch:0 birch:1 Apple Farm:2 Al's Camp:0", rows(db.getAllAlerts(
                AlertDbAdapter.SORT_ORDER_SEVERITY, AlertDbAdapter.FILTER_NONE, "")));
        // Location order ignores case, so "Apple Farm" precedes "birch". Expired Al's Camp still
        // sorts last even though it would otherwise come first.
        assertEquals("Apple Farm:2 birch:0 birch:1 Al's Camp:0", rows(db.getAllAlerts(
                AlertDbAdapter.SORT_ORDER_LOCATION, AlertDbAdapter.FILTER_NONE, "")));
        // Filtering by the name with an apostrophe returns only that location's alert.
        assertEquals("Al's Camp:0", rows(db.getAllAlerts(
                AlertDbAdapter.SORT_ORDER_LOCATION, AlertDbAdapter.FILTER_LOCATION, "Al's Camp")));
        db.close();
    }
}
