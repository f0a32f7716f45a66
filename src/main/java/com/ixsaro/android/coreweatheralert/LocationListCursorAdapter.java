/*
 * Binds location rows from a cursor through SimpleCursorAdapter, then changes each row's text and
 * colors. In the pro version, roving locations get yellow text and disabled locations get black
 * text on dark gray. A row with a blank city shows "county, state" in its place. setColors colors
 * an alert row by severity and expiry, using the same cursor field.
 */
package com.ixsaro.android.coreweatheralert;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class LocationListCursorAdapter extends SimpleCursorAdapter {

	protected GlobalApplication app = null;
	protected Cursor cursor;
	protected Context context;

	public LocationListCursorAdapter(Context ctx, int layout, Cursor c, String[] from, int[] to) {
		super(ctx, layout, c, from, to);
		app = (GlobalApplication) ctx.getApplicationContext();
		cursor = c;
		context = ctx;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// super.getView binds the from/to columns first. The code below then overrides some of
		// those values, so this call must come first.
		View superView = super.getView(position, convertView, parent);
		View view = convertView;
		if(view == null) {
			view = superView;
		}

		// The field follows the adapter's current cursor, which changeCursor or swapCursor replace.
		Cursor c = cursor = getCursor();
		if(c == null)
			return view;
		// The cursor has to be moved to this row because the reads below use the cursor itself,
		// not values bound by super.
		c.moveToPosition(position);

		TextView tvCity = (TextView) view.findViewById(android.R.id.text1);
		TextView tvName = (TextView) view.findViewById(android.R.id.text2);
		TextView tvCounty = (TextView) view.findViewById(R.id.location_row_county);

		if(GlobalApplication.isProVersion(context.getApplicationContext())) {

			int locEnabledColIndex = cursor.getColumnIndex("location_enabled");
			int locTrackingColIndex = cursor.getColumnIndex("location_roving");

			RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.location_list_row_layout);

			// A roving value of 1 gives yellow text; any other value gives white.
			if(cursor.getInt(locTrackingColIndex) == 1) {
				tvCity.setTextColor(Color.YELLOW);
				tvName.setTextColor(Color.YELLOW);
				tvCounty.setTextColor(Color.YELLOW);
			} else {
				tvCity.setTextColor(Color.WHITE);
				tvName.setTextColor(Color.WHITE);
				tvCounty.setTextColor(Color.WHITE);
			}

			// This check runs after the roving check, so a disabled roving location still ends up
			// with black text.
			if(cursor.getInt(locEnabledColIndex) == 0) {
				layout.setBackgroundColor(Color.DKGRAY);
				tvCity.setTextColor(Color.BLACK);
				tvName.setTextColor(Color.BLACK);
				tvCounty.setTextColor(Color.BLACK);
			} else {
				layout.setBackgroundColor(Color.BLACK);
			}

		}

		int locCityIndex = cursor.getColumnIndex("city");

		// Only a blank city changes the row. For example, county "Dane" and state "WI" are shown
		// as "Dane, WI", and the county line is cleared.
		if(cursor.getString(locCityIndex).trim().length() == 0) {
			String county = cursor.getString(cursor.getColumnIndex("county"));
			String state = cursor.getString(cursor.getColumnIndex("state"));

			tvCounty.setText("");
			tvCity.setText(county + ", " + state);
		}

		return view;
	}

	/**
	 * Reads the cursor's current row, so the caller must position the cursor first. An expired row
	 * takes priority over severity and gets " (EXPIRED)" added to its text.
	 */
	protected void setColors(View view, TextView txt) {

		int colIndex = cursor.getColumnIndex("severity");
		int severity = cursor.getInt(colIndex);
		int expired = cursor.getInt(cursor.getColumnIndex("expired"));
		String alertText = txt.getText().toString();

		if(GlobalApplication.isProVersion(context.getApplicationContext())) {
			int nameIndex = cursor.getColumnIndex("location_name");
			String location = cursor.getString(nameIndex);
			// In the pro version the location name goes in front of the text, for example "Home: "
			// followed by the alert text.
			alertText = location + ": " + alertText;
		}

		if(expired == 1) { //gray
			view.setBackgroundColor(Color.GRAY);
			txt.setTextColor(Color.WHITE);
			txt.setText(alertText + " (EXPIRED)");
		} else {
			txt.setText(alertText);
			if(severity == AlertObject.SEVERITY_EXTREME) { //red
				view.setBackgroundColor(Color.RED);
				txt.setTextColor(Color.WHITE);
			}
			else if(severity == AlertObject.SEVERITY_SEVERE) { //yellow
				view.setBackgroundColor(Color.YELLOW);		
				txt.setTextColor(Color.BLACK);
			}
			else if(severity == AlertObject.SEVERITY_MODERATE) { //blue
				view.setBackgroundColor(Color.BLUE);
				txt.setTextColor(Color.WHITE);
			}
			else { //black
				view.setBackgroundColor(Color.BLACK);
				txt.setTextColor(Color.WHITE);
			}
		}

	}
}
