/*
 * Lets the user add a monitored location in one of three ways: typing a five-digit ZIP code or
 * "City, State", taking a device location fix, or typing an entry that starts with the "@@" prefix
 * to store a local test location with no lookup. Typed and fixed input goes to LookupLocationTask,
 * which builds a lookup URL, fetches the response off the UI thread, and on completion classifies
 * it as a list, one location, a message object or an error. Lists go through processJsonArray and
 * the choice dialogs; single results go through addSingleLocation. Both paths write to
 * AlertDbAdapter, refuse a county FIPS that is already stored, and start WakeUpManager timers for
 * the first enabled location. Dialogs built in onCreateDialog read shared fields such as
 * locationsRetrieved and the add counters, so those fields must be filled before showDialog is
 * called. Location fixes arrive through onLocationFixReceived from a listener that exists only
 * between onStart and onStop.
 */
package com.ixsaro.android.coreweatheralert.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaro.android.coreweatheralert.CommonUtils;
import com.ixsaro.android.coreweatheralert.GlobalApplication;
import com.ixsaro.android.coreweatheralert.LocationFixInterface;
import com.ixsaro.android.coreweatheralert.LocationLookupUtilities;
import com.ixsaro.android.coreweatheralert.LocationObject;
import com.ixsaro.android.coreweatheralert.LocationUpdatesListener;
import com.ixsaro.android.coreweatheralert.NetworkNotAvailableException;
import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.WakeUpManager;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;
import com.ixsaro.android.utils.ConnectivityTools;
import com.ixsaro.java.utils.NetworkDataUtilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationFixInterface so the LocationUpdatesListener built in onStart can hand fixes
 * back through onLocationFixReceived.
 */
public class LocationAddLookupActivity extends ActionBarActivity implements LocationFixInterface {

	/*
	 * Member variables.
	 */
	private final int PROGRESS_DIALOG = 10;     // Flag for progress dialog when looking up location on URL in background
	private final float GOOD_ACCURACY = 50.0f;   // meters
	/**
	 * Dialog ids passed to showDialog and removeDialog and dispatched in onCreateDialog. They must
	 * stay distinct from each other and from PROGRESS_DIALOG.
	 */
	private static final int MULTI_LOC_SINGLE_CHOICE_DIALOG = 11;
	private static final int MULTI_LOC_MULTI_CHOICE_DIALOG = 12;
	private static final int MULTI_LOC_ADD_ERRORS = 13;
	private static final int NO_PROVIDERS_ENABLED = 14;
	private static final int GETTING_FIX_PROGRESS_DIALOG = 15;
	private static final int ONE_TIME_AGREEMENT = 16;
	protected static final Integer ZIP_CODE = 0;
	protected static final Integer CITY_STATE = 1;
	/**
	 * Counters reset by addSelectedLocations and read only when the MULTI_LOC_ADD_ERRORS dialog
	 * text is built.
	 */
	private int errorLocAdd, successfulLocAdd, duplicateFipsAdd;
	/**
	 * Codes compared case-insensitively against the "message" field of a non-location JSON reply
	 * in processOtherJson.
	 */
	private static final String NO_DATA_PRESENT_IN_REQUEST = "E001";
	private static final String LOCATION_DOES_NOT_EXIST = "E002";
	public static final String TAG = "CoreWeatherAlert";
	public static final String TEST_LOCATION = "Test, PA";
	public static final String TEST_LOCATION_NAME = "Test";
	/**
	 * A typed entry that starts with this prefix takes the local test path and is never sent to
	 * the lookup service.
	 */
	public static final String TEST_PREFIX = "@@";
	
	/**
	 * Replaced by processJsonArray on every array reply and read by both choice dialogs to label
	 * their rows and to map a tapped index back to a location.
	 */
	ArrayList<LocationObject> locationsRetrieved = null;
	/**
	 * Rebuilt empty each time the multi-choice dialog is created, kept in step with its check
	 * boxes, and consumed by addSelectedLocations when Done is pressed.
	 */
	ArrayList<LocationObject> selectedLocations = null;
	/**
	 * Recovered in onCreate from getLastNonConfigurationInstance and detached in onDestroy, so a
	 * lookup can outlive one activity instance.
	 */
	LookupLocationTask backgroundTask;
	/**
	 * Created in onStart and set to null in onStop, so fix requests are only valid while the
	 * activity is started.
	 */
	LocationUpdatesListener locationListener;
	/**
	 * Purpose values handed to LookupLocationTask through setPurpose.
	 */
	protected static final int ADD_SINGLE_ENTRY = 1;
	protected static final int ADD_LAT_LON = 2;
	
	/*
	 * Widgets 
	 */
	private Button lookupButton;
	private EditText zipOrCityEditText;
	private EditText locationNameEditText;
	
	/*
	 *  GPS Location Stuff
	 */
	LocationManager locManager = null;
	/**
	 * Refreshed by updateStatusText from the system provider setting. The phone-lookup button
	 * refuses to start when both are false.
	 */
	private boolean gpsEnabled = false;
	private boolean networkLocEnabled = false;
	/**
	 * Passed to requestLocationUpdates: updates arrive at most every 5000 ms, with no minimum
	 * distance moved.
	 */
	private static final long MIN_DISTANCE_UPDATES_METERS = 0;
	private static final long MIN_TIME_UPDATES_MILLIS = 5000;
	private static final double FAKE_LAT = 35.71604;
	private static final double FAKE_LON = -93.93380;
	private GlobalApplication app;

	
    /**
     * The layout must be set before setListeners, because that method looks up its buttons and
     * text fields by id.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
		app = (GlobalApplication) getApplication();
		    		
		setContentView(R.layout.location_add_lookup);
		setListeners();
		
		app.setLocationAddShown(true);
        
        // A task kept across a configuration change is re-pointed at this instance so its
        // onPostExecute can dismiss the progress dialog here.
        if (getLastNonConfigurationInstance() != null) {
        	backgroundTask = (LookupLocationTask) getLastNonConfigurationInstance();
        	backgroundTask.attachActivity(this);
        }        
	}

    
	/**
	 * A new task is made for every lookup. The progress dialog is shown before execute and is
	 * dismissed by the task's onPostExecute. locationValue holds a ZIP code, a city/state pair, or
	 * "latlonfix" followed by a lat/lon query.
	 */
	private void startBackgroundTask(String[] locationValue, int purpose) {
		backgroundTask = new LookupLocationTask(this);
		backgroundTask.setPurpose(purpose);
    	showDialog(PROGRESS_DIALOG);
		backgroundTask.execute(locationValue);
    }

	
    /**
     * Binds the three buttons and caches the two text fields that the lookup and add methods read
     * later.
     */
    private void setListeners() {
    	// Zip lookup button
    	lookupButton = (Button) findViewById(R.id.btn_zip_lookup);
    	zipOrCityEditText = (EditText) findViewById(R.id.et_zip_entry);
    	locationNameEditText = (EditText) findViewById(R.id.et_location_name);
    	
    	lookupButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Managed dialogs are cached after first creation, so the cached ones are removed
				// here. That way the next showDialog rebuilds them from the new locationsRetrieved
				// and the new counters instead of stale data.
				removeDialog(MULTI_LOC_MULTI_CHOICE_DIALOG);
				removeDialog(MULTI_LOC_SINGLE_CHOICE_DIALOG);
				removeDialog(MULTI_LOC_ADD_ERRORS);
				
				String locationName     = locationNameEditText.getText().toString();
				
				// Make sure you have a valid name
				if (locationName.trim().length()==0) {
					Toast.makeText(LocationAddLookupActivity.this, "Please enter a name for this location",
								   Toast.LENGTH_SHORT).show();
				}
				// Make sure you have user input for zip code or city, state
				else {
					// Upper-cased before any test, so "york, pa" is sent as "YORK, PA" and the
					// test suffix is always upper case.
					String entered = zipOrCityEditText.getText().toString().toUpperCase();
					
	        		// Exactly five digits, for example "17401", is treated as a ZIP code and sent
	        		// as a one-element array.
	        		if (entered.length() == 5 && entered.matches("[0-9]+")) {
	        			startBackgroundTask(new String[] {entered}, ADD_SINGLE_ENTRY);
	        		}
	            	else if (entered.startsWith(TEST_PREFIX)) {
						
						// TESTING OPTION
						String suffix = entered.substring(TEST_PREFIX.length()).toUpperCase();
						// Normalises the test suffix. "@@" alone becomes "TST001", and "@@ab c"
						// becomes "AB C", then "TSTAB C", then "TSTAB_C".
						if (suffix.length() == 0) {
							suffix = "TST001";
						}
						if (!suffix.startsWith("TST")) {
							suffix = "TST" + suffix;
						}
						suffix = suffix.replace(" ","_");
	
						// The test location is built entirely locally, with the suffix serving as
						// city, county base and county FIPS, plus fixed state values.
						LocationObject location = new LocationObject();
						
						location.setCity(suffix);
						location.setState("PA");
						location.setCounty(suffix + "co");
						location.setName(locationName);
						location.setCountyFips(suffix);
						location.setStateFips("42");
						
						AlertDbAdapter dba = new AlertDbAdapter(LocationAddLookupActivity.this);
						dba.open();
						String message;
						// A negative result from createLocation is treated as a failed insert.
						long status = dba.createLocation(location); 
						if (status < 0) {
							message = "There was an error adding the " + TEST_LOCATION_NAME + " location.";
						}
						else {
							message = TEST_LOCATION_NAME + " location successfully added.";
							// The alert and watchdog timers are started only when this insert
							// leaves exactly one enabled location.
							int locs = dba.getNumLocations("location_enabled = 1");
							if (locs == 1) {
								WakeUpManager wakeUp = new WakeUpManager(LocationAddLookupActivity.this);
								wakeUp.setAlertTimer(true);
								dba.createDebugMessage("System","Timer Started","A test location was added.");
								wakeUp.setWatchdogTimer();
							}
						}
						dba.close();
						Toast.makeText(LocationAddLookupActivity.this, message, Toast.LENGTH_SHORT).show();
					}
	            	else if (entered.matches("[A-Za-z ]+, *[A-Za-z ]+")) {
	            		startBackgroundTask(entered.split(","), ADD_SINGLE_ENTRY);
	            	}
					else {
						Toast.makeText(LocationAddLookupActivity.this, "Please enter either a 5 digit ZIP code, or a City, State or a " +
								"County, State.  Do not use abbreviations in city names.", Toast.LENGTH_LONG).show();
					}
				}
			}
    	});
    	
    	/*
    	 * Device location provider (lat/lon) location acquisition logic.
    	 */
    	Button providerLookupButton = (Button) findViewById(R.id.btn_phone_lookup);

    	// A name is required first. Then the provider flags, set at the last onStart or after a
    	// failed fix attempt, decide between the settings dialog and a fix attempt.
    	providerLookupButton.setOnClickListener(new OnClickListener() {
    		@SuppressWarnings("deprecation")
			public void onClick(View v) {
    			
    			String locationName     = locationNameEditText.getText().toString();
				
    			if (locationName.trim().length()==0) {
    				Toast.makeText(LocationAddLookupActivity.this, "Please enter a name for this location", Toast.LENGTH_SHORT).show();
    			}
    			else if (!networkLocEnabled && !gpsEnabled) {
    				showDialog(NO_PROVIDERS_ENABLED);
    			}
    			else {
    				findLocationByFix();
    			}
    		}
    	});
    	
    	/*
    	 * Location Tracker button.
    	 */
    	Button phoneTrackButton = (Button) findViewById(R.id.btn_phone_track);
    	
    	// The tracker button is wired only for the pro version and is hidden otherwise.
    	if (GlobalApplication.isProVersion(getApplicationContext())) {
    		phoneTrackButton.setOnClickListener(new OnClickListener() { 
        		public void onClick(View arg0) {
        			
        			Intent i = new Intent(LocationAddLookupActivity.this, LocationTrackingControlActivity.class);
        			startActivity(i);
        			// Finishing hands control to the tracking screen, so this screen is not left
        			// behind it.
        			finish();
        		}	
        	});
    	}
    	else {
    		phoneTrackButton.setVisibility(View.GONE);
    	}
    } // end of setListeners


	/*
	 * Lifecycle overrides
	 */
	@Override
	protected void onStart() {
		// Runs on every return to the screen: it refreshes provider status, shows the agreement
		// until it has been accepted once, and sets up the location manager and listener that
		// onStop tears down.
		super.onStart();
				
		updateStatusText();
		
		final String AGREEMENT_PREFS_TAG = getString(R.string.one_time_agreement_key);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean agreedAlready = sp.getBoolean(AGREEMENT_PREFS_TAG, false);
		
		if (!agreedAlready) {
			showDialog(ONE_TIME_AGREEMENT);
		}
		
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		locationListener = new LocationUpdatesListener(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Clears the listener's fix receiver and unregisters it, so no fix is delivered to this
		// activity after it stops.
		locationListener.setFixReceiver(null);
		locManager.removeUpdates(locationListener);
		locationListener = null;
	}
	
	
	/**
	 * LOCATION_PROVIDERS_ALLOWED is a comma-separated provider list. A substring test for "gps"
	 * and "network" sets each flag and paints the matching label green or red.
	 */
	private void updateStatusText() {
    	
    	// Check for enabled providers
    	String locProvidersEnabledList = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		TextView tv = (TextView) findViewById(R.id.txt_gps_status);
		
		if (locProvidersEnabledList.contains("gps")) {
			gpsEnabled = true;
			tv.setText("ENABLED");
			tv.setTextColor(Color.GREEN);
		}
		else {
			gpsEnabled = false;
			tv.setText("DISABLED");
			tv.setTextColor(Color.RED);
		}
		
		tv = (TextView) findViewById(R.id.txt_network_loc_status);

		if (locProvidersEnabledList.contains("network")) {
			networkLocEnabled = true;
			tv.setText("ENABLED");
			tv.setTextColor(Color.GREEN);
		}
		else {
			networkLocEnabled = false;
			tv.setText("DISABLED");
			tv.setTextColor(Color.RED);
		}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	MenuInflater mi = getMenuInflater();
       	mi.inflate(R.menu.location_add_lookup_menu, menu);
       	
       	return true;
    }
    
    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
    	int itemId = item.getItemId();	
        // Only the location-setup item is handled here; every other item is passed to the
        // superclass.
        if (itemId == R.id.menu_open_locations_setup) {
        	CommonUtils.launchLocationSecuritySettingsActivity(this);
        }
        else {
        	handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
    
    /**
     * Creates dialogs used in this class, based upon the constant that identifies them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
 
        switch (id) {
            case PROGRESS_DIALOG: {
                // Not cancelable, so the user waits until the task's onPostExecute dismisses it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage("Looking up location...");
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    
                    dialog = progressDialog;
                    
                    break;
                }
                case MULTI_LOC_SINGLE_CHOICE_DIALOG: {
                	// Rows are labelled with county names. Tapping one adds that location and
                	// finishes only if the add succeeded; a duplicate or an error keeps the
                	// activity open.
                	if (locationsRetrieved != null) {
	                	builder.setTitle(getString(R.string.choose_single_location));
	        			builder.setCancelable(false);
	        			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
	        			// Transfer locations to char seq arr
	        			CharSequence[] items = new CharSequence[locationsRetrieved.size()];
	        			for (int i = 0 ; i < locationsRetrieved.size() ; i++) {
	        				LocationObject l = locationsRetrieved.get(i);
	        				items[i] = l.getCounty();
	        			}
	        			builder.setItems(items, new DialogInterface.OnClickListener() {
	        				@SuppressWarnings("deprecation")
							public void onClick(DialogInterface dialog, int item) {       
	        					// Add the location at this index
	        					boolean okToFinish = addSingleLocation(locationsRetrieved.get(item));
	        					if (okToFinish) {
	        						finish();
	        					}
	        				}
	        			});
	        			dialog = builder.create();
                	}
                }
                break;
                case MULTI_LOC_MULTI_CHOICE_DIALOG: {
                	if (locationsRetrieved != null) {
                		
                		// Reset here rather than per lookup. This relies on the lookup button
                		// removing the cached dialog so it is rebuilt.
                		selectedLocations = new ArrayList<LocationObject>();
	                	builder.setTitle(getString(R.string.choose_single_location));
	        			builder.setCancelable(false);
	        			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
	        			// Done button adds the locations checked in the list below.
	        			builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
	        				@SuppressWarnings("deprecation")
							public void onClick(DialogInterface dialog, int id) {
	        					boolean okToFinish = false;
	        					// Add selected locations if necessary.
	        					if (selectedLocations.size() > 0) {
				            		okToFinish = addSelectedLocations();
				            	}
				            	else {
				            		dialog.dismiss();
				            	}
				            	// Finish if errors/problems not enountered during location add. 
				            	if (okToFinish) {
				            		finish();
				            	}
							}
	        			});
	        			
	        			// Transfer locations to char seq arr
	        			CharSequence[] items = new CharSequence[locationsRetrieved.size()];
	        			for (int i = 0 ; i < locationsRetrieved.size() ; i++) {
	        				LocationObject l = locationsRetrieved.get(i);
	        				items[i] = l.getCounty();
	        			}
	        			
	        			// Multiple choice
	        			boolean[] defaultChecked = new boolean[locationsRetrieved.size()];
	        			builder.setMultiChoiceItems(items, defaultChecked, new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int index, boolean isChecked) {
								
								LocationObject loc = locationsRetrieved.get(index);
								if (isChecked) {
									// contains and remove use LocationObject.equals, so
									// re-checking a row does not add the same object twice.
									if (!selectedLocations.contains(loc)) {
										selectedLocations.add(loc);
									}
								}
								else {
									if (selectedLocations.contains(loc)) {
										selectedLocations.remove(loc);
									}
								}
							}
	        			});
	        			dialog = builder.create();
                	}
                }
                break;
                case MULTI_LOC_ADD_ERRORS: {
                	// Text is fixed when the dialog is built. For example, 1 duplicate, 0 errors
                	// and 2 successes gives the duplicate sentence followed by "2 location(s) were
                	// successfully added."
                	String text = "";
                	if (duplicateFipsAdd > 0) {
                		text = text + duplicateFipsAdd + " location(s) were not added because those " +
                				"alert areas are already covered by existing locations.  ";
                	}
                	if (errorLocAdd > 0) {
                		text = text + errorLocAdd + " location(s) could not be added due to an unspecified error.  ";
                	}
                	if (successfulLocAdd > 0) {
                		text = text + successfulLocAdd + " location(s) were successfully added.";
                	}
                	
                	builder.setTitle("Multi-location add results");
            		builder.setMessage(text);
            		builder.setCancelable(false);
            		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int arg1) {
                             dialog.dismiss();
                        } 
	            	});
            		dialog = builder.create();
                }
                break;
                // "Yes" opens the system location settings; "Cancel" only closes the dialog.
                case NO_PROVIDERS_ENABLED: {
                	builder.setTitle("No Providers Enabled");
            		builder.setMessage(getString(R.string.no_providers_enabled));
            		builder.setCancelable(false);
            		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            			@Override
                        public void onClick(DialogInterface dialog,int arg1) {
                             CommonUtils.launchLocationSecuritySettingsActivity(LocationAddLookupActivity.this);
                        } 
	            	});
            		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            			@Override
                        public void onClick(DialogInterface dialog, int arg1) {
                             dialog.dismiss();
                        } 
	            	});
            		dialog = builder.create();
                }
                break; 
                case GETTING_FIX_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage("Getting location fix...");
                    progressDialog.setIndeterminate(true);
                    // Both the Cancel button and the back key stop updates and remove the dialog,
                    // so the next showDialog rebuilds it and re-checks whether a last-known fix
                    // exists.
                    progressDialog.setCancelable(true);
                    progressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
            			@Override
                        public void onClick(DialogInterface dialog, int arg1) {
                             locManager.removeUpdates(locationListener);
                             dialog.dismiss();
                            removeDialog(GETTING_FIX_PROGRESS_DIALOG);
                        } 
	            	});
                    // The back key stops updates too, as the Cancel button does.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    	@Override
                    	public void onCancel(DialogInterface dialog) {
                    		locManager.removeUpdates(locationListener);
                    		removeDialog(GETTING_FIX_PROGRESS_DIALOG);
                    	}
                    });
                    
                    // "Use Last Known" is offered only if the listener already holds a location
                    // when the dialog is built. findLocationByFix stores a stale fix before it
                    // shows this dialog for exactly this reason.
                    boolean hasLocation = locationListener.hasLocation();
                    
                    if (hasLocation) {
                    	progressDialog.setButton2("Use Last Known", new DialogInterface.OnClickListener() {
                    		@Override
                            public void onClick(DialogInterface dialog, int arg1) {
                    			onLocationFixReceived(locationListener.getCurrentLocation());
                            }
                    	});
                    }
                    
                    dialog = progressDialog;
                }
                break; 
                case ONE_TIME_AGREEMENT: {
                	// The only button is "I Agree". It stores the flag that onStart checks, so the
                	// notice is not shown again; commit writes it synchronously.
                	final String AGREEMENT_PREFS_TAG = getString(R.string.one_time_agreement_key);
                	builder.setTitle("One-time Notice");
            		builder.setMessage(getString(R.string.one_time_agreement));
            		builder.setCancelable(false);
            		builder.setPositiveButton("I Agree", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                        	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        	SharedPreferences.Editor edit = sp.edit();
                        	edit.putBoolean(AGREEMENT_PREFS_TAG, true);
                        	edit.commit();
                        } 
	            	});
            		dialog = builder.create();
                }
                break;
                // Unknown ids are passed to the superclass.
                default: {
                	dialog = super.onCreateDialog(id);
                }
            }
            
        return dialog;
    } 
		
    /**
     * getBestProvider with false returns the best provider even if it is disabled, and null or
     * empty means none exist. A missing last-known fix triggers live updates from an enabled
     * provider. A last-known fix older than 600000 ms (10 minutes) is treated as stale: for
     * example, a fix 660000 ms old waits for a new one. A fresh fix goes straight to lookup.
     */
    protected void findLocationByFix()  {
    	
    	String bestAvail = locManager.getBestProvider(new Criteria(), false);
    	
    	if (bestAvail == null || bestAvail.length() == 0) {
    		updateStatusText();
    		showDialog(NO_PROVIDERS_ENABLED);
    	}
    	else {
        	Location currLocation = locManager.getLastKnownLocation(bestAvail);
        	
        	if (currLocation == null) {
        		bestAvail = locManager.getBestProvider(new Criteria(), true);
        		if (bestAvail == null) {
        			updateStatusText();
            		showDialog(NO_PROVIDERS_ENABLED);
        		}
        		else {
            		showDialog(GETTING_FIX_PROGRESS_DIALOG);
            		locManager.requestLocationUpdates(bestAvail, MIN_TIME_UPDATES_MILLIS, MIN_DISTANCE_UPDATES_METERS, locationListener);
            	}
        	}
        	else {
        		// Stored before the stale check so the progress dialog shown next can offer this
        		// fix.
        		locationListener.setCurrentLocation(currLocation);
            	boolean stored = true;
        		
        		// See if this location stored is current (< 10 minutes)
        		long current = System.currentTimeMillis();
        		if (current - currLocation.getTime() > 600000) {
            		stored = false;
        		}
        		
        		// Stale location: wait for a fresh fix from an enabled provider; with none, the
        		// stale one can still be used from the dialog.
        		if (!stored) {
        			showDialog(GETTING_FIX_PROGRESS_DIALOG);
        			bestAvail = locManager.getBestProvider(new Criteria(), true);
        			if (bestAvail != null) {
           				locManager.requestLocationUpdates(bestAvail, MIN_TIME_UPDATES_MILLIS, MIN_DISTANCE_UPDATES_METERS, locationListener);
        			}
        		}
        		else {      			
        			double lat = currLocation.getLatitude();
           			double lon = currLocation.getLongitude();
           			
           			// For lat 40.5 and lon -76.2 the task receives "latlonfix" and
           			// "lat=40.5&lon=-76.2".
           			startBackgroundTask(new String[] {"latlonfix", "lat="+String.valueOf(lat)+"&lon="+String.valueOf(lon)}, ADD_SINGLE_ENTRY);
        		}
        	}
    	}
    }
    
    /**
     * Detaching the task lets its onPostExecute skip dismissDialog on this destroyed instance.
     */
    @Override
    protected void onDestroy() {
       super.onDestroy();
       if (backgroundTask != null) {
    	   backgroundTask.attachActivity(null);
    	   backgroundTask = null;
       }
    }
    
    /**
     * Adds every checked location, counting duplicates, failures and successes, and returns true
     * only when nothing was skipped or failed. Names get a counter that advances only on success.
     * For example, with name "Home" and three picks where the second is a duplicate: "Home1" is
     * added, "Home2" is rejected, and the third is added as "Home2".
     */
    protected boolean addSelectedLocations() {
    	
    	duplicateFipsAdd = 0;
    	successfulLocAdd = 0;
    	errorLocAdd = 0;
    	String where;
    	int i = 1;
    	
    	WakeUpManager wakeUp = new WakeUpManager(this);
    	AlertDbAdapter dba = new AlertDbAdapter(this);
    	dba.open();
    	// Counts all stored locations before the batch. Timers start only if this was zero and at
    	// least one insert succeeded.
    	long startingLocs = dba.getNumLocations();
    	for (LocationObject location : selectedLocations) {
    		
    		// Name with appended integer 
    		location.setName(locationNameEditText.getText().toString() + i);
    		
    		where = "county_fips = " + sqlLiteral(location.getCountyFips());
    		// A location whose county FIPS is already stored counts as a duplicate and is not
    		// inserted.
    		Cursor cur = dba.getAllLocations(where);
    		if (cur.getCount() > 0) {
    			duplicateFipsAdd++;
    		}
    		else {
    			long dbStatus = dba.createLocation(location); 
    			if (dbStatus < 0) {
    				errorLocAdd++;
    			}
    			else {
    				i++;
    				successfulLocAdd++;
    				// The last three characters of the county FIPS, together with the state FIPS,
    				// key the county geometry row, which is created only if absent. A county FIPS
    				// shorter than three characters would make substring throw.
    				String countyCode = location.getCountyFips().substring(location.getCountyFips().length()-3);
    				where = "county_fips = " + sqlLiteral(countyCode) + " AND state_fips = " + sqlLiteral(location.getStateFips()); 
    				Cursor countyCursor = dba.getCountyGeoWhere(where);
    				if (countyCursor.getCount() == 0) {
    					dba.createCountyGeo(location);
    				}
    				countyCursor.close();
    			}
    		}
    		// The duplicate-check cursor is closed on both branches.
    		cur.close();
    	}
    	
    	if (successfulLocAdd > 0 && startingLocs ==0) {
			wakeUp.setAlertTimer(true);
			wakeUp.setWatchdogTimer();
			dba.createDebugMessage("System","Timer Started","A location was added from multiple possibilities.");
		}
    	dba.close();
    	
    	// Report on any errors or just finish
    	boolean okToFinish = false;
    	// Any duplicate or error shows the results dialog, unless the activity is finishing, and
    	// returns false so the Done handler keeps the screen open.
    	if (duplicateFipsAdd > 0 || errorLocAdd > 0) {
    		if (!isFinishing()) {
    			showDialog(MULTI_LOC_ADD_ERRORS);
    		}
    	}
    	else {
    		okToFinish = true;
    	}
    	
    	return okToFinish;
    }
    
    
    /**
     * Builds and shows a fresh unmanaged dialog on every call, outside onCreateDialog. With
     * finishOnCancel true, pressing OK also closes the activity.
     */
    protected void buildAndShowDialog(String errorMsg, final boolean finishOnCancel) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(errorMsg);
		
		builder.setCancelable(false);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                     dialog.cancel();
                     if (finishOnCancel) {
                    	 finish();
                     }
                } 
    	});
		builder.setNegativeButton(null, null);
            
		AlertDialog alert = builder.create();
		alert.show();
    }
    
	/**
	 * Processes response back from the site.  Single locations are added directly.  Multiple results are given to the user to
	 * choose from.
	 * 
	 * @param arr The list of locations.
	 */
	public boolean processJsonArray(JSONArray arr, int purpose) {

		boolean okToFinish = true;
		
		locationsRetrieved = new ArrayList<LocationObject>();

		for (int i = 0 ; i < arr.length() ; i++) {
			JSONObject locationJSON = null;
			LocationObject loc = null;
			
			try {
				locationJSON = arr.getJSONObject(i);
				loc = LocationObject.getLocationFromJson(locationJSON);
			} catch (JSONException e1) {
				// unreadable entries are skipped
			}
			
			// Entries that could not be parsed into a location are left out. An all-bad or empty
			// array adds nothing and shows the lookup error.
			if (loc != null) {
				locationsRetrieved.add(loc);
			}
		}
		
		if (!locationsRetrieved.isEmpty()) {
			
			// Add single location
			if (locationsRetrieved.size() == 1) {
				okToFinish = addSingleLocation(locationsRetrieved.get(0));
			}
			// Prompt user for more than one match.
			else {
				// No dialog is shown while the activity is finishing. Non-pro users pick one
				// match; pro users may check several.
				if (!isFinishing()) {
					if (!GlobalApplication.isProVersion(getApplicationContext())) {
						showDialog(MULTI_LOC_SINGLE_CHOICE_DIALOG);
					} else {
						showDialog(MULTI_LOC_MULTI_CHOICE_DIALOG);
					}
				}
				okToFinish = false;
			}
		}
		else {
			// An empty string is not "networkerror", so the generic lookup-error dialog is shown.
			okToFinish = processUnknownObject("");
		}
		
		return okToFinish;
	}

	/**
	 * Processes an unknown type of response from the site.  If neither a JSON Object or a JSON Array, something is wrong.
	 * 
	 * @param responseBody The unknown type returned.
	 */
	public boolean processUnknownObject(String responseBody) {
		
		String errorMsg;
		
		if (responseBody.equals("networkerror")) {
			errorMsg = "Network connectivity error.  Please make sure the internet is available, and then try again.";
			buildAndShowDialog(errorMsg, false);
		}
		else {
			errorMsg = "An error occured looking up that location.  Please verify your entry and try again.";
			buildAndShowDialog(errorMsg, false);
		}
		
		return false;
	}

	
	/**
	 * An inner class, so it calls this activity's methods directly. ownerActivity is used only to
	 * dismiss the progress dialog and is null once the task completes or the activity is
	 * destroyed.
	 */
	protected class LookupLocationTask extends AsyncTask<String, Integer, String> {
		
		private int purpose = ADD_SINGLE_ENTRY;
		private Activity ownerActivity;
		
		LookupLocationTask(Activity activity) {
			ownerActivity = activity;
		}
		
		public void setPurpose(int purpose) {
			this.purpose = purpose;
		}
		
		public void attachActivity(Activity activity) {
			ownerActivity = activity;
		}
		
		@Override
        protected void onPreExecute() {
			super.onPreExecute();
			showDialog(PROGRESS_DIALOG);
        }
		
		@Override
		protected String doInBackground(String... locationValue) {
			
			// Returns the response body, the "networkerror" marker when the network is
			// unavailable, or null after any other exception.
			String body = null;
			
			try {
				// The county radio button decides which lookup URL is built, so it is read from
				// this activity on the background thread.
				RadioButton rad = (RadioButton) findViewById(R.id.rad_county_lookup);
				LocationLookupUtilities lookupUtils = new LocationLookupUtilities(getApplicationContext());
	        	String urlStr = lookupUtils.formLocationUrl(locationValue, rad.isChecked());
        		Log.d(TAG, "Lookup URL: " + urlStr);
			
    			body = NetworkDataUtilities.getDataFromUrl(urlStr, null);
    			Log.d(TAG, "Received back: " + body);
			} catch (NetworkNotAvailableException e) {
				body = "networkerror";
			} catch (Exception e) {
				e.printStackTrace();
				body = null;
			}
			return body;
		}
		
		@Override
	    protected void onPostExecute(String body) {
			// Runs on the UI thread. identifyResponse is called first, and getArray and getJson
			// are then read from the same lookupUtils instance.
			super.onPostExecute(body);
			
			if (ownerActivity != null) {
				ownerActivity.dismissDialog(PROGRESS_DIALOG);
			}
			
			LocationLookupUtilities lookupUtils = new LocationLookupUtilities(getApplicationContext());
			boolean closeActivity = false;
			
			int responseType = lookupUtils.identifyResponse(body);
			
    		// Anything other than a list, one location or another JSON object is an error or non-JSON text.
    		switch (responseType) {
	    		// Location list.
	    		case LocationLookupUtilities.TYPE_JSON_ARRAY: {
	    			closeActivity = processJsonArray(lookupUtils.getArray(), purpose);
		        }
	    		break;
	    		// A single location.
	    		case LocationLookupUtilities.TYPE_JSON_LOCATION: {
	    			LocationObject location = LocationObject.getLocationFromJson(lookupUtils.getJson());
	    			if (location != null) {
	    				closeActivity = addSingleLocation(location);
	    			}
	    			else {
	    				Toast.makeText(LocationAddLookupActivity.this, "Received location, but could not process it.", Toast.LENGTH_LONG).show();
	    			}
		        }
	    		break;
	    		// Another JSON object.
	    		case LocationLookupUtilities.TYPE_JSON_MESSAGE: {
	    			closeActivity = processOtherJson(lookupUtils.getJson());
		        }
	    		break;
	    		// Not JSON or we got an error string
	    		default: {
	    			closeActivity = processUnknownObject(body);
		        }
	    		break;
		    }
    		
    		// The activity reference is dropped before the close decision. closeActivity is true
    		// only when a location was actually added.
    		ownerActivity = null;
    		if (closeActivity) {
        		finish();
        	}
		}
	}
	
	
	// Adds a single location unless its alert area is already covered
	private boolean addSingleLocation(LocationObject location) {
		
		boolean okToFinish = true;
		
		location.setName(locationNameEditText.getText().toString());
		
		String where = "county_fips = " + sqlLiteral(location.getCountyFips()); 
		AlertDbAdapter dba = new AlertDbAdapter(this);
		dba.open();
		Cursor locCur = dba.getAllLocations(where);
		if (locCur.getCount() > 0) {
			locCur.moveToFirst();
			// Reads the name from the first matching row for the message.
			String locName = locCur.getString(locCur.getColumnIndex("location_name"));
			
			String errorMsg = "That NWS alert area is already covered by location: " + locName;
			buildAndShowDialog(errorMsg, false);
			
			okToFinish = false;
		}
		else {
			long status = dba.createLocation(location); 
			if (status < 0) {
				String errorMsg = "An error occured adding that location.  Please verify your entry and " +
						"try again.  Also make sure you have network connectivity.";
				
				Toast.makeText(LocationAddLookupActivity.this, errorMsg, Toast.LENGTH_LONG).show();
				okToFinish = false;
			}
			else {
				WakeUpManager wakeUp = new WakeUpManager(this);
				int locs = dba.getNumLocations("location_enabled = 1");
				// Timers start only when this is the sole enabled location and WakeUpManager
				// reports no wake-up set yet.
				if (locs == 1 && !wakeUp.isWakeUpSet()) {
					wakeUp.setAlertTimer(true);
					wakeUp.setWatchdogTimer();
					dba.createDebugMessage("System","Timer Started","A location was added from a single result.");
				}
				
				// County geometry is stored here only for the pro version, using the same
				// three-character county code as the multi-add path.
				if(GlobalApplication.isProVersion(getApplicationContext())) {
					String countyCode = location.getCountyFips().substring(location.getCountyFips().length()-3);
					where = "county_fips = " + sqlLiteral(countyCode) + " AND state_fips = " + sqlLiteral(location.getStateFips()); 
					Cursor countyCursor = dba.getCountyGeoWhere(where);
					if (countyCursor.getCount() == 0) {
						dba.createCountyGeo(location);
					}
					countyCursor.close();
				}
			}
		}
		
		locCur.close();
		dba.close();
		
		return okToFinish;
	}
	
	
	// Quotes a value as an SQL string literal for use in a where clause
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	
	/**
	 * Maps the two known codes to readable text and shows any other message value verbatim in a
	 * dialog. If the "message" field is missing, it shows a toast instead, worded by whether the
	 * network is up. Always returns false.
	 */
	private boolean processOtherJson(JSONObject jsonObject) {
		boolean okToFinish = false;
		String message = "";
		boolean showToast = true;
		
		try {
			message = jsonObject.getString("message");
			showToast = false;  // show dialog
		    	
			if (message.equalsIgnoreCase(NO_DATA_PRESENT_IN_REQUEST)) {
		    	message = "No zip code or city/state was present in location request.  Please specify one of those and try again.";
		    }
		    else if (message.equalsIgnoreCase(LOCATION_DOES_NOT_EXIST)) {
		    	message = "That location does not exist.  Please check your spelling and try again.  For city names, do not use" +
		    			" abbreviations or punctuation.";
		    }
		}
		catch (Exception e) {
			if (ConnectivityTools.isNetworkAvailable(getApplicationContext())) {
				message = "An error occured looking up that location.  Please verify your entry and " +
					"try again.";
			}
			else {
				message = "Network connectivity error.  Please make sure the internet is available, and then try again.";
			}
		} 
		  
		if (showToast) {
			Toast.makeText(LocationAddLookupActivity.this, message, Toast.LENGTH_LONG).show();
		}
		else {
			buildAndShowDialog(message, false);
		}
		    
		return okToFinish;
	}


	/**
	 * Called by the listener on a fix or by "Use Last Known". The progress dialog and updates are
	 * removed before the lookup starts, so a later fix cannot start a second lookup.
	 */
	@Override
	public void onLocationFixReceived(Location location) {	
		double lat = location.getLatitude();
		double lon = location.getLongitude();
		
		removeDialog(GETTING_FIX_PROGRESS_DIALOG);
		locManager.removeUpdates(locationListener);

		if (location.hasAccuracy() && location.getAccuracy() < GOOD_ACCURACY) {
		}
		startBackgroundTask(new String[] {"latlonfix", "lat="+String.valueOf(lat)+"&lon="+String.valueOf(lon)}, ADD_SINGLE_ENTRY);
	}
}
