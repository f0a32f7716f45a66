package com.ixsaro.android.coreweatheralert;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationLookupUtilities {

	/*
	 * (private) Member variables
	 */
	private Context context;

	private final String DEFAULT_LIMIT = "5";
	private final String DEFAULT_DISTANCE = "100.0";

	public static final String LAT_LON_LOOKUP = "latlonfix";
	public static final String LAT_LON_TRACK = "latlontrack";

	public static final int TYPE_JSON_ARRAY = 1;
	public static final int TYPE_JSON_LOCATION = 2;
	public static final int TYPE_JSON_MESSAGE = 3;
	public static final int TYPE_JSON_UNKNOWN = 4;
	public static final int TYPE_UNKNOWN = 5;
	public static final int TYPE_JSON_COUNTY_GEO = 6;

	private JSONObject json = null;
	private JSONArray array = null;

	/*
	 * Constructor
	 */
	public LocationLookupUtilities(Context context) {
		this.context = context;
	}

	public String formGeoDataUrl(String stateFips, String countyFips) {
		String formattedUrl = context.getString(R.string.url_lookup_geo_data);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		formattedUrl += "sf=" + stateFips;
		formattedUrl += "&cf=" + countyFips;

		if(prefs.getBoolean("prefs_map_show_county_outline_key", false))
			formattedUrl += "&out=1";
		
		return formattedUrl;
	}

	/**
	 * Returns String url that can be used to query webservice for location information
	 */
	public String formLocationUrl(String[] lookupValues, boolean county) {
		String formattedUrl = context.getString(R.string.url_lookup);
		// One value means a zip code; otherwise the first value selects lat/lon lookup, lat/lon
		// tracking, or a city or county with a state.
		if(lookupValues.length == 1) { //zip code

			formattedUrl += "zip=" + lookupValues[0];

		} else {
			if(lookupValues[0].equalsIgnoreCase(LAT_LON_LOOKUP)) { //lat,lon + limit + distance

				formattedUrl += lookupValues[1];

				// The contains checks scan the whole URL, including the base string, so a base
				// containing "lim" or "dist" suppresses the defaults.
				if(!formattedUrl.contains("lim")) {
					formattedUrl += "&lim=" + DEFAULT_LIMIT;
				}

				if(!formattedUrl.contains("dist")) {
					formattedUrl += "&dist=" + DEFAULT_DISTANCE;
				}

			} else if(lookupValues[0].equalsIgnoreCase(LAT_LON_TRACK)) {

				formattedUrl += lookupValues[1];

				formattedUrl += "&method=lat_lon_track";

				if(!formattedUrl.contains("lim")) {
					formattedUrl += "&lim=" + DEFAULT_LIMIT;
				}

				if(!formattedUrl.contains("dist")) {
					formattedUrl += "&dist=" + DEFAULT_DISTANCE;
				}

			} else { //city, state

				String cityCounty = lookupValues[0].trim().replace(" ", "_");
				if(county) {
					formattedUrl += "county=" + cityCounty;
				} else {
					formattedUrl += "city=" + cityCounty;
				}

				String state = lookupValues[1].trim();

				// Names longer than two characters are swapped for their abbreviation by matching
				// index in the two arrays; an unmatched name is sent unchanged.
				if(state.length() > 2) { //convert full state name to abbreviation

					String[] statesNames = context.getResources().getStringArray(R.array.states_full_name);
					String[] statesAbbr = context.getResources().getStringArray(R.array.states_abbrev);

					boolean found = false;

					for(int x=0; !found && x<statesNames.length; x++) {
						if(state.equalsIgnoreCase(statesNames[x])) {
							state = statesAbbr[x];
							found = true;
						}
					}
				}

				formattedUrl += "&state=" + state;
			}			
		}

		//add version number and code
		formattedUrl += "&vn=" + GlobalApplication.getVersionName(context.getApplicationContext());
		formattedUrl += "&vc=" + String.valueOf(GlobalApplication.getVersionCode(context.getApplicationContext()));
		
		if(GlobalApplication.isProVersion(context.getApplicationContext()))
			formattedUrl += "&a=pwa";
		else
			formattedUrl += "&a=swa";

		return formattedUrl;
	}

	/*
	 * (public) Attempt to figure out what a JSON response is.  Will return 
	 * int corresponding to a static const variable in this class.
	 * 
	 * These are checked in order:
	 * Array of Json objects
	 * Singular Json that is a message
	 * Singular Json that is a location
	 * Singular Json that is county geo data
	 * Singular Json unknown
	 * Unrecognized
	 */
	public int identifyResponse(String strJson) {

		try {
			// A one-element array is unwrapped and reported as a single object, so only arrays of
			// zero or two or more elements count as TYPE_JSON_ARRAY.
			array = new JSONArray(strJson);
			if(array.length() == 1) {
				json = array.getJSONObject(0);
				array = null;
			} else
				json = null;
		} catch (Exception e) {
			array = null;
			try {
				json = new JSONObject(strJson);
			} catch (Exception ee) {
				json = null;
			}
		}

		// Key checks run in order, so an object with both "message" and "CountyFIPS" counts as a
		// message.
		return array != null ? TYPE_JSON_ARRAY :
			json != null ? json.has("message") ? TYPE_JSON_MESSAGE :       
					json.has("CountyFIPS") ? TYPE_JSON_LOCATION : 
						json.has("CenterLat") ? TYPE_JSON_COUNTY_GEO : TYPE_JSON_UNKNOWN : TYPE_UNKNOWN;			

	}

	/**
	 * Holds the result of the last identifyResponse call; it is null when that call found an array
	 * or unparsable text.
	 */
	public JSONObject getJson() {
		return json;
	}

	public JSONArray getArray() {
		return array;
	}

}
