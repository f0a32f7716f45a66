/*
 * Checks ViewAlertActivity in three situations: opened from a tapped row of the alerts list,
 * opened with an id that is not stored, and opened on a CAP document edited to lack or spoil
 * several fields. In each case the test reads the views the activity filled in. Keywords come from
 * the default preferences, and marked collects the text under the yellow foreground spans the
 * activity adds for them. The last test calls CommonUtils.upperCaseFirstLetters, the word
 * capitalisation seen in the first test's description.
 */
package com.ixsaro.android.coreweatheralert.activities;

import static com.ixsaro.android.coreweatheralert.activities.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsaro.android.coreweatheralert.CommonUtils;
import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;

/** The details of a tapped alert, and of one that is gone. */
@RunWith(RobolectricTestRunner.class)
public class ViewAlertTest {

    /** The texts drawn in yellow, sorted. */
    private static String marked(Spanned text) {
        // Collects the text under every foreground span and fails if any span is not yellow.
        java.util.List<String> marks = new java.util.ArrayList<>();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            assertEquals(Color.YELLOW, span.getForegroundColor());
            marks.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        // Sorting makes the result independent of the order getSpans returns; List.toString then
        // gives a form like "[Hail, Hail]".
        java.util.Collections.sort(marks);
        return marks.toString();
    }

    @Test
    public void tappedRowShowsTheAlertWithKeywordsHighlightedAndItsMap() throws Exception {
        // Keyword set before the list starts. Pretty text is not switched off here, so the
        // description reads in capitalised words, and two marks reading "Hail" are expected for
        // the upper-case keyword.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("pref_keywords_key", "HAIL").commit();
        AlertsListActivity list = listWithHomeAlert();
        // Clears what the list started on launch so the next read is the details intent from the
        // tap.
        shadowOf(list).clearNextStartedActivities();
        ListView lv = list.getListView();
        // The same row id is used for the click and later compared with the map intent's extra.
        long id = lv.getItemIdAtPosition(0);
        lv.performItemClick(row(lv, 0), 0, id);
        // Robolectric does not launch started activities, so the details screen is built from the
        // intent the list started.
        ViewAlertActivity details = Robolectric.buildActivity(ViewAlertActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();

        assertEquals("Severe Thunderstorm Warning", text(details, R.id.txt_event));
        assertEquals("@ Home", text(details, R.id.txt_location_name));
        assertEquals("Severe", text(details, R.id.txt_severity));
        assertEquals(Color.YELLOW, ((TextView) details.findViewById(R.id.txt_severity)).getCurrentTextColor());
        Spanned description = (Spanned) ((TextView) details.findViewById(R.id.txt_description)).getText();
        assertTrue(description.toString().startsWith("The National Weather Service In Pittsburgh Has Issued A\n\n* Severe"));
        assertEquals("[Hail, Hail]", marked(description));
        assertEquals("For Your Protection Move To An Interior Room On The Lowest Floor Of A Building.",
                text(details, R.id.txt_instruction));
        // The pattern accepts the date with or without a comma and any single non-word character
        // before PM, because date formatting differs between locale data versions.
        assertTrue(text(details, R.id.txt_effective).matches("Jun 15, 2030,? 6:30\\W?PM"));
        assertTrue(text(details, R.id.txt_expires).matches("Jun 15, 2030,? 7:15\\W?PM"));

        details.findViewById(R.id.btn_view_on_map).performClick();
        Intent map = shadowOf(details).getNextStartedActivity();
        assertEquals(AlertMapActivity.class.getName(), map.getComponent().getClassName());
        // The id travels as a string extra, not a long.
        assertEquals(String.valueOf(id), map.getStringExtra("_id"));
    }

    @Test
    public void goneAlertSaysExpiredAndShowsTheList() {
        // No alert with id 4711 is stored, so the screen shows the expired toast, starts the list
        // and finishes itself.
        ViewAlertActivity details = Robolectric.buildActivity(ViewAlertActivity.class,
                new Intent(context(), ViewAlertActivity.class).putExtra("_id", "4711")).setup().get();
        idle();
        assertEquals("That alert has expired.", ShadowToast.getTextOfLatestToast());
        assertEquals(AlertsListActivity.class.getName(),
                shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        assertTrue(details.isFinishing());
    }

    @Test
    public void plainTextKeepsLinesMarksUpperCaseKeywordsAndFallsBack() throws Exception {
        // Severity becomes Minor, the polygon empties, and effective and expires become text that
        // is not a date.
        String svr = cap(SVR).replace("Severe</severity>", "Minor</severity>")
                .replaceAll("<polygon>.*</polygon>", "<polygon></polygon>")
                .replace("2030-06-15T18:30:00-04:00</effective>", "soon</effective>")
                .replace("2030-06-15T19:15:00-04:00</expires>", "later</expires>");
        // Replaces the description and drops everything from there through the end of the
        // instruction; 14 is the length of "</instruction>", so the instruction element is gone
        // entirely.
        String capXml = svr.substring(0, svr.indexOf("<description>"))
                + "<description>LARGE HAIL AND\nDAMAGING WINDS.\n* MOVE INDOORS.</description>"
                + svr.substring(svr.indexOf("</instruction>") + 14);
        AlertDbAdapter db = new AlertDbAdapter(context()).open();
        db.createLocation("Home", "Allegheny County", "PAC003", "Pittsburgh", "PA", "15212");
        long id = storeAlert(db, "PAC003", capXml);
        db.close();
        // Keywords are separated by "$"; pretty text is turned off so the raw upper-case text
        // stays.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("pref_keywords_key", "WIND$HAIL")
                .putBoolean("pref_make_text_pretty_key", false).commit();

        ViewAlertActivity details = Robolectric.buildActivity(ViewAlertActivity.class,
                new Intent(context(), ViewAlertActivity.class).putExtra("_id", String.valueOf(id))).setup().get();
        Spanned description = (Spanned) ((TextView) details.findViewById(R.id.txt_description)).getText();
        // The lines are kept as written except that a blank line is added before the line starting
        // with "* ".
        assertEquals("LARGE HAIL AND\nDAMAGING WINDS.\n\n* MOVE INDOORS.", description.toString());
        // WIND is marked inside "WINDS" as just the four matching letters.
        assertEquals("[HAIL, WIND]", marked(description));
        assertEquals("No instructions available", text(details, R.id.txt_instruction));
        // Minor severity is shown as "Minor/Other", unparseable times as "Not Available", and an
        // empty polygon hides the map button.
        assertEquals("Minor/Other", text(details, R.id.txt_severity));
        assertEquals("Not Available", text(details, R.id.txt_effective));
        assertEquals("Not Available", text(details, R.id.txt_expires));
        assertEquals(View.GONE, details.findViewById(R.id.btn_view_on_map).getVisibility());
    }

    @Test
    public void prettyTextCapitalisesEachWordAfterSpacesDotsAndDashes() {
        // Each letter after a space, dot or dash becomes upper case and every other letter lower
        // case, so "o'HARA" gives "O'hara" and "3RD" gives "3rd".
        assertEquals("New-York St.Louis O'hara 3rd Ave", CommonUtils.upperCaseFirstLetters("NEW-YORK st.louis o'HARA 3RD ave"));
    }
}
