/*
 * Shows the saved locations from the database in a list and lets the user add, delete, rename,
 * enable or disable them, or turn a tracking location into a permanent one. onCreate counts the
 * locations and opens the add screen when there are none; onStart registers a receiver for
 * location-updated broadcasts and sets the empty-list text; onResume and each change rebuild the
 * list through fillList, which installs a fresh cursor adapter and closes the old cursor. The
 * database adapter is opened and closed around each use; onStop closes the list cursor and drops
 * the adapter, and onResume recreates it. Context-menu actions store the row id in a field before
 * showing a dialog, and the dialog's buttons read that field later.
 */
package com.ixsaro.android.coreweatheralert.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaro.android.coreweatheralert.GlobalApplication;
import com.ixsaro.android.coreweatheralert.LocationListCursorAdapter;
import com.ixsaro.android.coreweatheralert.MyNotification;
import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.WakeUpManager;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;

public class LocationSelectionActivity extends ActionBarListActivity {
	
	/**
	 * Application object, used to read whether the add screen was already shown and to flag that
	 * the number of locations changed.
	 */
	GlobalApplication app;
	private AlertDbAdapter alertDbAdapter;
	
	public static final int LOCATION_REQ = 100;
	public static final int MESSAGE_RECEIVED_TO_DISPLAY = 101;
	/**
	 * Passed to setResult after a delete, so an activity that started this one for a result can
	 * tell the list changed.
	 */
	public static final int LOCATIONS_CHANGED = 2;
	/**
	 * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_DELETE_LOCATION = 10;
	private static final int DIALOG_EDIT_LOCATION_NAME = 11;
	/**
	 * Row ids captured from the long-pressed item. They must be set before showDialog, because the
	 * dialog code reads them only when it runs.
	 */
	private long databaseIdToDelete;
	private long databaseIdToEdit;
	private Button addLocationButton;
    /**
     * Last known location count; fillList compares each new cursor against it to detect that rows
     * were added or removed.
     */
    private long numLocations;
    
    /**
     * Registered in onStart and unregistered in onStop, so the list refreshes from broadcasts only
     * while the activity is visible.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver () {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equalsIgnoreCase("com.ixsaro.android.coreweatheralert.LOCATION_UPDATED")) {
            	// database was updated, refresh location list
            	fillList();
            }
        }
    };

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_selection);
		
		app = (GlobalApplication)getApplication();
		
		setupListeners();
		
		// setup context menu
		registerForContextMenu(getListView());
		
		// setup database
		alertDbAdapter = new AlertDbAdapter(this);
		// The adapter is opened only long enough to count the rows, then closed again.
		alertDbAdapter.open();

		numLocations = alertDbAdapter.getNumLocations();

		alertDbAdapter.close();
		
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		getListView().setEmptyView(findViewById(android.R.id.empty));
		
		// Sends the user straight to the add screen when the database holds no locations, unless
		// the application flag says that screen was already shown.
		if (numLocations == 0 && !app.isLocationAddShown()) {
			Intent i = new Intent(this, LocationAddLookupActivity.class);
			startActivity(i);
		}
	}
    
    
	private void setupListeners() {
	}


	
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	// onStop sets the adapter to null, so coming back to the activity needs a new one before
    	// fillList uses it.
    	if (alertDbAdapter == null) {
    		alertDbAdapter = new AlertDbAdapter(this);
    	}


	    fillList();
    }
    
    
    
    /**
     * Rebuilds the list from a fresh query of all locations and keeps numLocations in step with
     * the row count. It is called from onResume, the broadcast receiver, the context-menu actions
     * and the dialog buttons.
     */
    private void fillList() {

		alertDbAdapter.open();

	    // Get All of the Locations from the Database and create the backing adapter
    	Cursor cursorForAdapter = alertDbAdapter.getAllLocations(null);
    	// Example: numLocations is 2 and a delete leaves 1 row, so the count becomes 1 and the
    	// application is told the locations changed.
    	if (cursorForAdapter.getCount() != numLocations) {
    		numLocations = cursorForAdapter.getCount();
    		app.setChangedLocations(true);
    	}
	    // Allow activity to manage lifetime of the cursor.
	    startManagingCursor(cursorForAdapter);
	    
	    // Columns and view ids pair up by position: city_state goes to text1, county to the county
	    // view, and location_name to text2.
	    String[] from = new String[] { "city_state", "county",
	    							   "location_name" };
	    int[] to = new int[] { android.R.id.text1, R.id.location_row_county, android.R.id.text2 };
	    
	    // Now create an array adapter and set it to display using our row
	    LocationListCursorAdapter locationCursorAdapter = new LocationListCursorAdapter(this, R.layout.location_list_row, cursorForAdapter, from, to);
	    // The old adapter is fetched before the new one is installed, so its cursor is closed only
	    // once the list no longer reads from it.
	    SimpleCursorAdapter replaced = (SimpleCursorAdapter) getListAdapter();
	    setListAdapter(locationCursorAdapter);
	    if (replaced != null) {
	    	replaced.getCursor().close();
	    }
	    
	    // The adapter is closed while the cursor it returned stays open for the list; that cursor
	    // is closed when the list is filled again, in onStop or, below level 11, by the
	    // managed-cursor mechanism.
	    alertDbAdapter.close();
    }
    
    
    /**
     * On levels below 11 the cursor is handed to the activity's managed-cursor handling. On level
     * 11 and above this does nothing, and the cursor is closed by the next fillList or by onStop.
     */
    @SuppressWarnings({ "deprecation" })
	@Override
    public void startManagingCursor(Cursor c) {
    	if(Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB){
    		super.startManagingCursor(c);
        }
    }
	
	
    @Override
    protected void onStart() {
    	super.onStart();
        
        IntentFilter filter = new IntentFilter("com.ixsaro.android.coreweatheralert.LOCATION_UPDATED");
        // Paired with unregisterReceiver in onStop; the filter lets through only the
        // location-updated action that onReceive checks.
        registerReceiver(broadcastReceiver, filter);

        
        // setup the empty list message - check for location tracking and dynamically change the empty message
        TextView tv = (TextView) findViewById(android.R.id.empty);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
		// The empty-list message depends on the tracking preference, which counts as off when it
		// has never been set.
		if (prefs.getBoolean(getString(R.string.location_tracking_enabled_key), false)) {
			tv.setText(getString(R.string.no_locations_tracking_enabled));
		} else {
			tv.setText(getString(R.string.no_locations));
		}
    }
    
    
    @Override
    protected void onStop() {
    	super.onStop();
        
        unregisterReceiver(broadcastReceiver);
        
        // Closes the cursor behind the current list; onResume builds a new one through fillList.
        SimpleCursorAdapter adapt = (SimpleCursorAdapter) getListAdapter();
        if (adapt != null) {
	        Cursor c = adapt.getCursor();
	        c.close();
        }
        
		// Setting the field to null makes onResume create a new adapter instead of reusing a
		// closed one.
		if (alertDbAdapter != null) {
			alertDbAdapter.close();
			alertDbAdapter = null;
		}
    }
    

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// A tap only shows a hint. Deleting and the other actions are reached through the
		// long-press context menu.
		if (GlobalApplication.isProVersion(getApplicationContext())) {
			Toast.makeText(this, "To delete a location, press and hold for 2 seconds.  Tracking locations cannot be modified.", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "To delete a location, press and hold for 2 seconds.", Toast.LENGTH_SHORT).show();
		}
	}
    
    
// Menu Stuff
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Pro builds get a menu that also holds the tracking-alerts entry handled below.
        if (GlobalApplication.isProVersion(getApplicationContext())) {
            getMenuInflater().inflate(R.menu.location_list_pro_menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.location_list_menu, menu);
        }
        return true;
    }
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.menu_open_tracking_alerts) {
        	Intent intent = new Intent(LocationSelectionActivity.this, LocationTrackingControlActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menu_add_location) {
        	// Non-pro builds are limited to one location. Example: with 1 location saved and no
        	// pro version, the toast is shown and the add screen is not started.
        	alertDbAdapter.open();

        	// if this is not pro version and more than 0 locations, then warn user
        	if (!GlobalApplication.isProVersion(getApplicationContext()) && alertDbAdapter.getNumLocations() > 0) {
				Toast.makeText(this, getString(R.string.cant_add_more_locations), Toast.LENGTH_LONG).show();
        	} else {
				Intent intent = new Intent(this, LocationAddLookupActivity.class);
				// Set the request code to any code you like, 
				// this code is returned in onActivityResult when the activity exits.
				startActivityForResult(intent, LOCATION_REQ);
        	}
			
			alertDbAdapter.close();
			// Even after handling the add item, the result comes from the superclass call, not
			// from a fixed true.
			handled = super.onOptionsItemSelected(item);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
		}
    


	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater mi = getMenuInflater();
		
		if (GlobalApplication.isProVersion(getApplicationContext())) {
			// For a cursor-backed list this id is the row's _id, so it can be used directly as the
			// database key.
			long id = ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
			alertDbAdapter.open();
			Cursor cursor = alertDbAdapter.getLocation(id);
			
			boolean enabled = false;
			boolean tracking = false;
			// If no row is found, both flags stay false and the non-tracking menu is shown with
			// the enable item visible.
			if (cursor.moveToFirst()) {
				if (cursor.getInt(cursor.getColumnIndex("location_enabled")) == 1) {
					enabled = true;
				} else {
					enabled = false;
				}
				
				if (cursor.getInt(cursor.getColumnIndex("location_roving")) == 1) {
					tracking = true;
				} else {
					tracking = false;
				}
			}
			cursor.close();
			alertDbAdapter.close();
			
			// Tracking rows get their own menu. Other rows get the pro menu, with whichever of
			// enable or disable matches the current state hidden.
			if (!tracking) {
				mi.inflate(R.menu.location_list_context_pro_menu, menu);
				if (enabled) {
					MenuItem menuItem = menu.findItem(R.id.menu_enable_location);
					menuItem.setVisible(false);
					menuItem.setEnabled(false);
				} else {
					MenuItem menuItem = menu.findItem(R.id.menu_disable_location);
					menuItem.setVisible(false);
					menuItem.setEnabled(false);
				}
			} else {
				mi.inflate(R.menu.location_list_context_pro_tracking_menu, menu);
			}
		} else {
			mi.inflate(R.menu.location_list_context_menu, menu);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean handled;
		
		if (item.getItemId() == R.id.menu_delete_location) {
			databaseIdToDelete = info.id;
			showDialog(DIALOG_DELETE_LOCATION);
			handled = true;
		} else if (item.getItemId() == R.id.menu_edit_location_name)
		{
			// Removing the cached dialog makes onCreateDialog run again, so it reads the name of
			// the newly chosen row instead of reusing an old dialog's text.
			removeDialog(DIALOG_EDIT_LOCATION_NAME);
			databaseIdToEdit = info.id;
			showDialog(DIALOG_EDIT_LOCATION_NAME);
			handled = true;
		} else if (item.getItemId() == R.id.menu_enable_location) {
			alertDbAdapter.open();
			
			// A result of zero or less means no row was updated.
			if (alertDbAdapter.setLocationEnabled(info.id, true) <= 0) {
				Toast.makeText(getApplicationContext(), "Could not enable location.", Toast.LENGTH_LONG).show();
			} else {
				// attempt to reset the timer if that is the first location enabled.
				if (alertDbAdapter.getNumLocations("location_enabled = 1") == 1) {
					WakeUpManager wakeUpMgr = new WakeUpManager(getApplicationContext());
					wakeUpMgr.setAlertTimer(true);
					alertDbAdapter.createDebugMessage("System", "Timer Started", "Location enabled.");
					Toast.makeText(getApplicationContext(), "Location enabled.", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), "Location enabled.  Changes will be reflected in next alert update.", Toast.LENGTH_LONG).show();
				}
			}
			
			alertDbAdapter.close();
			fillList();
			handled = true;
		} else if (item.getItemId() == R.id.menu_disable_location) {
			alertDbAdapter.open();

			if (alertDbAdapter.setLocationEnabled(info.id, false) <= 0) {
				Toast.makeText(getApplicationContext(), "Could not disable location.", Toast.LENGTH_LONG).show();
			} else {
				// remove any alerts for this location.  They will be out of date and confusing.
				Cursor cursor = alertDbAdapter.getLocation(info.id);
				if (cursor.moveToFirst()) {
					String fips = cursor.getString(cursor.getColumnIndex("county_fips"));
					alertDbAdapter.deleteAlertsWhere("county_fips = '" + fips + "'", null);
					// update ticker
					MyNotification.setOngoingNotification(getApplicationContext());
				}
				cursor.close();

				Toast.makeText(getApplicationContext(), "Location disabled.  Changes will be reflected in next alert update.", Toast.LENGTH_LONG).show();

				// if this was the last location, then remove the alarms
				if (alertDbAdapter.getNumLocations("location_enabled = 1") < 1) {
					WakeUpManager wakeUpMgr = new WakeUpManager(getApplicationContext());
					wakeUpMgr.cancelAlertTimer();
					alertDbAdapter.createDebugMessage("System", "Timer Stopped", "Last location disabled.");
				}
			}
			
			alertDbAdapter.close();
			fillList();
			handled = true;
		} else if (item.getItemId() == R.id.menu_tracking_to_perm) {
			// The new permanent location will be set to its current location and it will not roam.
			alertDbAdapter.open();
			
			// turn off roving for this location
			ContentValues values = new ContentValues();
			values.put("location_roving", 0);
			
			// The where clause matches the single row of the long-pressed item.
			String where = "_id = " + info.id;
			
			if (alertDbAdapter.updateLocationsWhere(values, where) <= 0) {
				Toast.makeText(getApplicationContext(), "Could not change to permanent.", Toast.LENGTH_LONG).show();
			} else {
				// prompt the user for a new name
				removeDialog(DIALOG_EDIT_LOCATION_NAME);
				databaseIdToEdit = info.id;
				showDialog(DIALOG_EDIT_LOCATION_NAME);
			}
			
			alertDbAdapter.close();
			fillList();
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
	    switch (id) {
	    case DIALOG_DELETE_LOCATION:
			// Not cancelable, so only the Yes or No buttons close the dialog.
			builder.setMessage("Are you sure?")
					.setTitle("Delete Location")
					.setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							AlertDbAdapter db = new AlertDbAdapter(LocationSelectionActivity.this);										
							db.open();
							// county_fips is read before the row is deleted, because the lookup
							// needs the row to still exist.
							Cursor c = db.getLocation(databaseIdToDelete);
							if (c.moveToFirst()) {
								String fips = c.getString(c.getColumnIndex("county_fips"));
								
								// remove any alerts for this location only
								db.deleteAlertsWhere("county_fips = '" + fips + "'", null);
								// update ticker
								MyNotification.setOngoingNotification(getApplicationContext());
							}
							c.close();
							db.deleteLocationWithId(databaseIdToDelete);
							// if there are no more enabled locations, remove the wakeUpMgr alert and remove all the alerts
							if (db.getNumLocations("location_enabled = 1") < 1) {
								WakeUpManager wakeUpMgr = new WakeUpManager(LocationSelectionActivity.this);
								wakeUpMgr.cancelAlertTimer();
								db.createDebugMessage("System", "Timer Stopped", "Location deleted, no enabled locations remain.");
								db.deleteAllAlerts();
							}
							db.close();
							// Refreshes the list, flags the change to the application and sets the
							// result so a caller can see it.
							fillList();
							app.setChangedLocations(true);
							setResult(LOCATIONS_CHANGED);
							MyNotification.setOngoingNotification(getApplicationContext());
							
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
	
	    case DIALOG_EDIT_LOCATION_NAME:
	    	// Retrieve and display the orginal name of the location
	        AlertDbAdapter db = new AlertDbAdapter(this);
	        // If the row is not found, the name stays empty and the dialog opens with a blank
	        // field.
	        String currentName = "";
	        db.open();
	        Cursor c = db.getLocation(databaseIdToEdit);
	        if( c.moveToFirst() ) {
	            currentName = c.getString(c.getColumnIndex("location_name"));
	        }
	        c.close();
	        db.close();
	        
	        // For the test location only a toast is shown and dialog stays null, so no dialog
	        // opens.
	        if (currentName.equals("*TEST*")) {
				Toast.makeText(this, "The test location name cannot be changed.", Toast.LENGTH_LONG).show();
	        } else {
	        
				builder.setMessage ("Enter new name?");
				builder.setTitle("Edit Location Name");  
				builder.setCancelable(false);

				// Declared final so the Ok listener can read the text the user typed.
				final EditText input = new EditText(this);
				input.setText(currentName);
	            builder.setView(input);
				
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	// The new name is written to the row in databaseIdToEdit, then the list is
	                	// reloaded to show it.
	                	changeLocationName(input.getText().toString());
	                	fillList();
	                }
	            });
				
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
	            
				dialog = builder.create();
	        }
	        break;
	    default:
	        break;
	    }
	    return dialog;
	}
	
	
	/**
	 * Writes name into location_name of the row whose id is in databaseIdToEdit, using its own
	 * short-lived database adapter.
	 */
	protected void changeLocationName(String name) {

        String where = "_id = " + String.valueOf(databaseIdToEdit);

        ContentValues cv = new ContentValues();
        cv.put ("location_name", name);
	    
		AlertDbAdapter db = new AlertDbAdapter(this);
		
		db.open();
		db.updateLocationsWhere(cv, where);
		db.close();
	}
	

	

}
