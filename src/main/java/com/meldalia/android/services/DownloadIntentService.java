/*
 * Downloads one catalog per queued intent on the IntentService worker thread. DownloadHelper first
 * fetches and parses the index, then the database, the resource, skin and template archives, the
 * cover and each page. After each step a progress number is committed under the catalog code in
 * CatalogDownloadPrefs and broadcast with the MESSAGE_PROCESSED action. The intent's progress
 * extra lets a rerun skip every step whose threshold is below it. A run that leaves anything but
 * 100 stored gets -1, both at the end of onHandleIntent and in onDestroy.
 */
package com.meldalia.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.ResultReceiver;
import android.util.Log;

import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.utils.BitmapsCache;
import com.meldalia.android.utils.FSUtils;

/**
 * IntentService used as a service for downloading catalogs. The service sends
 * messages back by broadcast.
 */
public class DownloadIntentService extends IntentService {

	/**
	 * Overwritten by each handled intent, so onDestroy checks only the catalog of the last intent.
	 */
	public String catalogCode;
	public boolean completed = false;

	@Override
	protected void onHandleIntent(Intent intent) {

		// Stored progress scale: 1 start, 2 index parsed, 4 database, 6 resources and cover, 8
		// skin, 10 templates, 10 to 100 pages, 100 done, -1 interrupted.
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		Editor editor = settings.edit();

		catalogCode = intent.getStringExtra(PARAM_IN_CATALOG_CODE);
		String catalogUrl = intent.getStringExtra(PARAM_IN_CATALOG_URL);
		// Resume point, compared with <= against each step's stored value, so 0 or 1 runs every
		// step.
		int downloadProgress = intent.getIntExtra(PARAM_IN_PROGRESS, 0);
		ResultReceiver receiver = intent.getParcelableExtra(RESULT_RECEIVER_IN);

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.meldalia.intent.action.MESSAGE_PROCESSED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PARAM_OUT_CATALOG_CODE, catalogCode);

		FSUtils fsutils = new FSUtils(this);

		try {
			Log.d(TAG, "Downloading catalog:" + catalogUrl + " resuming from step " + downloadProgress);
			if ((catalogCode != null) && (catalogUrl != null)) {
				// False after an earlier run ran out of memory, because the OutOfMemoryError
				// handler stores it.
				boolean supportsHd=settings.getBoolean("SUPPORTS_HD", true);
				
				// Step 1: Start
				if (downloadProgress <= 1) {
					editor.putInt(catalogCode, 1);
					editor.commit();
					broadcastIntent.putExtra(PARAM_IN_PROGRESS, 2);
					sendBroadcast(broadcastIntent);
				}

				// Step 2: Download and Parse index.xml
				DownloadHelper downloadHelper = DownloadHelper.getInstance(this);
				downloadHelper.setSupportsHD(supportsHd);
				// This call is not gated by downloadProgress, so the index is fetched and parsed
				// on every run, resumed or not.
				Catalog catalog = downloadHelper.downloadCatalog(catalogCode, catalogUrl, receiver);

				// A null catalog skips all later steps and leaves 1, or an earlier run's value,
				// stored, which is then turned into -1.
				if (catalog != null) {
					if (downloadProgress <= 2) {
						editor.putInt(catalogCode, 2);
						editor.commit();
						broadcastIntent.putExtra(PARAM_IN_PROGRESS, 2);
						sendBroadcast(broadcastIntent);
					}

					// Step 3: Download Catalog DB
					if (downloadProgress <= 4) {
						Log.d(TAG, "Downloading DB:" + catalog.getUrlDb());
						// A missing database URL still records step 4 as done, and the archive
						// steps below do the same.
						if (catalog.getUrlDb() != null) {
							downloadHelper.downloadDB(catalog.getUrlDb(), catalog);
						}
						editor.putInt(catalogCode, 4);
						editor.commit();
						broadcastIntent.putExtra(PARAM_IN_PROGRESS, 4);
						sendBroadcast(broadcastIntent);
					}

					// Step 4: Download General Resources (css, js, xml, etc) and cover
					if (downloadProgress <= 6) {
						Log.d(TAG, "Downloading general resources:" + catalog.getUrlGeneralResourcesZip());
						if (catalog.getUrlGeneralResourcesZip() != null) {
							downloadHelper.downloadZip(catalog.getUrlGeneralResourcesZip(), fsutils.getCatalogResourcesPath(catalog));
						}

						if (catalog.getUrlCover() != null) {
							downloadHelper.downloadCoverPage(catalog, catalog.getUrlCover());
						}

						editor.putInt(catalogCode, 6);
						editor.commit();
						broadcastIntent.putExtra(PARAM_IN_PROGRESS, 6);
						sendBroadcast(broadcastIntent);
					}

					// Step 5: Download Catalog Skin Zip
					if (downloadProgress <= 8) {
						Log.d(TAG, "Downloading skin:" + catalog.getUrlSkin());
						if (catalog.getUrlSkin() != null) {
							downloadHelper.downloadZip(catalog.getUrlSkin(), fsutils.getCatalogSkinPath(catalog));
						}

						editor.putInt(catalogCode, 8);
						editor.commit();
						broadcastIntent.putExtra(PARAM_IN_PROGRESS, 8);
						sendBroadcast(broadcastIntent);
					}

					// Step 6: Download Catalog Templates Zip
					if (downloadProgress <= 10) {
						Log.d(TAG, "Downloading templates:" + catalog.getUrlTemplates());
						if (catalog.getUrlTemplates() != null) {
							downloadHelper.downloadZip(catalog.getUrlTemplates(), fsutils.getCatalogTemplatesPath(catalog));
						}

						editor.putInt(catalogCode, 10);
						editor.commit();
						broadcastIntent.putExtra(PARAM_IN_PROGRESS, 10);
						sendBroadcast(broadcastIntent);
					}

					// The loop divides by total only when a page exists, so an empty page list
					// goes straight to 100.
					int total = catalog.getPages().size();
					int count = 0;
					int landCount = 0;
					Page previousPage=null;
					for (Page thePage : catalog.getPages()) {
						count++;
						// Integer division maps the pages onto 0..90. With 45 pages, page 9 gives
						// 18, stored as 28 after the offset of 10 that follows the templates step.
						int progress = count * 90 / total;
						// On a resume from 28 with 45 pages, pages 1 to 8 (stored 12 to 26) are
						// skipped, and page 9, the last one recorded, is downloaded again.
						if (downloadProgress <= progress+10) {
							downloadHelper.downloadPage(catalog, thePage);
							if ((count-1)%2!=0 && previousPage!=null) {
								landCount++;
							}
							
							// Evict stale cached bitmaps of this page and of the double page
							String cacheKey=catalog.getCatalogId()+"-"+thePage.getPageId();
							BitmapsCache.getInstance(getApplicationContext()).removeBitmapFromMemCache(cacheKey);
							// previousPage is set only for pages handled in this run, so after a
							// resume the first page handled evicts no double-page key.
							if (previousPage!=null) {
								cacheKey=catalog.getCatalogId()+"-"+previousPage.getPageId()+"-"+thePage.getPageId();
								BitmapsCache.getInstance(getApplicationContext()).removeBitmapFromMemCache(cacheKey);
							}
							
							editor.putInt(catalogCode, progress+10);
							editor.commit();
							// The broadcast carries progress without the offset of 10 that the
							// stored value has.
							broadcastIntent.putExtra(PARAM_IN_PROGRESS, progress);
							sendBroadcast(broadcastIntent);
							previousPage=thePage;
						}
					}
					
					// Only 100 survives the end of this run. Any other value is turned into -1 there.
					editor.putInt(catalogCode, 100);
					editor.commit();
					broadcastIntent.putExtra(PARAM_IN_PROGRESS, 100);
					sendBroadcast(broadcastIntent);
					
					
				}
			}
		} catch (OutOfMemoryError oome) {
			// Probably the device doesn't support HD, we should notify the main
			// thread and quit...
			editor.putBoolean("SUPPORTS_HD", false);
			// Committed at once so the next intent reads false at its start and passes it to
			// DownloadHelper.
			editor.commit();
			
			Log.e(TAG, "Error downloading data (probably out of memory). Progress=" + downloadProgress, oome);
			System.gc();
			Runtime.getRuntime().gc();
			// -2 is broadcast only, never stored.
			broadcastIntent.putExtra(PARAM_IN_PROGRESS, -2);
			sendBroadcast(broadcastIntent);
		}
		// onDestroy runs once, after the last queued intent, so each intent's catalog that did not
		// reach 100 is marked interrupted here.
		if (settings.getInt(catalogCode, 0) != 100) {
			editor.putInt(catalogCode, -1);
			editor.commit();
		}
	}
	
	/**
	 * Runs once, after the last queued intent, including a run that stopped early or got a null
	 * catalog, so that run leaves -1.
	 */
	@Override 
	public void onDestroy() {
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		// Gives 0 when nothing is stored under the code, and 0 also counts as interrupted.
		int progress=settings.getInt(catalogCode, 0);
		if (progress!=100) {
			Editor editor = settings.edit();
			editor.putInt(catalogCode, -1);
			editor.commit();
		}
		
		super.onDestroy();
	}
	

	public static final String PREFS_NAME = "CatalogDownloadPrefs";
	public static final String RESULT_RECEIVER_IN = "result_receiver_in";
	public static final String COOKIE_PRESENCE = "cookie";
	public static final String PARAM_IN_CATALOG_CODE = "catalogCode";
	public static final String PARAM_IN_CATALOG_URL = "catalogUrl";
	public static final String PARAM_IN_PROGRESS = "progress";
	/**
	 * Same key strings as the inputs, so the broadcast's progress and catalog code use the extras
	 * that the intent reads.
	 */
	public static final String PARAM_OUT_MSG = "progress";
	public static final String PARAM_OUT_CATALOG_CODE = "catalogCode";

	private static final String TAG = "DownloadIntentService";

	public DownloadIntentService() {
		super("DownloadIntentService");
	}

}
