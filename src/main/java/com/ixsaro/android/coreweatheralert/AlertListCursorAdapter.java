/*
 * Fills list rows from a cursor of stored alerts and then restyles each row from that row's
 * columns. For non-Pro users it hides the text of ordinary alerts from position 30 on. setColors
 * colours the row by expiry and severity, and for Pro users it puts the location name in front of
 * the text. A keyword icon appears when the description contains a keyword from the saved
 * preference. getView moves the adapter's current cursor to the row but reads columns through the
 * cursor given to the constructor, so the two must be the same object.
 */
package com.ixsaro.android.coreweatheralert;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ixsaro.android.coreweatheralert.activities.KeywordsActivity;

import java.util.List;

/**
 * Keeps the constructor's cursor and context so getView and setColors can read columns and
 * preferences for each row.
 */
public class AlertListCursorAdapter extends SimpleCursorAdapter {
    protected Cursor cursor;
    protected Context context;

    public AlertListCursorAdapter(Context context, int layout, Cursor c,
            String[] from, int[] to) {
        super(context, layout, c, from, to);
        this.cursor = c;
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The superclass binds the from/to columns into the row, reusing convertView when one is
        // given, so v is the bound row in either case.
        View superView = super.getView(position, convertView, parent);
        View v = convertView;

        if (v == null) {
            v = superView;
        }

        Cursor cursor = this.getCursor();

        if (cursor != null && this.cursor != null) {
            cursor.moveToPosition(position);
            final int colIndex = this.cursor.getColumnIndex("severity");
            final int severity = this.cursor.getInt(colIndex);

            TextView txt = (TextView) v.findViewById(R.id.alert_row_text);

            // The test-message check must run before setColors, because setColors may put a
            // location name in front of the text and hide the prefix.
            boolean notATestMessage = !txt.getText().toString().startsWith("*TEST");
            // Lower codes mean more severe and extreme is 0, so this is true for every other
            // level, e.g. severe (1) or minor (3).
            boolean notAnExtremeSeverity = severity > AlertObject.SEVERITY_EXTREME;

            // If it is NOT Pro and
            // it isn't a test message and
            // it is NOT an extreme-severity message and
            // position >= 30 ...
            if ( !GlobalApplication.isProVersion(this.context.getApplicationContext()) &&
                    notATestMessage &&
                    notAnExtremeSeverity &&
                    position >= 30) {

                // This only happens for non-Pro users, so setColors adds no location prefix to the
                // placeholder, though an expired row still gets the expired suffix.
                txt.setText(context.getString(R.string.cant_see_alert));
            }

            setColors(v, txt);
            // Same default preferences store that the keyword screen saves to.
            String desc = this.cursor.getString(this.cursor.getColumnIndex("description"));
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            
            String keywordsStore = prefs.getString(context.getString(R.string.pref_keywords_key), "");
            List<String> keywords = KeywordsActivity.parseKeywords(keywordsStore);
            
            boolean found = false;
            
            // Stops at the first hit. Keywords are upper-cased but the description is not, so only
            // upper-case text in the description can match. An empty keyword list means no icon.
            for(int index = 0; found == false && index < keywords.size(); index++) {
            	if(desc.contains(keywords.get(index).toUpperCase())) {
            		found = true;
            	}
            }

            ImageView iconView = (ImageView)v.findViewById(R.id.alert_row_image);

            if(found) {
            	iconView.setImageResource(R.drawable.ic_keywords);
            } else {
            	// Resource 0 clears the image, so a recycled row that showed the icon for another
            	// alert loses it.
            	iconView.setImageResource(0);
            }
        }

        return v;
    }

    /**
     * Reads severity, expired and location from this.cursor at its current position, so the caller
     * must position the cursor first. An expired row turns grey whatever its severity. Otherwise
     * severe (1), for example, gives a yellow background with black text. Anything below moderate,
     * minor included, falls to black with white text.
     */
    protected void setColors(View v, TextView txt) {
        int colIndex = this.cursor.getColumnIndex("severity");
        int severity = this.cursor.getInt(colIndex);
        int expired = this.cursor.getInt(this.cursor
                .getColumnIndex("expired"));

        String alertText = txt.getText().toString();

        if (GlobalApplication.isProVersion(this.context
                .getApplicationContext())) {
            int locColIdx = this.cursor.getColumnIndex("location_name");
            String location = this.cursor.getString(locColIdx);
            alertText = location + ": " + alertText;
        }

        if (expired == 1) {
            v.setBackgroundColor(Color.GRAY);
            txt.setTextColor(Color.WHITE);
            txt.setText(alertText + " (" + "EXPIRED" + ")");
        } else {
            txt.setText(alertText);

            if (severity == AlertObject.SEVERITY_EXTREME) {
                v.setBackgroundColor(Color.RED);
                txt.setTextColor(Color.WHITE);
            } else if (severity == AlertObject.SEVERITY_SEVERE) {
                v.setBackgroundColor(Color.YELLOW);
                txt.setTextColor(Color.BLACK);
            } else if (severity == AlertObject.SEVERITY_MODERATE) {
                v.setBackgroundColor(Color.BLUE);
                txt.setTextColor(Color.WHITE);
            } else {
                v.setBackgroundColor(Color.BLACK);
                txt.setTextColor(Color.WHITE);
            }
        }
    }
}
