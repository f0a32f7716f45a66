/*
 * Checks the rules behind AlertService's refresh by writing CAP files into the test server's data
 * directory, running the service once with runService and reading the stored columns back with
 * SQL. The tests cover three things. One is the notification level chosen from severity and the
 * event lists in preferences. Another is how one alert across two locations, an excluded event and
 * a reissued alert are stored. The last is how a missing network, a failing feed and a full
 * success differ in result, broadcasts and deletions.
 */
package com.ixsaro.android.coreweatheralert.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;

/** The rules AlertService's refresh rests on. */
@RunWith(RobolectricTestRunner.class)
public class AlertRefreshRulesTest extends AlertTestBase {

    /**
     * The event is pasted into the SQL, so names must not contain single quotes; the first
     * matching row is read.
     */
    private int level(String event) {
        return queryInt("select notif_level from alerts where event = '" + event + "'");
    }

    @Test
    public void notificationLevelBySeverityAndEventLists() throws Exception {
        // Event lists are joined with "~~". Expected levels: Extreme gives 2 and Severe gives 1,
        // while a Moderate event on the emergency list gives 2. A Minor event on the urgent list
        // gives 1, and a Minor event on neither list gives 0.
        prefs().edit().putString("emergency_level_events", "Flood Watch~~Blizzard Warning")
                .putString("urgent_level_events", "Wind Advisory").commit();
        addLocation("Home", "PAC003");
        writeCap("A1", "Tornado Warning", "Extreme", "PAC003", "a");
        writeCap("A2", "Severe Thunderstorm Warning", "Severe", "PAC003", "b");
        writeCap("A3", "Flood Watch", "Moderate", "PAC003", "c");
        writeCap("A4", "Wind Advisory", "Minor", "PAC003", "d");
        writeCap("A5", "Dense Fog Advisory", "Minor", "PAC003", "e");
        runService();
        assertEquals(2, level("Tornado Warning"));
        assertEquals(1, level("Severe Thunderstorm Warning"));
        assertEquals(2, level("Flood Watch"));
        assertEquals(1, level("Wind Advisory"));
        assertEquals(0, level("Dense Fog Advisory"));
    }

    @Test
    public void duplicateExcludedAndReissuedAlerts() throws Exception {
        // The exclusion list is stored under the key named by the resource string, joined with
        // "~~".
        prefs().edit().putString(app.getString(R.string.pref_notification_exclude_events_key),
                "Severe Thunderstorm Warning~~Tornado Watch").commit();
        addLocation("Washington", "PAC125");
        addLocation("Ohio", "WVC069");
        addLocation("Home", "PAC003");
        // This sample covers both PAC125 and WVC069, so it is stored once per location, and one of
        // the two rows is flagged duplicate.
        server.addSampleAlert("pbz-ffa-pac125-wvc069.xml");
        server.addSampleAlert("pbz-svr-pac003.xml");
        runService();
        assertEquals(1, queryInt("select count(*) from alerts where county_fips = 'PAC125' and duplicate = 0"));
        assertEquals(1, queryInt("select count(*) from alerts where county_fips = 'WVC069' and duplicate = 1"));
        // The excluded event is still stored, but flagged excluded and already notified.
        assertEquals(1, queryInt("select count(*) from alerts where county_fips = 'PAC003' and excluded = 1 and notified = 1"));
        assertEquals(0, queryInt("select count(*) from alerts where excluded = 1 and county_fips != 'PAC003'"));

        // The same alert reissued under a new identifier updates the stored row.
        int id = queryInt("select _id from alerts where county_fips = 'PAC003'");
        File svr = new File(server.dataDir, "alerts/pbz-svr-pac003.xml");
        // Changing the identifier and the expiry hour stands for a reissue; the file is also
        // renamed so the feed serves only the new document.
        String reissued = Files.readString(svr.toPath()).replace("SVR-0123", "SVR-0124").replace("T19:15", "T20:15");
        svr.delete();
        Files.writeString(new File(server.dataDir, "alerts/svr-0124.xml").toPath(), reissued);
        runService();
        // Still three rows, one for each location, and the PAC003 row keeps its _id while its URL
        // and expiry change.
        assertEquals(3, queryInt("select count(*) from alerts"));
        assertEquals(id, queryInt("select _id from alerts where cap_url like '%-SVR-0124' and expires like '%T20:15%'"));
    }

    @Test
    public void failuresKeepAlertsAndTellNetworkDownFromAFailedFeed() throws Exception {
        addLocation("Home", "PAC003");
        server.addSampleAlert("pbz-svr-pac003.xml");
        runService();
        // Drains the first run's broadcasts so later checks see only their own run's.
        actions();
        // With the file gone, a successful run would delete the alert, so the two failing runs
        // below must leave it in place.
        new File(server.dataDir, "alerts/pbz-svr-pac003.xml").delete();
        String result = app.getString(R.string.last_try_result_key);

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network: the run records a network error with its time, sends only the
        // no-network broadcast, and keeps the stored alert.
        shadowOf(cm).setActiveNetworkInfo(null);
        runService();
        assertEquals(AlertService.RESULT_NETWORK_ERROR, prefs().getInt(result, 0));
        assertTrue(prefs().getLong(app.getString(R.string.last_network_error_key), 0) >= start);
        assertEquals(List.of(AlertService.BROADCAST_NO_NETWORK_ACTION), actions());
        assertEquals(1, queryInt("select count(*) from alerts"));

        // Network up, but one location's feed fails (the server rejects its request).
        shadowOf(cm).setActiveNetworkInfo(network);
        // Second location added in this test; its request fails at the server while Home's feed
        // still answers.
        addLocation("Broken", "PA%ZZ");
        runService();
        assertEquals(AlertService.RESULT_PARTIAL_UPDATE, prefs().getInt(result, 0));
        assertEquals(List.of(AlertService.BROADCAST_UPDATE_START, AlertService.BROADCAST_PARTIAL_UPDATE), actions());
        assertEquals(1, queryInt("select count(*) from alerts"));

        // Every enabled feed answers: the alert gone from its feed is deleted.
        AlertDbAdapter db = new AlertDbAdapter(app).open();
        // Row 2 is the Broken location, so after disabling it every enabled feed answers and the
        // run counts as successful.
        db.setLocationEnabled(2, false);
        db.close();
        runService();
        assertEquals(AlertService.RESULT_SUCCESSFUL, prefs().getInt(result, 0));
        assertEquals(0, queryInt("select count(*) from alerts"));
    }
}
