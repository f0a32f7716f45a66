/*
 * Checks LocationLookupUtilities and LocationObject against fixed inputs, with Robolectric
 * supplying the application resources, such as the state name arrays. url() cuts each lookup URL
 * down to its query parameters, so every assertion compares only the part that varies. In
 * responseKinds, identifyResponse leaves its parsed result in the utilities object, and
 * getArray/getJson report the most recent call, so the order of calls in that test matters.
 */
package com.ixsaro.android.coreweatheralert;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that adding and tracking locations rest on: lookup URLs, response kinds, JSON validation. */
@RunWith(RobolectricTestRunner.class)
public class LocationLookupRulesTest {

    /**
     * One instance serves a whole test, so its getters reflect whatever identifyResponse parsed
     * last.
     */
    private final LocationLookupUtilities utils = new LocationLookupUtilities(RuntimeEnvironment.getApplication());

    /**
     * Checks that the URL ends in "&a=pwa", then returns the text between the fixed prefix and
     * "&vn=". For example, prefix + "zip=15222&vn=...&a=pwa" gives "zip=15222". If "&vn=" were
     * absent, indexOf would give -1 and substring would throw.
     */
    private String url(boolean county, String... values) {
        String url = utils.formLocationUrl(values, county);
        assertTrue(url, url.endsWith("&a=pwa"));
        return url.substring("http://localhost:8642/lookup?".length(), url.indexOf("&vn="));
    }

    @Test
    public void lookupUrlForms() {
        assertEquals("zip=15222", url(false, "15222"));
        // Inner spaces become underscores and surrounding blanks are trimmed. A full state name
        // becomes its abbreviation, and the whole name is matched, so "WEST VIRGINIA" gives WV
        // rather than VIRGINIA's code. An unrecognised name such as "WYOMINGG" passes through
        // unchanged.
        assertEquals("city=NEW_ORLEANS&state=LA", url(false, "NEW ORLEANS", " LOUISIANA"));
        assertEquals("county=EAST_BATON_ROUGE&state=LA", url(true, "  EAST BATON ROUGE ", " LA"));
        assertEquals("city=WHEELING&state=WV", url(false, "WHEELING", "WEST VIRGINIA"));
        assertEquals("city=WHEELING&state=WYOMINGG", url(false, "WHEELING", "WYOMINGG"));
        // For latlonfix, lim=5 is added only when no lim is given, and dist=100.0 is appended in
        // both cases. For latlontrack, the given dist is kept, and the method and lim=5 are
        // appended after it.
        assertEquals("lat=40.5&lon=-80.1&lim=5&dist=100.0", url(false, "latlonfix", "lat=40.5&lon=-80.1"));
        assertEquals("lat=40.5&lon=-80.1&lim=2&dist=100.0", url(false, "latlonfix", "lat=40.5&lon=-80.1&lim=2"));
        assertEquals("lat=40.5&lon=-80.1&dist=30&method=lat_lon_track&lim=5", url(false, "latlontrack", "lat=40.5&lon=-80.1&dist=30"));
        // The two arrays are compared index by index, so they must have the same length and the
        // same order for every full name to map to its own abbreviation.
        String[] names = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.states_full_name);
        String[] abbrevs = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.states_abbrev);
        assertEquals(names.length, abbrevs.length);
        for (int i = 0; i < names.length; i++) {
            assertEquals("city=X&state=" + abbrevs[i], url(false, "X", names[i]));
        }
    }

    @Test
    public void responseKinds() {
        // A two-element array counts as an array, and getArray holds both elements. A one-element
        // array counts as a single location: its element is exposed through getJson and the array
        // is cleared.
        assertEquals(LocationLookupUtilities.TYPE_JSON_ARRAY, utils.identifyResponse("[{\"CountyFIPS\":\"003\"},{\"CountyFIPS\":\"125\"}]"));
        assertEquals(2, utils.getArray().length());
        assertEquals(LocationLookupUtilities.TYPE_JSON_LOCATION, utils.identifyResponse("[{\"CountyFIPS\":\"003\"}]"));
        assertEquals("003", utils.getJson().optString("CountyFIPS"));
        assertNull(utils.getArray());
        // A "message" key wins even when location fields are present. CenterLat/CenterLon mark
        // county geometry, and any other object is JSON_UNKNOWN. Non-JSON text and null give
        // TYPE_UNKNOWN, and after non-JSON text getJson is null.
        assertEquals(LocationLookupUtilities.TYPE_JSON_MESSAGE, utils.identifyResponse("{\"message\":\"E002\",\"CountyFIPS\":\"003\"}"));
        assertEquals(LocationLookupUtilities.TYPE_JSON_COUNTY_GEO, utils.identifyResponse("{\"CenterLat\":\"40.1\",\"CenterLon\":\"-80.2\"}"));
        assertEquals(LocationLookupUtilities.TYPE_JSON_UNKNOWN, utils.identifyResponse("{\"other\":1}"));
        assertEquals(LocationLookupUtilities.TYPE_UNKNOWN, utils.identifyResponse("networkerror"));
        assertNull(utils.getJson());
        assertEquals(LocationLookupUtilities.TYPE_UNKNOWN, utils.identifyResponse(null));
    }

    /**
     * getLocationFromJson returns null rather than throwing when the JSON fails its checks; the
     * assertNull cases below depend on that.
     */
    private static LocationObject parse(String json) throws Exception {
        return LocationObject.getLocationFromJson(new JSONObject(json));
    }

    @Test
    public void locationJsonValidation() throws Exception {
        String base = "\"State\":\"OH\",\"County\":\"CUYAHOGA\",\"CountyFIPS\":\"035\",\"StateFIPS\":\"39\"";
        // The county FIPS is built as state + "C" + code, so "OH" + "C" + "035" gives "OHC035". A
        // blank LatLonSeq reads back as null, and tracking is false unless set.
        LocationObject loc = parse("{" + base + ",\"CityMixedCase\":\"Cleveland\",\"CenterLat\":\"41.5\",\"CenterLon\":\"-81.7\",\"LatLonSeq\":\" \"}");
        assertEquals("OHC035", loc.getCountyFips());
        assertEquals("035", loc.getCountyFipsCode());
        assertEquals("Cleveland|OH|CUYAHOGA|39|41.5|-81.7|null|false", loc.getCity() + "|" + loc.getState() + "|" + loc.getCounty()
                + "|" + loc.getStateFips() + "|" + loc.getCountyCenterLat() + "|" + loc.getCountyCenterLon()
                + "|" + loc.getCountyLatLonSeq() + "|" + loc.isTracking());
        // A missing CityMixedCase gives "" rather than null, a missing centre gives null, and the
        // LatLonSeq text is kept verbatim.
        loc = parse("{" + base + ",\"LatLonSeq\":\"41,-81 42,-81 41,-81\"}");
        assertEquals("", loc.getCity());
        assertNull(loc.getCountyCenterLat());
        assertEquals("41,-81 42,-81 41,-81", loc.getCountyLatLonSeq());

        // Each of these is rejected: a full state name in place of the two-letter one, a blank
        // county code, a missing StateFIPS, a missing County, one centre coordinate without the
        // other, or an empty coordinate.
        assertNull(parse("{" + base.replace("\"OH\"", "\"Ohio\"") + "}"));
        assertNull(parse("{" + base.replace("\"035\"", "\" \"") + "}"));
        assertNull(parse("{" + base.replace(",\"StateFIPS\":\"39\"", "") + "}"));
        assertNull(parse("{" + base.replace("\"County\":\"CUYAHOGA\",", "") + "}"));
        assertNull(parse("{" + base + ",\"CenterLat\":\"41.5\"}"));
        assertNull(parse("{" + base + ",\"CenterLat\":\"\",\"CenterLon\":\"-81.7\"}"));
    }
}
