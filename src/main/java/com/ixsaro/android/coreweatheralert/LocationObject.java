package com.ixsaro.android.coreweatheralert;

import org.json.JSONObject;

/**
 * Holds one county-level location built from a JSON record, plus a user-chosen name and a tracking
 * flag that the JSON parser never sets to true.
 */
public class LocationObject {
    public static final String KEY_CITY = "CityMixedCase";
    public static final String KEY_STATE = "State";
    public static final String KEY_COUNTY = "County";
    public static final String KEY_ZIP = "ZipCode";
    public static final String KEY_COUNTY_FIPS = "CountyFIPS";
    public static final String KEY_STATE_FIPS = "StateFIPS";
    public static final String KEY_CENTER_LAT = "CenterLat";
    public static final String KEY_CENTER_LON = "CenterLon";
    public static final String KEY_COUNTY_LAT_LON_SEQ = "LatLonSeq";

    private static final String TAG = "CoreWeatherAlert";

    private String name;
    private String city;
    private String state;
    private String county;
    private String countyFips;
    private String stateFips;
    private String countyCenterLat;
    private String countyCenterLon;
    private String countyLatLonSeq;
    private boolean tracking;


    public String getStateFips() {
        return stateFips;
    }

    public void setStateFips(String stateFips) {
        this.stateFips = stateFips;
    }

    public String getCountyCenterLat() {
        return countyCenterLat;
    }

    public void setCountyCenterLat(String countyCenterLat) {
        this.countyCenterLat = countyCenterLat;
    }

    public String getCountyCenterLon() {
        return countyCenterLon;
    }

    public void setCountyCenterLon(String countyCenterLon) {
        this.countyCenterLon = countyCenterLon;
    }

    /**
     * Returns null on any missing required key or failed validation, and also when any
     * JSONException or other exception is thrown.
     */
    public static LocationObject getLocationFromJson(JSONObject data) {
        LocationObject loc = new LocationObject();
        try {
            loc.setTracking(false);

            // We need the state, county FIPS, and state FIPS fields in order to make this object work.
            // If they do not exist or are blank, then we cannot add the object.
            String state = data.getString(KEY_STATE);
            // State must be exactly two characters after trimming, so full state names or empty
            // values reject the whole record.
            if (state.trim().length() != 2)
                return null;
            String fipsVal = data.getString(KEY_COUNTY_FIPS);
            if (fipsVal.trim().length() == 0)
                return null;
            String stateFips = data.getString(KEY_STATE_FIPS);
            if (stateFips.trim().length() == 0)
                return null;
            // Validate the center lat/lon fields.  They may not exist at all, but if they DO exist,
            // then they need to not be blank.
            String cntyCenterLat = null;
            String cntyCenterLon = null;
            // Only the latitude key's presence is checked; if latitude exists but longitude is
            // missing, getString throws and the catch returns null.
            if (data.has(KEY_CENTER_LAT)) {
                cntyCenterLat = data.getString(KEY_CENTER_LAT);
                cntyCenterLon = data.getString(KEY_CENTER_LON);
                if (cntyCenterLat.trim().length() == 0 || cntyCenterLon.trim().length() == 0)
                    return null;
            }
            // Now validate the Lat/Lon Seq field.  It is optional, so if we encounter a blank one,
            // then we just won't store it for that location.
            String latLonSeq = null;
            // A blank sequence is read here but dropped at the end, so the field stays null rather
            // than holding whitespace.
            if (data.has(KEY_COUNTY_LAT_LON_SEQ))
                latLonSeq = data.getString(KEY_COUNTY_LAT_LON_SEQ);

            // Builds the stored county FIPS as state + "C" + county code, e.g. "OH" and "035" give
            // "OHC035"; getCountyFipsCode depends on this layout.
            String fips = state + "C" + fipsVal;

            // In all cases (except the cases where we return null because of invalid entries), we will
            // return a valid LocationObject.
            if (data.has(KEY_CITY))
                loc.setCity(data.getString(KEY_CITY));
            else
                loc.setCity("");
            loc.setState(state);

            // County is required: a missing key throws and the method returns null, even though
            // the check above does not mention it.
            loc.setCounty(data.getString(KEY_COUNTY));

            loc.setCountyFips(fips);
            loc.setStateFips(stateFips);
            // Lat and lon are set together, because the check above admits both or neither.
            if (cntyCenterLat != null) {
                loc.setCountyCenterLat(cntyCenterLat);
                loc.setCountyCenterLon(cntyCenterLon);
            }
            if (latLonSeq != null && latLonSeq.trim().length() > 0)
                loc.setCountyLatLonSeq(latLonSeq);
        } catch (Exception e) {
            return null;
        }
        return loc;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getCountyFips() {
        return countyFips;
    }

    /**
     * Returns the last three characters of the stored FIPS, e.g. "OHC035" gives "035". Throws if
     * countyFips is null or shorter than three characters.
     */
    public String getCountyFipsCode() {
        return countyFips.substring(countyFips.length() - 3);
    }

    public void setCountyFips(String countyFips) {
        this.countyFips = countyFips;
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public boolean isTracking() {
        return tracking;
    }

    public String getCountyLatLonSeq() {
        return countyLatLonSeq;
    }

    public void setCountyLatLonSeq(String countyLatLonSeq) {
        this.countyLatLonSeq = countyLatLonSeq;
    }

}
