/*
 * Robolectric tests of the shelf and cover-flow screens, run against the local test server that
 * AppHost controls. Each test starts the app through AppHost, either with startToShelf or with
 * launch plus a 3100 ms advance, and then reads the grid adapter, the row views, the action bar
 * and the options menu to check which catalogs, buttons, thumbnails and menu items show. Saved
 * state is written before a start so that the next start treats rows as downloaded or outdated.
 * That state is download progress in the CatalogDownloadPrefs preferences and stored versions
 * written through VersionControl. setUp resets the server before every test so one test's server
 * records do not carry into the next.
 */
package com.meldalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.meldalia.android.beans.CatalogPlaceholder;
import com.meldalia.android.beans.Category;
import com.meldalia.android.coverflow.AbstractCoverFlowImageAdapter;
import com.meldalia.android.coverflow.CoverFlow;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.VersionControl;
import com.meldalia.android.utils.FSUtils;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogListTest {

	/**
	 * The four catalog names in the order the unfiltered shelf lists them; assertEquals compares
	 * lists, so the order matters as much as the names.
	 */
	private static final List<String> VISIBLE = Arrays.asList("Spring Collection", "Private Showroom",
			"Partner Price List", "Garden Living");

	@Before
	public void setUp() {
		AppHost.server().reset();
	}

	private static ShelfActivity shelf(AppHost host) {
		return host.current(ShelfActivity.class);
	}

	/** The action bar's category list as shown (its spinner's adapter). */
	private static SpinnerAdapter categories(View view) {
		// Depth-first search of the view tree that returns the adapter of the first Spinner it
		// meets. It starts from the decor view because the action bar's list navigation is not
		// inside the activity's content. It returns null if no spinner exists.
		if (view instanceof Spinner) {
			return ((Spinner) view).getAdapter();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				SpinnerAdapter found = categories(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static GridView grid(Activity activity) {
		return (GridView) activity.findViewById(R.id.listCatalog);
	}

	/**
	 * Works for both the category spinner and the catalog grid. Category items give getName and
	 * everything else is cast to CatalogPlaceholder, so any other item type throws
	 * ClassCastException.
	 */
	private static List<String> names(android.widget.Adapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			names.add(item instanceof Category ? ((Category) item).getName() : ((CatalogPlaceholder) item).getCatalogName());
		}
		return names;
	}

	/** The ids among lock, new label, download, browse, delete and update that are visible. */
	private static List<Integer> shown(View view) {
		List<Integer> shown = new ArrayList<Integer>();
		// The array order fixes the order of the returned list, so expected lists must follow it:
		// lock, new label, then button1 to button4.
		for (int id : new int[] { R.id.lock, R.id.new_label, R.id.button1, R.id.button2, R.id.button3, R.id.button4 }) {
			View v = view.findViewById(id);
			// An id with no view in this row is simply left out rather than failing.
			if (v != null && v.getVisibility() == View.VISIBLE) {
				shown.add(id);
			}
		}
		return shown;
	}

	private static Bitmap image(ImageView view) {
		// Assumes the view holds a BitmapDrawable; a null or other drawable throws instead of
		// returning null.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static File thumb(String id) {
		// For id "20" this resolves to 20/20_big.png under the thumbs path, the file the shelf
		// writes after fetching that catalog's big thumbnail.
		return new File(new FSUtils(AppHost.app()).getThumbsPath(), id + "/" + id + "_big.png");
	}

	private static boolean menuItemShown(Activity activity, int id) {
		// findItem must find the id, otherwise isVisible throws NullPointerException; the check is
		// visibility, not presence.
		return shadowOf(activity).getOptionsMenu().findItem(id).isVisible();
	}


	private static void storeVersion(String catalogId, int version) {
		new VersionControl().addCatalog(DatabaseHelper.getInstance(AppHost.app()).getWritableDatabase(), catalogId, version);
	}

	private static void storeProgress(String catalogId, int progress) {
		// commit writes synchronously, so the value is on disk before the next start reads it. A
		// value of 100 is what these tests treat as a finished download.
		AppHost.app().getSharedPreferences("CatalogDownloadPrefs", 0).edit().putInt(catalogId, progress).commit();
	}

	@Test
	public void shelfShowsTheVisibleCatalogsWithThumbnailLockAndDownload() {
		AppHost host = AppHost.startToShelf();
		assertEquals(VISIBLE, names(grid(host.current()).getAdapter()));
		assertEquals(Arrays.asList(R.id.button1), shown(ShelfRows.row(host, "Spring Collection")));
		assertEquals(Arrays.asList(R.id.lock, R.id.button1), shown(ShelfRows.row(host, "Private Showroom")));
		assertEquals(Arrays.asList(R.id.lock, R.id.button1), shown(ShelfRows.row(host, "Partner Price List")));
		assertEquals(Arrays.asList(R.id.button1), shown(ShelfRows.row(host, "Garden Living")));
		// runUntil returns false if the condition never holds, so this fails when any of the four
		// thumbnails is never written.
		assertTrue(host.runUntil(() -> thumb("20").isFile() && thumb("22").isFile() && thumb("23").isFile() && thumb("24").isFile()));
		Bitmap cover = image((ImageView) ShelfRows.row(host, "Spring Collection").findViewById(R.id.webImageView1));
		// A bitmap created from the placeholder resource would mean the fetched thumbnail never
		// replaced it.
		assertNotEquals(R.drawable.placeholder_cover, shadowOf(cover).getCreatedFromResId());
	}

	@Test
	public void rowsFollowTheSavedStateAndThumbnailsComeFromTheThumbsFolderNextTime() {
		// This first start only fetches thumbnail 20, so that the second start can load the cover
		// from disk.
		assertTrue(AppHost.startToShelf().runUntil(() -> thumb("20").isFile()));
		storeProgress("20", 100);
		storeProgress("24", 100);
		// updateCatalog changes stored versions: catalog 24 gets 3 and catalog 22 gets 1. Catalog
		// 23 gets no entry and so still shows download.
		new VersionControl().updateCatalog(DatabaseHelper.getInstance(AppHost.app()).getWritableDatabase(), "24", 3);
		new VersionControl().updateCatalog(DatabaseHelper.getInstance(AppHost.app()).getWritableDatabase(), "22", 1);

		AppHost host = AppHost.startToShelf();
		// downloaded: browse and delete; a higher version in the list: update with the "new" label
		assertEquals(Arrays.asList(R.id.button2, R.id.button3), shown(ShelfRows.row(host, "Spring Collection")));
		assertEquals(Arrays.asList(R.id.new_label, R.id.button4), shown(ShelfRows.row(host, "Garden Living")));
		assertEquals(Arrays.asList(R.id.lock, R.id.new_label, R.id.button4), shown(ShelfRows.row(host, "Private Showroom")));
		assertEquals(Arrays.asList(R.id.lock, R.id.button1), shown(ShelfRows.row(host, "Partner Price List")));
		Bitmap cover = image((ImageView) ShelfRows.row(host, "Spring Collection").findViewById(R.id.webImageView1));
		// On the second start the cover is decoded from the file saved by the first start, so the
		// bitmap's source path is that file.
		assertEquals(thumb("20").getAbsolutePath(), shadowOf(cover).getCreatedFromPath());
	}

	@Test
	@Config(qualifiers = "mcc998")
	public void coverFlowShowsCoversAndTheSelectedCatalogsNameLockAndButtons() {
		final AppHost host = new AppHost();
		storeProgress("20", 100);
		storeVersion("24", 3);
		// MeldaliaActivity opens it when menu_style is "coverflow"
		host.launch();
		// Every start in these tests advances the clock 3100 ms before waiting for the screen
		// after MainActivity.
		host.advance(3100);
		assertTrue(host.runUntil(() -> host.current() instanceof CoverFlowActivity));
		final Activity flow = host.current();
		final CoverFlow covers = (CoverFlow) flow.findViewById(R.id.coverflow);
		// Waits both for drawn children and for all four catalogs in the adapter, since covers are
		// laid out after the list arrives.
		assertTrue(host.runUntil(() -> covers.getChildCount() > 0 && covers.getAdapter().getCount() == 4));
		assertTrue(host.runUntil(() -> thumb("20").isFile()
				&& shadowOf(image((ImageView) covers.getSelectedView())).getCreatedFromResId() != R.drawable.placeholder_cover));
		float density = flow.getResources().getDisplayMetrics().density;
		// The selected cover must exceed 100 dp on both sides. Density converts dp to pixels, so
		// at density 2.0 the limit is 200 px.
		assertTrue(covers.getSelectedView().getWidth() > 100 * density && covers.getSelectedView().getHeight() > 100 * density);

		TextView name = (TextView) flow.findViewById(R.id.textView1);
		View screen = flow.findViewById(R.id.main_root);
		assertEquals("Spring Collection", name.getText().toString());
		// Index 0 of getCompoundDrawables is the left drawable; here only a locked catalog gets
		// one.
		assertNull(name.getCompoundDrawables()[0]);
		assertEquals(Arrays.asList(R.id.button2, R.id.button3), shown(screen));

		covers.setSelection(1);
		// step lets the selection listener run, which updates the name, the lock and the buttons
		// below the flow.
		host.step();
		assertEquals("Private Showroom", name.getText().toString());
		assertNotNull(name.getCompoundDrawables()[0]);
		assertEquals(Arrays.asList(R.id.button1), shown(screen));

		covers.setSelection(3);
		host.step();
		assertEquals("Garden Living", name.getText().toString());
		assertNull(name.getCompoundDrawables()[0]);
		assertEquals(Arrays.asList(R.id.button4), shown(screen));

		// the category list filters the flow too
		((ActionBarActivity) flow).getSupportActionBar().setSelectedNavigationItem(2);
		host.step();
		List<String> filtered = new ArrayList<String>();
		for (CatalogPlaceholder catalog : ((AbstractCoverFlowImageAdapter) covers.getAdapter()).getCatalogs()) {
			filtered.add(catalog.getCatalogName());
		}
		assertEquals(Arrays.asList("Spring Collection", "Garden Living"), filtered);
		assertEquals(2, covers.getCount());
	}

	@Test
	public void aShelfLeftWhileItsListLoadsShowsTheListWhenItComesBack() {
		AppHost.server();
		AppHost host = new AppHost();
		List<Runnable> held = new ArrayList<Runnable>();
		// Every AsyncTask runnable is collected in held instead of run, so the list cannot finish
		// loading while the shelf is in the foreground.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		host.launch();
		host.advance(3100);
		ShelfActivity shelf = shelf(host);
		// the user leaves the app while the list loads and comes back once it could have loaded
		Instrumentation android = InstrumentationRegistry.getInstrumentation();
		// Pause, save state and stop in the order Android uses when the user leaves the app.
		android.callActivityOnPause(shelf);
		android.callActivityOnSaveInstanceState(shelf, new Bundle());
		android.callActivityOnStop(shelf);
		// The default executor is restored before the held tasks run; otherwise they would be
		// captured again.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The list load now runs while the activity is stopped, so its result arrives before the
		// restart below.
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		android.callActivityOnRestart(shelf);
		android.callActivityOnStart(shelf);
		android.callActivityOnResume(shelf);
		// Besides rows in the grid, no dialog may be left showing.
		assertTrue(host.runUntil(() -> grid(shelf).getChildCount() > 0 && ShelfRows.noDialogShows()));
		assertEquals(VISIBLE, names(grid(shelf).getAdapter()));
	}

	@Test
	public void categoriesListAllFirstThenByNameFilterTheShelfAndSurviveRecreation() {
		AppHost host = AppHost.startToShelf();
		ActionBar bar = shelf(host).getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
		// "All catalogs" comes first, then the categories ordered by name.
		assertEquals(Arrays.asList("All catalogs", "Furniture", "Garden"), names(categories(host.current().getWindow().getDecorView())));
		bar.setSelectedNavigationItem(1);
		host.step();
		assertEquals(Arrays.asList("Spring Collection", "Private Showroom", "Partner Price List"), names(grid(host.current()).getAdapter()));
		bar.setSelectedNavigationItem(2);
		host.step();
		assertEquals(Arrays.asList("Spring Collection", "Garden Living"), names(grid(host.current()).getAdapter()));

		final Activity before = host.current();
		// recreate builds a new activity instance; the wait checks both that the instance changed
		// and that its grid has rows.
		before.recreate();
		assertTrue(host.runUntil(() -> host.current() != before && grid(host.current()).getChildCount() > 0));
		host.step();
		// The selected category survives recreation, and the grid stays filtered by it.
		assertEquals(2, shelf(host).getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(Arrays.asList("Spring Collection", "Garden Living"), names(grid(host.current()).getAdapter()));
	}

	@Test
	public void offlineTheListStoredByTheLastOnlineStartIsShown() {
		AppHost first = AppHost.startToShelf();
		// An online start stores the list as catalog.xml in the files directory.
		assertTrue(new File(AppHost.app().getFilesDir(), "catalog.xml").isFile());
		// finish and step end the first activity before the second, offline start.
		first.current().finish();
		first.step();
		AppHost.online(false);
		assertEquals(VISIBLE, names(grid(AppHost.startToShelf().current()).getAdapter()));
	}

	@Test
	public void offlineWithNothingStoredTheStartShowsTheNetworkAlert() {
		AppHost.online(false);
		AppHost host = new AppHost();
		host.launch();
		host.advance(3100);
		// With no stored list the app never leaves MainActivity; it shows the network error alert
		// instead.
		assertTrue(host.current() instanceof MainActivity);
		assertEquals(AppHost.app().getString(R.string.alert_network_error_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void aboutUsShowsThePageUnpackedFromTheListsZip() {
		ShelfActivity shelf = shelf(AppHost.startToShelf());
		// Starting online unpacks aboutus.html into the files directory, and that is what makes
		// the about item visible.
		assertTrue(new File(AppHost.app().getFilesDir(), "aboutus.html").isFile());
		assertTrue(menuItemShown(shelf, R.id.menu_about));
		shadowOf(shelf).clickMenuItem(R.id.menu_about);
		// The about dialog's view is a WebView filled through loadDataWithBaseURL, which the
		// shadow records.
		WebView page = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Meldalia publishes seasonal catalogs"));
	}

	@Test
	public void aListWithUsersShowsTheLoginButton() {
		assertTrue(menuItemShown(AppHost.startToShelf().current(), R.id.menu_login));
	}

	@Test
	public void refreshReloadsTheListFromTheServer() throws Exception {
		// a stored list without users or about-us page, shown offline
		FileWriter list = new FileWriter(new File(AppHost.app().getFilesDir(), "catalog.xml"));
		// A stored list with one catalog, id 21 in category 2, and no users or about page.
		list.write("<catalogs><catalog id=\"21\" categories=\"2\"><name>Winter Collection</name><version>1</version>"
				+ "<thumbbigurl>http://127.0.0.1:8391/thumbs/20_big.png</thumbbigurl>"
				+ "<xmlstructureurl>http://127.0.0.1:8391/catalogs/20/catalog.xml</xmlstructureurl></catalog></catalogs>");
		list.close();
		AppHost.app().getSharedPreferences(BaseActivity.PREF_FILE, 0).edit().putBoolean("storage", true).commit();
		AppHost.online(false);
		AppHost host = AppHost.startToShelf();
		final ShelfActivity shelf = shelf(host);
		assertEquals(Arrays.asList("Winter Collection"), names(grid(shelf).getAdapter()));
		assertFalse(menuItemShown(shelf, R.id.menu_login));
		assertFalse(menuItemShown(shelf, R.id.menu_about));

		AppHost.online(true);
		// Refresh back online replaces the stored one-catalog list with the server's four. The
		// login and about items appear because the new list brings them.
		shadowOf(shelf).clickMenuItem(R.id.menu_refresh);
		assertTrue(host.runUntil(() -> names(grid(shelf).getAdapter()).equals(VISIBLE)));
		assertTrue(menuItemShown(shelf, R.id.menu_login));
		assertTrue(menuItemShown(shelf, R.id.menu_about));
	}
}
