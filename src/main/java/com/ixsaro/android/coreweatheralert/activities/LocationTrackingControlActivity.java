/*
 * Lets the user set the location-tracking range, refresh interval and limit with three seek bars,
 * and start or stop tracking with one button. Each setting lives in the default SharedPreferences
 * and is written as soon as its bar moves. A bar at progress p stands for (p + 1) * step, and
 * onResume maps the stored value back to a progress. The toggle button reads the stored enabled
 * flag, starts or cancels the tracking timer through WakeUpManager, and records the outcome in the
 * debug log. It then refreshes the widget and hands over to LocationSelectionActivity.
 */
package com.ixsaro.android.coreweatheralert.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaro.android.coreweatheralert.AppWidget;
import com.ixsaro.android.coreweatheralert.CommonUtils;
import com.ixsaro.android.coreweatheralert.GlobalApplication;
import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.WakeUpManager;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;

public class LocationTrackingControlActivity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Defaults apply when no preference is stored yet; each step is how much one seek bar notch
	 * adds to its setting.
	 */
	public static int DEFAULT_TRACKING_RANGE = 50;
	public static int TRACKING_RANGE_STEP = 5;
	public static int DEFAULT_TRACKING_INTERVAL = 20;
	public static int TRACKING_INTERVAL_STEP = 10;
	public static int DEFAULT_TRACKING_LIMIT = 3;
	public static int TRACKING_LIMIT_STEP = 1;
	
	GlobalApplication app;
	SeekBar rangeSeekBar;
	TextView txtRangeReadout;
	SeekBar intervalSeekBar;
	TextView txtIntervalReadout;
	SeekBar limitSeekBar;
	TextView txtLimitReadout;
	Button serviceToggleButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tracking_alerts_control);
		app = (GlobalApplication) getApplication();
		 rangeSeekBar = (SeekBar) findViewById(R.id.seek_bar_range);
		 rangeSeekBar.setOnSeekBarChangeListener(this);
		 txtRangeReadout = (TextView) findViewById(R.id.txt_range_readout);
		 
		 intervalSeekBar = (SeekBar) findViewById(R.id.seek_bar_interval);
		 intervalSeekBar.setOnSeekBarChangeListener(this);
		 txtIntervalReadout = (TextView) findViewById(R.id.txt_interval_readout);
		 
		 limitSeekBar = (SeekBar) findViewById(R.id.seek_bar_limit);
		 limitSeekBar.setOnSeekBarChangeListener(this);
		 txtLimitReadout = (TextView) findViewById(R.id.txt_limit_readout);
		 
		 serviceToggleButton = (Button) findViewById(R.id.btn_start_tracking);
		 setupListeners();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateStatusText();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int range = prefs.getInt(getString(R.string.location_tracking_range_key), DEFAULT_TRACKING_RANGE);
		// For example, a range of 50 with a step of 5 gives progress 9, and onProgressChanged
		// turns 9 back into (9 + 1) * 5 = 50.
		int barProgress = (range / TRACKING_RANGE_STEP) - 1;
		// This also fires onProgressChanged, which writes the same value back to the preferences
		// and sets the readout.
		rangeSeekBar.setProgress(barProgress);
		// onProgressChanged runs only when the progress actually changes, so progress 0 may leave
		// the readout unset; the lowest notch's text is set here directly.
		if (barProgress == 0) {
			txtRangeReadout.setText(TRACKING_RANGE_STEP + " miles");
		}
		
		int interval = prefs.getInt(getString(R.string.location_tracking_interval_key), DEFAULT_TRACKING_INTERVAL);
		barProgress = (interval / TRACKING_INTERVAL_STEP) - 1;
		intervalSeekBar.setProgress(barProgress);
		if (barProgress == 0) {
			txtIntervalReadout.setText(TRACKING_INTERVAL_STEP + " min.");
		}
	
		int limit = prefs.getInt(getString(R.string.location_tracking_limit_key), DEFAULT_TRACKING_LIMIT);
		// A negative stored limit is mapped to max + 1, which lands on the last notch, whose
		// readout is "No Limit".
		if (limit < 0) {
			limit = limitSeekBar.getMax() + 1;
		}
		barProgress = (limit / TRACKING_LIMIT_STEP) - 1;
		limitSeekBar.setProgress(barProgress);
		if (barProgress == 0) {
			txtLimitReadout.setText(TRACKING_LIMIT_STEP + " closest");
		}
		
		// The button label follows the stored enabled flag, not the live timer state.
		if (prefs.getBoolean(getString(R.string.location_tracking_enabled_key), false)) {
			serviceToggleButton.setText("Stop Tracking");
		} else {
			serviceToggleButton.setText("Start Tracking");
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.tracking_alerts_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// The menu item opens the system location settings through CommonUtils; other items go to
		// the default handling.
		if (item.getItemId() == R.id.menu_open_locations_setup) {
			CommonUtils.launchLocationSecuritySettingsActivity(this);
			handled=true;
		}  else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	private void setupListeners() {
		serviceToggleButton.setOnClickListener(new Button.OnClickListener() {
			// Preferences are fetched once, when the listener is created, and reused on every
			// click.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			public void onClick(View v) {
				AlertDbAdapter dbAdapter = new AlertDbAdapter(getApplicationContext());
				dbAdapter.open();
				WakeUpManager wakeUpMgr = new WakeUpManager(getApplicationContext());
				boolean trackingEnabled = prefs.getBoolean(getString(R.string.location_tracking_enabled_key), false);
				if (trackingEnabled) {
					wakeUpMgr.cancelLocationTrackingTimer();
					// The flag is cleared, and roving locations deleted, only if the tracking
					// timer is confirmed gone after the cancel.
					if (! wakeUpMgr.isLocationTrackingTimerSet()) {
						serviceToggleButton.setText("Start Tracking");
						Toast.makeText(getApplicationContext(), "Service stopped.", Toast.LENGTH_SHORT).show();
						SharedPreferences.Editor edit = prefs.edit();
						edit.putBoolean(getString(R.string.location_tracking_enabled_key), false);
						edit.commit();
						dbAdapter.createDebugMessage("Tracking", "Tracking Stopped", "Tracking stopped by tracking control button.");
						dbAdapter.deleteLocationWhere("location_roving = 1");

						// if we have other locations besides the roving ones, we need to keep the timer going
						int numEnabled = dbAdapter.getNumLocations("location_enabled = 1");
						// The alert timer is cancelled only when no enabled location remains after
						// the roving ones are removed.
						if (numEnabled < 1) {
							wakeUpMgr = new WakeUpManager(getApplicationContext());
							wakeUpMgr.cancelAlertTimer();
							dbAdapter.createDebugMessage("System", "Timer Stopped", "Location tracking halted, no enabled locations remain.");
						}
					} 
				} else {
					wakeUpMgr.startLocationTrackingTimer();
					// The flag is set to true only if the timer is confirmed set; otherwise only
					// an error entry is logged and the label stays as it was.
					if (wakeUpMgr.isLocationTrackingTimerSet()) {
						dbAdapter.createDebugMessage("Tracking", "Tracking Started", "Tracking started by tracking control.");
						Toast.makeText(getApplicationContext(), "Service started.", Toast.LENGTH_SHORT).show();
						SharedPreferences.Editor edit = prefs.edit();
						edit.putBoolean(getString(R.string.location_tracking_enabled_key), true);
						edit.commit();
						serviceToggleButton.setText("Stop Tracking");
					} else {
						dbAdapter.createDebugMessage("Tracking", "Tracking Started", "Error: Tracking NOT started by tracking control.");
					}
				}
				// Whatever the outcome, the database is closed, the widget is refreshed, and this
				// screen is replaced by LocationSelectionActivity.
				dbAdapter.close();
				AppWidget.AppWidgetUpdater.setToValues(getApplicationContext());
				Intent intent = new Intent(LocationTrackingControlActivity.this, LocationSelectionActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
	
	private void updateStatusText() {
		// The allowed providers come as one string, and each provider is detected by a substring
		// match on its name.
		String providers = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		TextView tv = (TextView) findViewById(R.id.txt_gps_status);
		if (providers.contains("gps")) {
			tv.setText("ENABLED");
			tv.setTextColor(Color.GREEN);
		} else {
			tv.setText("DISABLED");
			tv.setTextColor(Color.RED);
		}
		tv = (TextView) findViewById(R.id.txt_network_loc_status);
		if (providers.contains("network")) {
			tv.setText("ENABLED");
			tv.setTextColor(Color.GREEN);
		} else {
			tv.setText("DISABLED");
			tv.setTextColor(Color.RED);
		}	
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int newVal, boolean arg2) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor edit = prefs.edit();
		if (seekBar == rangeSeekBar) {
			// For example, progress 3 gives (3 + 1) * 5 = 20 miles.
			int range = (newVal + 1) * TRACKING_RANGE_STEP;
			txtRangeReadout.setText(String.valueOf(range) + " miles");
			edit.putInt(getString(R.string.location_tracking_range_key),range);
		} else if (seekBar == intervalSeekBar) {
			int interval = (newVal + 1) * TRACKING_INTERVAL_STEP;
			txtIntervalReadout.setText(String.valueOf(interval) + " min.");
			edit.putInt(getString(R.string.location_tracking_interval_key), interval);
		} else if (seekBar == limitSeekBar) {
			int limit = (newVal + 1) * TRACKING_LIMIT_STEP;
			// On the last notch the label reads "No Limit", but the stored value is still (max +
			// 1) * step; with a max of 9 that is 10, which onResume maps back to 9.
			if (newVal == limitSeekBar.getMax()) {
				txtLimitReadout.setText("No Limit");
			} else {
				txtLimitReadout.setText(String.valueOf(limit) + " closest");
			}
			edit.putInt(getString(R.string.location_tracking_limit_key), limit);
		}
		edit.commit();
	}

	/**
	 * No action is needed at the start or end of a drag, since every change is saved in
	 * onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
	}
}
