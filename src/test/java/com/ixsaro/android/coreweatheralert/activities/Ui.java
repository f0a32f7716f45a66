package com.ixsaro.android.coreweatheralert.activities;

import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsaro.android.coreweatheralert.AlertObject;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;
import com.ixsaro.android.coreweatheralert.services.AlertService;

/** What the user does on screen, and the service's part in storing alerts, for the tests here. */
final class Ui {

    /**
     * Sample CAP files read by cap() from stubs/server/data/alerts.
     */
    static final String SVR = "pbz-svr-pac003.xml";
    static final String FFA = "pbz-ffa-pac125-wvc069.xml";

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Broadcasts, dialogs and posted work on the main looper only take effect once it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher activity as Android does. */
    static AlertsListActivity startList() {
        // Uses the package's launch intent, so the activity starts with the intent the launcher
        // would send.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // setup() takes the activity through create, start, resume and visible.
        AlertsListActivity list = Robolectric.buildActivity(AlertsListActivity.class, launch).setup().get();
        idle();
        return list;
    }

    /** Starts the list, then stores Home with the sample thunderstorm warning and updates as AlertService does. */
    static AlertsListActivity listWithHomeAlert() throws Exception {
        AlertsListActivity list = startList();
        AlertDbAdapter db = new AlertDbAdapter(context()).open();
        db.createLocation("Home", "Allegheny County", "PAC003", "Pittsburgh", "PA", "15212");
        storeAlert(db, "PAC003", cap(SVR));
        db.close();
        // The list reloads what is now stored, as it does after a service run.
        broadcast(AlertService.BROADCAST_UPDATE_ACTION);
        return list;
    }

    static void broadcast(String action) {
        context().sendBroadcast(new Intent(action));
        idle();
    }

    static String cap(String sampleFile) throws Exception {
        // The path is relative to the working directory, so tests must run from the module root.
        return new String(Files.readAllBytes(Paths.get("stubs/server/data/alerts", sampleFile)), "UTF-8");
    }

    /** Stores a parsed CAP document for a location's FIPS code as AlertService.createAlert does. */
    static long storeAlert(AlertDbAdapter db, String fips, String capXml) {
        return db.createAlert(fips, new AlertObject("http://localhost:8642/cap/x", capXml), false, false, 0);
    }

    /** Long-presses the view and picks the context menu item with this id from the menu dialog. */
    static void contextMenu(View view, int itemId) {
        view.performLongClick();
        idle();
        // Robolectric shows the context menu as an AlertDialog whose list adapter holds the
        // MenuItems.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                // The position doubles as the row id; no row view is passed.
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // An unknown id fails the test instead of doing nothing.
        throw new AssertionError("no such context menu item");
    }

    static View row(ListView list, int position) {
        // Counts visible children, so this matches the adapter position only while the list is
        // unscrolled.
        return list.getChildAt(position);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
