/*
 * Finds tag text and attribute values by plain string search instead of parsing, and always uses
 * the first match.
 */
package com.ixsaro.java.utils;

public class XmlReaderLite {
	private String mXmlString;
	
	public XmlReaderLite(String xml) {
		mXmlString = xml;
	}
	
	public String getValueForTag(String tag) {

		int firstIndex = mXmlString.indexOf("<" + tag + ">");
		int lastIndex = mXmlString.indexOf("</" + tag + ">");
		if ((firstIndex >= 0) && (lastIndex > 0) && (lastIndex > firstIndex)) {
			// Adding tag.length() + 2 skips "<" and ">": for "<a>5</a>" and tag "a", firstIndex 0
			// and lastIndex 4 give substring(3, 4) = "5".
			return mXmlString.substring(firstIndex + tag.length() + 2, lastIndex);
		} else return null;
	}
	
	public String getAttribValueForTag(String tag, String attribTag) {
		int firstIndex = mXmlString.indexOf("<" + tag);
		if (firstIndex >= 0)
			firstIndex = mXmlString.indexOf(attribTag, firstIndex);
		// A missing tag or attribute gives null.
		if (firstIndex < 0)
			return null;
		firstIndex = mXmlString.indexOf('\"', firstIndex);
		// If no quote follows, indexOf gives -1 and this makes it 0, which the check below turns
		// into null.
		firstIndex += 1;
		int lastIndex = mXmlString.indexOf('\"', firstIndex);
		if ((firstIndex > 0) && (lastIndex > 0) && (lastIndex >= firstIndex)) {
			return mXmlString.substring(firstIndex, lastIndex);
		} else return null;
	}
}
