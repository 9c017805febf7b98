/*
 * Reads and drives the catalog shelf of whatever activity the AppHost currently shows. Rows are
 * found in the listCatalog grid by the text of their textView1, and button visibility or clicks
 * are addressed through the row found. Download progress is read from the CatalogDownloadPrefs
 * preferences, or recorded as it changes, keyed by catalog code. The same code names the catalog
 * and thumbnail folders under external storage. Menu and dialog checks read Robolectric shadow
 * state, so they see only what this test process has shown.
 */
package com.meldalia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.meldalia.android.beans.CatalogPlaceholder;

import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Test helpers for the catalog shelf: its rows, the saved download progress and the catalogs' folders. */
final class ShelfRows {

	static GridView grid(AppHost host) {
		return (GridView) host.current().findViewById(R.id.listCatalog);
	}

	/** The shown row of the catalog with that name, or null. */
	static View row(AppHost host, String name) {
		GridView grid = grid(host);
		// Only the grid's laid-out child views are searched, so a catalog scrolled out of view is
		// not found and gives null. A null grid, as when another activity is current, also gives
		// null.
		for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
			View row = grid.getChildAt(i);
			// contentEquals compares characters with the CharSequence text, so a styled text still
			// matches a plain name.
			if (name.contentEquals(((TextView) row.findViewById(R.id.textView1)).getText())) {
				return row;
			}
		}
		return null;
	}

	static boolean shows(AppHost host, String name, int viewId) {
		View row = row(host, name);
		// Only VISIBLE counts, so INVISIBLE and GONE both read as not shown, and an absent row
		// reads as false.
		return row != null && row.findViewById(viewId).getVisibility() == View.VISIBLE;
	}

	/** Names of the catalogs the shelf lists. */
	static List<String> names(AppHost host) {
		List<String> names = new ArrayList<String>();
		// The adapter is read instead of the child views, so every listed catalog is named, also
		// those not laid out. A missing adapter gives an empty list.
		ListAdapter adapter = grid(host).getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			names.add(((CatalogPlaceholder) adapter.getItem(i)).getCatalogName());
		}
		return names;
	}

	/** Clicks the row's download button and lets the download run until browse shows. */
	static boolean download(final AppHost host, final String name, final String code) {
		row(host, name).findViewById(R.id.button1).performClick();
		// Both conditions must hold before this returns true: progress 100 saved under the code,
		// and the row's button2 visible. The runUntil result is passed on for the caller to
		// assert.
		return host.runUntil(() -> saved(code) == 100 && shows(host, name, R.id.button2));
	}

	/** The download progress saved under the catalog code. */
	static int saved(String code) {
		// Mode 0 is MODE_PRIVATE. A code never saved reads as 0, the same as no progress.
		return AppHost.app().getSharedPreferences("CatalogDownloadPrefs", 0).getInt(code, 0);
	}

	static File folder(String code) {
		// For example, code 24 gives com.meldalia.android/Meldalia/24 under the external storage
		// root.
		return new File(Environment.getExternalStorageDirectory(), "com.meldalia.android/Meldalia/" + code);
	}

	static File thumbs(String code) {
		// Thumbnails for a code sit in a thumbs folder beside the catalog folders.
		return new File(Environment.getExternalStorageDirectory(), "com.meldalia.android/Meldalia/thumbs/" + code);
	}

	/** Keeps the listeners of savedProgress (preferences hold them weakly). */
	private static final List<Object> LISTENERS = new ArrayList<Object>();

	/** The download progress values saved under the catalog code from now on, in order. */
	static List<Integer> savedProgress(final String code) {
		final List<Integer> saved = new ArrayList<Integer>();
		// Only changes to this code's key are recorded, each as the value read just after the
		// change, so values saved before the call are not in the list.
		SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> {
			if (code.equals(key)) {
				saved.add(prefs.getInt(key, 0));
			}
		};
		LISTENERS.add(listener);
		AppHost.app().getSharedPreferences("CatalogDownloadPrefs", 0).registerOnSharedPreferenceChangeListener(listener);
		return saved;
	}

	/** The drawable of the menu's login (lock) item, or 0 when the menu does not show it. */
	static int lock(AppHost host) {
		// A new menu is built and filled on every call, so the result reflects the activity's
		// state at the moment of the call.
		RoboMenu menu = new RoboMenu(host.current());
		host.current().onCreateOptionsMenu(menu);
		MenuItem login = menu.findItem(R.id.menu_login);
		// getCreatedFromResId gives the drawable resource the icon was built from, so callers
		// compare the result against R.drawable ids.
		return login.isVisible() ? Shadows.shadowOf(login.getIcon()).getCreatedFromResId() : 0;
	}

	/** True when no dialog the app showed is still showing. */
	static boolean noDialogShows() {
		// The shown-dialog list also keeps dialogs that were dismissed since, so each one is asked
		// whether it still shows.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				return false;
			}
		}
		return true;
	}

	/** True when the latest alert dialog shows with that message (the user then taps its OK). */
	static boolean alertShows(int message) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The message resource is resolved to text and compared with the message the shadow
		// recorded. Any other alert is left untapped and gives false, so a runUntil around this
		// keeps waiting.
		if (alert != null && alert.isShowing() && AppHost.app().getString(message).contentEquals(Shadows.shadowOf(alert).getMessage())) {
			// OK is tapped only on a match, which dismisses the alert, so a second call gives
			// false until a new alert shows.
			alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			return true;
		}
		return false;
	}
}
