/*
 * Shared base for the AlertService tests. setUp takes the application, starts a new test server,
 * records the start time and registers a receiver that logs four of the service's broadcast
 * actions. The helpers write the test data in the forms the service reads: locations through
 * AlertDbAdapter, and CAP files in the server's alerts directory. Tests then run the service
 * either directly or through the scheduled alarm and its receiver, and read results with raw SQL
 * and the logged broadcasts. fireAlertAlarm needs an alarm set beforehand, and actions must be
 * called to drain the log between runs.
 */
package com.ixsaro.android.coreweatheralert.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.ixsaro.android.coreweatheralert.TestServer;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;

/** Shared set-up for the alert service tests: the stand-in server, locations, the alarm. */
public abstract class AlertTestBase {

    protected Application app;
    protected TestServer server;
    /**
     * Wall-clock time at set-up, a lower bound for the times the service saves.
     */
    protected long start;
    /**
     * Filled on the main looper by the receiver and emptied by each call to actions.
     */
    private final List<String> received = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TestServer();
        start = System.currentTimeMillis();
        // Only these four actions are logged; other broadcasts are ignored.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AlertService.BROADCAST_UPDATE_START, AlertService.BROADCAST_UPDATE_ACTION,
                AlertService.BROADCAST_NO_NETWORK_ACTION, AlertService.BROADCAST_PARTIAL_UPDATE}) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Runs after every test, passing or failing.
        server.stop();
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Only name and FIPS code vary; county, city, state and ZIP are fixed values.
     */
    protected void addLocation(String name, String fips) {
        AlertDbAdapter db = new AlertDbAdapter(app).open();
        db.createLocation(name, "Some County", fips, "Some City", "PA", "15212");
        db.close();
    }

    protected int queryInt(String sql) {
        // Opens the app's database file "data" directly; flag 0 is SQLiteDatabase.OPEN_READWRITE.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("data").getPath(), null, 0);
        Cursor cursor = db.rawQuery(sql, null);
        // Reads the first column of the first row; a query with no rows makes getInt throw, so
        // only queries sure to return a row fit, such as counts.
        cursor.moveToFirst();
        int value = cursor.getInt(0);
        cursor.close();
        db.close();
        return value;
    }

    /** Fires the scheduled alert alarm's PendingIntent; the receiver takes the wake lock and starts the service. */
    protected void fireAlertAlarm() throws Exception {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Sends the next scheduled alarm's PendingIntent; if no alarm was set, peek returns null
        // and this throws.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        // Runs the receiver the alarm broadcast reaches.
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver has taken the lock and not yet released it, since the service has not run.
        assertTrue(wakeLockHeld());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlertService.class.getName(), service.getComponent().getClassName());
        // Robolectric starts no services on its own, so the service is built from the recorded
        // intent; the tests read its results as soon as this returns.
        Robolectric.buildIntentService(AlertService.class, service).create().startCommand(0, 1);
    }

    /** The service's static wake lock (kept across tests, like the process would keep it). */
    protected static boolean wakeLockHeld() throws Exception {
        // Reads the private static field by reflection; it is null until something has created the
        // lock, and this cast then throws.
        Field lock = WakeLockIntentService.class.getDeclaredField("lockStatic");
        lock.setAccessible(true);
        return ((PowerManager.WakeLock) lock.get(null)).isHeld();
    }

    /** One run of AlertService, as the alarm starts it. */
    protected void runService() {
        // Skips the alarm and receiver, so no wake lock is taken for this run.
        Robolectric.buildIntentService(AlertService.class, new Intent(app, AlertService.class)).create().startCommand(0, 1);
    }

    /** Writes a CAP 1.1 alert for the server's feeds of the given area codes. */
    protected void writeCap(String id, String event, String severity, String codes, String description)
            throws Exception {
        // Built by concatenation with no escaping, so arguments must not contain XML special
        // characters. The expiry in 2099 keeps the alert in force, and the codes go into the UGC
        // geocode value.
        String cap = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<alert xmlns=\"urn:oasis:names:tc:emergency:cap:1.1\">\n<identifier>" + id + "</identifier>\n"
                + "<sent>2030-06-15T18:30:00-04:00</sent>\n<info>\n<event>" + event + "</event>\n"
                + "<urgency>Expected</urgency>\n<severity>" + severity + "</severity>\n<certainty>Likely</certainty>\n"
                + "<effective>2030-06-15T18:30:00-04:00</effective>\n<expires>2099-06-15T19:15:00-04:00</expires>\n"
                + "<headline>" + event + " " + id + "</headline>\n<description>" + description + "</description>\n"
                + "<instruction>Stay alert.</instruction>\n<area>\n<areaDesc>Area</areaDesc>\n<geocode>\n"
                + "<valueName>UGC</valueName>\n<value>" + codes + "</value>\n</geocode>\n</area>\n</info>\n</alert>\n";
        // The file is named by the identifier, so writing the same id again replaces the earlier
        // file.
        Files.writeString(new File(server.dataDir, "alerts/" + id + ".xml").toPath(), cap);
    }

    /** The service's broadcasts received since the last call, in order. */
    protected List<String> actions() {
        // Idles first so queued broadcasts reach the receiver, then copies and clears the log so
        // the next call returns only newer actions.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> list = new ArrayList<String>(received);
        received.clear();
        return list;
    }
}
