/*
 * Exercises the key word screen. add types into the box, clicks Add and drains the looper. The
 * tests then check the toast, the stored string in pref_keywords_key and the list view. Key words
 * are stored upper-cased and joined by '$'. The second test starts from a string with empty
 * segments and shows they are neither listed nor kept.
 */
package com.ixsaro.android.coreweatheralert.activities;

import static com.ixsaro.android.coreweatheralert.activities.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.ixsaro.android.coreweatheralert.R;

/** Key words added and deleted from the list menu's key word screen. */
@RunWith(RobolectricTestRunner.class)
public class KeywordsTest {

    private static void add(KeywordsActivity screen, String keyword) {
        ((EditText) screen.findViewById(R.id.edit_keyword)).setText(keyword);
        screen.findViewById(R.id.btn_add_keyword).performClick();
        // Idling lets the toast and the list refresh finish before the caller asserts.
        idle();
    }

    @Test
    public void keywordsAreAddedOnceInUpperCaseAndDeletedAfterConfirming() {
        AlertsListActivity list = startList();
        // The empty list first starts the location screen. Clearing that intent makes the next one
        // the key word screen.
        shadowOf(list).clearNextStartedActivities();
        shadowOf(list).clickMenuItem(R.id.menu_keywords);
        KeywordsActivity screen = Robolectric.buildActivity(KeywordsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());

        add(screen, "hail");
        assertEquals("Keyword added.", ShadowToast.getTextOfLatestToast());
        add(screen, "Flash flood");
        // Entries keep insertion order: "hail" then "Flash flood" become "HAIL$FLASH FLOOD".
        assertEquals("HAIL$FLASH FLOOD", prefs.getString("pref_keywords_key", null));
        // An empty entry is refused with a toast and the store is unchanged.
        add(screen, "");
        assertEquals("Please enter the key word or phrase in the text box, then tap Add", ShadowToast.getTextOfLatestToast());
        // Because entries are upper-cased, "Hail" matches the stored "HAIL" and is refused,
        // leaving two rows.
        add(screen, "Hail");
        assertEquals("Key word/phrase already exists in list.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, screen.getListView().getCount());

        contextMenu(row(screen.getListView(), 0), R.id.menu_delete_keyword);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(confirm).getMessage().toString());
        // Deletion happens only on the positive button, and the store is then rewritten without
        // HAIL.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("FLASH FLOOD", prefs.getString("pref_keywords_key", null));
        assertEquals("FLASH FLOOD", screen.getListView().getItemAtPosition(0));
        assertEquals(1, screen.getListView().getCount());
    }

    @Test
    public void deletingTheLastKeywordLeavesAnEmptyStore() {
        // The empty segments around HAIL are skipped, so the list shows one row.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("pref_keywords_key", "$HAIL$$").commit();
        KeywordsActivity screen = Robolectric.buildActivity(KeywordsActivity.class).setup().get();
        assertEquals(1, screen.getListView().getCount());
        contextMenu(row(screen.getListView(), 0), R.id.menu_delete_keyword);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Removing the only key word stores an empty string rather than removing the key.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(context()).getString("pref_keywords_key", null));
        assertEquals(0, screen.getListView().getCount());
    }
}
