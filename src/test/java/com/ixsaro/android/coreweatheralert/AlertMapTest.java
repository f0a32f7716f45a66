/*
 * Robolectric tests of the alert map. Each test stores locations and CAP alerts through
 * AlertDbAdapter and opens AlertMapActivity from the list menu, from an alert's detail button, or
 * directly. It then drains the paused AsyncTask executor so the county geo lookup and its result
 * handling run. Finally it lays out the MapView at 480x800 and checks overlays, marker taps and
 * dialogs. Further tests cover taking a position when none is stored, and a geo fetch that fails
 * for one of two counties.
 */
package com.ixsaro.android.coreweatheralert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.sun.net.httpserver.HttpServer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.ixsaro.android.coreweatheralert.activities.AlertMapActivity;
import com.ixsaro.android.coreweatheralert.activities.AlertsListActivity;
import com.ixsaro.android.coreweatheralert.activities.AppPreferencesActivity;
import com.ixsaro.android.coreweatheralert.activities.ViewAlertActivity;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;

/** The alert map, opened from the list menu, against the stand-in geo server. */
@RunWith(RobolectricTestRunner.class)
public class AlertMapTest {

    /**
     * The failing-fetch test stops this server and sets it to null, so tearDown must check for
     * null.
     */
    private TestServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Every AsyncTask now queues on this executor and stays pending until runAll. That lets
        // each test choose when the geo lookup finishes.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // shutdownNow discards any task a test left queued.
        executor.shutdownNow();
    }

    /** Stores Allegheny County (PA) as the lookup does, and the sample CAP alert as the service does. */
    static void storeLocationAndAlert(Context context) throws Exception {
        AlertDbAdapter db = new AlertDbAdapter(context);
        db.open();
        // The JSON carries the keys getLocationFromJson reads. County FIPS 003 with state FIPS 42
        // is the pair the first test later looks up in the county geo table.
        LocationObject loc = LocationObject.getLocationFromJson(new org.json.JSONObject(
                "{\"CityMixedCase\":\"Pittsburgh\",\"State\":\"PA\",\"County\":\"ALLEGHENY\","
                + "\"CountyFIPS\":\"003\",\"StateFIPS\":\"42\"}"));
        loc.setName("Home");
        db.createLocation(loc);
        db.createAlert("PAC003", sampleAlert(), false, false, 0);
        db.close();
    }

    static String sampleCap() throws Exception {
        // The path is relative, so it resolves against the working directory, and the tests must
        // run from the directory that contains stubs/.
        return new String(Files.readAllBytes(new File("stubs/server/data/alerts/pbz-svr-pac003.xml").toPath()));
    }

    static AlertObject sampleAlert() throws Exception {
        return new AlertObject("http://localhost:8642/cap/x", sampleCap());
    }

    /** Runs the queued geo lookup and its onPostExecute. */
    void finishGeoLookup() {
        // runAll performs the background half of the lookup on this thread. Its result is posted
        // to the main looper, so the idle is needed before the overlays reflect it.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Point pixelOf(MapView map, GeoPoint point) {
        // This uses the map's current projection, so the pixels mean something only after layOut
        // has given the map a size.
        return map.getProjection().toPixels(point, null);
    }

    /** Lifts a finger just above the point, where a marker anchored at its bottom centre lies. */
    static void tap(MapView map, Point at) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_UP is dispatched, with no ACTION_DOWN before it. The y - 2 offset is the
        // "just above". Idling afterwards runs whatever the tap posted, so the dialog can be read
        // right after.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at.x, at.y - 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MapView layOut(AlertMapActivity activity) {
        MapView map = activity.findViewById(R.id.mapview);
        // The fixed 480x800 size puts the map centre at (240, 400), the pixel the detail-button
        // test expects its alert marker at.
        map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 480, 800);
        return map;
    }

    @Test
    public void listMenuOpensMapThatFetchesCountyGeoAndShowsMarkersPolygonsAndSettings() throws Exception {
        // Turns the county outline on and stores a current position, so the map can show the
        // outline overlay and a "You are here" marker at 40.44, -80.0.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("prefs_map_show_county_outline_key", true)
                .putFloat("where_am_i_lat_key", 40.44f).putFloat("where_am_i_lon_key", -80.0f)
                .putLong("when_was_location_updated_key", System.currentTimeMillis()).commit();
        AlertsListActivity list = Robolectric.buildActivity(AlertsListActivity.class).setup().get();
        // Draining this start means the next getNextStartedActivity returns the intent opened from
        // the menu.
        shadowOf(list).getNextStartedActivity(); // the location screen, for the expired beta
        // Stored after the list is set up, so the map opened afterwards reads the location and
        // alert.
        storeLocationAndAlert(context);

        shadowOf(list).clickMenuItem(R.id.menu_view_map);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(AlertMapActivity.class.getName(), open.getComponent().getClassName());
        // The map is built from the exact intent the menu started, so any extras the list put on
        // it reach the map.
        AlertMapActivity map = Robolectric.buildActivity(AlertMapActivity.class, open).setup().get();
        finishGeoLookup();

        AlertDbAdapter db = new AlertDbAdapter(context);
        db.open();
        // After the lookup, the county's centre and outline string are cached in the county geo
        // table.
        Cursor geo = db.getCountyGeoWhere("county_fips = '003' AND state_fips = '42'");
        assertTrue(geo.moveToFirst());
        assertEquals("40.3843", geo.getString(geo.getColumnIndex("center_lat")));
        assertEquals("-79.9219", geo.getString(geo.getColumnIndex("center_lon")));
        assertTrue(geo.getString(geo.getColumnIndex("lat_lon_str")).length() > 10);
        geo.close();
        db.close();

        MapView mapView = layOut(map);
        // Drawing once into an offscreen bitmap of the same size runs each overlay's draw path
        // before the overlays are inspected.
        mapView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        List<Overlay> overlays = mapView.getOverlays();
        // county outline, county marker, alert polygon, alert marker, you are here
        assertEquals(5, overlays.size());
        ItemizedOverlay<?> countyMarker = (ItemizedOverlay<?>) overlays.get(1);
        assertEquals("Allegheny County", countyMarker.getItem(0).getTitle());
        // Microdegrees here: 40.3843 × 1,000,000 = 40384300, with a tolerance of 10.
        assertEquals(40384300, countyMarker.getItem(0).getPoint().getLatitudeE6(), 10);
        ItemizedOverlay<?> youAreHere = (ItemizedOverlay<?>) overlays.get(4);
        assertEquals("You are here", youAreHere.getItem(0).getTitle());

        // Tapping the county marker shows a dialog titled with the county. Its message is the
        // single stored alert's event followed by a newline.
        tap(mapView, pixelOf(mapView, countyMarker.getItem(0).getPoint()));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Allegheny County", shadowOf(shown).getTitle().toString());
        assertEquals("Severe Thunderstorm Warning\n", shadowOf(shown).getMessage().toString());

        // The map's own menu also opens the preferences screen.
        shadowOf(map).clickMenuItem(R.id.menu_prefs);
        assertEquals(AppPreferencesActivity.class.getName(),
                shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Finds an itemized overlay by its first item's title. It returns null when none matches, so
     * callers that dereference the result fail with a NullPointerException when a marker is
     * absent.
     */
    static ItemizedOverlay<?> markerTitled(MapView map, String title) {
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof ItemizedOverlay && ((ItemizedOverlay<?>) overlay).getItem(0).getTitle().equals(title)) {
                return (ItemizedOverlay<?>) overlay;
            }
        }
        return null;
    }

    @Test
    public void detailMapButtonCentresOnItsAlertAndOverlappingDegreeAndMicrodegreeAlertsGetAChooser() throws Exception {
        // This position lies outside the polygon (lat 40.06 is below 40.28, lon -80.72 is west of
        // -80.18). The centre asserted later therefore has to come from the chosen alert.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putFloat("where_am_i_lat_key", 40.06f).putFloat("where_am_i_lon_key", -80.72f)
                .putLong("when_was_location_updated_key", System.currentTimeMillis()).commit();
        storeLocationAndAlert(context); // its polygon is in degrees
        AlertDbAdapter db = new AlertDbAdapter(context);
        db.open();
        AlertObject flood = sampleAlert();
        flood.setEvent("Flood Warning");
        // Written in microdegrees, so 40520000 means 40.52. The first point repeats at the end to
        // close the ring. The stored sample alert's polygon is in degrees.
        flood.setPolygon("40520000,-80180000 40550000,-79850000 40330000,-79780000 40280000,-80100000 40520000,-80180000");
        long floodId = db.createAlert("PAC003", flood, false, false, 0);
        db.close();

        // The detail screen takes the row id as a String extra named "_id".
        ViewAlertActivity details = Robolectric.buildActivity(ViewAlertActivity.class,
                new Intent().putExtra("_id", String.valueOf(floodId))).setup().get();
        // The button starts the map intent that the next line replays to build AlertMapActivity.
        details.findViewById(R.id.btn_view_on_map).performClick();
        AlertMapActivity map = Robolectric.buildActivity(AlertMapActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        finishGeoLookup();
        MapView mapView = layOut(map);

        GeoPoint floodAt = markerTitled(mapView, "Flood Warning").getItem(0).getPoint();
        GeoPoint stormAt = markerTitled(mapView, "Severe Thunderstorm Warning").getItem(0).getPoint();
        // The two markers lie within 2 microdegrees of each other, so the degree polygon and the
        // microdegree polygon end up on the same scale.
        assertEquals(floodAt.getLatitudeE6(), stormAt.getLatitudeE6(), 2);
        assertEquals(floodAt.getLongitudeE6(), stormAt.getLongitudeE6(), 2);
        // The bounds are this polygon's own extremes: lat 40280000..40550000 and lon
        // -80180000..-79780000.
        assertTrue(floodAt.getLatitudeE6() >= 40280000 && floodAt.getLatitudeE6() <= 40550000);
        assertTrue(floodAt.getLongitudeE6() >= -80180000 && floodAt.getLongitudeE6() <= -79780000);
        // (240, 400) is the centre of the 480x800 layout, so the map was centred on the flood
        // alert's marker.
        assertEquals(new Point(240, 400), pixelOf(mapView, floodAt));

        tap(mapView, pixelOf(mapView, floodAt));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose Alert to View", shadowOf(chooser).getTitle().toString());
        assertEquals(2, shadowOf(chooser).getItems().length);
        // The chooser's item order is not fixed by the test, so the flood entry is found by its
        // label.
        int floodItem = shadowOf(chooser).getItems()[0].toString().equals("Flood Warning") ? 0 : 1;
        shadowOf(chooser).clickOnItem(floodItem);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Flood Warning", shadowOf(shown).getTitle().toString());
        assertTrue(shadowOf(shown).getMessage().toString().startsWith("The National Weather Service"));
    }

    @Test
    public void anAlertWithoutPolygonHasNoMapButtonAndTheMapStillDrawsTheOthers() throws Exception {
        storeLocationAndAlert(context);
        // Removes the polygon element so this alert has no area. The regex has no DOTALL flag, so
        // it only matches a polygon written on a single line.
        AlertObject advisory = new AlertObject("http://localhost:8642/cap/y", sampleCap().replaceAll("<polygon>.*</polygon>", ""));
        // A single-point polygon. The assertions below expect its marker exactly at that point,
        // 40440000, -80000000 in microdegrees, and the replace renames its event to a Flood
        // warning.
        AlertObject onePoint = new AlertObject("http://localhost:8642/cap/z", sampleCap()
                .replaceAll("<polygon>.*</polygon>", "<polygon>40.44,-80.0</polygon>").replace("Severe Thunderstorm", "Flood"));
        AlertDbAdapter db = new AlertDbAdapter(context);
        db.open();
        long id = db.createAlert("PAC003", advisory, false, false, 0);
        db.createAlert("PAC003", onePoint, false, false, 0);
        db.close();

        ViewAlertActivity details = Robolectric.buildActivity(ViewAlertActivity.class,
                new Intent().putExtra("_id", String.valueOf(id))).setup().get();
        // With no polygon, the map button is GONE, so it takes no layout space.
        assertEquals(View.GONE, details.findViewById(R.id.btn_view_on_map).getVisibility());
        // Opened without any intent, unlike the detail-button test.
        AlertMapActivity map = Robolectric.buildActivity(AlertMapActivity.class).setup().get();
        finishGeoLookup();
        MapView mapView = layOut(map);
        // county marker, the other alerts' polygons and their markers; a one-point polygon's marker is that point
        assertEquals(5, mapView.getOverlays().size());
        assertTrue(markerTitled(mapView, "Allegheny County") != null);
        assertTrue(markerTitled(mapView, "Severe Thunderstorm Warning") != null);
        GeoPoint floodAt = markerTitled(mapView, "Flood Warning").getItem(0).getPoint();
        assertEquals(40440000, floodAt.getLatitudeE6(), 2);
        assertEquals(-80000000, floodAt.getLongitudeE6(), 2);
    }

    @Test
    public void withoutAStoredPositionTheMapTakesAFixOrTellsThatNoProviderIsEnabled() {
        // The shadow lets the test switch providers on and off and feed locations directly.
        ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        // With gps, network and passive all off, opening the map can only report that no provider
        // is enabled.
        for (String provider : new String[] {"gps", "network", "passive"}) {
            locations.setProviderEnabled(provider, false);
        }
        Robolectric.buildActivity(AlertMapActivity.class).setup();
        assertEquals("No Providers Enabled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        locations.setProviderEnabled("gps", true);
        locations.setLastKnownLocation("gps", LocationTrackingTest.fix(40.0, -80.0, 20 * 60000));
        AlertMapActivity map = Robolectric.buildActivity(AlertMapActivity.class).setup().get();
        // With a provider on and a last known location available, the map waits behind a progress
        // dialog whose negative button offers that last known location.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Use Last Known", progress.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // A new location ends the wait. The listener is removed, the latitude is saved to
        // preferences, and the position marker moves there (40.44 becomes 40440000 microdegrees).
        locations.simulateLocation(LocationTrackingTest.fix(40.44, -79.99, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        assertEquals(40.44f, PreferenceManager.getDefaultSharedPreferences(context).getFloat("where_am_i_lat_key", 0), 1e-4);
        assertEquals(40440000, markerTitled(map.findViewById(R.id.mapview), "You are here").getItem(0).getPoint().getLatitudeE6(), 2);

        // Removing only the latitude key is enough to make the next map open wait for a position
        // again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("where_am_i_lat_key").commit();
        locations.setLastKnownLocation("gps", LocationTrackingTest.fix(40.0, -80.0, 20 * 60000));
        Robolectric.buildActivity(AlertMapActivity.class).setup();
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing "Use Last Known" saved the older location's latitude, 40.0, without any new
        // location arriving.
        assertEquals(40.0f, PreferenceManager.getDefaultSharedPreferences(context).getFloat("where_am_i_lat_key", 0), 1e-4);
    }

/**
 * Two locations in different counties share one lookup pass. The county whose fetch fails must get
 * no geo row at all, rather than a row filled with the other county's centre.
 */
@Test
    public void aCountyWhoseGeoFetchFailsGetsNoCentreOfAnotherCounty() throws Exception {
        // Stopped and nulled here so that tearDown does not stop it a second time. The replacement
        // server is stopped in the finally block instead.
        server.stop();
        server = null;
        // a geo service that answers for Allegheny (003) and fails for Washington (125)
        HttpServer flaky = HttpServer.create(new InetSocketAddress(8642), 0);
        flaky.createContext("/", ex -> {
            // Requests are told apart only by the query string: a query containing cf=003 succeeds
            // and any other gets a 503.
            boolean ok = ex.getRequestURI().getQuery().contains("cf=003");
            byte[] body = "{\"CenterLat\":\"40.3843\",\"CenterLon\":\"-79.9219\"}".getBytes();
            // A length of -1 tells HttpServer there is no body, so the 503 carries none. The 200
            // sends the body's exact byte length.
            ex.sendResponseHeaders(ok ? 200 : 503, ok ? body.length : -1);
            ex.getResponseBody().write(ok ? body : new byte[0]);
            ex.close();
        });
        flaky.start();
        try {
            AlertDbAdapter db = new AlertDbAdapter(context);
            db.open();
            // Each string is spliced into the JSON as the County value plus the CountyFIPS key,
            // giving two locations in state 42.
            for (String county : new String[] {"\"ALLEGHENY\",\"CountyFIPS\":\"003\"", "\"WASHINGTON\",\"CountyFIPS\":\"125\""}) {
                LocationObject loc = LocationObject.getLocationFromJson(new org.json.JSONObject(
                        "{\"State\":\"PA\",\"StateFIPS\":\"42\",\"County\":" + county + "}"));
                loc.setName("Place");
                db.createLocation(loc);
            }
            Robolectric.buildActivity(AlertMapActivity.class).setup();
            finishGeoLookup();
            Cursor allegheny = db.getCountyGeoWhere("county_fips = '003'");
            Cursor washington = db.getCountyGeoWhere("county_fips = '125'");
            assertEquals(1, allegheny.getCount());
            // Washington gets no row at all, not one carrying Allegheny's 40.3843, -79.9219.
            assertEquals(0, washington.getCount());
            allegheny.close();
            washington.close();
            db.close();
        } finally {
            // stop(0) closes the server without waiting for exchanges still in progress.
            flaky.stop(0);
        }
    }
}
