package com.meldalia.android.parsing;

import java.io.FileInputStream;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Loads the statements for a catalog's full-text search table from an XML file.
 */
public class Parsing {

	/**
	 * Holds the insert statements of the last parsed file. Each parse replaces it, and it is empty
	 * before the first parse.
	 */
	private static Vector<String> insertQuery = new Vector<String>();

	public static void parsingVirtualTable(String path) throws Exception {

		SAXParserFactory spf = SAXParserFactory.newInstance();
		// SaxHandler matches the local name of each element, which a parser reports only with
		// namespace processing on.
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		// do not resolve external entities from the parsed file
		try {
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// feature not supported by this parser
		}
		SaxHandler dataHandler = new SaxHandler();
		xr.setContentHandler(dataHandler);

		// A parse error is printed and passed on to the caller, so no table is built from the
		// statements gathered before the error.
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			InputSource inputSource = new InputSource(in);
			xr.parse(inputSource);
		} catch (Exception e) {
			System.out.println("parsing error");
			e.printStackTrace();
			throw e;
		} finally {
			if (in != null) in.close();
		}

		// create table query
		dataHandler.getCreateQuery();

		// insert mass query
		insertQuery = dataHandler.getInsertQuery();
	}

	/**
	 * For idCatalog "12" this creates table search_12 with columns pid, did and text.
	 */
	public static String getCreateQuery(String idCatalog) {
		String table = "search_" + idCatalog;
		String primaryKey = "pid";
		String didKey = "did";
		String rowFTS = "text";

		return "CREATE VIRTUAL TABLE " + table + " USING FTS3(" + primaryKey + " INTEGER, " + didKey + " INTEGER, " + rowFTS + " TEXT)";
	}

	public static Vector<String> getInsertQuery() {
		return insertQuery;
	}
}
