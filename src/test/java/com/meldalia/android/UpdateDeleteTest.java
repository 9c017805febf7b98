/*
 * Updates catalog 24 once it has a newer listed version, then deletes it, both from the shelf and
 * from the cover flow. A test raises the listed version on the server, and the After method resets
 * it. The row then offers update (button4) and the new label in place of browse (button2). An
 * update clears the old files and downloads again. updateWithTheDeletionHeld holds the AsyncTasks
 * started by the tap and runs them on another thread after the host step. The tests then check the
 * new pages and version are in place.
 */
package com.meldalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;

import com.meldalia.android.coverflow.CoverFlow;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.VersionControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Update a downloaded catalog that has a newer version, then delete it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateDeleteTest {

	@After
	public void publishedVersionsBack() {
		// Resetting the server keeps a listed version raised by one test out of the next test.
		AppHost.server().reset();
	}

	/** Taps update; the deletion of the old files is held back while the host runs what the tap started. */
	private static void updateWithTheDeletionHeld(AppHost host, View update) throws InterruptedException {
		List<Runnable> held = new ArrayList<Runnable>();
		// While this executor is set, every AsyncTask the tap submits is only collected in held,
		// not run.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		update.performClick();
		host.step();
		// Passing null after the step lets later AsyncTasks run in the usual way again.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The held tasks run off the main looper, and join waits for all of them to end before the
		// test continues.
		Thread deletion = new Thread(() -> held.forEach(Runnable::run));
		deletion.start();
		deletion.join();
	}

	@Test
	public void updateDownloadsTheNewVersionAgainAndDeleteRemovesTheCatalogAfterConfirming() throws Exception {
		final AppHost host = AppHost.startToShelf();
		assertTrue(ShelfRows.download(host, "Garden Living", "24"));
		final File catalog = ShelfRows.folder("24");
		File oldFile = new File(catalog, "old-version.txt");
		// Nothing from the server writes this file, so its absence after the update shows the old
		// folder was cleared.
		assertTrue(oldFile.createNewFile());

		// Listed version 5 makes the downloaded copy outdated. The refresh item reloads the list,
		// so the row swaps browse for update and the new label.
		AppHost.server().setListVersion("24", 5);
		host.current().onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		assertTrue(host.runUntil(() -> ShelfRows.shows(host, "Garden Living", R.id.button4)
				&& ShelfRows.shows(host, "Garden Living", R.id.new_label)));
		assertFalse(ShelfRows.shows(host, "Garden Living", R.id.button2));

		updateWithTheDeletionHeld(host, ShelfRows.row(host, "Garden Living").findViewById(R.id.button4));
		assertTrue(host.runUntil(() -> ShelfRows.saved("24") == 100 && ShelfRows.shows(host, "Garden Living", R.id.button2)));
		assertFalse(ShelfRows.shows(host, "Garden Living", R.id.new_label));
		assertFalse(ShelfRows.shows(host, "Garden Living", R.id.button4));
		assertFalse(oldFile.exists());
		assertTrue(new File(catalog, "pages/page_2/page2.png").isFile());
		// The version table row for code 24 must now read 5, the version listed on the server.
		Cursor version = new VersionControl().getVersionFromCatalog(DatabaseHelper.getInstance(AppHost.app()).getReadableDatabase(), "24");
		assertTrue(version.moveToFirst());
		assertEquals("5", version.getString(0));
		version.close();

		// the shelf has saved the catalog's thumbnail again
		assertTrue(host.runUntil(() -> new File(ShelfRows.thumbs("24"), "24_big.png").isFile()));
		View row = ShelfRows.row(host, "Garden Living");
		row.findViewById(R.id.button3).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.current().getString(R.string.sure_delete_catalog), shadowOf(confirm).getMessage().toString());
		// The negative button cancels, so catalog.xml must still be there afterwards.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.step();
		assertTrue(new File(catalog, "catalog.xml").isFile());

		row.findViewById(R.id.button3).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming removes both the catalog folder and its thumbnails. The saved progress then
		// reads 0, and the row offers download (button1) again.
		assertTrue(host.runUntil(() -> !catalog.exists() && !ShelfRows.thumbs("24").exists()));
		assertTrue(host.runUntil(ShelfRows::noDialogShows));
		assertEquals(0, ShelfRows.saved("24"));
		assertTrue(ShelfRows.shows(host, "Garden Living", R.id.button1));
		assertFalse(ShelfRows.shows(host, "Garden Living", R.id.button2));
		assertFalse(ShelfRows.shows(host, "Garden Living", R.id.button3));
	}

	@Test
	@Config(qualifiers = "mcc998")
	public void coverFlowUpdateDownloadsTheNewVersionAfterTheOldFilesAreDeleted() throws Exception {
		AppHost.server();
		final AppHost host = new AppHost();
		// Progress 100 and stored version 3 for code 24 are written before launch, so the app
		// starts with that catalog already downloaded.
		AppHost.app().getSharedPreferences("CatalogDownloadPrefs", 0).edit().putInt("24", 100).commit();
		new VersionControl().addCatalog(DatabaseHelper.getInstance(AppHost.app()).getWritableDatabase(), "24", 3);
		host.launch();
		host.advance(3100);
		// The flow must hold four items before setSelection picks the fourth one, which the
		// button4 tap below acts on.
		assertTrue(host.runUntil(() -> host.current() instanceof CoverFlowActivity
				&& ((CoverFlow) host.current().findViewById(R.id.coverflow)).getCount() == 4));
		final Activity flow = host.current();
		((CoverFlow) flow.findViewById(R.id.coverflow)).setSelection(3);
		host.step();
		// The activity's own button4 is tapped here, not a shelf row, and the deletion is held in
		// the same way.
		updateWithTheDeletionHeld(host, flow.findViewById(R.id.button4));
		assertTrue(host.runUntil(() -> ShelfRows.saved("24") == 100 && flow.findViewById(R.id.button2).getVisibility() == View.VISIBLE));
		assertTrue(new File(ShelfRows.folder("24"), "pages/page_2/page2.png").isFile());
	}
}
