/*
 * Shows a troubleshooting screen with the alert timer state, the network state and the latest
 * "Timer" debug entry, and offers several tools. A test-location checkbox adds or removes a fixed
 * test location, and starts the alert and watchdog timers when that makes it the only enabled
 * location. An ignore-network checkbox saves its choice, then restarts the alert timer or cancels
 * it when the network is down. A command box accepts text commands, checked in order: mark, dump,
 * purge, start, stop and test. The dump command writes the debug table to a CSV file on external
 * storage. An email button sends the app version and the application's debug info.
 */
package com.ixsaro.android.coreweatheralert.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaro.android.coreweatheralert.CommonUtils;
import com.ixsaro.android.coreweatheralert.GlobalApplication;
import com.ixsaro.android.coreweatheralert.LocationObject;
import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.WakeUpManager;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;
import com.ixsaro.android.utils.ConnectivityTools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TroubleshootingActivity extends ActionBarActivity {

	protected static final String CHECK_KEY = "key";
	/**
	 * These are command words for the command box: "mark" must start the text, "dump" and "purge"
	 * may appear anywhere in it, and "start" and "stop" must match the whole text, ignoring case.
	 */
	protected static final String DEBUG_MARK = "mark";
	protected static final String DUMP_DEBUG_DB = "dump";
	protected static final String PURGE_DEBUG_DB = "purge";
	protected static final String START_DEBUG = "start";
	protected static final String STOP_DEBUG = "stop";
	protected static final int CHECK_NWS_SITES = 99;

	private static final int NO_CONTACT = 15;
	private static final int SEND_PROBLEM = 16;
	
	/**
	 * The test location is stored with these values, and removing it matches on both the name and
	 * the code together.
	 */
	public static final String TEST_LOC_FIPS = "TST069";
	public static final String TEST_LOC_NAME = "*TEST*";

	private GlobalApplication app;
	/**
	 * Set to true on every click of the test-location checkbox, whether it adds or removes the
	 * location.
	 */
	boolean testLocationChanged = false;
	
	String chosenProblem = "";
	
	protected boolean troubleRepeatingAlerts = false;
	protected boolean troubleExcludedAlerts = false;
	protected boolean troubleIncorrectAlerts = false;
	protected boolean troubleNotification = false;
	protected boolean troubleOther = false;
	protected boolean troubleLocationTracking = false;
	protected boolean commentOnly = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.troubleshooting);
		app = (GlobalApplication) getApplication();
		setListenersAndStartValues();
	}
	
	/**
	 * Runs once from onCreate; it fills the status views, then wires each control and restores its
	 * saved checked state.
	 */
	private void setListenersAndStartValues() {
		TextView txtBox = (TextView) findViewById(R.id.txt_alert_service_status);
		WakeUpManager wakeUpMgr = new WakeUpManager(getApplicationContext());
		// A set wake-up is shown as the alert service being enabled.
		if (wakeUpMgr.isWakeUpSet()) {
			txtBox.setText("Enabled");
			txtBox.setTextColor(Color.GREEN);
		} else {
			txtBox.setText("Disabled");
			txtBox.setTextColor(Color.RED);
		}
		txtBox = (TextView) findViewById(R.id.txt_network_status);

		if (ConnectivityTools.isNetworkAvailable(this)) {
			txtBox.setText("Up");
			txtBox.setTextColor(Color.GREEN);
		} else {
			txtBox.setText("Down");
			txtBox.setTextColor(Color.RED);
		}
		
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// txtBox still points at the network status view, so when the ignore preference is set the
		// label shows "Ignored" whatever the real network state.
		if (prefs.getBoolean(getString(R.string.ignore_network_state_key), false)) {
			txtBox.setText("Ignored");
			txtBox.setTextColor(Color.YELLOW);
		}
		
		AlertDbAdapter alertDbAdapter = new AlertDbAdapter(this);
		alertDbAdapter.open();
		txtBox = (TextView) findViewById(R.id.txt_last_debug);
		
		// Only entries whose tag starts with "Timer " are shown, such as "Timer Started" or
		// "Timer Stopped". The second argument of getDebugEntriesWhere controls how they are
		// picked. If none match, the text is left as it is.
		String where = "tag LIKE 'Timer %'";
		Cursor cursor = alertDbAdapter.getDebugEntriesWhere(where, true);
		if (cursor.moveToFirst()) {
			String msg = cursor.getString(cursor.getColumnIndex("date_occured")) + ": [" +
					cursor.getString(cursor.getColumnIndex("tag")) + "] " +
					cursor.getString(cursor.getColumnIndex("message"));
			 txtBox.setText(msg);
		} 
		// The cursor is closed whether or not a row was found.
		cursor.close();
		alertDbAdapter.close();
		
		CheckBox testChkbox = (CheckBox) findViewById(R.id.chk_test_location);
		testChkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// v is the checkbox itself, because findViewById on a view returns that view when
				// its id matches.
				CheckBox chk = (CheckBox) v.findViewById(R.id.chk_test_location);
				testLocationChanged = true;
				if (chk.isChecked()) {
					LocationObject loc = new LocationObject();
					loc.setCity("Testburg");
					loc.setState("OK");
					loc.setCounty("TEST");
					loc.setName(TEST_LOC_NAME);
					loc.setCountyFips(TEST_LOC_FIPS);
					String message;
					AlertDbAdapter alertDbAdapter = new AlertDbAdapter(TroubleshootingActivity.this);
					alertDbAdapter.open();
					// A negative id means the insert failed, and then no timer is touched.
					long id = alertDbAdapter.createLocation(loc);
					if (id < 0) 
						message = "There was an error adding the Test location.";
					else {
						int numEnabled = alertDbAdapter.getNumLocations("location_enabled = 1");
						// If exactly one location is enabled after a successful insert, the new
						// test location is taken to be the first, so both timers start and a
						// "Timer Started" entry is logged.
						if (numEnabled == 1) {
							WakeUpManager wakeUpMgr = new WakeUpManager(TroubleshootingActivity.this);
							wakeUpMgr.setAlertTimer(true);
							wakeUpMgr.setWatchdogTimer();
							alertDbAdapter.createDebugMessage("System", "Timer Started", "Test Location added, first location.");
						}
						message = "Test location successfully added.";
					}
					alertDbAdapter.close();
					Toast.makeText(TroubleshootingActivity.this, message, Toast.LENGTH_SHORT).show();
				} else {
					String message;
					AlertDbAdapter alertDbAdapter = new AlertDbAdapter(TroubleshootingActivity.this);
					alertDbAdapter.open();
					String where = "location_name = '" + TEST_LOC_NAME + "' AND " + 
					               "county_fips = '" + TEST_LOC_FIPS + "'";
					int numDeleted = alertDbAdapter.deleteLocationWhere(where);
					alertDbAdapter.close();
					// Zero rows deleted usually means the location was already removed from
					// another screen.
					if (numDeleted <= 0)
						message = "No locations were removed (did you remove it already in Locations screen?).";
					else
						message = "Test location removed.";
					Toast.makeText(TroubleshootingActivity.this, message, Toast.LENGTH_SHORT).show();
				}
			    // The checkbox state is saved and the application is told the locations changed,
			    // even when the add or delete failed.
			    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(getString(R.string.use_test_location_key), chk.isChecked());
				editor.commit();
				app.setChangedLocations(true);
			}
		});
		
		// setChecked does not fire the click listener, so restoring the saved state here adds or
		// removes nothing.
		testChkbox.setChecked(prefs.getBoolean(getString(R.string.use_test_location_key), false));
		
			
		CheckBox chkBox = (CheckBox) findViewById(R.id.chk_ignore_network_state);
		chkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox chk = (CheckBox) v.findViewById(R.id.chk_ignore_network_state);
				// Saved first, so the network check below sees the new choice.
			    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(getString(R.string.ignore_network_state_key), chk.isChecked());
				editor.commit();
				AlertDbAdapter dbAdapter = new AlertDbAdapter(getApplicationContext());
				dbAdapter.open();
				int numEnabledLocs = dbAdapter.getNumLocations("location_enabled = 1");
				if (chk.isChecked()) {
					// if we have a location enabled, (re)start the timer
					if (numEnabledLocs > 0) {
						// An existing wake-up is cancelled first, so the timer is started fresh.
						if (wakeUpMgr.isWakeUpSet()) 
							wakeUpMgr.cancelAlertTimer();
						// The timer is restarted only if some location is enabled; with none,
						// ticking the box only saves the preference.
						wakeUpMgr.setAlertTimer(true);
						dbAdapter.createDebugMessage("System", "Timer Started", "User selected to ignore network state");
					}
				} else {
					// turn the timer off if we have no network
					if (! ConnectivityTools.isNetworkAvailable(getApplicationContext())) {
						wakeUpMgr.cancelAlertTimer();
						dbAdapter.createDebugMessage("System", "Timer Stopped", "User selected to respect network status, and network was down.");
					}
				}
				dbAdapter.close();
			}
		});
		chkBox.setChecked(prefs.getBoolean(getString(R.string.ignore_network_state_key), false));
		
		Button sendEmail = (Button) findViewById(R.id.btn_send_debug_email);
		sendEmail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendTroubleshootingEmail();
			}
		});
		
		Button execCmd = (Button) findViewById(R.id.btn_debug_cmd);
		execCmd.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				EditText cmdBox = (EditText) TroubleshootingActivity.this.findViewById(R.id.edit_debug_cmd);
				String cmd = cmdBox.getText().toString();
				// For example, "mark after reboot" logs "after reboot" as a Mark entry. Because
				// mark is tested first, a text holding both "dump" and "purge" only dumps.
				if (cmd.startsWith(DEBUG_MARK)){
					// The text after "mark" is written to the debug log as the user's mark.
					String msg = cmd.substring(DEBUG_MARK.length()).trim();
					AlertDbAdapter dbAdapter = new AlertDbAdapter(TroubleshootingActivity.this);
					dbAdapter.open();
					dbAdapter.createDebugMessage("System", "Mark", msg);
					dbAdapter.close();
					cmdBox.setText("");
				} else if (cmd.contains(DUMP_DEBUG_DB)) {
					
					String state = Environment.getExternalStorageState();
					boolean externalStorageAvailable, externalStorageWriteable;

					// Dumping goes ahead only when the storage state is MEDIA_MOUNTED; a read-only
					// mount reports Available true and Writeable false.
					if (Environment.MEDIA_MOUNTED.equals(state)) {
					    // We can read and write the media
					    externalStorageAvailable = externalStorageWriteable = true;
					} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					    // We can only read the media
					    externalStorageAvailable = true;
					    externalStorageWriteable = false;
					} else {
					    // Something else is wrong. It may be one of many other states, but all we need
					    //  to know is we can neither read nor write
					    externalStorageAvailable = externalStorageWriteable = false;
					}
					if (externalStorageAvailable && externalStorageWriteable) {
						File dumpRootPath = Environment.getExternalStorageDirectory();
						String path = dumpRootPath + "/Android/data/com.ixsaro.android.weatheralert/files/";
						Calendar cal = Calendar.getInstance();
						// The file name holds the local month, day, two-digit year, then the hour
						// from 1 to 24, minutes and seconds, so each second gives a different
						// file.
						SimpleDateFormat sdf = new SimpleDateFormat("M_d_yy_kkmmss");
						String fileName = sdf.format(cal.getTime()) + "_debugdump.csv";
						File dir = new File (path);
						// mkdirs creates any missing folders in the path, so the first dump works
						// on a fresh device.
						dir.mkdirs();
						File dumpFile = new File(path, fileName);
						final String DUMP_SEP = ",";
						
						AlertDbAdapter db = new AlertDbAdapter(TroubleshootingActivity.this);
						db.open();
						Cursor cursor = db.getAllDebugEntries();
						try {
							BufferedWriter writer = new BufferedWriter(new FileWriter(dumpFile));
							// Each following row joins the same four columns with DUMP_SEP, in the
							// same order as this header.
							writer.write("Timestamp" + DUMP_SEP + "Tag" + DUMP_SEP + "Type" + DUMP_SEP + "Message");
							writer.newLine();
							int tsIndex = cursor.getColumnIndex("date_occured");
							int tagIndex = cursor.getColumnIndex("tag");
							int typeIndex = cursor.getColumnIndex("type");
							int messageIndex = cursor.getColumnIndex("message");
							if (cursor.moveToFirst()) {
								// The rows are written in the order the cursor returns them.
								while (! cursor.isAfterLast()) {
									String line = cursor.getString(tsIndex) + DUMP_SEP + cursor.getString(tagIndex) 
											+ DUMP_SEP + cursor.getString(typeIndex) + DUMP_SEP + cursor.getString(messageIndex);
									writer.write(line); writer.newLine();
									cursor.moveToNext();
								}
							}
							writer.flush();
							writer.close();
							Toast.makeText(TroubleshootingActivity.this, "Debug data written to " + fileName, Toast.LENGTH_LONG).show();
							cmdBox.setText("");
						} catch (Exception ex) {
							Toast.makeText(TroubleshootingActivity.this, "Exception writing out debug: " + ex.getMessage(), Toast.LENGTH_LONG).show();
						} finally {
							// The cursor and the database are closed on both success and failure.
							cursor.close();
							db.close();
						}
					} else {
						Toast.makeText(TroubleshootingActivity.this, "Could not write to SD card.  Available: " + externalStorageAvailable + "  Writeable: " + externalStorageWriteable, Toast.LENGTH_LONG).show();
					}
				} else if (cmd.contains(PURGE_DEBUG_DB)) {
					// Purging is left to the application object; the box is cleared and a toast
					// confirms it.
					TroubleshootingActivity.this.app.purgeDebugMessages();
					cmdBox.setText("");
					Toast.makeText(TroubleshootingActivity.this, "Debug DB purged.", Toast.LENGTH_LONG).show();
				} else if (cmd.equalsIgnoreCase(START_DEBUG)) {
					// start and stop only clear the box and show a toast; nothing else changes.
					cmdBox.setText("");
					Toast.makeText(TroubleshootingActivity.this, "Debug started.", Toast.LENGTH_LONG).show();
				} else if (cmd.equalsIgnoreCase(STOP_DEBUG)) {
					cmdBox.setText("");
					Toast.makeText(TroubleshootingActivity.this, "Debug stopped.", Toast.LENGTH_LONG).show();
				} else if (cmd.equalsIgnoreCase("test")) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor edit = prefs.edit();
					// Both next-check times are set to the current moment, and the box is cleared
					// without a toast.
					edit.putLong(getString(R.string.next_message_check_time_key), System.currentTimeMillis());
					edit.putLong(getString(R.string.next_version_check_time_key), System.currentTimeMillis());
					edit.commit();
					cmdBox.setText("");
				}
			}
		});
	}
	
	/**
	 * Opens a chooser for any app that handles a plain-text send. The recipient comes from a
	 * string resource, and the body is a version header followed by the application's debug info.
	 */
	protected void sendTroubleshootingEmail() {
			String header = "Version: " + CommonUtils.getVersion(getApplicationContext()) + "\n";
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.facebook_debug_email_address) });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "PWA Debug");
			String emailMessage = header + app.getDebugInfo();
			emailIntent.putExtra(Intent.EXTRA_TEXT, emailMessage);
			startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}
}
