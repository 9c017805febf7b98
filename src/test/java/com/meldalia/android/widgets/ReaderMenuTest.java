/*
 * Drives the reader's options menu on catalog 20 through ViewPagerActivity: bookmarks, notes,
 * search, mail and the index dialog, in portrait and in landscape. menu() selects an item and
 * returns the latest dialog, and click() presses a dialog button and then idles the main looper so
 * the button's handlers finish. text() and thumb() read a row's title and image, while index() and
 * window() reach the views of the IndexDialog fragment. Opening the reader, moving to a page and
 * reading the pager come from ReaderBase. Results are checked on screen, in the DatabaseHelper
 * tables and in the server's statistics requests.
 */
package com.meldalia.android.widgets;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.meldalia.android.AppHost;
import com.meldalia.android.GenericDialogActivity;
import com.meldalia.android.R;
import com.meldalia.android.ReaderBase;
import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.NoteDb;
import com.meldalia.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The viewer's menu on catalog 20. */
@RunWith(RobolectricTestRunner.class)
public class ReaderMenuTest extends ReaderBase {

	@Test
	public void bookmarksAddThePageOnceListItGoThereAndDelete() {
		final AppHost host = new AppHost();
		final StandInServer server = AppHost.server();
		ViewPagerActivity a = open(host);
		show(host, a, 2);
		// Pressing the dialog's positive button on page 2 adds the bookmark and sends a statistic
		// naming the catalog, the action and the page.
		click(menu(host, a, R.id.menu_bookmark), BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.favorite_added), ShadowToast.getTextOfLatestToast());
		// Spaces in the label arrive as + and slashes as %2F; the trailing & proves the label ends
		// at Page 2 rather than, say, Page 20.
		assertTrue(host.runUntil(() -> server.getStatsRequests().toString().contains("url=Spring+Collection%2Fadd+favourite%2FPage+2&")));
		// A second add on the same page is refused with a different toast, so a page is bookmarked
		// only once.
		click(menu(host, a, R.id.menu_bookmark), BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.already_favorite), ShadowToast.getTextOfLatestToast());

		// the list shows the page with its thumbnail; a tap goes there
		show(host, a, 4);
		// Opened away from page 2, the bookmark dialog holds the list of saved pages.
		AlertDialog list = menu(host, a, R.id.menu_bookmark);
		ListView rows = (ListView) list.findViewById(R.id.favorite_list);
		View row = rows.getChildAt(0);
		assertEquals(1, rows.getCount());
		assertEquals("Page 2", text(row, R.id.favorite_title_page));
		assertTrue(thumb(row, R.id.favorite_thumb_page).contains("images/th/page2.png"));
		// A tap on the only row moves the pager to the bookmarked page 2.
		rows.performItemClick(row, 0, 0);
		assertEquals(2, pager(a).getCurrentItem());

		// a long press asks, then deletes
		list = menu(host, a, R.id.menu_bookmark);
		rows = (ListView) list.findViewById(R.id.favorite_list);
		// The long press is sent through the list's listener directly, and the confirmation names
		// the page.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove Page 2 from the bookmarks?", shadowOf(ask).getMessage().toString());
		click(ask, BUTTON_POSITIVE);
		// The same list view drops to 0 rows, and the database has no bookmark left for catalog
		// 20.
		assertEquals(0, rows.getCount());
		assertTrue(DatabaseHelper.getInstance(a).getAllBookmarks("20").isEmpty());
	}

	@Test
	public void notesAddOnThePageListGoThereEditAndDelete() {
		AppHost host = new AppHost();
		ViewPagerActivity a = open(host);
		show(host, a, 3);
		// The note dialog's positive button opens an editor, which is then taken as the latest
		// dialog.
		click(menu(host, a, R.id.menu_note), BUTTON_POSITIVE);
		AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) editor.findViewById(R.id.bookmark_text)).setText("Ask about the oak finish");
		click(editor, BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.note_added), ShadowToast.getTextOfLatestToast());

		// the list shows the note with its page and thumbnail; a tap goes there and edits it
		show(host, a, 1);
		AlertDialog list = menu(host, a, R.id.menu_note);
		ListView rows = (ListView) list.findViewById(R.id.bookmark_list);
		View row = rows.getChildAt(0);
		assertEquals("Page 3", text(row, R.id.bookmark_title_page));
		assertEquals("Ask about the oak finish", text(row, R.id.bookmark_content_page));
		assertTrue(thumb(row, R.id.bookmark_thumb_page).contains("images/th/page3.png"));
		// A tap both moves to page 3 and opens the editor holding the note's text.
		rows.performItemClick(row, 0, 0);
		assertEquals(3, pager(a).getCurrentItem());
		editor = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText text = (EditText) editor.findViewById(R.id.bookmark_text);
		assertEquals("Ask about the oak finish", text.getText().toString());
		text.setText("Oak finish: natural");
		click(editor, BUTTON_POSITIVE);
		// Saving from the editor replaces the text of the existing note: there is still one note,
		// on page 3.
		List<NoteDb> notes = DatabaseHelper.getInstance(a).getAllNotes("20");
		assertEquals(1, notes.size());
		assertEquals("Oak finish: natural", notes.get(0).getText());
		assertEquals(3, notes.get(0).getPage());

		// a long press asks, then deletes
		list = menu(host, a, R.id.menu_note);
		rows = (ListView) list.findViewById(R.id.bookmark_list);
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
		assertEquals(0, rows.getCount());
		assertTrue(DatabaseHelper.getInstance(a).getAllNotes("20").isEmpty());
	}

	@Test
	public void searchListsThePagesMatchingThePrefixAndGoesThere() {
		final AppHost host = new AppHost();
		final StandInServer server = AppHost.server();
		ViewPagerActivity a = open(host);
		AlertDialog dialog = menu(host, a, R.id.menu_search);
		SearchView box = (SearchView) dialog.findViewById(R.id.search);
		ListView rows = (ListView) dialog.findViewById(R.id.search_list);
		// The query "la" matches two pages, listed in page order with their thumbnails.
		box.setQuery("la", false);
		host.step();
		assertEquals(2, rows.getCount());
		assertEquals("Page 1", text(rows.getChildAt(0), R.id.title_page));
		assertEquals("Page 4", text(rows.getChildAt(1), R.id.title_page));
		assertTrue(thumb(rows.getChildAt(1), R.id.thumb_page).contains("images/th/page4.png"));
		// one letter keeps the list, an empty box clears it
		box.setQuery("l", false);
		host.step();
		assertEquals(2, rows.getCount());
		box.setQuery("", false);
		host.step();
		assertEquals(0, rows.getCount());

		box.setQuery("walnu", false);
		host.step();
		assertEquals(1, rows.getCount());
		// the reader manages the open result only, not those the list has closed
		assertEquals(1, shadowOf(a).getManagedCursors().size());
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		assertEquals(2, pager(a).getCurrentItem());
		// The search statistic holds the query after a +, the encoded space between search and
		// walnu, then the page chosen.
		assertTrue(host.runUntil(() -> server.getStatsRequests().toString().contains("url=Spring+Collection%2Fsearch%2F+walnu%2FPage+2&")));

		// opened again, the search holds no further reference to the shared database
		SQLiteDatabase db = DatabaseHelper.getInstance(a).getWritableDatabase();
		// mReferenceCount is read by reflection from the shared database before the search dialog
		// is closed and opened again; an equal count afterwards means each opening releases what
		// it took.
		int references = ReflectionHelpers.getField(db, "mReferenceCount");
		click(menu(host, a, R.id.menu_search), BUTTON_NEGATIVE);
		menu(host, a, R.id.menu_search);
		assertEquals(references, (int) ReflectionHelpers.getField(db, "mReferenceCount"));
	}

	@Test
	public void mailSendsThePageImageShownInThePreview() {
		AppHost host = new AppHost();
		ViewPagerActivity a = open(host);
		show(host, a, 2);
		AlertDialog dialog = menu(host, a, R.id.menu_mail);
		// The preview and the mail both use the page's hd image, compared by absolute path.
		String page2 = new File(catalogDir(), "images/hd/page2.png").getAbsolutePath();
		assertTrue(picture((ImageView) dialog.findViewById(R.id.photo_mail)).contains(page2));
		click(dialog, BUTTON_POSITIVE);
		Intent mail = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The attachment is the file uri of that same image.
		assertEquals(Uri.fromFile(new File(page2)), mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void indexListsIndexPagesAndExtrasAndGoesThere() throws Exception {
		AppHost host = new AppHost();
		ViewPagerActivity a = open(host);
		// the pages tab: the index pages with titles and thumbnails; a tap goes there
		IndexDialog index = index(host, a);
		// The first ListView in the dialog's window is the pages tab.
		ListView pages = views(window(index), ListView.class).get(0);
		assertEquals(3, pages.getCount());
		assertEquals("Lamps", text(pages.getChildAt(2), R.id.page_name));
		assertTrue(thumb(pages.getChildAt(2), R.id.page_thumb).contains("images/ld/page4.png"));
		// Position 2 is the Lamps row, which goes to page 4 and dismisses the dialog, so isAdded()
		// turns false.
		pages.performItemClick(pages.getChildAt(2), 2, 2);
		host.step();
		assertEquals(4, pager(a).getCurrentItem());
		assertFalse(index.isAdded());

		// the extras tab: widgets and placeholders under their category; a tap goes to the page
		// and opens the placeholder
		StickyListHeadersListView extras = views(window(index(host, a)), StickyListHeadersListView.class).get(0);
		// Seven entries in all: the Products header heads the first, and entry 6 falls under
		// Service.
		assertEquals(7, extras.getAdapter().getCount());
		assertEquals("Products", text(extras.getWrappedList().getChildAt(0), R.id.header));
		assertEquals("Service", text(extras.getAdapter().getHeaderView(6, null, extras), R.id.header));
		assertEquals("Oak table details", text(extras.getWrappedList().getChildAt(1), R.id.page_name));
		// Tapping Oak table details moves to page 1 and opens GenericDialogActivity on that page's
		// info.html, given by absolute path.
		extras.getWrappedList().performItemClick(extras.getWrappedList().getChildAt(1), 1, 1);
		host.step();
		assertEquals(1, pager(a).getCurrentItem());
		GenericDialogActivity detail = host.current(GenericDialogActivity.class);
		assertEquals(new File(catalogDir(), "pages/page_1/info.html").getAbsolutePath(), detail.getIntent().getStringExtra(GenericDialogActivity.KEY_DATA));
		// the page it shows keeps its lines
		assertTrue(new String(Files.readAllBytes(new File(catalogDir(), "pages/page_1/info.html").toPath())).contains("?>\n<html>"));
	}

	@Test
	@Config(qualifiers = "land")
	public void inLandscapeTheMenuNumbersPagesAsInPortraitAndGoesToTheirSpread() {
		AppHost host = new AppHost();
		ViewPagerActivity a = open(host);
		// the cover alone is page 0; spread 2 is pages 3 and 4: its bookmark and note are page 3
		click(menu(host, a, R.id.menu_bookmark), BUTTON_POSITIVE);
		show(host, a, 2);
		click(menu(host, a, R.id.menu_bookmark), BUTTON_POSITIVE);
		click(menu(host, a, R.id.menu_note), BUTTON_POSITIVE);
		click((AlertDialog) ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
		AlertDialog mail = menu(host, a, R.id.menu_mail);
		// The mail preview also takes page 3, the left page of the spread shown.
		assertTrue(picture((ImageView) mail.findViewById(R.id.photo_mail)).contains("images/hd/page3.png"));
		click(mail, BUTTON_NEGATIVE);
		// Moving back to the cover first lets each later tap prove that it moves the pager.
		show(host, a, 0);

		ListView rows = (ListView) menu(host, a, R.id.menu_bookmark).findViewById(R.id.favorite_list);
		// Rows come in page order: the cover as Page 0 with its ld thumbnail, then Page 3.
		assertEquals("Page 0", text(rows.getChildAt(0), R.id.favorite_title_page));
		assertTrue(thumb(rows.getChildAt(0), R.id.favorite_thumb_page).contains("images/ld/cover.jpg"));
		assertEquals("Page 3", text(rows.getChildAt(1), R.id.favorite_title_page));
		// The spreads match (p + 1) / 2 in integer division: page 3 gives 4 / 2 = 2, page 2 gives
		// 3 / 2 = 1 and the cover gives 0.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		assertEquals(2, pager(a).getCurrentItem());
		show(host, a, 0);
		rows = (ListView) menu(host, a, R.id.menu_note).findViewById(R.id.bookmark_list);
		assertEquals("Page 3", text(rows.getChildAt(0), R.id.bookmark_title_page));
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		assertEquals(2, pager(a).getCurrentItem());

		// search and the index go to the spread holding the page
		AlertDialog search = menu(host, a, R.id.menu_search);
		((SearchView) search.findViewById(R.id.search)).setQuery("gard", false);
		host.step();
		rows = (ListView) search.findViewById(R.id.search_list);
		assertEquals("Page 4", text(rows.getChildAt(0), R.id.title_page));
		show(host, a, 0);
		// Page 4, found by "gard", lands on spread 2 as well.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		assertEquals(2, pager(a).getCurrentItem());
		ListView pages = views(window(index(host, a)), ListView.class).get(0);
		// The index's second row also lands on spread 2.
		pages.performItemClick(pages.getChildAt(1), 1, 1);
		host.step();
		assertEquals(2, pager(a).getCurrentItem());
		// page 2's placeholder, right half of spread 1, opens from the extras tab
		StickyListHeadersListView extras = views(window(index(host, a)), StickyListHeadersListView.class).get(0);
		assertEquals("Showroom tour", text(extras.getWrappedList().getChildAt(3), R.id.page_name));
		// Showroom tour, on page 2, goes to spread 1 and opens the address its HTML page embeds.
		extras.getWrappedList().performItemClick(extras.getWrappedList().getChildAt(3), 3, 3);
		host.step();
		assertEquals(1, pager(a).getCurrentItem());
		assertEquals("http://127.0.0.1:8391/aboutus/aboutus.html", host.current(GenericDialogActivity.class).getIntent().getStringExtra(GenericDialogActivity.KEY_DATA));
	}

	/**
	 * Selects the index item, then returns the first IndexDialog in the support fragment manager
	 * that is still added, or null when there is none; the isAdded() check skips a fragment that
	 * is no longer attached.
	 */
	static IndexDialog index(AppHost host, ViewPagerActivity a) {
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_index));
		host.step();
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f instanceof IndexDialog && f.isAdded()) {
				return (IndexDialog) f;
			}
		}
		return null;
	}

	static View window(IndexDialog index) {
		// The decor view of the dialog's window is the root that views() searches for the tab
		// lists.
		return index.getDialog().getWindow().getDecorView();
	}

	/** Opens the menu item's dialog. */
	static AlertDialog menu(AppHost host, ViewPagerActivity a, int item) {
		// The item is handled directly by onOptionsItemSelected with no menu inflated; after a
		// step, the dialog it opened is the latest dialog shown.
		a.onOptionsItemSelected(new RoboMenuItem(item));
		host.step();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void click(AlertDialog dialog, int button) {
		// Idling the main looper runs the work the button posted, such as dismissing the dialog or
		// updating lists, before the caller asserts.
		dialog.getButton(button).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	static String thumb(View row, int id) {
		// Returns what picture() reports for the row's ImageView, which the tests search for an
		// image path.
		return picture((ImageView) row.findViewById(id));
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
