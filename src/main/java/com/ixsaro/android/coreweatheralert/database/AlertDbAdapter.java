package com.ixsaro.android.coreweatheralert.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixsaro.android.coreweatheralert.AlertObject;
import com.ixsaro.android.coreweatheralert.LocationObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This is the class that holds all methods to access the database used
 * by the CoreWeatherAlert app. It also holds all constants for the database
 * names and table fields.
 */
public class AlertDbAdapter {

    // Alerts Table
    /** The name of the alerts table */
    public static final String ALERT_DATABASE_TABLE = "alerts";
    public static final String FIELD_ALERT_ID = "_id"; 
    public static final String FIELD_COUNTY_FIPS = "county_fips";
    public static final String FIELD_EVENT = "event";
    public static final String FIELD_HEADLINE = "headline";
    public static final String FIELD_URGENCY = "urgency";
    public static final String FIELD_SEVERITY = "severity";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_INSTRUCTION = "instruction";
    public static final String FIELD_CAP_URL = "cap_url";
    public static final String FIELD_NOTIFIED = "notified";
    public static final String FIELD_EXPIRED = "expired";
    public static final String FIELD_DUPLICATE = "duplicate";
    public static final String FIELD_EXCLUDED = "excluded";
    public static final String FIELD_EXPIRES = "expires";
    public static final String FIELD_NOTIF_LEVEL = "notif_level";
    /**
     * The polygon is kept in the generic expansion1 column, so FIELD_POLYGON and FIELD_EXPANSION1
     * name the same column and must not be given different values in one ContentValues.
     */
    public static final String FIELD_POLYGON = "expansion1";
    /**
     * The NWS id shares the expansion2 column with FIELD_EXPANSION2.
     */
    public static final String FIELD_NWS_ID = "expansion2";
    public static final String FIELD_EFFECTIVE = "effective";
    
    // Expansion fields
    public static final String FIELD_EXPANSION1 = "expansion1";
    public static final String FIELD_EXPANSION2 = "expansion2";
    public static final String FIELD_EXPANSION3 = "expansion3";
    public static final String FIELD_EXPANSION4 = "expansion4";
    public static final String FIELD_EXPANSION5 = "expansion5";
    
    public static final int NOTIF_LEVEL_DEFAULT = 0;
    public static final int NOTIF_LEVEL_URGENT = 1;
    public static final int NOTIF_LEVEL_EMER = 2;
    
    private static final String ALERT_DATABASE_CREATE = 
    	"create table " + ALERT_DATABASE_TABLE + " ( " +
        FIELD_ALERT_ID + " integer primary key autoincrement, " +
        FIELD_COUNTY_FIPS + " text not null, " +        
        FIELD_CAP_URL + " text not null, " +
        FIELD_EVENT + " text not null, " +
        FIELD_HEADLINE + " text not null, " +
        FIELD_URGENCY + " integer not null, " +
        FIELD_SEVERITY + " integer not null, " +
        FIELD_EFFECTIVE + " text not null, " +
        FIELD_EXPIRES + " text not null, " +
        FIELD_DESCRIPTION + " text not null, " +
        FIELD_INSTRUCTION + " text not null, " +
        FIELD_NOTIFIED + " integer not null, " +
        FIELD_EXPIRED + " integer not null, " +
        FIELD_DUPLICATE + " integer, " +
        FIELD_EXCLUDED + " integer, " +
        FIELD_NOTIF_LEVEL + " integer, " +
        FIELD_EXPANSION1 + " text, " +
        FIELD_EXPANSION2 + " text, " +
        FIELD_EXPANSION3 + " text, " +
        FIELD_EXPANSION4 + " text, " +
        FIELD_EXPANSION5 + " text" +        
    ");";

    // Locations Table
    /** The name of the locations table */
    public static final String LOCATION_DATABASE_TABLE = "locations";
    public static final String FIELD_LOCATION_ID = "_id"; 
    public static final String FIELD_CITY = "city";
    public static final String FIELD_COUNTY = "county";
    public static final String FIELD_STATE = "state";
    public static final String FIELD_ZIP = "zip";
    public static final String FIELD_LOCATION_NAME = "location_name";
    public static final String FIELD_CITY_STATE = "city_state";
    public static final String FIELD_STATE_FIPS = "state_fips";
    public static final String FIELD_LOCATION_ENABLED = "location_enabled";
    public static final String FIELD_LOCATION_TRACKING = "location_roving";
    
    private static final String LOCATION_DATABASE_CREATE = 
    	"create table " + LOCATION_DATABASE_TABLE + " ( " +
        FIELD_LOCATION_ID + " integer primary key autoincrement, " +
        FIELD_CITY + " text, " +
        FIELD_STATE + " text not null, " +
        FIELD_ZIP + " text not null, " +
        FIELD_COUNTY + " text, " +
        FIELD_LOCATION_NAME + " text not null, " +
        FIELD_CITY_STATE + " text, " +
        FIELD_EXPANSION1 + " text, " +
        FIELD_EXPANSION2 + " text, " +
        FIELD_EXPANSION3 + " text, " +
        FIELD_EXPANSION4 + " text, " +
        FIELD_EXPANSION5 + " text, " +
        FIELD_COUNTY_FIPS + " text not null, " +
        FIELD_STATE_FIPS + " text, " +
        FIELD_LOCATION_ENABLED + " integer default 1 not null, " +
        FIELD_LOCATION_TRACKING + " integer default 0 not null" +
    ");";

    // Debug and GPS Beta Settings Tables
    /** The name of the debug table */
    public static final String DEBUG_TABLE_NAME = "debug";
    public static final String FIELD_DEBUG_ID = "_id"; 
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_TAG = "tag";
    public static final String FIELD_TIMESTAMP = "date_occured";
    public static final String FIELD_MESSAGE = "message"; 
    /**
     * The debug status shares the expansion3 column name; the debug table itself has no expansion3
     * column, so this status only applies to the GPS beta debug table.
     */
    public static final String FIELD_DEBUG_STATUS = "expansion3";
    public static final String WHERE_DEBUG_ALERTS = AlertDbAdapter.FIELD_TYPE + " LIKE '" + AlertDbAdapter.DEBUG_TYPE_ALERT + "'";
    public static final String WHERE_DEBUG_NOTIFICATIONS = AlertDbAdapter.FIELD_TYPE + " LIKE '" + AlertDbAdapter.DEBUG_TYPE_NOTIFICATION + "'";
    public static final String WHERE_DEBUG_NETWORKING = AlertDbAdapter.FIELD_TYPE + " LIKE '" + AlertDbAdapter.DEBUG_TYPE_NETWORK + "'";
    public static final String WHERE_DEBUG_LOCATION_TRACKING = AlertDbAdapter.FIELD_TYPE + " LIKE '" + AlertDbAdapter.DEBUG_TYPE_TRACKING + "'";    
    /**
     * Matches status values 1 and 2, which are STATUS_PROCESSED and STATUS_SENT.
     */
    public static final String WHERE_DEBUG_DELETE_MSGS = "expansion3 = 1 OR expansion3 = 2";
    /**
     * Matches any type beginning with "Timer ", using the LIKE wildcard.
     */
    public static final String WHERE_TIMER_CHANGED = AlertDbAdapter.FIELD_TYPE + " LIKE 'Timer %'";
    private static final String DATABASE_NAME = "data";
    /**
     * Raising this runs onUpgrade on existing installs; each new step there must also be added to
     * the matching create statement so fresh installs get the same schema.
     */
    private static final int DATABASE_VERSION = 7;
    /**
     * Upper bound on how far createDebugMessage trims the debug table, counted by row id.
     */
    private static final int MAX_DEBUG_ENTRIES = 20;
    
    private static final String DEBUG_TABLE_CREATE = 
    	"create table " + DEBUG_TABLE_NAME + " ( " +
        FIELD_DEBUG_ID + " integer primary key autoincrement, " +
        FIELD_TIMESTAMP + " text, " +
        FIELD_TAG + " text, " +
    	FIELD_TYPE + " text, " +
        FIELD_MESSAGE + " text" +
    ");";
    
    // Debug messages
    public static final String DEBUG_TYPE_NETWORK = "Network";
    public static final String DEBUG_TYPE_TRACKING = "Tracking";
    public static final String DEBUG_TYPE_NOTIFICATION = "Notification";
    public static final String DEBUG_TYPE_ALERT = "Alerts";
    public static final String DEBUG_TYPE_SYSTEM = "System";
    public static final String DEBUG_TAG_ALERT_CREATED = "Alert Created";
    public static final String DEBUG_TAG_ALERT_DELETED = "Alert Deleted";
    public static final String DEBUG_TAG_ALERT_ERROR = "Alert Error";
    public static final String DEBUG_TAG_NOTIF_SENT = "Notification Sent";
    public static final String DEBUG_TAG_NOTIF_NOT_SENT = "Notification Not Sent";
    public static final String DEBUG_TAG_NOTIF_TAPPED = "Notification Tapped";
    public static final String DEBUG_TAG_NOTIF_CLEARED = "Notification Cleared";
    public static final String DEBUG_TAG_TRACK_STARTED = "Tracking Started";
    public static final String DEBUG_TAG_TRACK_STOPPED = "Tracking Stopped";
    public static final String DEBUG_TAG_TRACK_UPDATE = "Location Update";  
    public static final String DEBUG_TAG_TRACK_ERROR = "Error Occurred";
    public static final String DEBUG_TAG_TRACK_REQ = "Location Requests";
    public static final String DEBUG_TAG_NETWORK_CHANGED = "Network Changed";
    public static final String DEBUG_TAG_NETWORK_ERROR = "Network Error";
    public static final String DEBUG_TAG_TIMER_STARTED = "Timer Started";
    public static final String DEBUG_TAG_TIMER_STOPPED = "Timer Stopped";
    
    // GPS Beta Debug Table
    /** The name of the GPS Beta debug table */
    private static final String GPS_BETA_DEBUG_TABLE_NAME = "gps_beta_debug";
    
    private static final String GPS_BETA_TABLE_CREATE = 
    	"create table if not exists " + GPS_BETA_DEBUG_TABLE_NAME + " ( " +
        FIELD_DEBUG_ID + " integer primary key autoincrement, " +
        FIELD_TIMESTAMP + " text, " +
        FIELD_TAG + " text, " +
    	FIELD_TYPE + " text, " +
        FIELD_EXPANSION1 + " text, " +
        FIELD_EXPANSION2 + " text, " +        
        FIELD_EXPANSION3 + " text, " +
        FIELD_EXPANSION4 + " text, " +
        FIELD_EXPANSION5 + " text, " +
        FIELD_MESSAGE + " text" +
    ");";
    
    /* Status message IDs for the FIELD_DEBUG_STATUS */
    /** Status for a new debug message, just created */
    public static final String STATUS_NEW = "0";
    
    /** Status for a debug message that has been processed */
    public static final String STATUS_PROCESSED = "1";
    
    /** Status for a debug message that has been sent */
    public static final String STATUS_SENT = "2";
    
    /** Status for a debug message that is ready to be sent */
    public static final String STATUS_SEND = "3";
    
    /** Status for a debug message that is being held */
    public static final String STATUS_HOLD = "4";
    
    public static final String WHERE_NEW = AlertDbAdapter.FIELD_DEBUG_STATUS + " = " + AlertDbAdapter.STATUS_NEW;
        
    public static final String WHERE_SEND = AlertDbAdapter.FIELD_DEBUG_STATUS + " = " + AlertDbAdapter.STATUS_SEND;
        
    /** Filter to choose the processed GPS Debug messages, these messages
     * have FIELD_DEBUG_STATUS field status of STATUS_PROCESSED.
     */
    public static final String WHERE_PROCESSED = AlertDbAdapter.FIELD_DEBUG_STATUS + " = " + AlertDbAdapter.STATUS_PROCESSED; 
    
    public static final String WHERE_ALL = "1 = 1";
    
    public static final String WHERE_LOCATION_IS_TRACKING = FIELD_LOCATION_TRACKING + " = 1";
    public static final String WHERE_LOCATIONS_ENABLED = FIELD_LOCATION_ENABLED + " = 1";
    public static final String WHERE_LOCATIONS_DISABLED = FIELD_LOCATION_ENABLED + " = 0";
    
    /** Where clause for alerts with polygons */
    public static final String WHERE_HAS_POLYGON = FIELD_POLYGON + " IS NOT NULL";
    
    public static final String WHERE_NOT_EXPIRED = FIELD_EXPIRED + " = 0";
    public static final String WHERE_NOT_EXCLUDED = FIELD_EXCLUDED + " = 0";
    /**
     * Compares FIELD_TYPE, which exists only in the debug tables, not in the alerts table.
     */
    public static final String WHERE_NOT_INFO = FIELD_TYPE + " != 'Info'";
    public static final String WHERE_NOTIF_LEVEL_DEFAULT = FIELD_NOTIF_LEVEL + " = 0";
    public static final String WHERE_NOTIF_LEVEL_URGENT = FIELD_NOTIF_LEVEL + " = 1";
    public static final String WHERE_NOTIF_LEVEL_EMER = FIELD_NOTIF_LEVEL + " = 2";
    
    // County Geographic Table and Fields
    /** The name of the county geo table */
    public static final String COUNTY_GEO_TABLE_NAME = "county_geo";
    public static final String FIELD_CNTY_GEO_ID = "_id";
    public static final String FIELD_CNTY_GEO_TIMESTAMP = "sys_time";
    public static final String FIELD_CNTY_CENTER_LAT = "center_lat";
    public static final String FIELD_CNTY_CENTER_LON = "center_lon";
    public static final String FIELD_CNTY_GEO_LATLON = "lat_lon_str";    
    
    private static final String COUNTY_GEO_TABLE_CREATE = 
    	"create table " + COUNTY_GEO_TABLE_NAME + " ( " +
        FIELD_CNTY_GEO_ID + " integer primary key autoincrement, " +
        FIELD_CNTY_GEO_TIMESTAMP + " integer not null, " +
        FIELD_COUNTY_FIPS + " text not null, " +
        FIELD_STATE_FIPS + " text not null, " +
        FIELD_CNTY_CENTER_LAT + " text not null, " +
        FIELD_CNTY_CENTER_LON + " text not null, " +
        FIELD_CNTY_GEO_LATLON + " text" +
    ");";

    private DatabaseHelper dbHelper = null;
    
    // Constants used to set where and sort order of database queries
    public static final int SORT_ORDER_SEVERITY = 0;
    public static final int SORT_ORDER_LOCATION = 1;
    public static final int FILTER_NONE = 0;
    public static final int FILTER_LOCATION = 1;
    
    private SQLiteDatabase db;
    /**
     * Static so every adapter instance in the process serializes on the same lock, even though
     * each opens its own helper.
     */
    private static final Object dbWriteLock = new Object(); // Used for database locking
    
    private Context context = null;
    /**
     * Pairs 24-hour HH with an AM/PM marker, so a stamp reads like "07/04/14 15:30:00 PM". The
     * text is not in sortable order, so ordering by FIELD_TIMESTAMP sorts by month first.
     */
    private static final String DATE_TIME_FORMAT = "MM/dd/yy HH:mm:ss a";
    
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);            
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // Fresh installs get the full current schema here, so onUpgrade is never run for them.
            db.execSQL(AlertDbAdapter.ALERT_DATABASE_CREATE);            
            db.execSQL(AlertDbAdapter.LOCATION_DATABASE_CREATE);
            db.execSQL(AlertDbAdapter.DEBUG_TABLE_CREATE);
            db.execSQL(AlertDbAdapter.GPS_BETA_TABLE_CREATE);
            db.execSQL(AlertDbAdapter.COUNTY_GEO_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 2
        	if (oldVersion < 2){
        		db.beginTransaction();
        		// Closed in finally so a failure partway through the rewrite does not leak the
        		// cursor.
        		Cursor cursor = null;
        		try {
        			cursor = db.query(LOCATION_DATABASE_TABLE, new String[] {FIELD_LOCATION_ID, FIELD_COUNTY, FIELD_STATE}, 
					null, null, null, null, null, null);
        			int countyColIndex = cursor.getColumnIndex(FIELD_COUNTY);
        			int idColIndex = cursor.getColumnIndex(FIELD_LOCATION_ID);
        			int stateColIndex = cursor.getColumnIndex(FIELD_STATE);
        			if (cursor.moveToFirst()) {
	        			while (!cursor.isAfterLast()) {
	        				long id = cursor.getLong(idColIndex);
	        				String capsCounty = cursor.getString(countyColIndex);
	        				// A missing name and this one are left as is, with no suffix added.
	        				if (capsCounty != null && !capsCounty.equals("Test Borough")) {
		        				// Before version 2 county names were stored in capitals without a
		        				// suffix; they are turned into mixed case and given the state's
		        				// usual word, for example "ST. LOUIS" in MO becomes "St. Louis
		        				// County".
		        				String county = capsToMixed(capsCounty);
		        				String state = cursor.getString(stateColIndex);
		        				if (state.equals("AK")) {
	        						county = county + " Borough";
		        				}
		        				else if (state.equals("LA")) {
		        					county = county + " Parish";
	        					}
		        				else {
		        					county = county + " County";
	        					}
		        				ContentValues cv = new ContentValues();
		        				cv.put(AlertDbAdapter.FIELD_COUNTY, county);
		        				db.update(AlertDbAdapter.LOCATION_DATABASE_TABLE, cv, 
		        					FIELD_LOCATION_ID + " = ?", new String[] {String.valueOf(id)});
	        				}
	        				cursor.moveToNext();
	        			}
        			}
        			// The columns are added after the county rewrite inside the same transaction,
        			// so either both changes apply or neither does.
        			String sql = "ALTER TABLE " + LOCATION_DATABASE_TABLE +
        				" ADD COLUMN " + FIELD_LOCATION_ENABLED + " integer default 1 not null";
        			db.execSQL(sql);
        			sql = "ALTER TABLE " + LOCATION_DATABASE_TABLE +
    				" ADD COLUMN " + FIELD_LOCATION_TRACKING + " integer default 0 not null";
        			db.execSQL(sql);
        			db.setTransactionSuccessful();
        		} 
        		catch (Exception ex){
        			Log.e("CoreWeatherAlert", "db NOT UPDATED.");
        		}
        		finally {
        			if (cursor != null) {
        				cursor.close();
        			}
					db.endTransaction();
        		}
        	}
        	
        	// Version 3
        	if (oldVersion < 3){
        		db.beginTransaction();
        		try {
        			// Creates the debug table for databases from before version 3; the catch
        			// leaves the database unchanged if the table already exists.
        			db.execSQL(AlertDbAdapter.DEBUG_TABLE_CREATE);
        			db.setTransactionSuccessful();
        		} 
        		catch (Exception ex){}
        		finally {
					db.endTransaction();
        		}
        	}
        	
        	// Version 5
        	if (oldVersion < 5){
        		db.beginTransaction();
        		try {
        			String sql = "ALTER TABLE " + ALERT_DATABASE_TABLE +
	    				" ADD COLUMN " + FIELD_DUPLICATE + " integer default 0 ";
    				db.execSQL(sql);    		
					db.setTransactionSuccessful();
        		} 
        		catch (Exception ex){}
        		finally {
					db.endTransaction();
        		}        		 
        	}
        	
        	// Version 6
        	if (oldVersion < 6){
        		db.beginTransaction();
        		try {
        			// Table and column come in one transaction, so if either fails both are rolled
        			// back.
        			db.execSQL(AlertDbAdapter.COUNTY_GEO_TABLE_CREATE);
        			
        			String sql = "ALTER TABLE " + LOCATION_DATABASE_TABLE +
	    				" ADD COLUMN " + FIELD_STATE_FIPS + " text ";
        			db.execSQL(sql);
					db.setTransactionSuccessful();
        		} 
        		catch (Exception ex){
        			Log.e("CoreWeatherAlert", "db NOT UPDATED.");
        		}
        		finally {
					db.endTransaction();
        		}        		 
        	}
        	
        	// Version 7 - added the excluded field and the notification level
        	if (oldVersion < 7){
        		db.beginTransaction();
        		try {
        			String sql = "ALTER TABLE " + ALERT_DATABASE_TABLE +
        			" ADD COLUMN " + FIELD_EXCLUDED + " integer default 0 ";
        			db.execSQL(sql); 
        			
        			sql = "ALTER TABLE " + ALERT_DATABASE_TABLE +
    				" ADD COLUMN " + FIELD_NOTIF_LEVEL + " integer default 0 ";
        			db.execSQL(sql);
        			db.setTransactionSuccessful();
        		} 
        		catch (Exception ex){
        			Log.e("CoreWeatherAlert", "db NOT UPDATED.");
        		}
        		finally {
					db.endTransaction();
        		}        		 
        	}
        	
        	// The GPS beta debug table, for databases from before it was added
        	db.execSQL(AlertDbAdapter.GPS_BETA_TABLE_CREATE);
        }
    }
      
    public AlertDbAdapter(Context ctx) {
        this.context = ctx;
    }
    
    /**
     * Drop all tables in the data base.
     */
    public void dropAllTables (){
    	for (String table : new String[] {ALERT_DATABASE_TABLE, LOCATION_DATABASE_TABLE, DEBUG_TABLE_NAME,
    			GPS_BETA_DEBUG_TABLE_NAME, COUNTY_GEO_TABLE_NAME}) {
    		db.execSQL("DROP TABLE IF EXISTS " + table);
    	}
    }
    
    /**
     * Opens an AlertDbAdapter that can be used to access database.
     * @return this in order to use the class to make queries
     * @throws SQLException if the database could be neither opened or created
     */
    public AlertDbAdapter open() throws SQLException {
        // A new helper is created on every open, so callers should pair each open with close.
        dbHelper = new DatabaseHelper(context);
        
        // getWritableDatabase may create or upgrade the file, so it is done under the shared lock.
        synchronized(dbWriteLock){
        	db = dbHelper.getWritableDatabase();
        }
        return this;
    }

    /**
     * Closes the AlertDbAdapter class.
     */
    public void close() {
    	
    	// Close the helper if exists
    	if (dbHelper != null) {
    		// The helper is closed first; the database handle is closed after it as well.
    		dbHelper.close();
    	}
    	
    	// Close the database if open
    	if (db != null) {
    		synchronized(dbWriteLock){
    			db.close();
    		}
    	}
    }
    
    /**
     * Create a new location using the provided information.
     * @param locationName - name to give the location
     * @param countyName - name of the county
     * @param countyFips - FIPS code for the county
     * @param city - city in the county where the location is
     * @param state - state that contains the location
     * @param zip - zip code of the location
     * @return rowId of the newly created location
     */
    public long createLocation(String locationName, String countyName,
    	String countyFips, String city, String state, String zip) 
    {
        ContentValues values = new ContentValues();
        values.put(FIELD_COUNTY, countyName);
        values.put(FIELD_COUNTY_FIPS, countyFips);
        values.put(FIELD_CITY, city);
        values.put(FIELD_STATE, state);
        values.put(FIELD_ZIP, zip);
        values.put(FIELD_LOCATION_NAME, locationName);
        // Built from the inputs, so a null city gives "null, ST".
        values.put(FIELD_CITY_STATE, city + ", " + state);
        
        synchronized(dbWriteLock){
        	long returnVal = db.insert(LOCATION_DATABASE_TABLE, null, values);
        	return returnVal;
        }
    }
    
    /**
     * Set the location determined by rowId to enabled or not.
     * @param rowId - row id of the location
     * @param enable - boolean to determine if location should be enabled or not
     * @return number of rows changed
     */
    public long setLocationEnabled(long rowId, boolean enable) {
        ContentValues values = new ContentValues();
        int value = 1;
        if (!enable) {
        	value = 0;
        }
        values.put(FIELD_LOCATION_ENABLED, value);
        // rowId is a long, so putting it straight into the clause cannot change the query's shape.
        String where = FIELD_LOCATION_ID + " = " + rowId;
        
        synchronized(dbWriteLock){
        	long val = db.update(LOCATION_DATABASE_TABLE, values, where, null);
        	return val;
        }
    }
    
    /**
     * Return a Cursor positioned at the location that matches the given rowId
     * @return Cursor with location data
     */
    public Cursor getLocation(long rowId) {
    	String[] columns = {FIELD_LOCATION_ID, FIELD_COUNTY, FIELD_COUNTY_FIPS, FIELD_LOCATION_NAME,
    	    FIELD_LOCATION_ENABLED, FIELD_LOCATION_TRACKING};
    	String selection = FIELD_LOCATION_ID + " = " + rowId;
    	String[] selectionArgs = null; 
        String groupBy = null; 
        String having = null;
        String orderBy = null;
        
        // The cursor is returned open; the caller must close it. The lock covers only the query
        // call, not the reads through the cursor.
        synchronized(dbWriteLock){
        	Cursor cursor = db.query(LOCATION_DATABASE_TABLE, columns, selection, selectionArgs, 
        		groupBy, having, orderBy);
        	return cursor;
        }
    }
    
    /**
     * Return true if location is enabled or false if not.
     * @param rowId - row id of location
     * @return enabled status of location
     */
    public boolean getLocationEnabled(long rowId){
    	String[] columns = {FIELD_LOCATION_ENABLED};
    	String selection = FIELD_LOCATION_ID + " = " + rowId;
    	String[] selectionArgs = null; 
        String groupBy = null; 
        String having = null;
        String orderBy = null;
        boolean answer = false;
        
        synchronized(dbWriteLock){
	        Cursor cursor = db.query(LOCATION_DATABASE_TABLE, columns, selection, selectionArgs, 
	    		groupBy, having, orderBy);
	        if (cursor.moveToFirst()){
	        	int result = cursor.getInt(0);
	        	// Any stored value other than 1 counts as disabled, and so does a missing row.
	        	if (result == 1){
	        		answer = true;
	        	}
	        	else {
	        		answer = false;
	        	}
	        }
	        cursor.close();
	        return answer;
        }
    }
    
    /**
     * Return a Cursor over the ids and county FIPS of all locations in the database.
     * 
     * @return Cursor over all locations
     */
    public Cursor getAllFips(){
    	String groupBy = null;
        String orderBy = null;
        
        synchronized(dbWriteLock){
        	Cursor cursor = db.query(false, LOCATION_DATABASE_TABLE, 
        		new String[] {FIELD_LOCATION_ID, FIELD_COUNTY_FIPS}, null, null, 
        		groupBy, null, orderBy, null);
            return cursor;
        }
    }
    
    /**
     * Return a Cursor over the ids and county FIPS of all enabled locations
     * in the database.
     * 
     * @return Cursor over all enabled locations
     */
    public Cursor getAllEnabledFips(){
    	String groupBy = null;
        String orderBy = null;
        String where = FIELD_LOCATION_ENABLED + " = 1";
        
        synchronized(dbWriteLock){
        	Cursor cursor = db.query(false, LOCATION_DATABASE_TABLE, 
        		new String[] {FIELD_LOCATION_ID, FIELD_COUNTY_FIPS}, where, null, 
        		groupBy, null, orderBy, null);
            return cursor;
        }
    }
    
    /**
     * Return a Cursor over the list of all locations in the database matching
     * the given where clause. Return all fields.
     * 
     * @return Cursor over all locations
     */
    public Cursor getAllLocations(String where) {
    	String[] columns = {FIELD_LOCATION_ID, FIELD_LOCATION_NAME, FIELD_CITY,
    			FIELD_CITY_STATE, FIELD_COUNTY_FIPS, FIELD_STATE_FIPS, FIELD_STATE, FIELD_COUNTY, FIELD_LOCATION_ENABLED, 
    			FIELD_LOCATION_TRACKING};
        String groupBy = null;
        // Enabled locations come first; within them, non-tracking ones come before the tracking
        // one.
        String orderBy = FIELD_LOCATION_ENABLED + " DESC, " + FIELD_LOCATION_TRACKING + " ASC";
        
        synchronized(dbWriteLock){
        	Cursor cursor = db.query(false, LOCATION_DATABASE_TABLE, 
        		columns, where, null, 
        		groupBy, null, orderBy, null);
            return cursor;
        }
    }
    
    /**
     * Return the number of locations in the database matching the where clause.
     * @return Number of locations in database.
     */
    public int getNumLocations(String where) {
        String[] columns = {FIELD_LOCATION_ID};
        String groupBy = null;
        String orderBy = null;
        
        synchronized(dbWriteLock){
        	Cursor cursor = db.query(false, LOCATION_DATABASE_TABLE, 
            	columns, where, null, 
            	groupBy, null, orderBy, null);
            int val = cursor.getCount();
            cursor.close();
            return val;
        }
    }
    
    /**
     * Gets a list of non-expired caps that correspond to these alerts
     * @return List of Caps
     */
    public List<String> getCapUrlList(){
    	String groupBy = null;
        String orderBy = null;
        String[] columns = {FIELD_CAP_URL};
        Cursor cursor;
        ArrayList<String> urls = new ArrayList<String>();      
        String where = WHERE_NOT_EXPIRED;
        
        // Only the query runs under the lock; the cursor is then read outside it.
        synchronized(dbWriteLock){
        	cursor = db.query(false, ALERT_DATABASE_TABLE, 
        		columns, where, null, 
        		groupBy, null, orderBy, null);       
        }
       
        int columnIndex = cursor.getColumnIndex(FIELD_CAP_URL);
        
        // An empty result, or a missing column, yields an empty list, not null.
        if (cursor.moveToFirst() && columnIndex >= 0) {
        	while(!cursor.isAfterLast()) {
        		urls.add(cursor.getString(columnIndex));
        		cursor.moveToNext();
        	}        	
        }       
        cursor.close();
	    
	    return urls;
    }
    
    /**
     * Gets a list of all the current alerts in the app.
     * @return List of Alert Titles
     */
    public List<String> getAllAlertTitles(){
    	String groupBy = null;
        String orderBy = null;
        String[] columns = {FIELD_HEADLINE};
        Cursor cursor;
        ArrayList<String> titles = new ArrayList<String>();      
        
        synchronized(dbWriteLock){
        	cursor = db.query(false, ALERT_DATABASE_TABLE, 
        		columns, null, null, 
        		groupBy, null, orderBy, null);       
        }
       
        int columnIndex = cursor.getColumnIndex(FIELD_HEADLINE);
        
        if (cursor.moveToFirst() && columnIndex >= 0) {
        	while(!cursor.isAfterLast()) {
        		titles.add(cursor.getString(columnIndex));
        		cursor.moveToNext();
        	}        	        	
        }       
        cursor.close();
	    
	    return titles;
    }
    
    /**
     * Gets the names of all the locations contained in the database.
     * @return List of location names
     */
    public CharSequence[] getLocationNames(){
    	String[] columns = {FIELD_LOCATION_NAME};
    	String groupBy = null;
        String orderBy = null;        
        Cursor cursor;
        CharSequence[] locations = null;
        
        synchronized(dbWriteLock){
        	cursor = db.query(false, LOCATION_DATABASE_TABLE, 
        		columns, null, null, 
        		groupBy, null, orderBy, null);       
        }
       
        int columnIndex = cursor.getColumnIndex(FIELD_LOCATION_NAME);
        
        int count = 0;
        // Returns null, not an empty array, when there are no locations.
        if (cursor.moveToFirst() && columnIndex >= 0) {
        	locations = new CharSequence[cursor.getCount()];
        	while(!cursor.isAfterLast()) {
        		locations[count++] = cursor.getString(columnIndex);
        		cursor.moveToNext();
        	}        	  
        }       
        cursor.close();
	    
	    return locations;
    }

    /**
     * Create a new alert using the provided information. If the alert
     * is excluded, creates the alert with a notified status
     * of true. Returns the new rowId of the alert.
     * @param countyFips
     * @param alert
     * @param isExcluded
     * @param isDuplicate
     * @param notifLevel
     * @return insertion result
     */
    public long createAlert(String countyFips, AlertObject alert, boolean isExcluded, boolean isDuplicate, int notifLevel) 
    	throws SQLException 
    {
    	
    	ContentValues values = new ContentValues();
    	values.put(FIELD_COUNTY_FIPS, countyFips);
    	values.put(FIELD_EVENT, alert.getEvent());
    	values.put(FIELD_HEADLINE, alert.getTitle());
    	values.put(FIELD_URGENCY, alert.getUrgencyInt());
    	values.put(FIELD_SEVERITY, alert.getSeverityInt());
    	values.put(FIELD_DESCRIPTION, alert.getDescription());
    	values.put(FIELD_INSTRUCTION, alert.getInstruction());
    	values.put(FIELD_CAP_URL, alert.getCapUrl());
    	values.put(FIELD_EFFECTIVE, alert.getEffective());
    	values.put(FIELD_EXPIRES, alert.getExpires());
    	values.put(FIELD_POLYGON, alert.getPolygon());
    	values.put(FIELD_NOTIF_LEVEL, notifLevel);
    	values.put(FIELD_NWS_ID, alert.getNwsId());
        
        // Excluded alerts are stored as already notified
        if (isExcluded) {
        	values.put(FIELD_NOTIFIED, 1);
            values.put(FIELD_EXCLUDED, 1);
        }
        else {
            values.put(FIELD_NOTIFIED, 0);
            values.put(FIELD_EXCLUDED, 0);
        }
        
        // Set data into duplicate field      
        if (isDuplicate) {
        	values.put(FIELD_DUPLICATE, 1);
        }
        else {
        	values.put(FIELD_DUPLICATE, 0);
        }
        values.put(FIELD_EXPIRED, 0);
        
        // Add alert to database
        synchronized(dbWriteLock){
        	// insertOrThrow raises SQLException on a failure such as a NOT NULL violation, for
        	// example a null instruction, and does not return -1.
        	long val = db.insertOrThrow(ALERT_DATABASE_TABLE, null, values);
        	return val;
        }
    }
    
    /**
     * Return a Cursor with expanded alert details of the given alert.
     * 
     * @param rowId 
     * @return expanded details of alert displayed in list
     */
    public Cursor getAlertDetails(long rowId) {
        
        StringBuilder strBuilder = new StringBuilder("select ");       
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_ALERT_ID + ", ");
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_EVENT + ", ");
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_HEADLINE + ", ");
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_INSTRUCTION + ", ");
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_DESCRIPTION + ", ");
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_CAP_URL + ", ");
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_SEVERITY + ", ");
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_URGENCY + ", ");
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_NOTIF_LEVEL + ", ");
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_EFFECTIVE + ", ");
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_EXPIRES + ", ");
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_DUPLICATE + ", ");
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_POLYGON + ", ");
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_NWS_ID + ", ");
        strBuilder.append(LOCATION_DATABASE_TABLE + "." + FIELD_COUNTY + ", ");
        strBuilder.append(LOCATION_DATABASE_TABLE + "." + FIELD_LOCATION_NAME + ", ");
        strBuilder.append(LOCATION_DATABASE_TABLE + "." + FIELD_COUNTY_FIPS + ", ");
        strBuilder.append(LOCATION_DATABASE_TABLE + "." + FIELD_STATE);
        strBuilder.append(" FROM " + ALERT_DATABASE_TABLE + ", " + LOCATION_DATABASE_TABLE);
        // The inner join drops alerts whose county FIPS matches no location; an alert matching
        // several locations yields one row for each.
        strBuilder.append(" WHERE " + ALERT_DATABASE_TABLE + "." + FIELD_COUNTY_FIPS + " = " +
            LOCATION_DATABASE_TABLE + "." + FIELD_COUNTY_FIPS);
        strBuilder.append(" AND " + ALERT_DATABASE_TABLE + "." + FIELD_ALERT_ID + " = " + rowId);
        
        String command = strBuilder.toString();
        
        synchronized(dbWriteLock){
        	Cursor cursor = db.rawQuery(command, null);
        	return cursor;
        }
    }
    
    /**
     * Populate the extra fields of an AlertObject with information from db
     * @param alert
     */
    public void getAlert(AlertObject alert) {
    	Cursor cursor = getAlertDetails(alert.getAlertId());
    	// Assumes the row exists; with no match, the reads below throw.
    	cursor.moveToFirst();
    	int columnIndex = cursor.getColumnIndex(FIELD_EVENT);
    	String event = cursor.getString(columnIndex);
    	
    	// Set all string data
    	alert.setEvent(event);
    	alert.setDescription(cursor.getString(cursor.getColumnIndex((FIELD_DESCRIPTION))));
    	alert.setLocationName(cursor.getString(cursor.getColumnIndex((FIELD_LOCATION_NAME))));
    	
    	int duplicateValue = cursor.getInt(cursor.getColumnIndex(FIELD_DUPLICATE));
    	// A null duplicate value, from rows made before version 5, reads as 0 and so counts as not
    	// a duplicate.
    	boolean isDuplicate = duplicateValue == 1 ? true : false;        	
    	alert.setDuplicate(isDuplicate);
    	alert.setTitle(cursor.getString(cursor.getColumnIndex((FIELD_HEADLINE))));
    	alert.setUrgencyInt(cursor.getInt(cursor.getColumnIndex(FIELD_URGENCY)));
    	alert.setSeverityInt(cursor.getInt(cursor.getColumnIndex(FIELD_SEVERITY)));
    	alert.setNotifLevel(cursor.getInt(cursor.getColumnIndex(FIELD_NOTIF_LEVEL)));
    	alert.setCounty(cursor.getString(cursor.getColumnIndex((FIELD_COUNTY))));
    	alert.setState(cursor.getString(cursor.getColumnIndex((FIELD_STATE))));
    	alert.setCountyFips(cursor.getString(cursor.getColumnIndex((FIELD_COUNTY_FIPS))));
    	alert.setNwsId(cursor.getString(cursor.getColumnIndex((FIELD_NWS_ID))));
    	
    	cursor.close();   	
    }
    
    /**
     * Return a Cursor over the list of all alerts in the database.
     * Sorted by expired bit then severity, then urgency, then 
     * expires date.
     * 
     * @return Cursor over all alerts
     */
    public Cursor getAllAlerts() {
        String groupBy = null;
        // Active alerts come before expired ones; within each group, lower severity and urgency
        // numbers come first, then the earliest expiry.
        String orderBy = FIELD_EXPIRED + " ASC, "
        	+ FIELD_SEVERITY + " ASC, "
        	+ FIELD_URGENCY + " ASC, "
        	+ FIELD_EXPIRES + " ASC";   
        
        synchronized(dbWriteLock){
        	Cursor c = db.query(false, ALERT_DATABASE_TABLE, 
                    new String[] {FIELD_ALERT_ID, FIELD_COUNTY_FIPS,
            		FIELD_EVENT, FIELD_HEADLINE, FIELD_URGENCY, FIELD_SEVERITY,
            		FIELD_DESCRIPTION, FIELD_INSTRUCTION, FIELD_EXPIRED}, null, null, 
                    groupBy, null, orderBy, null);
            return c;        
        }
    }
    
    /**
     * Return a Cursor over the list of alerts in the database matching the
     * where clause. Sorted by expired bit then severity, then urgency, then 
     * expires date.
     * 
     * @return Cursor over matching alerts
     */
    public Cursor getAllAlertsWhere(String whereClause) {
        String groupBy = null;
        String orderBy = FIELD_EXPIRED + " ASC, "
        	+ FIELD_SEVERITY + " ASC, "
        	+ FIELD_URGENCY + " ASC, "
        	+ FIELD_EXPIRES + " ASC";
        
        synchronized(dbWriteLock){
        	Cursor c = db.query(false, ALERT_DATABASE_TABLE, 
            	new String[] {FIELD_ALERT_ID, FIELD_CAP_URL, FIELD_COUNTY_FIPS, FIELD_EVENT, 
        		FIELD_HEADLINE, FIELD_URGENCY, FIELD_SEVERITY, FIELD_DESCRIPTION, FIELD_INSTRUCTION,
        		FIELD_POLYGON, FIELD_EXPIRED}, whereClause, null, 
            	groupBy, null, orderBy, null);
                    
            return c;
        }
    }
    
    /**
     * Return a Cursor over the list of all debug messages in the database.
     * 
     * @return Cursor over all debug messages
     */
    public Cursor getAllDebugEntries() {
        String groupBy = null;
        String orderBy = FIELD_DEBUG_ID + " ASC";
        
        synchronized(dbWriteLock){
        	Cursor c = db.query(false, DEBUG_TABLE_NAME, 
                    new String[] {FIELD_TIMESTAMP, FIELD_TYPE, FIELD_TAG, FIELD_MESSAGE}, 
                    null, null, groupBy, null, orderBy, null);
            return c;
        }
    }
    
    /**
     * Return a Cursor over the list of all debug messages in the database
     * matching the where clause, ordered by id ascending, or descending
     * if newestFirst is set.
     * 
     * @param whereClause
     * @param newestFirst
     * @return Cursor over matching debug messages
     */
    public Cursor getDebugEntriesWhere(String whereClause, boolean newestFirst) {
    	String groupBy = null;
        String orderBy = FIELD_DEBUG_ID + " ASC";
        if (newestFirst){
        	orderBy = FIELD_DEBUG_ID + " DESC";
        }
        
        synchronized(dbWriteLock){
        	Cursor c = db.query(false, DEBUG_TABLE_NAME, 
                    new String[] {FIELD_DEBUG_ID, FIELD_TIMESTAMP, FIELD_TYPE, FIELD_TAG, FIELD_MESSAGE }, 
                    whereClause, null, groupBy, null, orderBy, null);
            return c;        	
        }
    }
    
    /**
     * Return a Cursor over the list of all GPS beta debug messages in the database
     * with the where and order by added to the query. If order by is null,
     * then the default is id ascending.
     * 
     * @param whereClause
     * @param orderby
     * @param limit
     * @return Cursor
     */
    public Cursor getGpsDebugEntries(String whereClause, String orderby, String limit) {
    	String groupBy = null;
        // Used when orderby is null; any given order replaces it entirely.
        String orderBy = "_id ASC";
        if (orderby != null) {
        	orderBy = orderby;
        }
        
        synchronized(dbWriteLock){
	        Cursor c = db.query(false, GPS_BETA_DEBUG_TABLE_NAME, 
	            new String[] {FIELD_DEBUG_ID, FIELD_TIMESTAMP, FIELD_TYPE, FIELD_TAG, FIELD_MESSAGE,
	        	FIELD_EXPANSION1, FIELD_EXPANSION2}, 
	            whereClause, null, groupBy, null, orderBy, limit);
	        return c;        	
        }
    }
 
    /**
     * Get the severity for the given alert
     * @param rowId
     * @return Severity of alert
     */
    public int getSeverityById(long rowId) {
        String whereClause = FIELD_ALERT_ID + " = " + rowId;
        String[] columns = {FIELD_SEVERITY};
        
        Cursor c;
        synchronized(dbWriteLock){
	        c = db.query(false, ALERT_DATABASE_TABLE, 
	                columns, whereClause, 
	                null, null, null, null, null);
        }
	        
        // Stays -1 when no alert has this id.
        int sev = -1;
        if (c.moveToFirst()) {
        	sev = c.getInt(c.getColumnIndex(FIELD_SEVERITY));
        }
        c.close();
        return sev;        	
    }
    
    /**
     * Return a Cursor over the list of all alerts in the database with
     * their location names attached. Sorted by expired bit then severity, then urgency, then 
     * expires date.
     * @return Cursor over all alerts with location names
     */
    private Cursor getAllAlertsWithLocationName(boolean sortByLocationName) {
    	StringBuilder strBuilder = new StringBuilder("select " );        
    	      
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_ALERT_ID + ", ");
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_COUNTY_FIPS + ", ");        
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_EVENT + ", ");        
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_HEADLINE + ", ");    	
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_URGENCY + ", ");
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_SEVERITY + ", ");
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_INSTRUCTION + ", ");
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_DESCRIPTION + ", ");
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_EXPIRED + ", ");
        strBuilder.append(LOCATION_DATABASE_TABLE + "." + FIELD_LOCATION_NAME);
        strBuilder.append(" FROM " + ALERT_DATABASE_TABLE + ", " + LOCATION_DATABASE_TABLE);
        strBuilder.append(" WHERE " + ALERT_DATABASE_TABLE + "." + FIELD_COUNTY_FIPS +
        	" = " + LOCATION_DATABASE_TABLE + "." + FIELD_COUNTY_FIPS);
        
        // The bare column names resolve without a table prefix because expired, severity, urgency
        // and expires exist only in the alerts table and location_name only in the locations
        // table.
        String orderBy = " ORDER BY " + FIELD_EXPIRED + " ASC, ";
        
        if (sortByLocationName) {
        	// UPPER gives a case-insensitive sort on location name, placed between the expired
        	// flag and severity.
        	orderBy = orderBy + "UPPER(" + FIELD_LOCATION_NAME + ") ASC, ";
        }

        // Order by remaining information
    	orderBy = orderBy + FIELD_SEVERITY + " ASC, "
        	+ FIELD_URGENCY + " ASC, "
        	+ FIELD_EXPIRES + " ASC";
    	
        strBuilder.append(orderBy);
        
        synchronized(dbWriteLock){
	        String rawQuery = strBuilder.toString();
	        Cursor cursor = db.rawQuery(rawQuery, null);
	        return cursor;
        }
    }
    
    /**
     * Return a Cursor for all alerts that match the given location name.
     * @param locationName - The location of alerts to return
     * @return Cursor over all alerts matching location name.
     */
    private Cursor getAllAlertsByLocationName(String locationName) {
    	// Replace all ' for SQL
    	String location = locationName.replace( "'", "''");
    	
    	StringBuilder strBuilder = new StringBuilder("select " );
    	strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_ALERT_ID + ", ");
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_COUNTY_FIPS + ", ");        
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_EVENT + ", ");        
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_HEADLINE + ", ");    	
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_URGENCY + ", ");
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_SEVERITY + ", ");
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_INSTRUCTION + ", ");
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_DESCRIPTION + ", ");
        strBuilder.append(ALERT_DATABASE_TABLE + "." + FIELD_EXPIRED + ", ");
        strBuilder.append(LOCATION_DATABASE_TABLE + "." + FIELD_LOCATION_NAME);
        strBuilder.append(" FROM " + ALERT_DATABASE_TABLE + ", " + LOCATION_DATABASE_TABLE);
        strBuilder.append(" WHERE " + ALERT_DATABASE_TABLE + "." + FIELD_COUNTY_FIPS + " = " +
            LOCATION_DATABASE_TABLE + "." + FIELD_COUNTY_FIPS);
        strBuilder.append(" AND " + LOCATION_DATABASE_TABLE + "." + FIELD_LOCATION_NAME + 
        	" = '" + location + "'");
        
        String orderBy = " ORDER BY " + FIELD_EXPIRED + " ASC, ";

        // Order by remaining information
    	orderBy = orderBy + FIELD_SEVERITY + " ASC, "
        	+ FIELD_URGENCY + " ASC, "
        	+ FIELD_EXPIRES + " ASC";
    	
        strBuilder.append(orderBy);
        
        synchronized(dbWriteLock){
	        String rawQuery = strBuilder.toString();
	        Cursor cursor = db.rawQuery(rawQuery, null);
	        return cursor;
        }
    }
    
    /**
     * Return a Cursor over the list of all alerts in the database with
     * their location names attached. Sorted by expired bit then severity, then urgency, then 
     * expires date.
     * @param sortOrder - sort by severity or location
     * @param filter - filter to none or one of the locations.
     * @return Cursor over all alerts with location names
     */
    public Cursor getAllAlerts(int sortOrder, int filter, String filterTerm) {
    	Cursor result;
    	
    	// Get alerts unfiltered
    	if (filter == FILTER_NONE) {
    		if (sortOrder == SORT_ORDER_SEVERITY){
    			result = getAllAlertsWithLocationName(false);
    		}
        	else {
        		result = getAllAlertsWithLocationName(true);
        	}
    	}
    	else { // Get alerts filtered by location name
    		result = getAllAlertsByLocationName(filterTerm);
    	}
    	
    	return result;
    }
    
    /**
     * Return a Cursor over the list of alerts that haven't been notified
     * in the database.
     * 
     * @return Cursor over all unnotified alerts
     */
    public Cursor getUnnotifiedAlerts() {    	
        
        String[] columns = {FIELD_ALERT_ID, FIELD_EVENT, FIELD_SEVERITY, FIELD_URGENCY,
        	FIELD_NOTIFIED, FIELD_DUPLICATE, FIELD_NOTIF_LEVEL};
        String selection = FIELD_NOTIFIED + " = " + "0";
        String[] selectionArgs = null; 
        String groupBy = null; 
        String having = null;
        // Higher notification levels come first, so emergency alerts are handled before urgent and
        // default ones.
        String orderBy = FIELD_NOTIF_LEVEL + " DESC, " + FIELD_SEVERITY + " ASC, " 
        	+ FIELD_URGENCY + " ASC, "
        + FIELD_EXPIRES + " ASC";
        
        synchronized(dbWriteLock){
        	Cursor cursor = db.query(ALERT_DATABASE_TABLE, columns, selection, selectionArgs, 
        		groupBy, having, orderBy);
        	return cursor;
        }
    }
    
    /**
     * Set the indicated alerts to notified. Leave all other alerts 
     * alone. Returns the number of rows changed.
     * @param rowIds - list of rows to change
     * @return the number of rows changed.
     */
    public int setAlertsNotified(Long[] rowIds) {
        ContentValues values = new ContentValues();
        values.put(FIELD_NOTIFIED, 1);
        // Requires at least one id; an empty array throws ArrayIndexOutOfBoundsException here. Ids
        // are Long values joined into an IN list, for example (3, 7, 9).
        String where = FIELD_ALERT_ID + " in " + "(" + rowIds[0];
        
        // Add each additional row id to where clause
        for (int index = 1; index < rowIds.length; index++) {
        	where += (", " + rowIds[index]);
        }
        where += ")";
        
        synchronized(dbWriteLock){
        	int val = db.update(ALERT_DATABASE_TABLE, values, where, null);
        	return val;
        }
    }
    
    /**
     * Update the alerts matching the where clause with the given values.
     * Returns the number of rows changed.
     * @param values - what to update in db
     * @param where - what alerts to update
     * @return the number of rows changed.
     */
    public int updateAlertsWhere(ContentValues values, String where) {
        synchronized(dbWriteLock){
        	int val = db.update(ALERT_DATABASE_TABLE, values, where, null);
        	return val;
        }
    }
       
    /**
     * Mark all alerts as notified.
     * Returns the number of rows changed - should be number of alerts
     * @return the number of rows changed.
     */
    public int setAllAlertsNotified() {
        ContentValues values = new ContentValues();
        values.put(FIELD_NOTIFIED, 1);
        
        synchronized(dbWriteLock){
        	int val = db.update(ALERT_DATABASE_TABLE, values, null, null);
        	return val;
        }
    }
    
    /**
     * Delete all avaialable alerts in the database.
     */
    public void deleteAllAlerts() {
    	
    	synchronized(dbWriteLock){
    		db.execSQL("delete from " + ALERT_DATABASE_TABLE + ";");    		
    	}
    }
    
    /**
     * Clear all rows out of the county geo table.
     */
    public void clearCountyGeoTable() {
    	synchronized(dbWriteLock){
    		db.execSQL("delete from " + COUNTY_GEO_TABLE_NAME + ";");
    	}
    }
    
    /**
     * Delete all available debug messages.
     */
    public void deleteAllDebugMessages() {
    	
    	synchronized(dbWriteLock){
    		db.execSQL("delete from " + DEBUG_TABLE_NAME + ";");    		
    	}
    }
    
    /**
     * Delete all available debug messages with given where clause.
     * @param whereClause - where clause for deleting msgs
     * @return Number of deleted messages
     */
    public int deleteDebugMessagesWhere(String whereClause) {
    	
    	synchronized(dbWriteLock){
    		int val = db.delete(DEBUG_TABLE_NAME, whereClause, null);    		
        	return val;
    	}
    }
    
    /**
     * Delete all available GPS Debug messages with given where clause.
     * @param whereClause
     */
    public int deleteGpsDebugMessagesWhere(String whereClause) {
    	
    	synchronized(dbWriteLock){
    		int val = db.delete(GPS_BETA_DEBUG_TABLE_NAME, whereClause, null);    
        	return val;
    	}
    }
    
    /**
     * Update GPS Debug messages matching where clause with new values.
     * @param values - values to set GPS update
     * @param whereClause - clause for determining what rows to update
     * @return number of GPS Debug messages updated
     */
    public int updateGpsDebugMessagesWhere(ContentValues values, String whereClause) {
    	
    	synchronized(dbWriteLock){
    		int val = db.update(GPS_BETA_DEBUG_TABLE_NAME, values, whereClause, null);
        	return val;
    	}
    }
    
    /**
     * Delete all alerts matching the given where clause. Returns number of alerts
     * deleted form where clause.
     * @param whereClause
     * @param whereArgs
     * @return Number of rows deleted
     */
    public int deleteAlertsWhere(String whereClause, String[] whereArgs) {
    	
    	synchronized(dbWriteLock){
    		int val = db.delete(ALERT_DATABASE_TABLE, whereClause, whereArgs);
        	return val;
    	}
    }
    
    /**
     * Delete all expired alerts in the database.
     * Returns the number of alerts deleted.
     * @return Number of rows deleted
     */
    public int deleteExpiredAlerts() {
    	String whereClause = FIELD_EXPIRED + " = 1";
    	
    	synchronized(dbWriteLock){
    		int val = db.delete(ALERT_DATABASE_TABLE, whereClause, null);
        	return val;
    	}
    }
    
    /**
     * Mark all alerts in given list with expired field set to 1.
     * @param rowIds
     * @return Number of rows expired
     */
    public int expireAlerts(Long[] rowIds) {
        ContentValues values = new ContentValues();
        values.put(FIELD_EXPIRED, 1);
        // Same rule as setAlertsNotified: the array must not be empty.
        String where = FIELD_ALERT_ID + " in " + "(" + rowIds[0];
        
        // Add each additional row id to where clause
        for (int index = 1; index < rowIds.length; index++) {
        	where += (", " + rowIds[index]);
        }
        where += ")";
        
        synchronized(dbWriteLock){
        	int val = db.update(ALERT_DATABASE_TABLE, values, where, null);
        	return val;
        }
    }
    
    /**
     * Set the alerts that match the where clause to expired.
     * @param whereClause - determines what alerts to set to expired
     * @param whereArgs - Position arguments for where clause
     * @return Number of rows expired or 0 if no rows matched where clause
     */
    public int expireAlertsWhere(String whereClause, String[] whereArgs) {
        ContentValues values = new ContentValues();
        values.put(FIELD_EXPIRED, 1);
        
        synchronized(dbWriteLock){
        	int val = db.update(ALERT_DATABASE_TABLE, values, whereClause, whereArgs);
        	return val;
        }
    }
    
    /**
     * Get the number of locations in the database.
     * 
     * @return Number of locations.
     */
    public long getNumLocations() {
    	
    	boolean close = false;
    	
    	// Check if database is open
    	if (db == null || !db.isOpen()){
    		open();
    		close = true;
    	}
    	
    	long numLocations;
    	synchronized(dbWriteLock){
	        numLocations = DatabaseUtils.queryNumEntries(db, 
	        	LOCATION_DATABASE_TABLE);
    	}
	        
        if (close) {
        	close();
        }
        
        return numLocations;
    }
    
    /**
     * Get the number of alerts in the database.
     * 
     * @return Number of Alerts.
     */
    public long getNumAlerts() {
    	
    	boolean close = false;
    	
    	// Check if database is open
    	if (db == null || !db.isOpen()){
    		open();
    		close = true;
    	}
    	
    	long numAlerts;
    	synchronized(dbWriteLock){
	        numAlerts = DatabaseUtils.queryNumEntries(db, 
	        	AlertDbAdapter.ALERT_DATABASE_TABLE);
    	}
	        
        if (close) {
        	close();
        }
        
        return numAlerts;
    }
    
    /**
     * Get the number of alerts in the database matching the given where
     * clause. For example 'excluded = 0'.
     * @param where - Where clause
     * @return The number of alerts matching where clause.
     */
    public long getNumAlertsWhere(String where) {
    	
    	boolean close = false;
    	
    	// Check if database is open
    	if (db == null || !db.isOpen()){
    		open();
    		close = true;
    	}
    	
    	Cursor cursor;
    	synchronized(dbWriteLock){
    		// The excluded column is requested but only the row count is used.
    		cursor = db.query(false, ALERT_DATABASE_TABLE, 
                    new String[] {FIELD_ALERT_ID, FIELD_EXCLUDED}, where,
                    null, null, null, null, null);
    	}
    	
    	long num = cursor.getCount();
    	cursor.close();
        
        if (close) {
        	close();
        }
        
        return num;
    }
    
    /**
     * This adds one new debug message each time
     * it is called. It updates the time within this method.
     * @param message
     */
    public long createDebugMessage(String type, String tag, String message) {
    	// Create current time stamp for debug entry
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
        String timeDate = sdf.format(cal.getTime());
        
        ContentValues values = new ContentValues();
        values.put(FIELD_MESSAGE, message);
        values.put(FIELD_TIMESTAMP, timeDate);
        values.put(FIELD_TYPE, type);
        values.put(FIELD_TAG, tag);
        
        long val = 0;
        synchronized(dbWriteLock){
        	val = db.insert(DEBUG_TABLE_NAME, null, values);
        }
        // Keep only the most recent debug entries
        if (val > MAX_DEBUG_ENTRIES){
    		// Ids come from AUTOINCREMENT, so the new row id marks the newest entry; deleting ids
    		// below (id - 20) keeps this row and the 20 before it. For example, a new id of 45
    		// deletes ids 1 to 24 and leaves 25 to 45. Rows deleted by other calls still count
    		// against the id, so fewer than 21 may remain.
    		deleteDebugMessagesWhere(FIELD_DEBUG_ID + " < " + 
    			(val - MAX_DEBUG_ENTRIES));
    	}
        return val;
    }
    
    /**
     * Delete the given location from the database.
     * @param databaseIdToDelete - id of the location row
     * @return number of rows deleted
     */
    public int deleteLocationWithId(long databaseIdToDelete) {
    	
    	String where = FIELD_LOCATION_ID + " = " + databaseIdToDelete;
    	
    	synchronized(dbWriteLock){
    		int val = db.delete(LOCATION_DATABASE_TABLE, where, null);
    		return val;
        }
    }
    
    /**
     * Delete all locations in the database.
     */
    public void deleteAllLocations() {    	
    	synchronized(dbWriteLock){
    		db.execSQL("delete from " + LOCATION_DATABASE_TABLE + ";");    		
    	}
    }
    
    /**
     * Delete all location rows that match the given where clause. 
     * Returns the number locations deleted.
     * @param where - where clause that determines what rows delete
     * @return number of locations deleted
     */
    public int deleteLocationWhere(String where) {
    	
    	synchronized(dbWriteLock){
    		int val =  db.delete(LOCATION_DATABASE_TABLE, where, null);    	
        	return val;
    	}
    }
    
    /**
     * Create and add a new location to the database.
     * @param locationObject - object holding the new location info
     * @return the result of adding the location to the db
     */
    public long createLocation(LocationObject locationObject) {
    	String capsCounty = locationObject.getCounty();
    	String county = capsToMixed(capsCounty);
    	String state = locationObject.getState();
    	if (state.equals("AK")) {
    		county = county + " Borough";
    	}
		else if (state.equals("LA")) {
			county = county + " Parish";
    	}
		else {
			county = county + " County";
    	}
        ContentValues values = new ContentValues();
        values.put(FIELD_COUNTY, county);
        values.put(FIELD_COUNTY_FIPS, locationObject.getCountyFips());
        values.put(FIELD_STATE_FIPS, locationObject.getStateFips());
        values.put(FIELD_CITY, locationObject.getCity());
        values.put(FIELD_STATE, locationObject.getState());
        // ZIP is required by the schema but is not known here, so a fixed filler is stored.
        values.put(FIELD_ZIP, "00000");
        values.put(FIELD_LOCATION_NAME, locationObject.getName());
        values.put(FIELD_CITY_STATE, locationObject.getCity() + ", " +
        	locationObject.getState());
        // When not tracking, the column default of 0 applies.
        if (locationObject.isTracking()) {
        	values.put(FIELD_LOCATION_TRACKING, 1);
        }
        
        synchronized(dbWriteLock){
        	long val = db.insert(LOCATION_DATABASE_TABLE, null, values);
        	return val;
        }
    }
    
    /**
     * Create and add a new county geographic (FIPS) object to the database.
     * @param countyGeo - object holding the new location info
     * @return the result of adding the county geo to the db
     */
    public long createCountyGeo(LocationObject countyGeo) {
    	ContentValues values = new ContentValues();
        values.put(FIELD_COUNTY_FIPS, countyGeo.getCountyFipsCode());
        values.put(FIELD_STATE_FIPS, countyGeo.getStateFips());
        // Stored as epoch milliseconds in an integer column.
        values.put(FIELD_CNTY_GEO_TIMESTAMP, System.currentTimeMillis());
        values.put(FIELD_CNTY_CENTER_LAT, countyGeo.getCountyCenterLat());
        values.put(FIELD_CNTY_CENTER_LON, countyGeo.getCountyCenterLon());
        // An empty or null sequence leaves the column NULL, not an empty string.
        if (countyGeo.getCountyLatLonSeq() != null && 
        	countyGeo.getCountyLatLonSeq().length() > 0) {
        	values.put(FIELD_CNTY_GEO_LATLON, countyGeo.getCountyLatLonSeq());
        }
        
        synchronized(dbWriteLock){
        	long val = db.insert(COUNTY_GEO_TABLE_NAME, null, values);
        	return val;
        }
    }
    
    /**
     * Create and add a new county geographic (FIPS) object to the database.
     * @param values - object holding the new county geo info
     * @return the result of adding the county geo to the db
     */
    public long createCountyGeo(ContentValues values) {
    	// Changes the caller's ContentValues by adding the timestamp.
    	values.put(FIELD_CNTY_GEO_TIMESTAMP, System.currentTimeMillis());
        
        synchronized(dbWriteLock){
        	long val = db.insert(COUNTY_GEO_TABLE_NAME, null, values);
        	return val;
        }
    }
    
    /**
     * Get the geography info for the counties matching the where clause.
     * @param where
     * @return Cursor with county geo info
     */
    public Cursor getCountyGeoWhere(String where) {
    	String groupBy = null;
        String orderBy = null;
        
        synchronized(dbWriteLock){
        	Cursor cursor = db.query(false, COUNTY_GEO_TABLE_NAME,
        		new String[] {FIELD_CNTY_GEO_ID, FIELD_CNTY_CENTER_LAT, FIELD_CNTY_CENTER_LON, FIELD_CNTY_GEO_LATLON}, 
        		where, null, groupBy, null, orderBy, null);
            return cursor;
        }
    }
    
    /**
     * Update the locations to the given values with given where clause.
     * @param values - Values to update to
     * @param where - where clause
     * @return number of location rows updated
     */
    public int updateLocationsWhere(ContentValues values, String where) {
    	synchronized(dbWriteLock){
    		int val = db.update(LOCATION_DATABASE_TABLE, values, where, null);
    		return val;
    	}
    }
    
    /**
     * Update the county geography with given values with given where clause.
     * @param values - Values to update to
     * @param where - where clause
     * @return number of county geo rows updated
     */
    public int updateCountyGeoWhere(ContentValues values, String where) {
    	// Every update refreshes the timestamp and also changes the caller's ContentValues.
    	values.put(FIELD_CNTY_GEO_TIMESTAMP, System.currentTimeMillis());
    	synchronized(dbWriteLock){
    		int val = db.update(COUNTY_GEO_TABLE_NAME, values, where, null);
    		return val;
    	}
    }
    
    /**
     * Get the max GPS debug message id.
     * @return max message id
     */
    public long getMaxDebugId() {
    	String sql = "SELECT MAX(" + AlertDbAdapter.FIELD_DEBUG_ID + ")" +  
			" FROM " + AlertDbAdapter.GPS_BETA_DEBUG_TABLE_NAME;
    	long id = 0;
    	Cursor cursor;
    	synchronized(dbWriteLock){
    		cursor = db.rawQuery(sql, null);
    	}
    	if (cursor.moveToFirst()) {
    		try {
    			// MAX over an empty table gives NULL; parsing it throws, which is caught, so 0 is
    			// returned.
    			String idStr = cursor.getString(0);
    			id = Long.parseLong(idStr);    			
    		}
    		catch (Exception ex) {
    			ex.printStackTrace();
    		}    		
    	}
    	cursor.close();
    	return id;    	
    }
    
    /**
     * Use this to change all caps counties names to mixed case before adding to database.
     * @param capsCounty - String to convert to mixed case.
     * @return String in mixed case
     */
    protected static String capsToMixed(String capsCounty) {
    	// Splits on single spaces; double spaces give empty parts, and an empty part throws in
    	// properCase.
    	String[] parts = capsCounty.split(" ");
    	String mixedCase = properCase(parts[0]);
    	for (int index = 1; index < parts.length; index++) {
    		mixedCase = mixedCase + " " + properCase(parts[index]);
    	}
    	return mixedCase;
    }   
    
    /**
     * Starts the string with a capital letter and the rest of the string lower case.
     * Each hyphenated part is handled the same way.
     * @param str
     * @return String in proper case
     */
    private static String properCase(String str) {
    	String returnStr;
    	// Each hyphenated piece is cased separately, so "WINSTON-SALEM" becomes "Winston-Salem".
    	if (str.contains("-")) {
    		String[] parts = str.split("-");
    		returnStr = properCase(parts[0]);
    		for (int index = 1; index < parts.length; index++) {
    			returnStr += ("-" + properCase(parts[index]));
    		}
    	}
    	else if (str.length() == 1) {
    		// One-character words are simply upper-cased, since there is no rest to lower-case.
    		returnStr = str.toUpperCase();
    		
    	}
    	else {
    		returnStr = str.substring(0, 1).toUpperCase() +
    			str.substring(1).toLowerCase();
    	}
    	return returnStr;    	
    }
}
