/*
 * Helpers shared by the location screen tests, built on Robolectric's application, main looper and
 * shadows. Clicks and task waits each end by draining the main looper, so callbacks the app posted
 * there have run before a test asserts. rows reads the app's SQLite database directly, and
 * alarmSet inspects the shadow alarm manager, so tests can check stored state and scheduled work
 * as well as the screen.
 */
package com.ixsaro.android.coreweatheralert.activities;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;

import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;

/** Small helpers shared by the location screen tests. */
final class LocationScreens {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the name and entry on the add screen and clicks "lookup"; waits for its task. */
    static void lookup(LocationAddLookupActivity add, String name, String entry) throws Exception {
        ((EditText) add.findViewById(R.id.et_location_name)).setText(name);
        ((EditText) add.findViewById(R.id.et_zip_entry)).setText(entry);
        add.findViewById(R.id.btn_zip_lookup).performClick();
        finishTask(add);
    }

    /**
     * Waits at most 20 seconds for the screen's background task, if one was started. get throws if
     * the task has not finished by then or if it failed, so a hung or broken lookup fails the
     * test. Idling afterwards runs the work the task posted back to the main looper.
     */
    static void finishTask(LocationAddLookupActivity add) throws Exception {
        if (add.backgroundTask != null) {
            add.backgroundTask.get(20, TimeUnit.SECONDS);
        }
        idle();
    }

    /**
     * Idling after the click lets the dialog's handler, and anything it posted, finish before the
     * caller asserts.
     */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Rows of a query on the app's database, columns joined with "|". */
    static List<String> rows(String sql) {
        // Opening and closing the app's adapter first gives it the chance to create its database
        // before the file named "data" is opened read-only.
        new AlertDbAdapter(context()).open().close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("data").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        List<String> rows = new ArrayList<String>();
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                // Each row's columns are joined with "|", so a row holding Butler and 0 reads
                // "Butler|0". A null column comes back from getString as null and is appended as
                // the text "null".
                row.append(i > 0 ? "|" : "").append(c.getString(i));
            }
            rows.add(row.toString());
        }
        c.close();
        db.close();
        return rows;
    }

    static boolean alarmSet(Class<?> receiver) {
        AlarmManager am = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // An alarm matches when the intent saved in its pending intent targets a component
            // whose class name equals the receiver's.
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }
}
