/*
 * Drives location tracking end to end. The control activity writes slider values to preferences
 * and schedules a repeating alarm aimed at LocationTrackingReceiver. Firing that alarm leads to
 * LocationTrackingService, which reads a GPS fix, looks up nearby counties and stores them as
 * roving locations. setUp starts a TestServer for each test and tearDown stops it. The helpers
 * stand in for Android's own delivery: they search the shadow alarm manager, pull started services
 * off the shadow application, run them by hand and idle the main looper before each assertion. The
 * widget shadow from AppWidgetTest lets the widget's icon be read.
 */
package com.ixsaro.android.coreweatheralert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixsaro.android.coreweatheralert.activities.LocationSelectionActivity;
import com.ixsaro.android.coreweatheralert.activities.LocationTrackingControlActivity;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;
import com.ixsaro.android.coreweatheralert.receivers.LocationTrackingReceiver;
import com.ixsaro.android.coreweatheralert.services.LocationTrackingService;

/** Location tracking, from the location menu through the alarm, receiver and service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppWidgetTest.ShadowProviderUpdates.class)
public class LocationTrackingTest {

    private TestServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a GPS fix with 20 m accuracy, timestamped ageMillis before now; 60000 makes it one
     * minute old, and 0 makes it fresh.
     */
    static Location fix(double lat, double lon, long ageMillis) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAccuracy(20);
        loc.setTime(System.currentTimeMillis() - ageMillis);
        return loc;
    }

    /** The scheduled alarm whose PendingIntent goes to the tracking receiver with this action, or null. */
    ScheduledAlarm trackingAlarm(String action) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Returns the first alarm that matches both the receiver class and the action. A null
        // action matches only intents without an action, which separates the repeating tracking
        // alarm from the GPS_TIMEOUT one.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent sent = shadowOf(alarm.operation).getSavedIntent();
            if (sent.getComponent().getClassName().equals(LocationTrackingReceiver.class.getName())
                    && (action == null ? sent.getAction() == null : action.equals(sent.getAction()))) {
                return alarm;
            }
        }
        return null;
    }

    /** Runs the tracking service on the next tracking intent the receiver started, as Android would. */
    void runStartedTrackingService() {
        // Idling first lets whatever the receiver posted to the main looper run and start the
        // service. The loop then discards other started services until the tracking one, and it
        // expects such an intent to be queued.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(LocationTrackingService.class.getName()));
        runService(started);
    }

    /** Fires the tracking alarm's PendingIntent and runs the service it starts. */
    void fireTrackingAlarm() throws Exception {
        // The null action picks the repeating tracking alarm. send() delivers it to the receiver
        // as the alarm manager would.
        trackingAlarm(null).operation.send();
        runStartedTrackingService();
    }

    /**
     * Opens and closes its own adapter on every call. "locations" counts through getNumLocations,
     * and any other table name is read as county_geo. A null where counts every row.
     */
    int count(String table, String where) {
        AlertDbAdapter db = new AlertDbAdapter(app);
        db.open();
        int n;
        if (table.equals("locations")) {
            n = db.getNumLocations(where);
        } else {
            android.database.Cursor geo = db.getCountyGeoWhere(where);
            n = geo.getCount();
            geo.close();
        }
        db.close();
        return n;
    }

    /** Runs the tracking service on an intent as the receiver hands it on. */
    static void runService(Intent intent) {
        // create() then startCommand() has the IntentService handle the intent. Idling afterwards
        // runs the work it posted, such as broadcasts and widget updates.
        Robolectric.buildIntentService(LocationTrackingService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id of the drawable set on the widget's tracking icon, so an assertion
     * can tell on from off.
     */
    int trackingIcon(int widgetId) {
        ImageView icon = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.tracking_app_widget);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /**
     * Follows the user's path: the selection screen, its tracking menu item, and then the control
     * activity built from the very intent that was started, so any extras carry over.
     */
    LocationTrackingControlActivity openControl() {
        LocationSelectionActivity selection = Robolectric.buildActivity(LocationSelectionActivity.class).setup().get();
        shadowOf(selection).clickMenuItem(R.id.menu_open_tracking_alerts);
        Intent open = shadowOf(selection).getNextStartedActivity();
        assertEquals(LocationTrackingControlActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(LocationTrackingControlActivity.class, open).setup().get();
    }

    @Test
    public void controlStartsTrackingAlarmThatAddsNearbyCountiesAndStopRemovesThem() throws Exception {
        // With GPS enabled and a one-minute-old Pittsburgh fix, the control reads ENABLED and the
        // service has a fix without requesting one.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation("gps", fix(40.4406, -79.9959, 60000));
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(AppWidget.class, R.layout.pro_widget);

        LocationTrackingControlActivity control = openControl();
        ((SeekBar) control.findViewById(R.id.seek_bar_range)).setProgress(19);
        ((SeekBar) control.findViewById(R.id.seek_bar_interval)).setProgress(0);
        ((SeekBar) control.findViewById(R.id.seek_bar_limit)).setProgress(1);
        // Slider positions become stored values: range 19 gives 100 miles, interval 0 gives 10
        // minutes, and limit 1 gives 2 counties.
        assertEquals("ENABLED", text(control, R.id.txt_gps_status));
        assertEquals("100 miles", text(control, R.id.txt_range_readout));
        assertEquals(100, prefs.getInt("location_tracking_range_key", 0));
        assertEquals(10, prefs.getInt("location_tracking_interval_key", 0));
        assertEquals(2, prefs.getInt("location_tracking_limit_key", 0));

        // Starting sets the enabled flag and schedules the repeating alarm at 10 * 60 * 1000 =
        // 600000 ms. It also turns the widget icon on and finishes the control. The control's last
        // started intent reopens the selection screen, which is kept so its list can be checked
        // later.
        control.findViewById(R.id.btn_start_tracking).performClick();
        assertTrue(prefs.getBoolean("location_tracking_enabled_key", false));
        assertEquals(10 * 60 * 1000, trackingAlarm(null).interval);
        assertEquals(R.drawable.ic_tracking_on_pwa, trackingIcon(widgetId));
        assertTrue(control.isFinishing());
        Intent back = shadowOf(control).getNextStartedActivity();
        LocationSelectionActivity selection = Robolectric.buildActivity(LocationSelectionActivity.class, back).setup().get();

        // With range 100 and limit 2, one alarm adds two roving rows named "Tracking (COUNTY)",
        // plus a county_geo row for Washington. The open selection list growing to 2 shows that it
        // picks up the new rows.
        fireTrackingAlarm();
        // the two nearest counties within 100 miles of Pittsburgh, as tracking locations
        assertEquals(2, count("locations", "location_roving = 1"));
        assertEquals(1, count("locations", "location_name = 'Tracking (ALLEGHENY)' AND county_fips = 'PAC003'"));
        assertEquals(1, count("locations", "location_name = 'Tracking (WASHINGTON)' AND county_fips = 'PAC125'"));
        assertEquals(1, count("county_geo", "state_fips = '42' AND county_fips = '125'"));
        assertEquals(2, selection.getListAdapter().getCount());

        // Reopening shows "Stop Tracking". Clicking it clears the flag, cancels the alarm, deletes
        // every roving row and turns the widget icon off.
        control = openControl();
        assertEquals("Stop Tracking", text(control, R.id.btn_start_tracking));
        control.findViewById(R.id.btn_start_tracking).performClick();
        assertFalse(prefs.getBoolean("location_tracking_enabled_key", true));
        assertNull(trackingAlarm(null));
        assertEquals(0, count("locations", "location_roving = 1"));
        assertEquals(R.drawable.ic_tracking_off_pwa, trackingIcon(widgetId));
    }

    @Test
    public void serviceLooksUpOnlyAfterMovingEnoughAndReplacesTrackingLocationsButNotOwnOnes() throws Exception {
        // Preferences are set as if tracking had started five minutes earlier with range 100 and
        // limit 2. The user's own "Work" location in Ohio County, WV is stored first as a
        // non-roving row.
        prefs.edit().putBoolean("location_tracking_enabled_key", true).putInt("location_tracking_range_key", 100)
                .putInt("location_tracking_limit_key", 2)
                .putLong("last_tracking_start_time_key", System.currentTimeMillis() - 5 * 60000).commit();
        AlertDbAdapter db = new AlertDbAdapter(app);
        db.open();
        LocationObject own = LocationObject.getLocationFromJson(new org.json.JSONObject(
                "{\"CityMixedCase\":\"Wheeling\",\"State\":\"WV\",\"County\":\"OHIO\",\"CountyFIPS\":\"069\","
                + "\"StateFIPS\":\"54\",\"CenterLat\":\"40.0640\",\"CenterLon\":\"-80.7209\"}"));
        own.setName("Work");
        db.createLocation(own);
        db.close();
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The same plain intent, with no extras, is reused for every run below.
        Intent scheduled = new Intent(app, LocationTrackingService.class);

        // A fresh Pittsburgh fix produces the first lookup and two roving rows.
        shadowOf(locations).setLastKnownLocation("gps", fix(40.4406, -79.9959, 0)); // Pittsburgh
        runService(scheduled);
        assertEquals(2, count("locations", "location_roving = 1 AND county_fips IN ('PAC003', 'PAC125')"));

        // less than half a degree away on each axis: no new lookup, the stored position stays
        shadowOf(locations).setLastKnownLocation("gps", fix(40.8, -79.6, 0));
        runService(scheduled);
        // The moves are 40.8 - 40.4406 = 0.3594 and -79.6 - (-79.9959) = 0.3959, so the stored
        // latitude stays at 40.4406.
        assertEquals(40.4406f, prefs.getFloat("where_am_i_lat_key", 0), 1e-4);
        assertEquals(2, count("locations", "location_roving = 1"));

        // Clearing the broadcasts makes get(0) below the broadcast sent by this run.
        shadowOf(app).clearBroadcastIntents();
        shadowOf(locations).setLastKnownLocation("gps", fix(39.4154, -81.4548, 0)); // Marietta, OH
        // The latitude moves by 40.4406 - 39.4154 = 1.0252, so a new lookup replaces the
        // Pittsburgh rows. Ohio County, WV matches the existing own row, which stays non-roving
        // and is not duplicated, so there are two rows in all.
        runService(scheduled);
        // nearest two: Washington (OH), tracked, and Ohio (WV), already the user's own location
        assertEquals(1, count("locations", "location_roving = 1"));
        assertEquals(1, count("locations", "location_roving = 1 AND county_fips = 'OHC167'"));
        assertEquals(1, count("locations", "location_roving = 0 AND county_fips = 'WVC069'"));
        assertEquals(2, count("locations", null));
        assertEquals(1, count("county_geo", "state_fips = '39' AND county_fips = '167'"));
        assertEquals(LocationTrackingService.BROADCAST_LOCATION_UPDATE_ACTION,
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void gpsTimeoutCancelsTheFixRequestAndAForwardedFixAddsTrackingLocations() throws Exception {
        // Limit 1, and GPS is enabled with no last known fix, so the service must request one.
        prefs.edit().putInt("location_tracking_limit_key", 1).commit();
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true); // no last known fix
        runService(new Intent(app, LocationTrackingService.class));
        // Without a fix, the service registers one location request through a PendingIntent; the
        // GPS_TIMEOUT alarm fired next comes from this run.
        assertEquals(1, shadowOf(locations).getLocationUpdatePendingIntents().size());

        // fired with no extras at all
        trackingAlarm(LocationTrackingService.GPS_TIMEOUT).operation.send();
        // Running the service on the timeout intent removes the pending location request.
        runStartedTrackingService();
        assertTrue(shadowOf(locations).getLocationUpdatePendingIntents().isEmpty());

        // A second run registers the request again. The simulated fix is delivered through its
        // PendingIntent, and the service it starts adds one roving row (limit 1). It also drops
        // both the request and the timeout alarm.
        runService(new Intent(app, LocationTrackingService.class));
        shadowOf(locations).simulateLocation(fix(40.4406, -79.9959, 0));
        runStartedTrackingService();
        assertEquals(1, count("locations", "location_roving = 1 AND county_fips = 'PAC003'"));
        assertTrue(shadowOf(locations).getLocationUpdatePendingIntents().isEmpty());
        assertNull(trackingAlarm(LocationTrackingService.GPS_TIMEOUT));
    }

    @Test
    public void slidersComeBackWhereTheyWereLeftWithNoLimitAtTheEnd() {
        LocationTrackingControlActivity control = openControl();
        SeekBar limit = control.findViewById(R.id.seek_bar_limit);
        // Setting the limit slider to its maximum reads "No Limit", and range progress 0 stores 5
        // miles.
        limit.setProgress(limit.getMax());
        ((SeekBar) control.findViewById(R.id.seek_bar_range)).setProgress(0);
        assertEquals("No Limit", text(control, R.id.txt_limit_readout));
        assertEquals(5, prefs.getInt("location_tracking_range_key", 0));

        // A new control instance restores each slider from preferences. The interval, not moved in
        // this test, reads "20 min.".
        control = openControl();
        assertEquals("No Limit", text(control, R.id.txt_limit_readout));
        assertEquals("5 miles", text(control, R.id.txt_range_readout));
        assertEquals("20 min.", text(control, R.id.txt_interval_readout));
    }
}
