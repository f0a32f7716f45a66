/*
 * Splits an Atom feed string into entry bodies when the object is built, wraps each body in an
 * AtomEventLiteObject, and keeps only the ones that report themselves valid. An invalid entry sets
 * a flag and leaves a text summary. Callers then read the kept events by index through numEvents
 * and getEvent.
 */
package com.ixsaro.android.coreweatheralert;

import java.util.ArrayList;
import java.util.List;

public class AtomLiteObject {

	private final String ATOM_ENTRY_START_TAG = "<entry>";
	private final String ATOM_ENTRY_END_TAG = "</entry>";
	private String xmlString;
	private List<AtomEventLiteObject> events;
	private boolean hasInvalidAlerts;
	private String invalidEventSummary;

	public AtomLiteObject(String xmlStr) {
		events = null;
		xmlString = xmlStr;
		setHasInvalidAlerts(false);
		// parseEntries reads xmlString, so it must run after that field is set. Afterwards events
		// is a list, empty when no entry pairs are found.
		parseEntries();
	}

	public String getXmlString() {
		return xmlString;
	}

	public void setXmlString(String xmlString) {
		this.xmlString = xmlString;
	}

	private void parseEntries() {
		int searchFrom = 0;
		int start = xmlString.indexOf(ATOM_ENTRY_START_TAG, searchFrom);
		int end = xmlString.indexOf(ATOM_ENTRY_END_TAG, searchFrom);

		AtomEventLiteObject newEvent;
		events = new ArrayList<AtomEventLiteObject>();

		// the substring skips the opening tag but keeps the closing tag
		while(start > 0 && end > 0 && end > start) {

			newEvent = new AtomEventLiteObject(xmlString.substring(start + ATOM_ENTRY_START_TAG.length(), end + ATOM_ENTRY_END_TAG.length()));

			if(newEvent.isValid())
				events.add(newEvent);
			else {
				setHasInvalidAlerts(true);
				// Each invalid entry overwrites this string, so it describes only the last invalid
				// entry found.
				invalidEventSummary = "Cap: " + newEvent.getCapUrl() + " Urgency: " + newEvent.getUrgency() + "  Severity: " + newEvent.getSeverity() + "  Summary: " + newEvent.getSummary();
			}

			// Both searches resume one character past the current end tag, so the next pair must
			// begin after it.
			searchFrom = end + 1;
			start = xmlString.indexOf(ATOM_ENTRY_START_TAG, searchFrom);
			end = xmlString.indexOf(ATOM_ENTRY_END_TAG, searchFrom);
		}
	}


	/**
	 * @return the invalidEventSummary
	 */
	public String getInvalidEventSummary() {
		return invalidEventSummary;
	}

	/**
	 * @param invalidEventSummary the invalidEventSummary to set
	 */
	public void setInvalidEventSummary(String invalidEventSummary) {
		this.invalidEventSummary = invalidEventSummary;
	}

	public int numEvents() {
		return events.size();
	}

	public AtomEventLiteObject getEvent(int index) {
		return events.get(index);
	}

	public void setHasInvalidAlerts(boolean hasInvalidAlerts) {
		this.hasInvalidAlerts = hasInvalidAlerts;
	}

	public boolean isHasInvalidAlerts() {
		return hasInvalidAlerts;
	}

}
