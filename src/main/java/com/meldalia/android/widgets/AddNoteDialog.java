/*
 * Shows a dialog for editing one note's text and saves it to the notes table. When the note's id
 * is -1 the row is inserted with the catalog id and page; otherwise only the text of the row with
 * that id is updated. The save handler reads the text box through a static field, which points at
 * the box of the most recently built dialog.
 */
package com.meldalia.android.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.meldalia.android.R;
import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.NoteDb;

public class AddNoteDialog {
	
    /**
     * Each getDialog call overwrites this field, and the save listener reads it only when the
     * button is pressed.
     */
    private static EditText text;
    
     public static Dialog getDialog(final ViewPagerActivity activity, final NoteDb noteDb) {	
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	
    	LayoutInflater inflater = activity.getLayoutInflater();
        View root = inflater.inflate(R.layout.note_layout, null);
        builder.setView(root);
     
        text = (EditText) root.findViewById(R.id.bookmark_text);
        // The box is prefilled with the note's current text, so an edit starts from what is
        // stored.
        text.setText(noteDb.getText());
   
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	String  note_text = text.getText().toString();
            	Integer page = noteDb.getPage();
            	
            	// The page only matters for inserts, because the update branch writes the text
            	// alone. A page of -1 is stored as 0.
            	if(page ==-1 ){
            		page = 0;
            	}

            	ContentValues cv = new ContentValues();  
            	cv.put("text", note_text);
            	DatabaseHelper helper = DatabaseHelper.getInstance(activity);
            	SQLiteDatabase database = helper.getWritableDatabase();
            	
            	// An id of -1 marks a note with no row yet. An update leaves the page and catalog
            	// of the existing row unchanged.
            	if (noteDb.getId() == -1) {
		            cv.put("catalogId", noteDb.getCatalogId());
		            cv.put("page", page);
		            database.insert("notes", null, cv);
            	} else {
            		database.update("notes", cv, "id=?", new String[] { String.valueOf(noteDb.getId())});
            	}
	        	
	        	// The same toast is shown for both a new note and an edited one.
	        	Toast.makeText(activity.getApplicationContext(), R.string.note_added, Toast.LENGTH_SHORT).show();
	        	dialog.dismiss();
            }
        });
        
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.dismiss();
            }
        });
        
        builder.setCancelable(true);
        
        Dialog dialog = builder.create();
        // Removes the title bar from the dialog window before it is returned for showing.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        return dialog;
    }
}
