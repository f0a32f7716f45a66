/*
 * Holds one weather alert, built either by parsing CAP XML through XmlReaderLite or from an id
 * alone and then filled through setters. Severity and urgency are kept as the text read from the
 * XML. Converters map them to and from the numeric codes, in which a lower value means more severe
 * or more urgent. The polygon text is also parsed into map points, and getHtmlFormattedAlert
 * renders the event, description and instruction as a small HTML page.
 */
package com.ixsaro.android.coreweatheralert;

import com.ixsaro.java.utils.XmlReaderLite;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class AlertObject 
{
	/**
	 * Ordered from most to least severe, so numeric comparisons such as "greater than extreme"
	 * mean "less severe". SEVERITY_ALL sits well above the real levels.
	 */
	public final static int SEVERITY_EXTREME = 0;
	public final static int SEVERITY_SEVERE = 1;
	public final static int SEVERITY_MODERATE = 2;
	public final static int SEVERITY_MINOR = 3;
	public final static int SEVERITY_LOW = 4;
	public final static int SEVERITY_ALL = 10;
	
	public final static int URGENCY_IMMEDIATE = 0;
	public final static int URGENCY_EXPECTED = 1;
	public final static int URGENCY_FUTURE = 2;
	
	// XML Reader for CAP files
	private XmlReaderLite xmlReader = null;
	
	private final String TITLE_TAG = "headline";
	private final String URGENCY_TAG = "urgency";
	private final String SEVERITY_TAG = "severity";
	private final String CERTAINTY_TAG = "certainty";
	private final String EVENT_TAG = "event";
	private final String DESCRIPTION_TAG = "description";
	private final String INSTRUCTION_TAG = "instruction";
	private final String EFFECTIVE_TAG = "effective";
	private final String EXPIRES_TAG = "expires";
	private final String NWS_ID_TAG = "identifier";
	private final String ALERT_TAG = "alert";
	private final String POLYGON_TAG = "polygon";
	private String headline;
	private String urgency;
	private String severity;
	private String certainty;
	private String event;
	/**
	 * These defaults survive parsing when the CAP has no such tag, because populateValuesFromCap
	 * only replaces them with non-null values.
	 */
	private String description = "No description available";
	private String instruction = "No instructions available";
	private String effective;
	private String expires;
	private String nwsId;
	private List<GeoPoint> polygonLatLon = null;


	/**
	 * null is kept when the CAP has no polygon tag.
	 */
	private String polygon = null;
	private String capUrl;

	/**
	 * Stays 0 for objects built from CAP XML until setAlertId is called.
	 */
	private long alertId = 0;
	private int notifLevel;

	private String locationName;
	/**
	 * A Boolean object, so it is null until setDuplicate is called.
	 */
	private Boolean isDuplicate;

	private String county;
	private String countyFips;
	private String state;

	/**
	 * Matches case-insensitively. "low" and any unknown text give -1, unlike getSeverityInt, which
	 * maps unknowns to SEVERITY_LOW. A null argument throws NullPointerException.
	 */
	public static int getValueForSeverity(String severity) {
		int ret = -1;

		if(severity.equalsIgnoreCase("extreme")) {
			ret = AlertObject.SEVERITY_EXTREME;
		} else if(severity.equalsIgnoreCase("severe")) {
			ret = AlertObject.SEVERITY_SEVERE;
		} else if(severity.equalsIgnoreCase("moderate")) {
			ret = AlertObject.SEVERITY_MODERATE;
		} else if(severity.equalsIgnoreCase("minor")) {
			ret = AlertObject.SEVERITY_MINOR;
		} else if(severity.equalsIgnoreCase("all")) {
			ret = AlertObject.SEVERITY_ALL;
		}

		return ret;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEffective() {
		return effective;
	}

	public void setEffective(String effective) {
		this.effective = effective;
	}

	public String getExpires() {
		return expires;
	}

	public void setExpires(String expires) {
		this.expires = expires;
	}

	public String getInstruction() {
		return instruction;
	}

	public void setInstruction(String instruction) {
		this.instruction = instruction;
	}

	public void setCertainty(String certainty) {
		this.certainty = certainty;
	}

	/**
	 * Parsing happens at once, so every field read from the CAP is filled when the constructor
	 * returns.
	 */
	public AlertObject(String capUrl, String alertCapXml) {
		this.xmlReader = new XmlReaderLite(alertCapXml);
		this.capUrl = capUrl;
		populateValuesFromCap();
	}

	/**
	 * No XML reader here, so severity and urgency stay null until they are set. getSeverityInt and
	 * getUrgencyInt throw NullPointerException on a null value, so set those fields first.
	 */
	public AlertObject(long myAlertId) {
		this.alertId = myAlertId;
		this.xmlReader = null;
	}

	/**
	 * Fields other than description, instruction and polygon take whatever the reader returns,
	 * null included.
	 */
	private void populateValuesFromCap() {
		
		if(this.xmlReader != null) {
			this.headline = this.xmlReader.getValueForTag(TITLE_TAG);
			this.urgency = this.xmlReader.getValueForTag(URGENCY_TAG);
			this.severity = this.xmlReader.getValueForTag(SEVERITY_TAG);
			this.certainty = this.xmlReader.getValueForTag(CERTAINTY_TAG);
			this.event = this.xmlReader.getValueForTag(EVENT_TAG);
			String val = this.xmlReader.getValueForTag(DESCRIPTION_TAG);
			
			if(val != null) {
				this.description = val;
			}
			
			val = this.xmlReader.getValueForTag(INSTRUCTION_TAG);
			
			if(val != null) {
				this.instruction = val;
			}
			
			this.effective = this.xmlReader.getValueForTag(EFFECTIVE_TAG);
			this.expires = this.xmlReader.getValueForTag(EXPIRES_TAG);
			this.nwsId = this.xmlReader.getValueForTag(NWS_ID_TAG);
			
			val = this.xmlReader.getValueForTag(POLYGON_TAG);
			
			if(val != null) {
				this.polygon = val;
				// "lat,lon lat,lon ..." in degrees, kept as points in microdegrees; text that isn't
				// numbers leaves no points, and the alert is still kept
				this.polygonLatLon = new ArrayList<GeoPoint>();
				// Example: "29.5,-95.25 30.0,-95.0" gives points (29500000, -95250000) and
				// (30000000, -95000000). A pair that does not split into exactly two parts is
				// skipped, and the raw polygon text is kept even when the point list ends up null.
				try {
					for(String point : val.trim().split("\\s+")) {
						String[] latLon = point.split(",");
						if(latLon.length == 2)
							this.polygonLatLon.add(new GeoPoint((int) (Float.parseFloat(latLon[0]) * 1E6),
									(int) (Float.parseFloat(latLon[1]) * 1E6)));
					}
				} catch(NumberFormatException e) {
					this.polygonLatLon = null;
				}
			}
		}
	}

	public String getPolygon() {
		return this.polygon;
	}

	public void setPolygon(String polygon) {
		this.polygon = polygon;
	}

	/**
	 * True only with at least four parsed points. A missing or unparseable polygon gives false.
	 */
	public boolean hasPolygon() {
		if(this.polygonLatLon != null && this.polygonLatLon.size() > 3) {
			return true;
		}
		
		return false;
	}

	public List<GeoPoint> getPolygonLatLon() {
		return this.polygonLatLon;
	}

	public String getTitle() {
		return headline;
	}

	public void setTitle(String title) {
		this.headline = title;
	}

	public String getUrgency() {
		return urgency;
	}

	/**
	 * Case-insensitive. Unknown text, including the empty string written by setUrgencyInt, gives
	 * 3, which no URGENCY constant uses.
	 */
	public int getUrgencyInt() {
		return urgency.equalsIgnoreCase("immediate") ? URGENCY_IMMEDIATE :
			urgency.equalsIgnoreCase("expected") ? URGENCY_EXPECTED :
				urgency.equalsIgnoreCase("future") ? URGENCY_FUTURE :
				3;
	}

	/**
	 * Inverse of getUrgencyInt for the three known codes. Any other code stores "", which reads
	 * back as 3.
	 */
	public void setUrgencyInt(int inputUrgency) {
		if(inputUrgency == URGENCY_IMMEDIATE)
			urgency = "immediate";
		else if(inputUrgency == URGENCY_EXPECTED)
			urgency = "expected";
		else if(inputUrgency == URGENCY_FUTURE)
			urgency = "future";
		else
			urgency = "";
	}

	public void setUrgency(String urgency) {
		this.urgency = urgency;
	}

	public String getSeverity() {
		return severity;
	}

	/**
	 * Any text that is not one of the four named levels, "all" included, reads as SEVERITY_LOW.
	 * This differs from getValueForSeverity.
	 */
	public int getSeverityInt() {
		return severity.equalsIgnoreCase("extreme") ? SEVERITY_EXTREME :
			severity.equalsIgnoreCase("severe") ? SEVERITY_SEVERE :
				severity.equalsIgnoreCase("moderate") ? SEVERITY_MODERATE :
					severity.equalsIgnoreCase("minor") ? SEVERITY_MINOR :
						SEVERITY_LOW;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	/**
	 * Every unknown code becomes "low", so getSeverityInt then returns SEVERITY_LOW (4).
	 */
	public void setSeverityInt(int inputSeverity) {
		if(inputSeverity == SEVERITY_EXTREME)
			severity = "extreme";
		else if(inputSeverity == SEVERITY_SEVERE)
			severity = "severe";
		else if(inputSeverity == SEVERITY_MODERATE)
			severity = "moderate";
		else if(inputSeverity == SEVERITY_MINOR)
			severity = "minor";
		else
			severity = "low";
	}

	public String getCertainty() {
		return certainty;
	}
	
	/**
	 * The event goes in unescaped. In the description and instruction, newlines become line breaks
	 * and percent signs become character entities, e.g. "50% chance\nof hail" turns into "50&#37;
	 * chance<br>of hail".
	 */
	public String getHtmlFormattedAlert() {
		StringBuffer strBuf = new StringBuffer("<html><body>");
		
		strBuf.append("<h1>" + this.event + "</h1>");
		String altered = this.description.replace("\n", "<br>");
		altered = altered.replace("%", "&#37;");
		strBuf.append(altered);
		
		altered = this.instruction.replace("\n", "<br>");
		altered = altered.replace("%", "&#37;");
		strBuf.append("<br><b>Instruction:</b><br>");
		strBuf.append(altered);
		
		strBuf.append("</body></html>");
		
		return strBuf.toString();
	}

	public void setCapUrl(String capUrl) {
		this.capUrl = capUrl;
	}

	public String getCapUrl() {
		return capUrl;
	}

	public long getAlertId() {
		return alertId;
	}

	public void setAlertId(long alertId) {
		this.alertId = alertId;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public Boolean isDuplicate() {
		return isDuplicate;
	}

	public void setDuplicate(Boolean isDuplicate) {
		this.isDuplicate = isDuplicate;
	}
	
	public int getNotifLevel() {
		return this.notifLevel;
	}
	
	public void setNotifLevel(int notifLevel) {
		this.notifLevel = notifLevel;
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

	public void setCountyFips(String countyFips) {
		this.countyFips = countyFips;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getNwsId() {
		return nwsId;
	}

	public void setNwsId(String nwsId) {
		this.nwsId = nwsId;
	}
	
}
