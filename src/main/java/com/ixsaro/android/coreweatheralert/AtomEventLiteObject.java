/*
 * Parses one Atom feed entry with the inherited XmlReaderLite: the title, summary and CAP urgency,
 * severity and certainty elements, plus the CAP address. The entry is marked invalid when any
 * field needed later is missing. Setters can change any field, the validity flag included, after
 * parsing.
 */
package com.ixsaro.android.coreweatheralert;

import com.ixsaro.java.utils.XmlReaderLite;

public class AtomEventLiteObject extends XmlReaderLite {
	private String title;
	private String summary;
	private String urgency;
	private String severity;
	private String certainty;
	private String capUrl;
	
	private final String TITLE_TAG = "title";
	private final String SUMMARY_TAG = "summary";
	private final String URGENCY_TAG = "cap:urgency";
	private final String SEVERITY_TAG = "cap:severity";
	private final String CERTAINTY_TAG = "cap:certainty";
	private final String CAP_LINK_TAG = "link";
	private final String CAP_HREF_ATTRIB_TAG = "href";
	private final String ID_TAG = "id";
	private boolean isValid = true;
	
	public AtomEventLiteObject(String eventStr) {
		super(eventStr);
		populateValues();
	}
	
	private void populateValues() {
		this.title = getValueForTag(TITLE_TAG);
		this.summary = getValueForTag(SUMMARY_TAG);
		this.urgency = getValueForTag(URGENCY_TAG);
		this.severity = getValueForTag(SEVERITY_TAG);
		this.certainty = getValueForTag(CERTAINTY_TAG);
		// The CAP address is read from the entry's id element.
		this.capUrl = getValueForTag(ID_TAG);
		
		// A missing title or certainty does not make the entry invalid. Only the CAP address,
		// urgency, severity and summary are required.
		if(this.capUrl == null ||
				this.urgency == null ||
				this.severity == null ||
				this.summary == null) {
			this.isValid = false;
		}
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getSummary() {
		return summary;
	}
	
	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getUrgency() {
		return urgency;
	}
	
	public void setUrgency(String urgency) {
		this.urgency = urgency;
	}

	public String getSeverity() {
		return severity;
	}
	
	public void setSeverity(String severity) {
		this.severity = severity;
	}
	
	public String getCertainty() {
		return certainty;
	}
	
	public void setCertainty(String certainty) {
		this.certainty = certainty;
	}

	public String getCapUrl() {
		return capUrl;
	}
	
	public void setCapUrl(String capUrl) {
		this.capUrl = capUrl;
	}
	
	/**
	 * Overrides the result of the parse-time check, in either direction.
	 */
	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}
	
	public boolean isValid() {
		return this.isValid;
	}
	
}
