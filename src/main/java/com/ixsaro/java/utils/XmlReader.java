/*
 * Wraps an XML document for repeated lookups. The string constructor parses it into a DOM,
 * createPrimaryElementsByName picks the elements to read from, and the getters return, for each of
 * those elements in order, the text or an attribute of its first descendant with a given tag. The
 * Node constructor instead starts with that single node as the only primary element and no
 * document.
 */
package com.ixsaro.java.utils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlReader {
	protected Document mDoc;
	protected boolean validDocument = false;
	protected String mOriginalXml;
	protected List<Node> mPrimaryElements;

	public XmlReader(String xmlString) {
		mOriginalXml = xmlString;
		mPrimaryElements = new ArrayList<Node>();
		createDocument(xmlString);
		// createDocument leaves mDoc null on any parse error, so validDocument stays false for
		// malformed input.
		if (mDoc != null) validDocument = true;
	}
	
	public XmlReader(Node node) {
		mPrimaryElements = new ArrayList<Node>();
		mPrimaryElements.add(node);
	}
	
	protected int numPrimaryElements() {
		return (mPrimaryElements != null? mPrimaryElements.size():0);
	}

	private void createDocument(String xml) {
		mDoc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Keep external entities from being resolved; not every parser supports these features
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ignored) {
		}
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			mDoc = db.parse(is);
		} catch (Exception e) {
			mDoc = null;
		}	
	}

	/**
	 * Matches are appended to the list, so calling this twice repeats entries; with no document
	 * the list becomes null, which numPrimaryElements reports as zero.
	 */
	public void createPrimaryElementsByName(String name) {
		if (mDoc != null) {
			NodeList tempNodes = mDoc.getElementsByTagName(name);
			for (int nodeIndex = 0; nodeIndex < tempNodes.getLength(); nodeIndex++) {
				if (tempNodes.item(nodeIndex).getNodeType() == Node.ELEMENT_NODE) {
					mPrimaryElements.add(tempNodes.item(nodeIndex));
				}
			}
		} else mPrimaryElements = null;
	}
	
	/**
	 * Reads the first child node of the first matching descendant, so for <temp>20</temp> it
	 * yields "20"; each primary element must contain the tag with a child, or the call fails with
	 * a NullPointerException.
	 */
	public List<String> getValuesForTag(String tag) {
		ArrayList<String> listToReturn = new ArrayList<String>();
		for (Node node : mPrimaryElements) {
			Element el = (Element)node;
			NodeList elemList = el.getElementsByTagName(tag);
			Element tagEl = (Element)elemList.item(0);
			NodeList tagNl = tagEl.getChildNodes();
			Node tagNode = tagNl.item(0);
			listToReturn.add(tagNode.getNodeValue());
		}
		return listToReturn;
	}
	
	public List<String> getAttribValuesForTag(String tag, String attribTag) {
		ArrayList<String> listToReturn = new ArrayList<String>();
		for (Node node : mPrimaryElements) {
			Element el = (Element)node;
			Element tagEl = (Element)el.getElementsByTagName(tag).item(0);
			// getAttributeNode returns null when the attribute is absent, so every matched element
			// needs that attribute.
			Node attribNode = tagEl.getAttributeNode(attribTag);
			listToReturn.add(attribNode.getNodeValue());
		}
		return listToReturn;
	}
}
