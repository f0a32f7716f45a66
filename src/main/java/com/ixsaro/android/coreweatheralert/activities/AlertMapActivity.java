/*
 * Shows a map of weather alerts stored in the app's database, together with the device's last
 * stored position. Each time the activity resumes, updateMap clears the shared overlay list and
 * rebuilds it: gray county outlines when the outline preference is set, one severity marker per
 * enabled location that has alerts, outline and marker pairs for alerts that carry coordinates,
 * and a "You are here" marker. checkAndUpdateCountyGeo then queues counties with missing geo rows
 * for LookupGeoTask, which fetches and stores them off the UI thread and redraws when it finishes.
 * When the stored position is missing or older than half an hour, findLocationByFix asks the
 * LocationManager for a fix, and onLocationFixReceived stores the result in preferences and
 * redraws. Broadcasts for alert or location updates also trigger a redraw while the activity is
 * started.
 */
package com.ixsaro.android.coreweatheralert.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.ixsaro.android.coreweatheralert.AlertObject;
import com.ixsaro.android.coreweatheralert.CommonUtils;
import com.ixsaro.android.coreweatheralert.LocationFixInterface;
import com.ixsaro.android.coreweatheralert.LocationLookupUtilities;
import com.ixsaro.android.coreweatheralert.LocationUpdatesListener;
import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;
import com.ixsaro.android.coreweatheralert.services.AlertService;
import com.ixsaro.java.utils.NetworkDataUtilities;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity that draws a map view. The map view shows markers for
 * alerts of the enabled locations. When an alert has a polygon shape,
 * a polygon with the color of the severity indicator is shown on the map
 * together with a marker.
 * 
 * The map also shows the last stored location of the device, which
 * comes from shared preferences.
 */
public class AlertMapActivity extends MapActivity implements LocationFixInterface {
	
	/**
	 * Minimum time and distance between updates, passed to every requestLocationUpdates call in
	 * findLocationByFix.
	 */
	private final static long MIN_TIME_UPDATES_MILLIS = 5000;
	private final static long MIN_DISTANCE_UPDATES_METERS = 1000;
	/**
	 * Created in onStart and set to null in onStop, so findLocationByFix and the progress dialog
	 * rely on being used only between those two calls.
	 */
	LocationUpdatesListener locationListener;
	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	private static final int NO_PROVIDERS_ENABLED = 14;
	private static final int GETTING_FIX_PROGRESS_DIALOG = 15;
	/**
	 * In GeoPoint microdegree units, so 1500 means 0.0015 degrees of latitude or longitude.
	 */
	public static final int OVERLAPPING_LAT_LON_RANGE = 1500;
	public static final long PRETEND_RANDOM_SEED = 123456L;
	
	MapController mapControl;
	/**
	 * Set from the "_id" intent extra, or 0 without extras; updateMap compares it with each
	 * alert's _id to pick the point to centre on.
	 */
	private long viewThisAlertId;
	private MapView mapView;
	/**
	 * Taken once in onCreate and used by every PolygonOverlay.draw to turn GeoPoints into pixels.
	 */
	private Projection projection;
	private List<Overlay> mapOverlays;
	private final float GOOD_ACCURACY = 50;
	/**
	 * 30 × 60 × 1000 = 1,800,000 ms; a stored position older than this makes updateMap ask for a
	 * new fix.
	 */
	private final long HALF_HOUR_MILLIS = 1800000L;
	/**
	 * Set in updateMap when an alert matching viewThisAlertId is drawn. It is never cleared, so
	 * later redraws keep centring on that point.
	 */
	private GeoPoint zoomToThisPoint = null;

	/**
	 * Each input string is a 2-character state code followed by the county code. The task fetches
	 * that county's geo data and upserts it into the county geo table. As an inner class it calls
	 * the activity's getApplicationContext, isFinishing and updateMap directly.
	 */
	protected class LookupGeoTask extends AsyncTask<List<String>,Integer,String> {
		private Activity ownerActivity;
		
		LookupGeoTask(Activity owner) {
			ownerActivity = owner;
		}
		
		/**
		 * Reassign the owning activity.
		 * @param activity
		 */
		public void attachActivity(Activity activity) {
			ownerActivity = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(List<String>... arrayList) {
			String jsonDataStr = "";
			// Only the first list argument is read. For "12086", state is "12" and county is
			// "086".
			for(String countyAndState : arrayList[0]) {
				// A new utils object per county; after identifyResponse, the parsed array or
				// object is read back from that same instance.
				LocationLookupUtilities utils = new LocationLookupUtilities(getApplicationContext());
				String state = countyAndState.substring(0,2);
				String county = countyAndState.substring(2);
				String geoDataUrl = utils.formGeoDataUrl(state, county);
				Log.d("CoreWeatherAlert", "Geo Lookup URL: " + geoDataUrl);
				try {
					// If the fetch fails, jsonDataStr is "", which identifyResponse does not
					// accept, so this county is fetched again on a later run.
					jsonDataStr = NetworkDataUtilities.getDataFromUrl(geoDataUrl, null);
					Log.d("CoreWeatherAlert", "Received back: " + jsonDataStr);
				} catch (Exception e) {
					jsonDataStr = "";
				}
				// Could be multiple collections of polygons,
				// which would mean it could be an array of JSON objects
				int result = utils.identifyResponse(jsonDataStr);
				// Only an array of polygon sets or a single object is stored. Every other result is ignored.
				switch(result) {
				case LocationLookupUtilities.TYPE_JSON_ARRAY:
					JSONArray jsonArray = utils.getArray();
					addPolygons(jsonArray, state, county);
					break;
				case LocationLookupUtilities.TYPE_JSON_COUNTY_GEO:
					JSONObject jsonObj = utils.getJson();
					addPolygon(jsonObj, state, county);
					break;
				}
			}

			return null;
		}

		/**
		 * Store a single set of polygons into the database.
		 * @param jsonObj
		 * @param state
		 * @param county
		 */
		private void addPolygon(JSONObject jsonObj, String state, String county) {
			// An entry without both centre keys is skipped before any database connection is
			// opened.
			if(jsonObj.has("CenterLat") && jsonObj.has("CenterLon")) {
				AlertDbAdapter db = new AlertDbAdapter(getApplicationContext());
				db.open();
				String strLat = null;
				String strLon = null;
				try {
					strLat = jsonObj.getString("CenterLat");
					strLon = jsonObj.getString("CenterLon");
				} catch (Exception e) {}
				// If either getString above threw, its value stays null and nothing is written for
				// this entry.
				if(strLat != null && strLon != null) {
					// A row is keyed by county, state and the exact centre strings, so one county
					// can hold several rows, one per polygon set. Single quotes in the centre
					// values are doubled to keep them inside the SQL string literals.
					String whereStr = "county_fips = '" + county + "' AND " +
						"state_fips = '" + state + "' AND " +
						"center_lat = '" + strLat.replace("'", "''") + "' AND " +
						"center_lon = '" + strLon.replace("'", "''") + "'";
					Cursor cursor = db.getCountyGeoWhere(whereStr);
					ContentValues vals = new ContentValues();
					vals.put("center_lat", strLat);
					vals.put("center_lon", strLon);
					// LatLonSeq is optional. Without it, an update keeps the row's current outline
					// and an insert stores the row with no outline.
					if(jsonObj.has("LatLonSeq")) {
						try {
							String seq = jsonObj.getString("LatLonSeq");
							vals.put("lat_lon_str", seq);
						} catch(Exception ex) {}
					}
					// Upsert: update the matching row, or insert a new one with the two FIPS
					// columns added, since an update already matches on them.
					if(cursor.moveToFirst()) {
						if(vals != null) {
							db.updateCountyGeoWhere(vals, whereStr);
						}
					} else {
						if(vals != null) {
							vals.put("county_fips", county);
							vals.put("state_fips", state);
							db.createCountyGeo(vals);
						}
					}
					cursor.close();
				}
				db.close();
			}
		}

		private void addPolygons(JSONArray jsonArray, String state, String county) {
			// Elements that are not JSON objects throw JSONException and are skipped. Each object
			// opens and closes its own database connection inside addPolygon.
			for(int i=0; i < jsonArray.length(); i++) {
				JSONObject obj;
				try {
					obj = jsonArray.getJSONObject(i);
					addPolygon(obj, state, county);
				} catch (JSONException e) {}
			}
		}

		@Override
		protected void onPostExecute(String value) {
			super.onPostExecute(value);
			ownerActivity = null;
			// Runs on the UI thread, so updateMap may rebuild the overlays here; the redraw is
			// skipped if the activity is finishing.
			if(!isFinishing()) {
				updateMap();
			}
		}
	}
	
	private LookupGeoTask backgroundTask;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_map);
        
        mapView = (MapView) findViewById(R.id.mapview);
        mapView.displayZoomControls(true);
        mapView.setBuiltInZoomControls(true);
        mapControl = mapView.getController();
        // Starting zoom level; updateMap later pans the map but never changes the zoom.
        mapControl.setZoom(10);
        mapOverlays = mapView.getOverlays();
        projection = mapView.getProjection();
        
        viewThisAlertId = 0;
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
        	// The extra is read as a String and parsed, so a non-numeric value throws
        	// NumberFormatException here.
        	viewThisAlertId = Long.parseLong(bundle.getString("_id"));
        }
    }
    
    /**
     * Scans every stored location, not just enabled ones, since "1 = 1" matches all rows. A county
     * is queued when it has no geo row at all, or when outlines are shown and its first row's
     * outline is null or shorter than 10 characters. The background task starts only when
     * something is queued.
     */
    private void checkAndUpdateCountyGeo() {
    	List<String> countyGeoToUpdate = new ArrayList<String>();
    	AlertDbAdapter db = new AlertDbAdapter(getApplicationContext());
    	db.open();
    	Cursor locationCursor = db.getAllLocations("1 = 1");
    	if(locationCursor.moveToFirst()) {
    		while(!locationCursor.isAfterLast()) {
    			String fips = locationCursor.getString(locationCursor.getColumnIndex("county_fips"));
    			// Drops the first three characters of the location's county_fips to get the form
    			// stored in the geo table. A value shorter than three characters throws.
    			String county = fips.substring(3);
        		String state = locationCursor.getString(locationCursor.getColumnIndex("state_fips"));
        		boolean showOverlays = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
        			.getBoolean("prefs_map_show_county_outline_key", false);
        		Cursor countyGeo = db.getCountyGeoWhere("county_fips = '" + county + "' AND " +
        				"state_fips = '" + state + "'");
        		if(countyGeo.moveToFirst()) {
	        		if(showOverlays) {
	        			String dbLatLon = countyGeo.getString(countyGeo.getColumnIndex("lat_lon_str"));
	        			if(dbLatLon == null || dbLatLon.length() < 10) {
	        				countyGeoToUpdate.add(state + county);
	        			}
	        		}
        		} else {
        			countyGeoToUpdate.add(state + county);
        		}
        		countyGeo.close();
        		locationCursor.moveToNext();
    		}
    	}
    	locationCursor.close();
    	db.close();
    	if(countyGeoToUpdate.size() > 0) {
			// Each call starts a new task and replaces the stored reference to any earlier one.
			backgroundTask = new LookupGeoTask(AlertMapActivity.this);
			backgroundTask.execute(countyGeoToUpdate);
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        // The map is drawn first from what is already stored. The lookup runs afterwards and
        // redraws through onPostExecute once new geo rows exist.
        updateMap();
        checkAndUpdateCountyGeo();
    }

    /**
     * The same receiver is registered under two filters. Actions are compared without regard to
     * case, and both lead to a full redraw.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() { 
        public void onReceive(Context context, Intent intent) { 
            if(intent.getAction().equalsIgnoreCase(AlertService.BROADCAST_UPDATE_ACTION) 
            		|| intent.getAction().equalsIgnoreCase("com.ixsaro.android.coreweatheralert.LOCATION_UPDATED")) { 
                updateMap();
            } 
        } 
    }; 
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Registered here and unregistered in onStop, so redraws from broadcasts happen only while
    	// the activity is started.
    	registerReceiver(broadcastReceiver, new IntentFilter(AlertService.BROADCAST_UPDATE_ACTION));
    	registerReceiver(broadcastReceiver, new IntentFilter("com.ixsaro.android.coreweatheralert.LOCATION_UPDATED"));
    	// findLocationByFix, the dialogs and onStop all depend on these two objects being set here
    	// first.
    	locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationUpdatesListener(this);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	unregisterReceiver(broadcastReceiver);
    	// The listener is detached from this activity before updates are removed, so a late fix no
    	// longer reaches onLocationFixReceived.
    	locationListener.setFixReceiver(null);
    	locManager.removeUpdates(locationListener);
    	locationListener = null;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.alert_map_menu, menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean ret = true;
		if(item.getItemId() == R.id.menu_prefs) {
			Intent intent = new Intent(this, AppPreferencesActivity.class);
			startActivity(intent);
		} else {
			ret = super.onMenuItemSelected(featureId, item);
		}
		return ret;
	}

	@Override
	protected boolean isRouteDisplayed() {
		// Required by MapActivity; no route is shown on this map.
		return false;
	}

	  @Override
      protected Dialog onCreateDialog(int id) {
              Dialog dialog;
              AlertDialog.Builder builder = new AlertDialog.Builder(this);
              switch(id) {
              case NO_PROVIDERS_ENABLED:
                      builder.setTitle("No Providers Enabled");
                      builder.setMessage(getString(R.string.no_providers_enabled));
                      builder.setCancelable(false);
                      builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int id) {
                            	  // Open security settings
                            	  CommonUtils.launchLocationSecuritySettingsActivity(AlertMapActivity.this);
                              }
                      });
                      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int id) {
                                      dialog.dismiss();
                              }
                      });
                      dialog = builder.create();
                      break;
              case GETTING_FIX_PROGRESS_DIALOG:
            	  ProgressDialog pDialog = new ProgressDialog(this);
                  pDialog.setMessage("Getting location fix...");
                  pDialog.setIndeterminate(true);
                  pDialog.setCancelable(true);
                  pDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id)
                      {
                          // Stops the fix request the progress dialog was waiting on.
                          locManager.removeUpdates(locationListener);
                          dialog.dismiss();
                          removeDialog(GETTING_FIX_PROGRESS_DIALOG);
                      }
                  });
                  // The "Use Last Known" button appears only when the listener already holds a
                  // location. It sends that location down the same path as a real fix.
                  if(locationListener.hasLocation()) {
                      pDialog.setButton2("Use Last Known", new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id)
                          {
                              onLocationFixReceived(locationListener.getCurrentLocation());
                          }
                      });
                  }
                  dialog = pDialog;
                  break;
              default:
                      dialog = super.onCreateDialog(id);
              }
              return dialog;
      }
    
	/**
	 * Rebuilds every overlay from the database and preferences, then centres the map. It may start
	 * a location fix, which can call updateMap again once a fresh position is stored.
	 */
	private void updateMap() {
		
		// Every call starts from an empty overlay list, so nothing drawn by an earlier call
		// survives.
		mapOverlays.clear();
		
		/*
		 * Display a polygon of the county outlines for each enabled location
		 * when the county outline preference is set.
		 */
		AlertDbAdapter db = new AlertDbAdapter(getApplicationContext());
		db.open();
		// Only enabled locations get outlines and alert markers.
		Cursor locationCursor = db.getAllLocations("location_enabled = 1");
		if(locationCursor.moveToFirst()) {
			while(!locationCursor.isAfterLast()) {
				SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				boolean showOutlines = appPrefs.getBoolean("prefs_map_show_county_outline_key", false);
				if(showOutlines) {
					String fips = locationCursor.getString(locationCursor.getColumnIndex("county_fips"));
					String state = locationCursor.getString(locationCursor.getColumnIndex("state_fips"));
					// A county can have several geo rows, one per polygon set, and each row with
					// an outline becomes its own gray PolygonOverlay.
					Cursor countyCoords = db.getCountyGeoWhere("county_fips = '" + fips.substring(3) + "' AND " +
							"state_fips = '" + state + "'");
					if(countyCoords.moveToFirst()) {
						while(!countyCoords.isAfterLast()) {
							Log.e("CoreWeatherAlert", "County outline for " + fips);
							String latLon = countyCoords.getString(countyCoords.getColumnIndex("lat_lon_str"));
	
							// Outline strings of five characters or fewer are skipped rather than
							// parsed.
							if(latLon != null && latLon.length() > 5) {
								PolygonOverlay polygon = new PolygonOverlay(latLon, getApplicationContext());
								polygon.setColor(Color.GRAY);
								mapOverlays.add(polygon);
							} else {
								Log.e("CoreWeatherAlert", "No lat lon");
							}
	
							countyCoords.moveToNext();
						}
					}
					countyCoords.close();
				}

				// Add any alerts for this location
	        	Cursor alerts = db.getAllAlertsWhere("county_fips = '" + locationCursor.getString(locationCursor.getColumnIndex("county_fips")) + "'");
				if(alerts.moveToFirst()) {
					String strAlerts = "";
					// The first alert's severity alone picks the marker icon, while every alert's
					// event is added to the snippet, one per line.
					int alertSeverity = alerts.getInt(alerts.getColumnIndex("severity"));
					String itemText = locationCursor.getString(locationCursor.getColumnIndex("county"));
					while(!alerts.isAfterLast()) {
						strAlerts += alerts.getString(alerts.getColumnIndex("event")) + "\n";
						alerts.moveToNext();
					}
			        	
					String fips = locationCursor.getString(locationCursor.getColumnIndex("county_fips"));
					String state = locationCursor.getString(locationCursor.getColumnIndex("state_fips"));
					Cursor countyCoords = db.getCountyGeoWhere("county_fips = '" + fips.substring(3) + "' AND " +
							"state_fips = '" + state + "'");
					// The marker goes at the centre stored in the first geo row. A location whose
					// county has no geo row yet gets no marker on this pass.
					if(countyCoords.moveToFirst()) {
			    		String latitude = countyCoords.getString(countyCoords.getColumnIndex("center_lat"));
			    		String longitude = countyCoords.getString(countyCoords.getColumnIndex("center_lon"));
			    		GeoPoint point;
			    		// A centre containing "." is decimal degrees: "35.5" becomes 35,500,000
			    		// microdegrees. Otherwise it is parsed as microdegrees directly.
			    		if(latitude.contains(".")) {
				            point = new GeoPoint(
				            		(int) (Float.parseFloat(latitude) * 1E6F),
				            		(int) (Float.parseFloat(longitude) * 1E6F));
			    		} else {
			    			point = new GeoPoint(Integer.parseInt(latitude), Integer.parseInt(longitude));
			    		}
			            Drawable marker;
			            switch(alertSeverity) {
			            case AlertObject.SEVERITY_EXTREME:
			            	marker = getResources().getDrawable(R.drawable.map_alert_extreme);
			            	break;
			            case AlertObject.SEVERITY_SEVERE:
			            	marker = getResources().getDrawable(R.drawable.map_alert_severe);
			            	break;
			            case AlertObject.SEVERITY_MODERATE:
			            	marker = getResources().getDrawable(R.drawable.map_alert_moderate);
			            	break;
			            default:
			            	marker = getResources().getDrawable(R.drawable.map_alert_other);
			            }
			            // Each marker gets its own MarkerOverlay holding one item, which
			            // findOverlappingOverlays relies on when it reads getItem(0).
			            MarkerOverlay mOverlay = new MarkerOverlay(marker, AlertMapActivity.this);
			            OverlayItem oItem = new OverlayItem(point, itemText, strAlerts);
			            mOverlay.addOverlay(oItem);
			            mapOverlays.add(mOverlay);
	        		}
	            	countyCoords.close();
				}
				locationCursor.moveToNext();
				alerts.close();
			}
		}
		locationCursor.close();
		
		// Show the alerts that have polygon coordinates
		Cursor alertCursor = db.getAllAlertsWhere("expansion1 IS NOT NULL");
		// Walks the rows from last to first.
		if(alertCursor.moveToLast()) {
			while(!alertCursor.isBeforeFirst()) {
				String strLatLon = alertCursor.getString(alertCursor.getColumnIndex("expansion1"));
				long alertId = alertCursor.getLong(alertCursor.getColumnIndex("_id"));
				// Strings of three characters or fewer are skipped, so PolygonOverlay always gets
				// a string to parse.
				if(strLatLon != null && strLatLon.length() > 3) {
					PolygonOverlay polygon = new PolygonOverlay(strLatLon, AlertMapActivity.this);
		            Drawable marker;
		            int color = 0;
		            int alertSeverity = alertCursor.getInt(alertCursor.getColumnIndex("severity"));
		            switch(alertSeverity) {
		            case AlertObject.SEVERITY_EXTREME:
		            	marker = getResources().getDrawable(R.drawable.map_polygon_extreme);
		            	color = Color.RED;
		        		break;
		            case AlertObject.SEVERITY_SEVERE:
		            	marker = getResources().getDrawable(R.drawable.map_polygon_severe);
		            	color = Color.YELLOW;
		        		break;
		            case AlertObject.SEVERITY_MODERATE:
		            	marker = getResources().getDrawable(R.drawable.map_polygon_moderate);
		            	color = Color.BLUE;
		        		break;
		            default:
		            	marker = getResources().getDrawable(R.drawable.map_polygon_other);
		            	color = Color.BLACK;
		            }
		            polygon.setColor(color);
		            MarkerOverlay mOverlay = new MarkerOverlay(marker, AlertMapActivity.this);
		            
		            // The outline is added before its marker, so the marker is drawn over it.
		            mapOverlays.add(polygon);
		            String event = alertCursor.getString(alertCursor.getColumnIndex("event"));
		            String description = alertCursor.getString(alertCursor.getColumnIndex("description"));
		            String instruction = alertCursor.getString(alertCursor.getColumnIndex("instruction"));
		            
		            // Fixed seed, so the marker lands on the same polygon point each time
		            Random rnd = new Random(PRETEND_RANDOM_SEED);
		            
		            // The fixed seed makes the marker land on the same polygon point each redraw.
		            // nextInt(size - 1) never picks the last point, which closes the ring; a single
		            // point is picked itself.
		            int pointIndex = rnd.nextInt(Math.max(polygon.getCoordinates().size() - 1, 1));
		            // With 5 coordinates the index comes from nextInt(4), so it lies in 0 to 3.
		            // The item's title is the event, and its snippet is the description and
		            // instruction separated by a blank line.
		            OverlayItem oItem = new OverlayItem(polygon.getCoordinates().get(pointIndex), event, 
		            		description + "\n\n" + instruction);

		            // When the screen was opened for this alert, the map later centres on this
		            // marker rather than on the device position.
		            if(alertId == viewThisAlertId) {
		            	zoomToThisPoint = polygon.getCoordinates().get(pointIndex);
		            }
		            
		            mOverlay.addOverlay(oItem);
		            mapOverlays.add(mOverlay);
				}
				alertCursor.moveToPrevious();
			}
		}
		
		alertCursor.close();
		db.close();
		
		/*
		 * Show a "you are here" marker at the last stored location:
		 * 
		 * 		Get a GeoPoint for the latitude and longitude of interest
		 * 		Create a marker for the "you are here" icon
		 * 		Add the marker and "you are here" icon into an overlay with the OverlayItem class
		 * 		Add the overlay to the list of overlay views for the map
		 */
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The defaults 100 and 200 lie outside valid latitude (±90) and longitude (±180), so they
		// mean no position has been stored.
		float lat = appPrefs.getFloat("where_am_i_lat_key", 100);
		float lon = appPrefs.getFloat("where_am_i_lon_key", 200);
		long locTime = appPrefs.getLong("when_was_location_updated_key", 0);
		boolean checkForCurrentLoc = false;
		
		// With no stored time, locTime is 0 and the difference is far above 1,800,000, so a fix is
		// requested.
		if(System.currentTimeMillis() - locTime > HALF_HOUR_MILLIS) {
			checkForCurrentLoc = true;
		}
		
		// Built even from the default values, because it is still the fallback target for
		// animateTo below.
		GeoPoint point = new GeoPoint(
        		(int) (lat * 1E6),
        		(int) (lon * 1E6));

		// When a fix is needed, no "You are here" marker is added on this pass; findLocationByFix
		// or onLocationFixReceived calls updateMap again after storing a fresh position.
		if(lat >= 100 || lon >= 200 || checkForCurrentLoc) {
			findLocationByFix();
		} else {
	        Drawable youAreHereMarker = getResources().getDrawable(R.drawable.you_are_here);
	        MarkerOverlay youAreHereOverlay = new MarkerOverlay(youAreHereMarker, AlertMapActivity.this);
	        OverlayItem youAreHereItem = 
	        	new OverlayItem(point, "You are here", "");
	        youAreHereOverlay.addOverlay(youAreHereItem);
	        mapOverlays.add(youAreHereOverlay);
		}
		
    	// An alert chosen through the intent takes precedence over the device position.
    	if(zoomToThisPoint != null) {
    		mapControl.animateTo(zoomToThisPoint);
    	} else {
    		mapControl.animateTo(point);
    	}
		
		// Causes the mapView to be redrawn
		mapView.postInvalidate();
	}

	/**
	 * Use the last known location if it is recent enough, otherwise
	 * request location updates from the best provider.
	 */
	protected void findLocationByFix() {
		String provider; 
		Criteria criteria;
		criteria = new Criteria(); 
		// First asks for the best provider whether or not it is enabled, only to read its last
		// known location.
		provider = locManager.getBestProvider(criteria, false);
		if (provider != null && provider.length() != 0) {
			Location location = locManager.getLastKnownLocation(provider);
			if(location == null) {
				// With no last known location, only an enabled provider can give a fix; none
				// enabled shows the settings prompt.
				provider = locManager.getBestProvider(criteria, true);
				if(provider == null) {
					showDialog(NO_PROVIDERS_ENABLED);
				} else {
					showDialog(GETTING_FIX_PROGRESS_DIALOG);
					locManager.requestLocationUpdates(provider, 
							MIN_TIME_UPDATES_MILLIS, 
							MIN_DISTANCE_UPDATES_METERS, 
							locationListener);
				}
			} else {
				locationListener.setCurrentLocation(location);
				// 10 × 60 × 1000 = 600,000 ms. A last known fix older than ten minutes is kept in
				// the listener, which enables "Use Last Known", while a new fix is requested.
				if(System.currentTimeMillis() - location.getTime() > 10 * 60 * 1000) {
					// Last known fix is too old, try to get a better fix instead
					showDialog(GETTING_FIX_PROGRESS_DIALOG);
					locManager.requestLocationUpdates(provider, 
							MIN_TIME_UPDATES_MILLIS, 
							MIN_DISTANCE_UPDATES_METERS, 
							locationListener);
				} else {
		        	double latitude = location.getLatitude();
					double longitude = location.getLongitude();
					SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					Editor prefsEditor = appPrefs.edit();
					prefsEditor.putFloat("where_am_i_lat_key", (float) latitude);
					prefsEditor.putFloat("where_am_i_lon_key", (float) longitude);
					// Storing the current time keeps the calling updateMap from requesting another
					// fix, since the position is now recent and within range.
					prefsEditor.putLong("when_was_location_updated_key", System.currentTimeMillis());
					prefsEditor.commit();

					updateMap();
				}
			}
		} else {
			showDialog(NO_PROVIDERS_ENABLED);
		}
	}
	
	/**
	 * Assigned in onStart; every location call in this class uses it.
	 */
	LocationManager locManager = null;
    @Override
    public void onLocationFixReceived(Location location) {
    	double latitude = location.getLatitude();
		double longitude = location.getLongitude();

		removeDialog(GETTING_FIX_PROGRESS_DIALOG);
    	locManager.removeUpdates(locationListener);
    	
    	SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Editor prefsEditor = appPrefs.edit();
		prefsEditor.putFloat("where_am_i_lat_key", (float) latitude);
		prefsEditor.putFloat("where_am_i_lon_key", (float) longitude);
		prefsEditor.putLong("when_was_location_updated_key", System.currentTimeMillis());
		prefsEditor.commit();

		updateMap();
    }
    
	
	/**
	 * Holds the markers shown on the map; tapping one shows its title and snippet, or a chooser
	 * when other markers lie close by.
	 */
	public class MarkerOverlay extends ItemizedOverlay {

        private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();

        private Context context;

        public MarkerOverlay(Drawable marker) {
                // boundCenterBottom anchors the drawable's bottom centre on the item's point, so a
                // pin's tip marks the location.
                super(boundCenterBottom(marker));
        }
        
        public MarkerOverlay(Drawable marker, Context context) {
            super(boundCenterBottom(marker));
            this.context = context;
        }

        @Override
        protected OverlayItem createItem(int i) {
                return overlays.get(i);
        }

        @Override
        public int size() {
                return overlays.size();
        }

        public void addOverlay(OverlayItem overlay) {
            overlays.add(overlay);
            // populate must follow each addition so ItemizedOverlay reads the items again through
            // size and createItem.
            populate();
        }

        @Override
        protected boolean onTap(int i) {
                OverlayItem item = overlays.get(i);
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                // The list always contains the tapped item itself, since its own overlay is also
                // scanned. Two or more entries means another marker lies within range.
                final List<OverlayItem> closeOverlays = findOverlappingOverlays(item);

                // Let the user pick one of the overlapping markers
                if(closeOverlays != null && closeOverlays.size() >= 2) {
                	dialog.setTitle("Choose Alert to View");
                	int index = 0;
                	CharSequence[] titles = new CharSequence[closeOverlays.size()];
                	for(OverlayItem ovItem : closeOverlays) {
                		titles[index++] = ovItem.getTitle();
                	}
                	dialog.setItems(titles, new DialogInterface.OnClickListener() {
						// which is the index into titles, and it matches closeOverlays because
						// titles were filled in the same order.
						public void onClick(DialogInterface dialog, int which) {
		                	AlertDialog.Builder innerDialog = new AlertDialog.Builder(context);
		                	OverlayItem innerItem = closeOverlays.get(which);
							innerDialog.setTitle(innerItem.getTitle());
			                innerDialog.setMessage(innerItem.getSnippet());
							innerDialog.show();
						}
					});
                	dialog.show();
                } else {
                	dialog.setTitle(item.getTitle());
                	dialog.setMessage(item.getSnippet());
                	dialog.show();
                }
                return true;
        }

        /**
         * Checks the first item of every ItemizedOverlay on the map, including the "You are here"
         * marker. Both coordinates must differ by less than 1500 microdegrees: 35.0010 against
         * 35.0000 is 1000 apart and counts as overlapping.
         */
        private List<OverlayItem> findOverlappingOverlays(OverlayItem item) {
        	GeoPoint pt1 = item.getPoint();
        	List<OverlayItem> overlaysToReturn = new ArrayList<OverlayItem>();
        	for(Overlay ovItem : mapOverlays) {
        		if(ovItem instanceof ItemizedOverlay) {
        			ItemizedOverlay itemOv = (ItemizedOverlay) ovItem;
        			OverlayItem myItem = itemOv.getItem(0);
        			GeoPoint pt2 = myItem.getPoint();
        			boolean latCheck = Math.abs(pt1.getLatitudeE6() - pt2.getLatitudeE6()) < OVERLAPPING_LAT_LON_RANGE;
        			boolean lonCheck = Math.abs(pt1.getLongitudeE6() - pt2.getLongitudeE6()) < OVERLAPPING_LAT_LON_RANGE;
        			if(latCheck && lonCheck) {
            			overlaysToReturn.add(myItem);
            		}
        		}
        	}
        	return overlaysToReturn;
        }

	}
	
	/**
	 * Parses a whitespace-separated list of "lat,lon" pairs into GeoPoints and draws them as a
	 * stroked, unfilled path in the chosen colour.
	 */
	class PolygonOverlay extends Overlay {
        
		private int color = Color.RED;
		String latLonStr;
        Context context;
        List<GeoPoint> coordinates = new ArrayList<GeoPoint>();
        
        public PolygonOverlay(String latLonStr, Context context) {
            this.latLonStr = latLonStr;
            this.context = context; 
            
            /*
            	Tokenize the point values:
            		(1) Each token is a new point
            		(2) Each token will be another tokenization
            		(3) Each point's element must be interpreted based on float or integer data type
    			Add each converted point to GeoPoint in digestible format and add to array
    		*/
			StringTokenizer tokenPoint = 
				new StringTokenizer(latLonStr);
			// A string with no token throws NoSuchElementException here; both callers check a
			// minimum length first.
			StringTokenizer tokenLatLon = 
				new StringTokenizer(tokenPoint.nextToken(), ",");
			String strElement1 = tokenLatLon.nextToken();
			String strElement2 = tokenLatLon.nextToken();
			
			boolean useFloat = false;
			GeoPoint firstPoint;
			// The first pair alone decides the format for all points. "35.5,-97.25" makes every
			// point decimal, giving 35,500,000 and -97,250,000 microdegrees.
			if(strElement1.contains(".") || strElement2.contains(".")) {
				useFloat = true;
			}
			
			if(useFloat) {
				firstPoint = new GeoPoint(
					(int) (Float.parseFloat(strElement1) * 1E6),
					(int) (Float.parseFloat(strElement2) * 1E6));
			} else {
				firstPoint = new GeoPoint(Integer.parseInt(strElement1), Integer.parseInt(strElement2));
			}
			coordinates.add(firstPoint);
			
			while(tokenPoint.hasMoreTokens()) {
				// Each later pair must also have two comma-separated parts, or nextToken throws.
				tokenLatLon = new StringTokenizer(tokenPoint.nextToken(), ",");
				strElement1 = tokenLatLon.nextToken();
				strElement2 = tokenLatLon.nextToken();
				
				GeoPoint point;
				if(useFloat) {
					point = new GeoPoint(
						(int) (Float.parseFloat(strElement1) * 1E6),
						(int) (Float.parseFloat(strElement2) * 1E6));
				} else {
					point = new GeoPoint(Integer.parseInt(strElement1), Integer.parseInt(strElement2));
				}
				coordinates.add(point);
			}
		}
        
        /**
         * Returns the list itself; updateMap picks marker points from it by index.
         */
        public List<GeoPoint> getCoordinates() {
			return coordinates;
		}

        /**
         * Set the outline color of the polygon.
         * 
         * @param choice
         */
		public void setColor(int choice) {
			this.color = choice;
		}
		
		@Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            // Paint and Path are built anew on every draw, using whichever colour setColor left,
            // or red by default.
            super.draw(canvas, mapView, shadow);
            Paint paint = new Paint();
            paint.setDither(true);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(6);
             
            Path path = new Path();
            Point pt = new Point();
            // Uses the projection captured in onCreate, not the one from the mapView argument.
            projection.toPixels(coordinates.get(0), pt);
            path.moveTo(pt.x, pt.y);
             
            // The loop includes the first coordinate again, giving a zero-length first segment.
            // The shape looks closed only if the data's last point repeats the first, since no
            // closing segment is added here.
            for(GeoPoint gPoint : coordinates) {
				pt = new Point();
			    projection.toPixels(gPoint, pt);
			    path.lineTo(pt.x, pt.y);
			}

            canvas.drawPath(path, paint);
		}
	}

}
