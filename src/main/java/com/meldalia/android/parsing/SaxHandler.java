package com.meldalia.android.parsing;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the text of "query" elements. The first one in the document is the create statement,
 * and every later one is an insert.
 */
public class SaxHandler extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================

	private String createQuery;
	private String tempInsert = null;
	private boolean inCreateQuery = false;
	/**
	 * Counts the query elements seen so far. Only zero versus non-zero matters.
	 */
	private int cont = 0;
	/**
	 * SAX may split one text node over several characters() calls. The first chunk starts a new
	 * insert and later chunks are appended to it, as they are to the create statement.
	 */
	private int tempCont = 0;
	private Vector<String> insertQuery = new Vector<String>();
	private boolean inValue = false;

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	/**
	 * Gets be called on opening tags like: <tag> Can provide attribute(s),
	 * when xml was like: <tag attribute="attributeValue">
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
		try {
			// create query
			if ("query".equals(localName) && cont == 0) {
				inCreateQuery = true;
				inValue = true;
				cont += 1;
			}
			// any later "query" element is an insert
			else if ("query".equals(localName)) {
				inCreateQuery = false;
				inValue = true;
				cont += 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Gets be called on closing tags like: </tag> */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// part of the insert query
		if ("query".equals(localName)) {
			inValue = false;
		}

		// at the end of all string in an insert query add this at the vector
		if (tempInsert != null) {
			insertQuery.add(tempInsert);
			tempInsert = null;
			tempCont = 0;
		}
	}

	/** Gets be called on the following structure: <tag>characters</tag> */
	@Override
	public void characters(char ch[], int start, int length) {
		// Only the range start to start+length of the buffer belongs to this call.
		String chars = new String(ch).substring(start, start + length);

		if (inValue) {
			// create query
			if (inCreateQuery) {
				createQuery = createQuery == null ? chars : createQuery + chars;
			}
			// insert query
			else {
				if (tempCont == 0) {
					tempInsert = chars;
				} else {
					tempInsert = tempInsert + chars;
				}
				tempCont += 1;
			}
		}
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public String getCreateQuery() {
		return createQuery;
	}

	public Vector<String> getInsertQuery() {
		return insertQuery;
	}
}
