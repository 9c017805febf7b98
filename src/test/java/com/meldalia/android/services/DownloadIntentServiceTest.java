/*
 * Runs the catalog download service under Robolectric against the local server at ZIPS. Each start
 * intent is built with download(), and the outcome is read from the CatalogDownloadPrefs
 * preference keyed by catalog code, where 100 marks a finished download and -1 an interrupted one.
 * Two tests write catalog.xml into the catalog folder themselves before starting the service, and
 * then check the files that structure names. The preference is read with a default of 0, so an
 * absent key can never pass for 100 or -1.
 */
package com.meldalia.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.meldalia.android.AppHost;
import com.meldalia.android.utils.FSUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/** The download service's steps, its resume point and its failure path. */
@RunWith(RobolectricTestRunner.class)
public class DownloadIntentServiceTest {

	private static final String ZIPS = "http://127.0.0.1:8391/s1/zip/";

	/**
	 * Builds the intent the service reads: the catalog code, the structure url, the saved progress
	 * to resume from, and a result receiver, which may be null.
	 */
	private static Intent download(String code, String url, int progress, ResultReceiver receiver) {
		Context app = AppHost.app();
		return new Intent(app, DownloadIntentService.class).putExtra("catalogCode", code).putExtra("catalogUrl", url)
				.putExtra("progress", progress).putExtra("result_receiver_in", receiver);
	}

	@Test
	public void aResumedDownloadRunsTheStepsItsSavedValueHasNotPassed() throws Exception {
		AppHost.server();
		AppHost host = new AppHost();
		// The structure of a 12-page catalog, saved before its download stopped after page 1
		// (page 1 of 12 gives 7, saved as 17).
		File catalog = new FSUtils(AppHost.app()).getCatalogPath("26");
		StringBuilder xml = new StringBuilder("<catalog><name>Long</name><pagesCount>12</pagesCount><urlskinzip>" + ZIPS
				+ "common/skin.zip</urlskinzip><urlxmldbzip>" + ZIPS + "catalogs/24/db.zip</urlxmldbzip>"
				+ "<indexes><pageindex/><detailindex/></indexes><pages>");
		for (int n = 1; n <= 12; n++) {
			// Every page names the same page zip, so each page folder should end up holding
			// page1.png.
			xml.append("<page id=\"" + n + "\" progressive=\"" + n + "\" number=\"" + n + "\"><urlpagezip>" + ZIPS
					+ "catalogs/24/pages/p1.zip</urlpagezip><image width=\"600\" height=\"800\">page1.png</image></page>");
		}
		FileWriter out = new FileWriter(new File(catalog, "catalog.xml"));
		out.write(xml.append("</pages></catalog>").toString());
		out.close();

		AppHost.app().startService(download("26", "http://127.0.0.1:8391/catalogs/26/catalog.xml", 17, null));
		host.step();
		assertEquals(100, AppHost.app().getSharedPreferences("CatalogDownloadPrefs", 0).getInt("26", 0));
		// Page 1 is already passed, so the check starts at page 2.
		for (int n = 2; n <= 12; n++) {
			assertTrue("page " + n, new File(catalog, "pages/page_" + n + "/page1.png").isFile());
		}
		// The structure names a skin zip and a database zip, but the saved value is past their
		// steps, so neither the skin folder nor meldalia.db may appear.
		assertFalse(new File(catalog, "skin").exists());
		assertFalse(new File(catalog, "meldalia.db").exists());
	}

	@Test
	public void aStructureThatCannotBeReadIsReportedAndLeavesTheDownloadInterrupted() {
		AppHost.server();
		AppHost host = new AppHost();
		final List<Integer> results = new ArrayList<Integer>();
		// The receiver posts to a main-looper handler, so its result is only recorded once that
		// looper has run, which host.step() is relied on for.
		ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				results.add(resultCode);
			}
		};
		AppHost.app().startService(download("99", "http://127.0.0.1:8391/catalogs/99/catalog.xml", 0, receiver));
		host.step();
		// -1 marks the download as interrupted, which can't be confused with a download that never
		// started, since that would read as the default 0.
		assertEquals(-1, AppHost.app().getSharedPreferences("CatalogDownloadPrefs", 0).getInt("99", 0));
		// Exactly one result reaches the receiver, and its code -1 matches the preference.
		assertEquals(1, results.size());
		assertEquals(-1, results.get(0).intValue());
		// No catalog.xml is kept for a structure that could not be read.
		assertFalse(new File(new FSUtils(AppHost.app()).getCatalogPath("99"), "catalog.xml").exists());
	}

	@Test
	public void aDownloadQueuedBehindOneThatStoppedEarlyLeavesThatOneInterrupted() {
		AppHost.server();
		new AppHost();
		// Android runs queued intents in one service and destroys it after the last one.
		IntentServiceController<DownloadIntentService> service = Robolectric.buildIntentService(DownloadIntentService.class,
				download("99", "http://127.0.0.1:8391/catalogs/99/catalog.xml", 0, null)).create().handleIntent();
		// The second intent is handed to the same service instance before destroy(), as a queued
		// intent would be: catalog 99 fails first, then catalog 24 finishes.
		service.get().onHandleIntent(download("24", "http://127.0.0.1:8391/catalogs/24/catalog.xml", 0, null));
		// Destroying the service after the successful download must leave catalog 99 at -1 rather
		// than overwriting it.
		service.destroy();
		assertEquals(-1, AppHost.app().getSharedPreferences("CatalogDownloadPrefs", 0).getInt("99", 0));
		assertEquals(100, AppHost.app().getSharedPreferences("CatalogDownloadPrefs", 0).getInt("24", 0));
	}

	@Test
	public void aStructureWithoutIndexesAndAZipWithoutFolderEntriesDownloadInFull() throws Exception {
		AppHost.server();
		AppHost host = new AppHost();
		File catalog = new FSUtils(AppHost.app()).getCatalogPath("27");
		FileWriter out = new FileWriter(new File(catalog, "catalog.xml"));
		// The structure has no indexes element, and the skin url carries a query selecting a zip
		// without folder entries; a nested file such as skin/ico/pin.png must still be extracted.
		out.write("<catalog><name>Plain</name><pagesCount>1</pagesCount><urlskinzip>" + ZIPS + "common/skin.zip?files</urlskinzip>"
				+ "<urlxmldbzip>" + ZIPS + "catalogs/24/db.zip</urlxmldbzip><pages><page id=\"1\" progressive=\"1\" number=\"1\">"
				+ "<urlpagezip>" + ZIPS + "catalogs/24/pages/p1.zip</urlpagezip><image width=\"600\" height=\"800\">page1.png</image>"
				+ "</page></pages></catalog>");
		out.close();

		AppHost.app().startService(download("27", "http://127.0.0.1:8391/catalogs/27/catalog.xml", 0, null));
		host.step();
		assertEquals(100, AppHost.app().getSharedPreferences("CatalogDownloadPrefs", 0).getInt("27", 0));
		assertTrue(new File(catalog, "pages/page_1/page1.png").isFile());
		assertTrue(new File(catalog, "skin/ico/pin.png").isFile());
	}

}
