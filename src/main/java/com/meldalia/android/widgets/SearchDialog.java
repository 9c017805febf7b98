/*
 * Builds a catalog search dialog: a SearchView whose typed text queries the catalog database and
 * fills a result list, and whose result clicks send a stats event and move the activity to the
 * chosen page. getDialog keeps the catalog, context, database connection, adapter and latest
 * cursor in static fields, so each call replaces what the previous dialog left, and the listeners
 * read whatever values were set last. Queries start at two characters, and clearing the text
 * detaches the results. The Close button and a result click both remove the dialog through the
 * activity.
 */
package com.meldalia.android.widgets;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.meldalia.android.R;
import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.arrayadapters.SearchCursorAdapter;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.database.DatabaseAdapter;
import com.meldalia.android.utils.ManageStats;

public class SearchDialog {
	private static SearchCursorAdapter ca;
	private static DatabaseAdapter da;
	private static Cursor c;
	private static Catalog catalog;
	private static Context ctx;
	private static String textSearch;

	@Override
	public void finalize() {
		if (c != null)
			c.close();
	}

	public static Dialog getDialog(final ViewPagerActivity activity, Catalog _catalog) {
		AlertDialog.Builder db = new AlertDialog.Builder(activity);
		catalog = _catalog;
		ctx = activity;

		LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = li.inflate(R.layout.search_layout, null, false);
		db.setView(rootView);
		db.setTitle(R.string.index);
		db.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Detaches the result cursor from the adapter, which closes it, before the dialog is
				// dropped; the activity no longer manages it.
				activity.stopManagingCursor(ca.getCursor());
				ca.changeCursor(null);
				activity.removeDialog(ViewPagerActivity.DIALOG_SEARCH);
			}
		});

		final ListView dialog_ListView = (ListView) rootView.findViewById(R.id.search_list);

		// OPEN DATABASE CONNECTION, closing the one of the dialog this one replaces
		if (da != null) {
			da.close();
		}
		da = new DatabaseAdapter(activity.getApplicationContext());

		da.setCatalog(catalog);
		da.dbOpen();

		// SET ADAPTER
		try {
			// The adapter starts with no cursor and is attached to the list only on the first
			// query, so the list stays empty until the user types.
			ca = new SearchCursorAdapter(activity.getApplicationContext(), null, catalog);

			dialog_ListView.setAdapter(null);
			ca.notifyDataSetChanged();
		} catch (Exception e) {
			Log.d("MESSAGE", "errore listfragment" + e.getMessage());
		}

		db.setCancelable(true);

		dialog_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The page number comes from the row's title text: the localized page label, with
				// its "%1$d" placeholder removed, is stripped out. If the label were "Page %1$d",
				// the row "Page 12" would become "12". Any other text left over makes
				// Integer.parseInt below throw.
				String itemText = (String) ((TextView) view.findViewById(R.id.title_page)).getText();
				itemText = itemText.replace(activity.getString(R.string.page).replace("%1$d", ""), "");

				String catalogName = catalog.getCatalogName();
				// Event 7 carries the catalog name, the page text and the last query stored by
				// onQueryTextChange.
				ManageStats stats = new ManageStats(ctx, 7, catalogName, itemText, textSearch);
				stats.sendStats();

				int page = Integer.parseInt(itemText);
				// In landscape two pages share one spread, so the page number becomes a spread
				// index. With a cover, page 5 becomes (5+1)/2 = 3; without one it becomes 5/2 = 2.
				if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					if (!TextUtils.isEmpty(catalog.getCatalogCover())) {
						page++;
					}
					page = page / 2;
				}
				activity.goToPage(page);
				activity.removeDialog(ViewPagerActivity.DIALOG_SEARCH);
			}
		});

		SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) rootView.findViewById(R.id.search);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
		searchView.setIconifiedByDefault(false);

		SearchView.OnQueryTextListener gestore = new SearchView.OnQueryTextListener() {
			@SuppressLint("NewApi")
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves the submit to the SearchView's default handling.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// A one-character query changes nothing and keeps the previous results; only an
				// empty field clears them.
				if (newText.length() > 1) {
					// The adapter's cursor is closed by changeCursor below, so the activity stops
					// managing it first.
					activity.stopManagingCursor(ca.getCursor());
					// The new cursor replaces the static one, and the activity manages it until
					// the next text change.
					c = da.search(newText, catalog.getCatalogId());
					textSearch = newText;
					activity.startManagingCursor(c);
					try {
						ca.changeCursor(c);
						// Setting the adapter again here is what attaches it to the list the first
						// time.
						dialog_ListView.setAdapter(ca);
						ca.notifyDataSetChanged();
					} catch (Exception e) {
						Log.d("MESSAGE", "errore listfragment" + e.getMessage());
					}
				} else if (newText.isEmpty()) {
					activity.stopManagingCursor(ca.getCursor());
					ca.changeCursor(null);
				}
				return false;
			}
		};
		searchView.setOnQueryTextListener(gestore);

		return db.create();
	}

}
