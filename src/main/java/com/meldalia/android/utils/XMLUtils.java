/*
 * Turns a catalog code into its stored catalog.xml file and returns what DownloadHelper's parser
 * makes of that file's file: URI.
 */
package com.meldalia.android.utils;

import com.meldalia.android.beans.Catalog;
import com.meldalia.android.services.DownloadHelper;

import java.io.File;

/**
 * Reads a downloaded catalog for the viewer.
 */
public class XMLUtils {

	/**
	 * Reads the catalog structure stored as catalog.xml in the catalog's folder. The parsing is
	 * DownloadHelper.downloadCatalog's, which reads the stored file when it exists; so nothing is
	 * downloaded here.
	 *
	 * @return the catalog with its pages, placeholders and widgets, or null when the catalog is
	 *         not downloaded or its file cannot be read
	 */
	public Catalog loadXMLforCatalogPlaseholder(FSUtils fsutils, String catalogCode) {
		File catalogXML = new File(fsutils.getCatalogPath(catalogCode), "catalog.xml");
		// The existence test comes first so that a catalog without a stored file returns null and
		// never reaches the parser.
		if (!catalogXML.exists()) {
			return null;
		}
		// The stored file's address stands in for the structure url, which is not used when
		// the file exists.
		return DownloadHelper.getInstance(fsutils.getContext())
				.downloadCatalog(catalogCode, catalogXML.toURI().toString(), null);
	}
}
