/*
 * Lists a catalog's notes, which the UI labels as bookmarks, read from the database. Its add
 * button closes the list and opens the note editor for a new note that carries only the current
 * page and catalog id. A tap jumps to the note's page, converting it to a spread position in
 * landscape, and opens the editor on that note. A long press asks for confirmation before deleting
 * the note. The static fields are overwritten on each call and read by the delete handler.
 */
package com.meldalia.android.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldalia.android.R;
import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.arrayadapters.NotesAdapter;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.NoteDb;

public class NoteDialog {
    
    /**
     * Holds the value from the latest getDialog call. The delete handler reads it when it rebuilds
     * the adapter.
     */
    private static boolean hasCover;
    private static Catalog catalog;
    
    public static Dialog getDialog(final ViewPagerActivity activity,
            final String   catalogId,
            Integer        currentPage,
            Catalog        catalog,
            boolean        hasCover) {
        
        // Despite its name, this is the dialog builder, not a database.
        AlertDialog.Builder db = new AlertDialog.Builder(activity);
        
        NoteDialog.catalog    = catalog;
        NoteDialog.hasCover   = hasCover;
        
        LayoutInflater inflater = activity.getLayoutInflater();
        
        final DatabaseHelper helper = DatabaseHelper.getInstance(activity);
        
        int page = currentPage;
        // As for bookmarks, currentPage is already a portrait page and is stored as it is.
        final int finalPage = page;
        
        View rootView = inflater.inflate(R.layout.bookmark_layout, null);
        TextView emptyView = (TextView) rootView.findViewById(R.id.empty_view);
        db.setView(rootView);
        db.setTitle(R.string.bookmark);
        
        db.setPositiveButton(R.string.add_bookmark, new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int id) {
                
                // The list dialog is removed before the editor opens, so the next open rebuilds
                // the list and includes the note just saved.
                activity.removeDialog(ViewPagerActivity.DIALOG_NOTE);
                
                /* open dialog for note */
                NoteDb noteDb = new NoteDb();
                // No id is set here. AddNoteDialog inserts a row only when the note's id is -1,
                // and otherwise updates.
                noteDb.setPage(finalPage);
                noteDb.setCatalogId(catalogId);
                
                NoteDialog.showNoteDetailDialog(activity, noteDb);
            }
        });
        
        db.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int id) {
                activity.removeDialog(ViewPagerActivity.DIALOG_NOTE);
            }
        });
        
        db.setCancelable(true);
                
        final ListView dialog_ListView = (ListView) rootView.findViewById(R.id.bookmark_list);
        dialog_ListView.setEmptyView(emptyView);
                
        // Made visible before the adapter is attached. After that, the list controls it through
        // the empty view set above.
        emptyView.setVisibility(View.VISIBLE);
        
        NotesAdapter adapter = new NotesAdapter(activity, helper.getAllNotes(catalogId), NoteDialog.catalog, hasCover);
        dialog_ListView.setAdapter(adapter);
        // The adapter was just attached, so this refresh only redraws it with the same data.
        adapter.notifyDataSetChanged();
        
        dialog_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Read from the adapter currently attached, which a deletion may have replaced.
                NoteDb noteDb = (NoteDb) dialog_ListView.getAdapter().getItem(position);
                
                int pageNumb = noteDb.getPage();
                
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Reverses the landscape mapping with integer division. Stored page 5 gives (5
                    // + 1) / 2 = 3 with a cover, 5 / 2 = 2 without one.
                    pageNumb = hasCover ? pageNumb + 1 : pageNumb;
                    pageNumb = pageNumb / 2;
                }
                
                // The position is sent to the pager first, then the list closes, and then the
                // editor opens on the same note, where saving updates its text only.
                activity.goToPage(pageNumb);
                activity.removeDialog(ViewPagerActivity.DIALOG_NOTE);
                
                NoteDialog.showNoteDetailDialog(activity, noteDb);
            }
        });
        
        dialog_ListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            
            public boolean onItemLongClick(final AdapterView parent, final View view, final int position, final long id) {
                
                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle(R.string.delete);
                
                // Final so the confirmation button's listener can use it after this method
                // returns.
                final NoteDb noteDb = (NoteDb) dialog_ListView.getAdapter().getItem(position);
                
                String message = activity.getString(R.string.bookmark_remove_question);
                
                alertDialog.setMessage(message);
                
                alertDialog.setButton("Si", new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface alertDialog, int which) {
                        // Deletes the note by its row id. The new adapter below then reloads the
                        // list from the database.
                        helper.removeNote(noteDb.getId());
                        
                        NotesAdapter adapter = new NotesAdapter(activity, helper.getAllNotes(catalogId), NoteDialog.catalog, NoteDialog.hasCover);
                        dialog_ListView.setAdapter(adapter);
                    }
                });
                
                alertDialog.setButton2(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                    // The negative button only closes the confirmation dialog.
                    public void onClick(DialogInterface alertDialog, int which) {
                    }
                });
                
                alertDialog.show();
                
                // Returning true consumes the long press, so the tap handler does not also open
                // the editor.
                return true;
            }
        });
        
        return db.create();
    }
    
    /**
     * The editor is shown directly rather than as a managed dialog of the activity, so
     * removeDialog calls do not affect it.
     */
    private static void showNoteDetailDialog(ViewPagerActivity activity, NoteDb note) {
        Dialog d = AddNoteDialog.getDialog(activity, note);
        d.show();
    }
}
