/*
 * Static helpers shared by the reader tests. They start the app, download catalog 20 from its
 * shelf row, tap browse and wait for ViewPagerActivity, then find pager pages and image views.
 * open chains downloaded and browse, and show moves between pages afterwards. The view helpers
 * walk the tree depth-first, so "first" means first in drawing order.
 */
package com.meldalia.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meldalia.android.arrayadapters.PagerAdapter;
import com.meldalia.android.utils.FSUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader's tests start from the app's start: the shelf, catalog 20 ("Spring Collection": cover,
 * 4 pages, every widget and placeholder kind) downloaded with its Download button, then its browse
 * button.
 */
public abstract class ReaderBase {

	/**
	 * Starts the app with the stand-in server (its records cleared), downloads catalog 20 from the
	 * shelf and returns its row once browse shows.
	 */
	public static View downloaded(final AppHost host) {
		// The reset comes before launch so requests from earlier tests are not in the server's
		// records.
		AppHost.server().reset();
		host.launch();
		host.advance(3100);
		// row is null until the shelf is current and catalog 20's row exists.
		assertTrue(host.runUntil(() -> row(host) != null));
		assertTrue(ShelfRows.download(host, "Spring Collection", "20"));
		return row(host);
	}

	/** Catalog 20's row on the shelf, or null. */
	public static View row(AppHost host) {
		// Any screen other than the shelf gives null, which lets callers wait on it.
		return host.current() instanceof ShelfActivity ? ShelfRows.row(host, "Spring Collection") : null;
	}

	/** Taps browse on the shelf's row of catalog 20 and waits for the viewer's pages. */
	public static ViewPagerActivity browse(final AppHost host) {
		// button2 is the row's browse button, shown once the download has finished.
		row(host).findViewById(R.id.button2).performClick();
		// Also waits for the pager's adapter, which is set after the activity itself is current.
		assertTrue(host.runUntil(() -> host.current() instanceof ViewPagerActivity
				&& pager(host.current()).getAdapter() != null));
		return (ViewPagerActivity) host.current();
	}

	/** Downloads catalog 20 and opens it. */
	public static ViewPagerActivity open(AppHost host) {
		downloaded(host);
		return browse(host);
	}

	public static ViewPager pager(android.app.Activity a) {
		return (ViewPager) a.findViewById(R.id.pager);
	}

	/** The pager's page at that position (it must be live). */
	public static PageCatolgueFragment page(ViewPagerActivity a, int position) {
		return ((PagerAdapter) pager(a).getAdapter()).getFragment(position);
	}

	/** Moves to the position as the thumbnail strip does, and lets the app run. */
	public static PageCatolgueFragment show(AppHost host, ViewPagerActivity a, int position) {
		// Passing false jumps without scrolling, so a single step is enough for the page at that
		// position to be built.
		pager(a).setCurrentItem(position, false);
		host.step();
		return page(a, position);
	}

	/** What an image view shows: its bitmap's description, which names the file decoded. */
	public static String picture(ImageView view) {
		// A null or non-bitmap drawable gives the empty string, so image skips such views for any
		// non-empty file name.
		if (!(view.getDrawable() instanceof BitmapDrawable)) {
			return "";
		}
		return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getDescription();
	}

	/** The first image under root that shows that file. */
	public static ImageView image(View root, String file) {
		// Returns the first match in drawing order, or null if no image shows that file.
		for (ImageView i : views(root, ImageView.class)) {
			if (picture(i).contains(file)) {
				return i;
			}
		}
		return null;
	}

	public static File catalogDir() {
		return new FSUtils(AppHost.app()).getCatalogPath("20");
	}

	/** Every view of that type under root, in drawing order. */
	@SuppressWarnings("unchecked")
	public static <T extends View> List<T> views(View root, Class<T> type, List<T> out) {
		// root itself is included when it matches; children follow in index order. The same list
		// is filled and returned.
		if (type.isInstance(root)) {
			out.add((T) root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				views(((ViewGroup) root).getChildAt(i), type, out);
			}
		}
		return out;
	}

	public static <T extends View> List<T> views(View root, Class<T> type) {
		return views(root, type, new ArrayList<T>());
	}
}
