/*
 * Tests ViewPagerActivity, the catalog reader, on catalog 20 set up by the ReaderBase helpers and
 * on catalog 24 downloaded through the shelf. In portrait every page has its own pager position.
 * In landscape the cover stands alone and later pages are paired into spreads, and positions are
 * mapped between the two when the device turns. Pictures are identified by the text picture()
 * returns for an ImageView, which holds the image path and, for reduced decodes, inSampleSize. The
 * static helpers read a page's ImageView, count rows of search_20, and count progress dialogs
 * showing the extracting_database message.
 */
package com.meldalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerView;
import com.meldalia.android.beans.Page;
import com.meldalia.android.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/** Reading a catalog from the shelf's browse button. */
@RunWith(RobolectricTestRunner.class)
public class ViewPagerActivityTest extends ReaderBase {

	@Test
	public void browseBuildsTheSearchTableThenShowsTheCoverPagesAndThumbnails() {
		AppHost host = new AppHost();
		downloaded(host);
		ViewPagerActivity a = browse(host);
		// the search table came from database.xml, behind the progress dialog
		assertEquals(10, searchRows());
		// Exactly one building dialog means the table was built once. Later opens must leave this
		// count at 1.
		assertEquals(1, buildingDialogs());
		// the skin zip was fetched again and unpacked into the catalog's files folder
		assertTrue(new File(catalogDir(), "files/ico/pin.png").exists());

		// the cover first, then the pages, each in full
		assertEquals(5, pager(a).getAdapter().getCount());
		assertTrue(picture(pageImage(a, 0)).contains("images/hd/cover.jpg"));
		assertTrue(picture(pageImage(a, 1)).contains("images/hd/page1.png"));

		// the thumbnail strip: cover and pages; a tap moves the pager there
		Gallery strip = (Gallery) a.findViewById(R.id.gallery1);
		assertEquals(5, strip.getAdapter().getCount());
		// The strip's cover uses the th image, while page items use ld images, as the next check
		// shows for position 3.
		assertTrue(picture((ImageView) strip.getAdapter().getView(0, null, strip)).contains("images/th/cover.jpg"));
		assertTrue(picture((ImageView) strip.getAdapter().getView(3, null, strip)).contains("images/ld/page3.png"));
		assertEquals("page3.png", ((Page) strip.getItemAtPosition(3)).getImagePath());
		// Clicking strip item 3 goes through the strip's item click listener, which must move the
		// pager to position 3.
		strip.performItemClick(null, 3, 3);
		assertEquals(3, pager(a).getCurrentItem());
		assertTrue(picture(pageImage(a, 3)).contains("images/hd/page3.png"));

		// the bars hide once the pages show; a tap on a page shows them, another hides them
		host.advance(1600);
		View bottom = a.findViewById(R.id.menu_bar_bottom);
		assertFalse(a.getSupportActionBar().isShowing());
		page(a, 3).getView().performClick();
		host.advance(300);
		assertTrue(a.getSupportActionBar().isShowing());
		assertEquals(View.VISIBLE, bottom.getVisibility());
		page(a, 3).getView().performClick();
		host.advance(300);
		assertFalse(a.getSupportActionBar().isShowing());
		assertEquals(View.GONE, bottom.getVisibility());

		// the home arrow closes the viewer
		a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		host.step();
		assertTrue(host.current() instanceof ShelfActivity);

		// a second open finds the search table and skips building it
		browse(host);
		// The count stays 1: the shown-dialog list still holds the first dialog, and no new
		// building dialog was added.
		assertEquals(1, buildingDialogs());

		// an error page instead of the skin zip is neither saved nor unpacked; the pages still show
		File skinZip = new File(catalogDir(), "data.zip");
		// The length is taken before the failing fetch, so an unchanged length shows the error
		// page did not overwrite data.zip.
		long skinSize = skinZip.length();
		host.current().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		host.step();
		AppHost.server().setStatus("/s1/zip/common/skin.zip", 500);
		browse(host);
		AppHost.server().setStatus("/s1/zip/common/skin.zip", 0);
		assertEquals(skinSize, skinZip.length());
		assertTrue(new File(catalogDir(), "files/ico/pin.png").exists());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsTheCoverAloneThenTwoPagesSideBySide() {
		AppHost host = new AppHost();
		ViewPagerActivity a = open(host);
		// Landscape gives the cover alone, then spreads of pages 1+2 and 3+4: 3 positions instead
		// of 5.
		assertEquals(3, pager(a).getAdapter().getCount());
		assertTrue(picture(pageImage(a, 0)).contains("images/hd/cover.jpg"));
		// The cover has no partner page, so its second ImageView stays GONE.
		assertEquals(View.GONE, page(a, 0).getView().findViewById(R.id.page_view_2).getVisibility());
		assertTrue(picture(pageImage(a, 1)).contains("images/hd/page1.png"));
		assertTrue(picture(pageImage(a, 1, R.id.page_view_2)).contains("images/hd/page2.png"));
		show(host, a, 2);
		assertTrue(picture(pageImage(a, 2)).contains("images/hd/page3.png"));
		assertTrue(picture(pageImage(a, 2, R.id.page_view_2)).contains("images/hd/page4.png"));
		// the right page's widgets start at the middle: page 2's gallery, page 4's text
		int half = a.getWindowManager().getDefaultDisplay().getWidth() / 2;
		// half is the display width divided by 2; for example, a width of 800 gives 400. The first
		// ViewPager of spread 1 must start at or past that margin.
		assertTrue(((RelativeLayout.LayoutParams) views(page(a, 1).getView(), ViewPager.class).get(0).getLayoutParams()).leftMargin >= half);
		List<WebView> texts = views(page(a, 2).getView(), WebView.class);
		assertTrue(((RelativeLayout.LayoutParams) texts.get(texts.size() - 1).getLayoutParams()).leftMargin >= half);
		// one thumbnail per spread, after the cover's
		Gallery strip = (Gallery) a.findViewById(R.id.gallery1);
		// One item per spread: cover, 1+2 and 3+4. Item 1 carries page1.png, the left page, and
		// item 2 shows page 3's ld image.
		assertEquals(3, strip.getAdapter().getCount());
		assertTrue(picture((ImageView) strip.getAdapter().getView(2, null, strip)).contains("images/ld/page3.png"));
		assertEquals("page1.png", ((Page) strip.getItemAtPosition(1)).getImagePath());
	}

	@Test
	public void turningTheDeviceKeepsThePageShown() {
		AppHost host = new AppHost();
		downloaded(host);
		Intent browse = new Intent(AppHost.app(), ViewPagerActivity.class).putExtra("catalogCode", "20");
		ActivityController<ViewPagerActivity> c = Robolectric.buildActivity(ViewPagerActivity.class, browse).setup();
		// setup takes the activity to resumed, and the wait covers the pager adapter being set
		// afterwards.
		assertTrue(host.runUntil(() -> pager(c.get()).getAdapter() != null));
		// portrait pages 2 and 3 are the right and left halves of spreads 1 and 2 (the cover is alone)
		pager(c.get()).setCurrentItem(2, false);
		// +land changes only the orientation, and configurationChange applies it to the same
		// controller's activity.
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange();
		// Portrait position 2 is page 2, the right half of spread 1, so landscape lands on 1, and
		// turning back keeps 1.
		assertEquals(1, pager(c.get()).getCurrentItem());
		RuntimeEnvironment.setQualifiers("+port");
		c.configurationChange();
		assertEquals(1, pager(c.get()).getCurrentItem());
		pager(c.get()).setCurrentItem(3, false);
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange();
		// Portrait position 3 is page 3, the left half of spread 2, so landscape lands on 2.
		assertEquals(2, pager(c.get()).getCurrentItem());
		// back in portrait a spread shows its left page
		RuntimeEnvironment.setQualifiers("+port");
		c.configurationChange();
		// Spread 2 holds pages 3 and 4. Turning back picks its left page, position 3, not 4.
		assertEquals(3, pager(c.get()).getCurrentItem());
		// only the page shown through the turn is decoded in full, its neighbours at 1/8 again
		c.visible();
		host.advance(100);
		// Position 4 neighbours the shown position 3, so its picture must carry inSampleSize=8
		// rather than a full decode.
		assertTrue(picture(pageImage(c.get(), 4)).contains("inSampleSize=8"));
		// recreated without a turn (the process was stopped), the page stays; the menu takes it
		c.recreate();
		assertEquals(3, pager(c.get()).getCurrentItem());
		// The mail dialog's photo_mail image must be page 3's hd image, which shows the menu uses
		// the kept position.
		c.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_mail));
		assertTrue(picture((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.photo_mail)).contains("images/hd/page3.png"));
	}

	@Test
	public void withoutACoverTurnsAndBookmarksKeepPagesTwoAndThreeTogether() {
		AppHost host = new AppHost();
		downloaded(host);
		// All three image sizes of the cover are deleted, so catalog 20 opens without a cover.
		for (String size : new String[] {"ld", "hd", "th"}) {
			new File(catalogDir(), "images/" + size + "/cover.jpg").delete();
		}
		Intent browse = new Intent(AppHost.app(), ViewPagerActivity.class).putExtra("catalogCode", "20");
		ActivityController<ViewPagerActivity> c = Robolectric.buildActivity(ViewPagerActivity.class, browse).setup();
		assertTrue(host.runUntil(() -> pager(c.get()).getAdapter() != null));
		// portrait page 1 is the right half of spread 0; it is bookmarked
		pager(c.get()).setCurrentItem(1, false);
		// The bookmark item at position 1 opens a dialog, and its positive button confirms the
		// bookmark.
		c.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_bookmark));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange();
		// Landscape position 0 is the spread that held portrait position 1.
		assertEquals(0, pager(c.get()).getCurrentItem());
		pager(c.get()).setCurrentItem(1, false);
		c.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_bookmark));
		ListView rows = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.favorite_list);
		// Tapping the first bookmark row must move the pager back to spread 0, although spread 1
		// was showing.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		assertEquals(0, pager(c.get()).getCurrentItem());
		// spread 1 turns into its left page, 2
		pager(c.get()).setCurrentItem(1, false);
		RuntimeEnvironment.setQualifiers("+port");
		c.configurationChange();
		assertEquals(2, pager(c.get()).getCurrentItem());
	}

	@Test
	public void aCatalogWithoutACoverStartsOnItsFirstPageAndMailsIt() {
		AppHost host = AppHost.startToShelf();
		assertTrue(ShelfRows.download(host, "Garden Living", "24"));
		// button2 is the row's browse button. Catalog 24's reader must then get its pager adapter.
		ShelfRows.row(host, "Garden Living").findViewById(R.id.button2).performClick();
		assertTrue(host.runUntil(() -> host.current() instanceof ViewPagerActivity && pager(host.current()).getAdapter() != null));
		host.current().onOptionsItemSelected(new RoboMenuItem(R.id.menu_mail));
		// The path holds code 24, so the mailed picture is catalog 24's first page in hd.
		assertTrue(picture((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.photo_mail)).contains("24/images/hd/page1.png"));
	}

	@Test
	public void theFullscreenYoutubePlayerBackFromTheBackgroundClosesWhenItLeavesFullscreen() {
		AppHost host = new AppHost();
		// Opens the reader at position 3 and takes the last YouTubePlayerView on that page.
		// Clicking its first TextView must start an activity, which is then built as
		// FullScreenYoutubeVideo from the next started intent.
		View page3 = show(host, open(host), 3).getView();
		List<YouTubePlayerView> players = views(page3, YouTubePlayerView.class);
		views(players.get(players.size() - 1), TextView.class).get(0).performClick();
		ActivityController<FullScreenYoutubeVideo> c = Robolectric.buildActivity(FullScreenYoutubeVideo.class,
				shadowOf(AppHost.app()).getNextStartedActivity()).setup();
		TextView player = views(c.get().findViewById(R.id.youtube_player_view), TextView.class).get(0);
		// the player's fullscreen button: out of fullscreen and back in
		player.performClick();
		player.performClick();
		// Two clicks leave fullscreen and enter it again. After a trip through the background with
		// saved state, one more click leaving fullscreen must finish the activity.
		c.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
		player.performClick();
		assertTrue(c.get().isFinishing());
	}

	static ImageView pageImage(ViewPagerActivity a, int position) {
		return pageImage(a, position, R.id.page_view);
	}

	static ImageView pageImage(ViewPagerActivity a, int position, int side) {
		return (ImageView) page(a, position).getView().findViewById(side);
	}

	static int searchRows() {
		// search_20 is the search table of catalog code 20. The cursor is closed before the count
		// is returned.
		Cursor c = DatabaseHelper.getInstance(AppHost.app()).getReadableDatabase().rawQuery("SELECT * FROM search_20", null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** How many search-database dialogs said they were building the table. */
	static int buildingDialogs() {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only ProgressDialogs whose message equals extracting_database are counted, so other
			// progress dialogs do not add to n.
			if (d instanceof ProgressDialog && shadowOf((ProgressDialog) d).getMessage().toString()
					.equals(AppHost.app().getString(R.string.extracting_database))) {
				n++;
			}
		}
		return n;
	}
}
