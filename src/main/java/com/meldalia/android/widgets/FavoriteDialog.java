/*
 * Lists a catalog's bookmarks, which this dialog calls favorites, read from the bookmarks table.
 * Its button stores the current page unless that page is already saved. A tap jumps to the
 * bookmarked page, converting it to a spread position in landscape. A long press asks for
 * confirmation and then deletes the bookmark. Every listener reads the static catalog and context
 * fields, which each call to getDialog overwrites.
 */
package com.meldalia.android.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalia.android.R;
import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.arrayadapters.FavoriteArrayAdapter;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.database.BookmarkDB;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.utils.ManageStats;

import java.util.List;

public class FavoriteDialog {
	
	/**
	 * Set on each call and read later by the adapters built in the listeners, so it always
	 * reflects the latest call.
	 */
	private static Catalog catalog;
	
	/**
	 * This is the application context, used for toasts, string lookups, statistics and adapters.
	 */
	private static Context ctx;
	
	public static Dialog getDialog(final ViewPagerActivity activity,
            final String   catalogId,
            Integer        currentPage,
            Catalog        catalog,
            boolean        hasCover) {
		
		int page = currentPage;
		
		// Despite its name, this is the dialog builder, not a database.
		AlertDialog.Builder db = new AlertDialog.Builder(activity);
		FavoriteDialog.catalog = catalog;
		ctx = activity.getApplicationContext();
		
		LayoutInflater inflater = activity.getLayoutInflater();
		View rootView = inflater.inflate(R.layout.favorite_layout, null);
		TextView emptyView = (TextView) rootView.findViewById(R.id.empty_view);
		db.setView(rootView);
		db.setTitle("PREFERITI");
		final DatabaseHelper helper = DatabaseHelper.getInstance(activity);
		
		// currentPage is already a portrait page (in landscape ViewPagerActivity hands over the
		// spread's left page), so it is stored as it is. The item click below turns it back
		// into a spread.
		final int finalPage = page;
		
		db.setPositiveButton(R.string.add_favorite, new DialogInterface.OnClickListener() {
			
            public void onClick(DialogInterface dialog, int id) {
            	SQLiteDatabase database = helper.getWritableDatabase();
				// The page is compared as text in a query parameter, so page 7 is looked up as
				// "7".
				String selectQuery = "SELECT * FROM bookmarks WHERE catalogId = ? AND page = ?";
				Cursor c = database.rawQuery(selectQuery, new String[] { catalogId, String.valueOf(finalPage) });

				//favorite not yet in database
				if(c != null && c.getCount() <= 0){
	            	ContentValues cv = new ContentValues();  
		            cv.put("catalogId", catalogId);
		            cv.put("page", finalPage);
		            database.insert("bookmarks", null, cv);	        	
		            c.close();
		        	Toast.makeText(activity.getApplicationContext(), R.string.favorite_added, Toast.LENGTH_SHORT).show();
		        	// Dropping the managed dialog makes the next open build it again, so the new
		        	// bookmark appears in the list.
		        	activity.removeDialog(ViewPagerActivity.DIALOG_FAVORITE);
		        	
		        	//send statistics
					String catalogName = catalog.getCatalogName();
					String page_number = String.valueOf(finalPage);
					// Sends a statistics event with the catalog name and the stored page number as
					// text.
					ManageStats ms = new ManageStats(ctx, 3, catalogName, page_number );
					ms.sendStats();
				}
				else{
					c.close();
					Toast.makeText(activity.getApplicationContext(), R.string.already_favorite, Toast.LENGTH_SHORT).show();
				}
            }
        });
        
        db.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	activity.removeDialog(ViewPagerActivity.DIALOG_FAVORITE);
            }
        });
        
        db.setCancelable(true);
                
        final ListView dialog_ListView = (ListView) rootView.findViewById(R.id.favorite_list);
        // The list uses this empty view while its adapter has no items. The line below makes it
        // visible explicitly when the query returns null or an empty list.
        dialog_ListView.setEmptyView(emptyView);
        
        List<BookmarkDB> favoriteDB_List = helper.getAllBookmarks(catalogId);
        if (favoriteDB_List == null || favoriteDB_List.isEmpty()) {
        	emptyView.setVisibility(View.VISIBLE);
        }
        
        FavoriteArrayAdapter adapter = new FavoriteArrayAdapter(ctx, favoriteDB_List, FavoriteDialog.catalog, hasCover);
        dialog_ListView.setAdapter(adapter);
        
        dialog_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            	// The item comes from the adapter currently attached, which a deletion may have
            	// replaced.
            	BookmarkDB bookmarkDB = (BookmarkDB) dialog_ListView.getAdapter().getItem(position);
            	int pageNumb = bookmarkDB.getPage();
            	// This reverses the landscape mapping with integer division. With a cover, stored
            	// page 5 gives (5 + 1) / 2 = 3, and stored page 4 gives 2; without one, 5 gives 2.
            	if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		            pageNumb = hasCover ? pageNumb + 1 : pageNumb;
		            pageNumb = pageNumb / 2;
				}
				
				// In portrait, the stored page is passed on unchanged as the pager position.
				activity.goToPage(pageNumb);
				// Closes the list only after navigation has been requested.
				activity.removeDialog(ViewPagerActivity.DIALOG_FAVORITE);
            }
        });
        
        dialog_ListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(final AdapterView parent, final View view, final int position, final long id) {
            	BookmarkDB bookmarkDB = (BookmarkDB) dialog_ListView.getAdapter().getItem(position);
            	final int bookmarkId = bookmarkDB.getId();
            	
            	// The row's displayed title is reused in the confirmation message.
            	String itemText = (String) ( (TextView)view.findViewById(R.id.favorite_title_page)).getText();
            	
            	AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
				alertDialog.setTitle(R.string.delete);
				
				// The row title fills the placeholder in the confirmation string.
				String message = ctx.getString(R.string.favorite_remove_question, itemText);
				
				alertDialog.setMessage(message);
				
			    alertDialog.setButton("Si", new DialogInterface.OnClickListener() {
			      public void onClick (DialogInterface alertDialog, int which) {
			    	 // Deletes the bookmark by its row id, not by its page.
			    	 helper.removeBookmark(bookmarkId);
			    	 
			    	 // Reloads the bookmarks from the database into a new adapter, so the list
			    	 // drops the deleted row.
			    	 FavoriteArrayAdapter adapter = new FavoriteArrayAdapter(ctx, helper.getAllBookmarks(catalogId), FavoriteDialog.catalog, hasCover);
			         dialog_ListView.setAdapter(adapter);
			      }
			    });
			    
			    // The negative button only closes the confirmation dialog.
			    alertDialog.setButton2(ctx.getString(R.string.no), new DialogInterface.OnClickListener() {
			    	 public void onClick(DialogInterface alertDialog, int which) {
					 }
				});
			    
			    alertDialog.show();
            	// Returning true consumes the long press, so no normal click follows it.
            	return true; 
            }
        });
        
        return db.create();
	}
}
