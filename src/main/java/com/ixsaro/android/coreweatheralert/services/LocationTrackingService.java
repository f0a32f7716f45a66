/*
 * Obtains a device location fix and uses it to keep the app's roving tracking locations in step
 * with a server lookup around that fix. The fix comes from an incoming location broadcast, a
 * recent last-known location, or a fresh provider request bounded by a GPS timeout. doWork
 * dispatches on the intent action and hands accepted fixes to onLocationFixReceived. That method
 * compares the fix with coordinates kept in default SharedPreferences, queries nearby counties,
 * adds new ones through addSingleLocation and deletes leftover roving rows gathered in
 * existingTrackingIds. checkAndUpdateCountyGeo then downloads missing county polygon data through
 * addPolygon. The alertDbAdapter opened in doWork is shared by these helpers and is closed only
 * after they return, so they must run from inside doWork.
 */
package com.ixsaro.android.coreweatheralert.services;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixsaro.android.coreweatheralert.LocationFixInterface;
import com.ixsaro.android.coreweatheralert.LocationLookupUtilities;
import com.ixsaro.android.coreweatheralert.LocationObject;
import com.ixsaro.android.coreweatheralert.NetworkNotAvailableException;
import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.WakeUpManager;
import com.ixsaro.android.coreweatheralert.activities.LocationTrackingControlActivity;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;
import com.ixsaro.android.coreweatheralert.receivers.LocationTrackingReceiver;
import com.ixsaro.android.utils.ConnectivityTools;
import com.ixsaro.java.utils.NetworkDataUtilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationFixInterface so onLocationFixReceived can serve as the single entry point for
 * an accepted fix, whichever path produced it.
 */
public class LocationTrackingService extends WakeLockIntentService implements LocationFixInterface
{
	private static String TAG = "CoreWeatherAlert";
   
   /**
    * Action set on the PendingIntent registered with LocationManager; doWork treats an intent with
    * this action as carrying a fix in its "location" extra.
    */
   public static final String PROVIDER_LOCATION_UPDATE = "com.ixsaro.android.PROVIDER_LOCATION_UPDATE";
   /**
    * Intent action on which doWork drops the location listener without processing any fix.
    */
   public static final String GPS_TIMEOUT = "com.ixsaro.android.GPS_TIMEOUT";
   /**
    * Broadcast only when a roving location row was inserted or deleted during a lookup.
    */
   public static final String BROADCAST_LOCATION_UPDATE_ACTION = "com.ixsaro.android.coreweatheralert.LOCATION_UPDATED";

   /**
    * Location.getAccuracy is in metres, so only fixes strictly better than 1000 m are accepted; a
    * 1500 m fix is logged and ignored while updates keep arriving.
    */
   private static final float ACCURACY_MIN = 1000f;
   /**
    * 600000 ms; a last-known fix older than this is not reused and a fresh one is requested
    * instead.
    */
   private static final long TEN_MINUTE = 10 * 60 * 1000;
   private static final long ONE_MINUTE = 60 * 1000;
   
   // Minimum movement, in thousandths of a degree, before nearby locations are looked up again.
   private static final long MIN_LAT_LON_DIFF_MILLIDEG = 500;
   
   /**
    * Both set at the start of doWork; the same listeningIntent is used to request updates and to
    * remove them.
    */
   LocationManager locManager;
   PendingIntent listeningIntent;
   Handler gpsTimeoutHandler = new Handler();
   AlertDbAdapter alertDbAdapter;
   /**
    * Snapshot of roving row ids taken before a lookup; addSingleLocation removes ids still present
    * in the response, and whatever remains is deleted.
    */
   List<Long> existingTrackingIds;
   
   /**
    * These three counters are reset at the start of each fix and reported together in one debug
    * message after the lookup.
    */
   private int locationsInResponse = 0;
   private int locationsAlreadyPresent = 0;
   private int locationsAdded = 0;
   /**
    * Set when a row is inserted or deleted; decides whether BROADCAST_LOCATION_UPDATE_ACTION is
    * sent.
    */
   boolean locationsChanged = false;
   
   public LocationTrackingService()
   {
      super("LocationTrackingService");
   }
   
   /**
    * Removes the pending-intent location listener when run, through cancelLocationListener.
    */
   private class NoGpsLock implements Runnable
   {
      public void run()
      {
         Log.d(TAG, "Cancelling location listeners.");
         cancelLocationListener(getApplicationContext());
      }
   }

   /**
    * Rebuilds a PendingIntent with the same receiver class, action and request code 0 as the one
    * doWork registers. PendingIntents with these attributes compare equal, so removeUpdates
    * matches the registration even from a static context with no service instance.
    */
   public static void cancelLocationListener(Context context)
   {
      LocationManager locManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
      Intent trackingIntent = new Intent(context.getApplicationContext(), LocationTrackingReceiver.class);
      trackingIntent.setAction(PROVIDER_LOCATION_UPDATE);
      PendingIntent listeningIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, trackingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      // Remove the location updates.
      locManager.removeUpdates(listeningIntent);
   }

   /**
    * Dispatch order: with no network, tracking is stopped outright; with no action, a fix is
    * sought; PROVIDER_LOCATION_UPDATE delivers a fix; GPS_TIMEOUT drops the listener. Any other
    * action does nothing, and every path closes the database and stops the service.
    */
   @Override
   public void doWork(Intent intent)
   {     
      // Built before any branch because both requestLocationUpdates and the removeUpdates call
      // below need this exact PendingIntent.
      Intent trackingIntent = new Intent(getApplicationContext(), LocationTrackingReceiver.class);
      trackingIntent.setAction(PROVIDER_LOCATION_UPDATE);
      listeningIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, trackingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      
      // Opened once here and used by every helper for debug messages and location rows; closed at
      // the end of doWork.
      alertDbAdapter = new AlertDbAdapter(getApplicationContext());
      alertDbAdapter.open();
      
      
      Log.d(TAG, "Starting location tracking service");
      locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
      
      // Lack of connectivity cancels the whole tracking timer, not just this run, since the
      // nearby-location lookup needs the network.
      if (ConnectivityTools.isNetworkAvailable(getApplicationContext()))
      {
         // With no action, the service must find a fix itself through findLocationByFix; the
         // branches below handle intents carrying an action.
         if (intent.getAction() != null)
         {
            // If the Intent IS an updated location
            if (intent.getAction().equalsIgnoreCase(PROVIDER_LOCATION_UPDATE))
            {
               // We have received a location update from the LocationTrackingReceiver.
               Location loc = (Location)intent.getExtras().get("location");
               Log.d(TAG, "Location tracking service called with an updated location.");
   
               if (loc != null)
               {
                  alertDbAdapter.createDebugMessage("Tracking", "Location Update", "Fix received: Lat: " + loc.getLatitude() + " Lon: " + loc.getLongitude() + "  Acc: " + loc.getAccuracy());
                  Log.d(TAG, "Service: Fix provided by listener.  Accuracy: " + loc.getAccuracy());
                  
                  // Is it within our desired accuracy?
                  if (loc.getAccuracy() < ACCURACY_MIN)
                  {
                     alertDbAdapter.createDebugMessage("Tracking", "Location Update", "Stop Location Updates: Accuracy under minimum");
                     // Order matters: the fix is processed first, then further updates are removed
                     // and the pending GPS timeout is cancelled, so no stray GPS_TIMEOUT arrives
                     // for a request that has already finished.
                     onLocationFixReceived(loc);
                     locManager.removeUpdates(listeningIntent);
                     stopGpsTimeout();
                  }
               }
               else
               {
                  alertDbAdapter.createDebugMessage("Tracking", "Location Update", "Location Update was NULL.");
               }
            }
            else if (intent.getAction().equalsIgnoreCase(GPS_TIMEOUT))
            {
               Log.d(TAG, "Cancelling listener (GPS Timeout).");
               alertDbAdapter.createDebugMessage("Tracking", "Location Update", "Stop Location Updates: GPS timeout.");
               // The timeout fired before any fix met ACCURACY_MIN, so listening stops and no
               // location is processed.
               cancelLocationListener(getApplicationContext());
            }
         }
         else
         {
            Log.d(TAG, "Service: Finding a fix because we weren't sent one.");
            findLocationByFix();
         }
      }
      else
      {
         Log.d(TAG, "Location Tracking Service encountered a network error.  Cancelling tracking timer.");
         // Tracking stops until something restarts the timer through WakeUpManager.
         WakeUpManager wakeUpMgr = new WakeUpManager(getApplicationContext());
         wakeUpMgr.cancelLocationTrackingTimer();
         alertDbAdapter.createDebugMessage("Tracking", "Tracking Stopped", "Tracking stopped in Tracking Service because no network available.");
      }
      // The database is closed before stopSelf; every branch above falls through to here.
      alertDbAdapter.close();
      completeService();
   }
   
   /**
    * Picks the best enabled provider for a default Criteria. A last-known fix no older than ten
    * minutes is used directly, whatever the provider; otherwise updates are requested, but only
    * from "gps", or from "network" while connectivity exists. For example, a network fix 5 minutes
    * old is used at once, while one 15 minutes old triggers a new request.
    */
   protected void findLocationByFix()
   {      
      String bestProvider = locManager.getBestProvider(new Criteria(), true);
      
      // No enabled provider: only a debug message is written and no fix is produced this run.
      if (bestProvider != null && bestProvider.length() != 0)
      {
         Location lastKnownLocation = locManager.getLastKnownLocation(bestProvider);
         
         boolean providerAvailable = false;
         
         // Two cases to request a fix: 
         // 1. Network is available and network is the provider.
         // 2. GPS is the provider
         boolean networkProviderAndNetworkAvailable = false;
         // The network provider can deliver a fix only while connectivity exists, so both
         // conditions are needed.
         if (bestProvider.equalsIgnoreCase("network") && ConnectivityTools.isNetworkAvailable(getApplicationContext()))
         {
            networkProviderAndNetworkAvailable = true;
         }
         
         // Any other provider name leaves providerAvailable false, which blocks new requests but
         // still allows a fresh last-known fix below.
         if (networkProviderAndNetworkAvailable || bestProvider.equalsIgnoreCase("gps"))
         {
            providerAvailable = true;
         }
         
         if (lastKnownLocation == null)
         {
            Log.d(TAG, "Last known location was null, requesting updates");
            if (providerAvailable)
            {
               alertDbAdapter.createDebugMessage("Tracking", "Location Requests", "Start location updates: No last known position");
               requestLocationUpdates(bestProvider);
               Log.d(TAG, "Service: Last known location null.");
            }
            else
            {
               alertDbAdapter.createDebugMessage("Tracking", "Error Occurred", "Could not request updates1: NetworkAvail? " + ConnectivityTools.isNetworkAvailable(getApplicationContext()) + "  bestProvider: " + bestProvider);
            }
         }
         else
         {
            // Is the last known location too old to use?
            long timeSince = System.currentTimeMillis() - lastKnownLocation.getTime();
            
            // Example: a fix taken 720000 ms ago exceeds 600000, so a new fix is requested
            // instead.
            if (timeSince > TEN_MINUTE)
            {
                  Log.d(TAG, "Last fix was over 10 minutes ago (" + (timeSince / 1000)
                        + " sec), so getting new fix with " + bestProvider);
   
                  if (providerAvailable)
                  {
                     alertDbAdapter.createDebugMessage("Tracking", "Location Requests", "Start location updates: Last known too old.");
                     requestLocationUpdates(bestProvider);
                  }
                  else
                  {
                     alertDbAdapter.createDebugMessage("Tracking", "Error Occurred", "Could not request updates2: NetworkAvail? " + ConnectivityTools.isNetworkAvailable(getApplicationContext()) + "  bestProvider: " + bestProvider);
                  }
            }
            else
            {
               Log.d(TAG, "Using last known location.");
               alertDbAdapter.createDebugMessage("Tracking", "Location Update", "Using last known location.");
               // This path does not check accuracy against ACCURACY_MIN, unlike fixes delivered in
               // doWork.
               onLocationFixReceived(lastKnownLocation);
            }
         }
      }
      else
      {
         alertDbAdapter.createDebugMessage("Tracking", "Error Occurred", "No best provider.");
      }
   }

   /**
    * minTime and minDistance of 0 ask for updates as often as the provider produces them; each one
    * comes back as a broadcast through listeningIntent, and the GPS timeout bounds how long this
    * can go on.
    */
   private void requestLocationUpdates(String bestProvider)
   {
      locManager.requestLocationUpdates(bestProvider, 0, 0, listeningIntent);
      startGpsTimeout();
   }

   private void startGpsTimeout()
   {
      // A fresh WakeUpManager is created each time, so this service keeps no timer handle of its
      // own; stopGpsTimeout does the same.
      WakeUpManager wakeUp = new WakeUpManager(getApplicationContext());
      wakeUp.startGpsTimeout();
   }
   
   private void stopGpsTimeout()
   {
      WakeUpManager wakeUp = new WakeUpManager(getApplicationContext());
      wakeUp.cancelGpsTimeout();
   }

   private void completeService()
   {
      stopSelf();
   }

   /**
    * Uses the fix only when it has moved more than MIN_LAT_LON_DIFF_MILLIDEG on either axis from
    * the stored coordinates, or when tracking began under 70 s ago. It then saves the fix, queries
    * nearby counties if tracking is enabled, syncs the roving rows and refreshes county polygons.
    */
   public void onLocationFixReceived(Location loc)
   {
      locationsInResponse = 0;
      locationsAdded = 0;
      locationsAlreadyPresent = 0;
      
      
      double lat = loc.getLatitude();
      double lon = loc.getLongitude();
      
      Log.i(TAG, "Location received in tracking service: " + loc.getProvider() + "  Lat: " + lat + "  Lon: " + lon);

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      float storedLat = prefs.getFloat("where_am_i_lat_key", 0.0f);
      float storedLon = prefs.getFloat("where_am_i_lon_key", 0.0f);
      // With no stored start time the default is now, so the difference below is about 0 and the
      // fix counts as just started.
      long lastTrackingStartTime = prefs.getLong("last_tracking_start_time_key", System.currentTimeMillis());
      
      // If tracking was started in the last 70 seconds, treat this as the first update.
      boolean justStartedTracking = false;
      // 70000 ms gives a 70-second window after tracking starts in which every fix triggers a
      // lookup.
      if (System.currentTimeMillis() - lastTrackingStartTime < 70000) 
      {
         justStartedTracking = true;
      }
      
      // Multiplying by 1000 and casting truncates to thousandths of a degree. Example: stored
      // 40.123 gives 40123 and a new 40.700 gives 40700; the difference of 577 exceeds 500, so
      // movedLat is true.
      int storedLatMilli = (int)(storedLat * 1000);
      int storedLonMilli = (int)(storedLon * 1000);

      int currentLatMilli = (int)(lat * 1000.0);
      int currentLonMilli = (int)(lon * 1000.0);

      boolean movedLat = false;
      if (Math.abs(currentLatMilli - storedLatMilli) > MIN_LAT_LON_DIFF_MILLIDEG)
      {
         movedLat = true;
      }
      
      boolean movedLon = false;
      if (Math.abs(currentLonMilli - storedLonMilli) > MIN_LAT_LON_DIFF_MILLIDEG)
      {
         movedLon = true;
      }
      
      // Only look up locations if we have moved or just started tracking.
      if (movedLat || movedLon || justStartedTracking) 
      {
	      // store loc
	      SharedPreferences.Editor edit = prefs.edit();
	      // Saved before the lookup so the next fix is compared against this position, even if the
	      // lookup fails.
	      edit.putFloat("where_am_i_lat_key", (float) lat);
	      edit.putFloat("where_am_i_lon_key", (float) lon);
	      edit.putLong("when_was_location_updated_key", System.currentTimeMillis());
	      
	      // Only change start time if it hasn't been set.
	      if (prefs.getLong("last_tracking_start_time_key", 0) == 0) 
	      {
	    	  // The check here reads with a default of 0, unlike the read above, so the start time
	    	  // is written only when the key was never stored.
	    	  edit.putLong("last_tracking_start_time_key", System.currentTimeMillis());
	      }
	
	      // commit writes synchronously, so the stored position is in place before the network
	      // request.
	      edit.commit();
	      
	      // Is tracking on?
	      if (prefs.getBoolean(getString(R.string.location_tracking_enabled_key), true))
	      {
	         // Look up nearby locations.
	         int range = prefs.getInt(getString(R.string.location_tracking_range_key), LocationTrackingControlActivity.DEFAULT_TRACKING_RANGE);
	         int limit = prefs.getInt(getString(R.string.location_tracking_limit_key), LocationTrackingControlActivity.DEFAULT_TRACKING_LIMIT);
	         
	         // Example: lat 40.7, lon -74.0, range 50 and limit 10 give
	         // "lat=40.7&lon=-74.0&dist=50&lim=10"; a limit of 0 or less leaves out the lim part.
	         String paramString = "lat=" + String.valueOf(lat) + "&lon=" + String.valueOf(lon) + "&dist=" + range;
	         
	         if (limit > 0)
	         {
	        	 paramString += "&lim=" + limit;
	         }
	         
	         // formLocationUrl takes a two-element array: a lookup type label and the parameter
	         // string.
	         String[] lookupValues = new String[2];
	         lookupValues[0] = "latlontrack";
	         lookupValues[1] = paramString;
	         
	         LocationLookupUtilities util = new LocationLookupUtilities(getApplicationContext());
	
	         String lookupUrl = util.formLocationUrl(lookupValues, false);
	         
	         try 
	         {
	            // Reset before the request so only changes made by this lookup lead to a
	            // broadcast.
	            locationsChanged = false;
	        	// Throws NetworkNotAvailableException, which is handled in the catch below; the
	        	// roving rows are then left untouched.
	        	String lookupResponse = NetworkDataUtilities.getDataFromUrl(lookupUrl, null);
	        	
	        	LocationLookupUtilities lookupUtils = new LocationLookupUtilities(getApplicationContext());
	        	
	            // identifyResponse classifies the response and keeps the parsed result, which
	            // getJson or getArray read back from this same instance below.
	            int responseType = lookupUtils.identifyResponse(lookupResponse);
	               
	            // We will delete the old entries that are not part of this tracking response in the
	            // loop below.
	            
	            // Get the current list of roving locations.
	            Cursor cursor = alertDbAdapter.getAllLocations("location_roving = 1");
	            
	            // Rebuilt on every lookup from rows with location_roving = 1 before the response
	            // is processed, so removals by addSingleLocation apply only to this lookup.
	            existingTrackingIds = new ArrayList<Long>();
	            
	            if (cursor.moveToFirst())
	            {
	               while (!cursor.isAfterLast())
	               {
	                  long id = cursor.getLong(cursor.getColumnIndex("_id"));
	                  existingTrackingIds.add(id);
	                  cursor.moveToNext();
	               }
	            }
	            
	            cursor.close();
	            
	            boolean error = false;
	            
	            // A single object or an array is accepted; any other response sets error, which
	            // prevents the deletion below so an unreadable reply cannot wipe the existing
	            // roving locations.
	            switch (responseType)
	            {
	                // Any other type is an error.
	                case LocationLookupUtilities.TYPE_JSON_LOCATION:
	                {
	                   JSONObject json = lookupUtils.getJson();
	                   
	                   LocationObject location = LocationObject.getLocationFromJson(json);
	                   
	                   if (location != null)
	                   {
	                      addSingleLocation(location);
	                   }
	                   
	                   break;
	                }
	                case LocationLookupUtilities.TYPE_JSON_ARRAY:
	                {
	                   JSONArray array = lookupUtils.getArray();
	                   
	                   processJsonArray(array);
	                   break;
	                }
	                default:
	                {
	                   error = true;
	                   break;
	                }
	            }
	            
	            // If there were locations to delete and the response was understood,
	            // delete the left over roving locations.
	            if (!existingTrackingIds.isEmpty() && !error)
	            {
	               // The list is known to be non-empty here, so idStr is set on the first pass.
	               // Example: ids 3, 7 and 12 give "_id IN (3, 7, 12)".
	               String idStr = null;
	               for (Long id : existingTrackingIds)
	               {
	                  if (idStr == null)
	                  {
	                     idStr = "(" + id;
	                  }
	                  else
	                  {
	                     idStr += ", " + id;
	                  }
	               }
	               
	               idStr += ")";
	               
	               String where = "_id IN " + idStr;
	               
	               int numDeleted = alertDbAdapter.deleteLocationWhere(where);
	               
	               if (numDeleted > 0)
	               {
	                  locationsChanged = true;
	               }
	            }
	            
	            // Listeners learn of changes only when rows were actually added or removed, not on
	            // every fix.
	            if (locationsChanged)
	            {
	               Intent broadcastIntent = new Intent();
	               broadcastIntent.setAction(BROADCAST_LOCATION_UPDATE_ACTION);
	               sendBroadcast(broadcastIntent);
	            }
	            
	            // Check the geo polygons and download any that are missing.
	            checkAndUpdateCountyGeo();
	         }
	         catch (NetworkNotAvailableException nnae)
	         {
	            // If network is not available, that is bad.
	            if (!ConnectivityTools.isNetworkAvailable(getApplicationContext()))
	            {
	               // The request failed because the device is offline, so the tracking timer is
	               // cancelled as in doWork.
	               WakeUpManager wakeUpMgr = new WakeUpManager(getApplicationContext());
	               wakeUpMgr.cancelLocationTrackingTimer();
	               alertDbAdapter.createDebugMessage("Tracking", "Tracking Stopped", "Tracking stopped in Tracking Service because no network available(2).");
	            }
	            else
	            {
	               // If we got some weird error, we won't do anything here except record it.
	               alertDbAdapter.createDebugMessage("Tracking", "Error Occurred", "Error: " + nnae.getMessage());
	            }
	         }
	         
	         // Written for every lookup that was attempted, including failed ones, with whatever
	         // the counters reached.
	         alertDbAdapter.createDebugMessage("Tracking", "Location Update", "Result: Total locs: " + locationsInResponse + "  Added: " + locationsAdded + "  Loc Dup: " + locationsAlreadyPresent);
	      }
      }
   }
   
   /**
    * Elements that fail to parse or yield no LocationObject are skipped. The return value is the
    * result of addSingleLocation for the last element that parsed, or true when none did.
    */
   public boolean processJsonArray(JSONArray array)
   {
      boolean error = true;
      
    //Loop through and add the locations.
      for (int index = 0; index < array.length(); index++)
      {
         LocationObject loc = null;
         try
         {
            loc = LocationObject.getLocationFromJson(array.getJSONObject(index));
         }
         catch (JSONException je)
         {
            // The JSON is not in the expected format. Ignore it.
         }
         
         if (loc != null)
         {
            error = addSingleLocation(loc);
         }
      }
      
      return error;
   }

   /**
    * Skips a county whose county_fips already matches any stored location and keeps that row from
    * deletion. Otherwise it inserts the location as a tracking row and, if that leaves exactly one
    * enabled location with no wake-up set, starts the alert and watchdog timers. It also seeds a
    * county geo row. Returns false when the county already existed or the timers were started, and
    * true otherwise.
    */
   private boolean addSingleLocation(LocationObject location)
   {
      boolean error = true;
      // Example: a location whose county is Kings is named "Tracking (Kings)".
      location.setName("Tracking (" + location.getCounty() + ")");
      
      locationsInResponse++;
      
      // If a location exists already, skip it.
      String where = "county_fips = '" + escapeSqlValue(location.getCountyFips()) + "'";
      Cursor locCur = alertDbAdapter.getAllLocations(where);
      if (locCur.moveToFirst())
      {
         // Found one.  Skip it (and don't delete it later either).
         long locId = locCur.getLong(locCur.getColumnIndex("_id"));
         
         // Don't delete it later.
         if (!existingTrackingIds.isEmpty())
         {
            // locId is a long, which cannot narrow to int, so this boxes to Long and calls
            // remove(Object): it removes by value, not by index.
            existingTrackingIds.remove(locId);
         }
         error = false;
         locationsAlreadyPresent++;
      }
      else
      {
         // Add it
         location.setTracking(true);
         
         // A negative id is treated as a failed insert; the counters and locationsChanged are left
         // unchanged.
         long id = alertDbAdapter.createLocation(location);
         
         if (id < 0)
         {
            error = true;
         }
         else
         {
            locationsAdded++;
            locationsChanged = true;
            
            WakeUpManager wakeUpMgr = new WakeUpManager(getApplicationContext());
            
            // Exactly one enabled location means this insert may have made the first one, so the
            // timers are started if no wake-up is already pending.
            if (alertDbAdapter.getNumLocations("location_enabled = 1") == 1 && !wakeUpMgr.isWakeUpSet())
            {
               wakeUpMgr.setAlertTimer(true);
               wakeUpMgr.setWatchdogTimer();
               alertDbAdapter.createDebugMessage("System", "Timer Started", "Location added by tracker.");
               error = false;
            }
         }
      }
      locCur.close();
      
      // If the county geo does not exist, create it. This ensures we cache all geopolygon data.
      Cursor countyCur = alertDbAdapter.getCountyGeoWhere("county_fips = '" + escapeSqlValue(location.getCountyFips().substring(location.getCountyFips().length() - 3)) + "' AND state_fips = '" + escapeSqlValue(location.getStateFips()) + "'");
      
      // The geo row is keyed by the last three characters of the county FIPS together with the
      // state FIPS; when none exists, one is created from the location, with polygon data to be
      // filled in by checkAndUpdateCountyGeo.
      if (countyCur.getCount() == 0)
      {
         alertDbAdapter.createCountyGeo(location);
      }
      
      countyCur.close();
      
      return error;
   }

   /**
    * Gathers, for every stored location, the state and county codes whose geo row is missing, or
    * whose polygon string is shorter than 10 characters while county outlines are shown. It closes
    * its database, then downloads each one and passes the result to addPolygon or addPolygons.
    * Failed downloads are ignored; the row stays missing or short, so the same county is selected
    * again on a later call.
    */
   private void checkAndUpdateCountyGeo()
   {      
      List<String> countyGeoToUpdate = new ArrayList<String>();
      // Uses its own adapter, separate from alertDbAdapter, and closes it before the network loop.
      AlertDbAdapter db = new AlertDbAdapter(getApplicationContext());
      db.open();

      // Matches all records.
      Cursor locationCursor = db.getAllLocations("1 = 1");
      
      // Get the counties to be updated.
      if (locationCursor.moveToFirst())
      {
         while (!locationCursor.isAfterLast())
         {
            String countyFipsCode = locationCursor.getString(locationCursor.getColumnIndex("county_fips")).substring(3);
            String stateFipsCode = locationCursor.getString(locationCursor.getColumnIndex("state_fips"));
            
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Read for each row with a default of false, so existing rows are refreshed only when
            // outlines are enabled.
            boolean showCounties = prefs.getBoolean("prefs_map_show_county_outline_key", false);
            
            Cursor countyCursor = db.getCountyGeoWhere("county_fips = '" + escapeSqlValue(countyFipsCode) + "' AND state_fips = '" + escapeSqlValue(stateFipsCode) + "'");
            
            // If we have a record for this, update it only when county outlines are shown and its polygon is missing.
            if (countyCursor.moveToFirst())
            {
               
               if (showCounties)
               {
                String latLonSeq = countyCursor.getString(countyCursor.getColumnIndex("lat_lon_str"));
                  
                  // Valid strings must be 10 characters or longer. If the sequence is not valid,
                  // then get a new one.
                  if (latLonSeq == null || latLonSeq.length() < 10)
                  {
                     // State code first, then county code, so the loop below can split the key at
                     // position 2.
                     countyGeoToUpdate.add(stateFipsCode + countyFipsCode);
                  }  
               }
            }
            else
            {
               // There is no record for this LocationObject, so we need to get the data.
               // Since the location does not exist, we need to create the lat lon string.
               countyGeoToUpdate.add(stateFipsCode + countyFipsCode);
            }
            countyCursor.close();
            
            locationCursor.moveToNext();
         }
      }
      
      // Closed before the downloads; addPolygon opens its own adapter for each write.
      locationCursor.close();
      db.close();
      
      String data = "";
      for (String loc : countyGeoToUpdate)
      {
         LocationLookupUtilities lookupUtils = new LocationLookupUtilities(getApplicationContext());
            
         // The first two characters are taken as the state code, matching how the key was built
         // above.
         String stateFips = loc.substring(0, 2);
         String countyFips = loc.substring(2);
         String lookupUrl = lookupUtils.formGeoDataUrl(stateFips, countyFips);
         
         try
         {
            // Any failure is swallowed and the county stays as it is until a later call.
            data = NetworkDataUtilities.getDataFromUrl(lookupUrl, null);
         }
         catch (Exception e)
         {
            // Ignore it and try again later.
            data = "";
         }
         
         int responseType = lookupUtils.identifyResponse(data);
            
         // A single polygon object or an array of them is stored; any other response leaves the
         // existing rows unchanged.
         switch (responseType)
         {
            case LocationLookupUtilities.TYPE_JSON_COUNTY_GEO:
            {
               JSONObject json = lookupUtils.getJson();
               addPolygon(json, stateFips, countyFips);
               break;
            }
            case LocationLookupUtilities.TYPE_JSON_ARRAY:
            {
               JSONArray array = lookupUtils.getArray();
               addPolygons(array, stateFips, countyFips);
               break;
            }
            default:
            {
               // Leave records as question marks or old data.
               break;
            }
         }
      }
   }
   
   /**
    * Requires both CenterLat and CenterLon. The row is matched on county, state and centre
    * together, so an existing match is updated and any other centre becomes a new row for the same
    * county.
    */
   private void addPolygon(JSONObject json, String stateFips, String countyFips)
   {
      if (json.has("CenterLat") && json.has("CenterLon"))
      {
         AlertDbAdapter db = new AlertDbAdapter(getApplicationContext());
         db.open();
         
         String centerLon = null;
         String centerLat;
         
         try 
         {
            // If reading CenterLon fails, centerLat is cleared in the catch, so the null check
            // below skips the record.
            centerLat = json.getString("CenterLat");
            centerLon = json.getString("CenterLon");
         }
         catch (Exception e)
         {
            // Some error occurred parsing json.  Skip it.
            centerLat = null;
         }
         
         if (centerLat != null && centerLon != null)
         {
            // See if we have a value for this lat/lon.
            String where = "county_fips = '" + escapeSqlValue(countyFips) + "' AND state_fips = '" + escapeSqlValue(stateFips) + "' AND center_lat = '" + escapeSqlValue(centerLat) + "' AND center_lon = '" + escapeSqlValue(centerLon) + "'";
            Cursor countyCursor = db.getCountyGeoWhere(where);
            
            ContentValues vals = new ContentValues();
            
            vals.put("center_lat", centerLat);
            vals.put("center_lon", centerLon);
            
            // LatLonSeq is optional; without it an update only rewrites the centre values.
            if (json.has("LatLonSeq"))
            {
               try
               {
                  vals.put("lat_lon_str", json.getString("LatLonSeq"));
               }
               catch (Exception e)
               {
                  //ignore
               }
            }
            
            if (countyCursor.moveToFirst())
            {
               // The row exists, just update it.
               if (vals != null)
               {
                  db.updateCountyGeoWhere(vals, where);
               }
            }
            else
            {
                
               // A new row also needs its FIPS keys, which an update through the where clause
               // already has.
               if (vals != null)
               {
                  // The county record doesn't exist, so add that to the ContentValues above.
                  vals.put("county_fips", countyFips);
                  vals.put("state_fips", stateFips);
                  db.createCountyGeo(vals);
               }
            }
            
            countyCursor.close();
         }
         
         // Closed on every path once both centre keys were present.
         db.close();
      }
   }
   
   /**
    * Each element goes through addPolygon, so one county can receive several rows with different
    * centres; elements that are not objects are skipped.
    */
   private void addPolygons(JSONArray array, String stateFips, String countyFips)
   {
      //Loop through and add the polygons.
      for (int index = 0; index < array.length(); index++)
      {
         try
         {
            JSONObject json = array.getJSONObject(index);
            addPolygon(json, stateFips, countyFips);
         }
         catch (JSONException je)
         {
            // The JSON is not in the expected format. Ignore it.
         }
      }
   }

   // Doubles single quotes so a value can sit inside a quoted SQL literal.
   private static String escapeSqlValue(String value)
   {
      // Example: O'Brien becomes O''Brien; null is returned unchanged.
      return value == null ? null : value.replace("'", "''");
   }
}
