/*
 * Tests downloading catalog 20 from its shelf row and resuming a download that stopped part way.
 * The first test follows the row's buttons and progress bar. It then checks the exact sequence of
 * saved progress values, the unpacked files, the catalog's own search database and the structure
 * parsed back by DownloadHelper. The second test stops the shelf after a download and rewrites the
 * saved progress to 55. It deletes what the later steps produce and some earlier output, then
 * starts again and checks that only the remaining steps run.
 */
package com.meldalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.view.View;

import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.services.DownloadHelper;
import com.meldalia.android.utils.FSUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Download a catalog from the shelf; an interrupted download resumes. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	@Test
	public void downloadButtonUnpacksTheCatalogWhileItsRowFollowsTheProgress() {
		final AppHost host = AppHost.startToShelf();
		// The list is read after the download ends, so it is obtained before the click to see
		// every progress value saved for catalog 20.
		List<Integer> saved = ShelfRows.savedProgress("20");
		View row = ShelfRows.row(host, "Spring Collection");
		row.findViewById(R.id.button1).performClick();
		// The click hides download and shows the progress bar at once, before any data arrives.
		assertEquals(View.GONE, row.findViewById(R.id.button1).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.progressBar1).getVisibility());

		assertTrue(host.runUntil(() -> ShelfRows.saved("20") == 100 && ShelfRows.shows(host, "Spring Collection", R.id.button2)));
		assertTrue(ShelfRows.shows(host, "Spring Collection", R.id.button3));
		assertFalse(ShelfRows.shows(host, "Spring Collection", R.id.progressBar1));
		// The first ten saved values, checked exactly, so any change in how steps are weighted
		// fails this assertion.
		assertEquals(Arrays.asList(1, 2, 4, 6, 8, 10, 32, 55, 77, 100), saved.subList(0, 10));
		assertTrue(ShelfRows.noDialogShows());

		File catalog = ShelfRows.folder("20");
		for (String file : new String[] { "catalog.xml", "resources/style.css", "skin/ico/pin.png", "templates/page.html",
				"pages/page_1/info.html", "pages/page_2/g3.png", "pages/page_3/clip.mp4", "pages/page_4/page4.png",
				"images/hd/page4.png", "images/hd/cover.jpg" }) {
			assertTrue(file, new File(catalog, file).isFile());
		}
		// These images are decoded, not just looked up, so each must be a readable bitmap.
		for (String file : new String[] { "images/th/page1.png", "images/ld/page3.png", "images/th/cover.jpg", "images/ld/cover.jpg" }) {
			assertNotNull(file, BitmapFactory.decodeFile(new File(catalog, file).getPath()));
		}
		// the database zip's queries ran into the catalog's own database
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(catalog, "meldalia.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// MATCH is a full-text query on the search table. "walnut" must hit exactly one row, with
		// pid 202.
		Cursor found = db.rawQuery("SELECT pid FROM search WHERE text_search MATCH ?", new String[] { "walnut" });
		assertTrue(found.moveToFirst());
		assertEquals(202, found.getInt(0));
		assertEquals(1, found.getCount());
		found.close();
		db.close();

		// the saved structure gives the pages with their placeholders and widgets, and the index
		Catalog parsed = DownloadHelper.getInstance(AppHost.app()).downloadCatalog("20", "http://127.0.0.1:8391/catalogs/20/catalog.xml", null);
		assertEquals(4, parsed.getPages().size());
		Page first = parsed.getPages().get(0);
		assertEquals("Welcome", first.getTitle());
		assertEquals(203, first.getPlaceholders().get(0).getLinkTo().intValue());
		assertEquals("info.html", first.getPlaceholders().get(1).getLink());
		assertEquals("wtext", first.getWidgets().get(0).getType());
		assertEquals(2, parsed.getPages().get(2).getWidgets().size());
		assertEquals(7, parsed.getWidgetsCategories().size());
	}

	@Test
	public void anInterruptedDownloadResumesFromItsSavedStepWhenTheShelfShowsItAgain() {
		AppHost host = AppHost.startToShelf();
		assertTrue(ShelfRows.download(host, "Spring Collection", "20"));
		// The process ends after page 2 of 4 was saved (page 2 gives 45, saved as 55), before pages 3 and 4.
		host.current().finish();
		host.step();
		AppHost.app().getSharedPreferences("CatalogDownloadPrefs", 0).edit().putInt("20", 55).commit();
		FSUtils fs = new FSUtils(AppHost.app());
		File catalog = ShelfRows.folder("20");
		// Pages 3 and 4 must come back after the restart. Page 1 and resources must stay absent,
		// which shows that steps at or below 55 are skipped.
		for (String done : new String[] { "pages/page_1", "pages/page_3", "pages/page_4", "resources" }) {
			fs.deleteRecursive(new File(catalog, done));
		}
		List<Integer> saved = ShelfRows.savedProgress("20");

		final AppHost again = new AppHost();
		again.launch();
		again.advance(3100);
		assertTrue(again.runUntil(() -> ShelfRows.saved("20") == 100 && ShelfRows.shows(again, "Spring Collection", R.id.button2)));
		// After the restart the saved values start above 55, at 77.
		assertEquals(Arrays.asList(77, 100), saved.subList(0, 2));
		assertTrue(new File(catalog, "pages/page_3/page3.png").isFile());
		assertTrue(new File(catalog, "pages/page_4/page4.png").isFile());
		// steps the saved value had passed are not run again
		assertFalse(new File(catalog, "pages/page_1").exists());
		assertFalse(new File(catalog, "resources").exists());
	}
}
