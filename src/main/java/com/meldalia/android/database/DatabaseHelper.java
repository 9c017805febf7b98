/*
 * Keeps one process-wide SQLiteOpenHelper for the app's own database, named after the package,
 * which holds version-control, stats, bookmark and note tables. getInstance builds it once; close
 * does nothing, and both database getters take an extra reference on each call, so the helper
 * itself never closes the shared connection. onCreate builds all four tables, and onUpgrade drops
 * the version-control and stats tables and rebuilds them while leaving bookmarks and notes with
 * their rows in place. The bookmark and note methods read every row for a catalog id into bean
 * lists or delete one row by id.
 */
package com.meldalia.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.meldalia.android.beans.Catalog;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {



    private static final String DATABASE_NAME = "meldalia.db";
    /**
     * Raising this number makes onUpgrade run the next time an older database is opened.
     */
    private static final int DATABASE_VERSION = 6;

    private Context context;
    private Catalog catalog;

    /**
     * Created lazily under the lock of the synchronized getInstance, so concurrent first calls
     * still build only one helper.
     */
    private static DatabaseHelper instance = null;

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    public void setContext(Context context){
        this.context = context;
    }

    /**
     * Builds the catalog's database.xml path under external storage from the package name and
     * catalog id; any exception, such as one from a null context, is printed and swallowed.
     */
    public void createPath(Catalog catalog){
        try {
            String path="";
            path = path + Environment.getExternalStorageDirectory() + "/";
            path = path + context.getPackageName()+"/Meldalia/";
            String newPath = path+catalog.getCatalogId()+"/database.xml";

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    private DatabaseHelper(Context context) {
        // The database file is named after the application's package rather than DATABASE_NAME,
        // and this constructor does not set the context field.
        super(context, context.getApplicationContext().getPackageName(), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Every CREATE uses IF NOT EXISTS, so running onCreate again from onUpgrade keeps existing
        // tables; a failing statement skips the rest but does not fail the open.
        try {
            String query = "CREATE TABLE IF NOT EXISTS VersionControl (idCatalog VARCHAR PRIMARY KEY, version VARCHAR, updates VARCHAR);";
            db.execSQL(query);
            String query2 = "CREATE TABLE IF NOT EXISTS Stats (idStats INTEGER PRIMARY KEY AUTOINCREMENT, url VARCHAR);";
            db.execSQL(query2);

            // With UNIQUE(id) ON CONFLICT REPLACE, inserting a row whose id already exists
            // replaces the old row.
            String noteBookmarks = "CREATE TABLE IF NOT EXISTS bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, catalogId VARCHAR, page INTEGER, UNIQUE(id) ON CONFLICT REPLACE)";
            db.execSQL(noteBookmarks);

            String noteTable = "CREATE TABLE IF NOT EXISTS notes (id INTEGER PRIMARY KEY AUTOINCREMENT, catalogId VARCHAR, page INTEGER, text VARCHAR, UNIQUE(id) ON CONFLICT REPLACE)";
            db.execSQL(noteTable);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Version-control and stats data are dropped on every upgrade, whatever oldVersion is, and
        // onCreate at the end recreates both tables empty.
        String drop1 = "DROP TABLE IF EXISTS VersionControl";
        db.execSQL(drop1);
        String drop2 = "DROP TABLE IF EXISTS Stats";
        db.execSQL(drop2);

        // Bookmarks and notes are created only when absent, so saved rows survive an upgrade.
        String noteBookmarks = "CREATE TABLE IF NOT EXISTS bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, catalogId VARCHAR, page INTEGER, UNIQUE(id) ON CONFLICT REPLACE)";
        db.execSQL(noteBookmarks);

        String noteTable = "CREATE TABLE IF NOT EXISTS notes (id INTEGER PRIMARY KEY AUTOINCREMENT, catalogId VARCHAR, page INTEGER, text VARCHAR, UNIQUE(id) ON CONFLICT REPLACE)";
        db.execSQL(noteTable);
        onCreate(db);

    }

    // the shared instance stays open
    @Override
    public synchronized void close() {
    }

    /**
     * Callers close the database they get when they are done, often on other threads at the same
     * time: each gets its own reference, so a close releases only that one and the shared
     * connection stays open.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // The extra reference is the one a caller's close releases; the helper's own reference
        // keeps the connection open.
        SQLiteDatabase db = super.getWritableDatabase();
        db.acquireReference();
        return db;
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = super.getReadableDatabase();
        db.acquireReference();
        return db;
    }

    // BOOKMARKS TABLE
    public static final String BOOKMARKS_TABLE = "bookmarks";
    public static final String BOOKMARKS_ID = "id";
    public static final String BOOKMARKS_CATALOGID = "catalogId";
    public static final String BOOKMARKS_PAGE = "page";

    // NOTE TABLE
    public static final String NOTE_TABLE = "notes";
    public static final String NOTE_ID = "id";
    public static final String NOTE_CATALOGID = "catalogId";
    public static final String NOTE_PAGE = "page";
    public static final String NOTE_TEXT = "text";

    public List<BookmarkDB> getAllBookmarks(String catalogId) {

        // Select All Query
        SQLiteDatabase db = this.getReadableDatabase();
        List<BookmarkDB> bookmarkDBs = new ArrayList<BookmarkDB>();
        // a null id matches no row
        if (catalogId == null) {
            return bookmarkDBs;
        }
        // The catalog id is bound as a parameter rather than placed in the SQL text.
        String selectQuery = "SELECT * FROM " + BOOKMARKS_TABLE + " WHERE " + BOOKMARKS_CATALOGID + " = ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{catalogId});
        // looping through bookmarks
        if (c.moveToFirst()) {
            do {

                BookmarkDB bookmark = new BookmarkDB();

                // Columns are looked up by name from SELECT *, so their order in the table does
                // not matter.
                bookmark.setId(c.getInt(c.getColumnIndex(BOOKMARKS_ID)));
                bookmark.setCatalogId(c.getString(c.getColumnIndex(BOOKMARKS_CATALOGID)));
                bookmark.setPage(c.getInt(c.getColumnIndex(BOOKMARKS_PAGE)));

                bookmarkDBs.add(bookmark);
            } while (c.moveToNext());
        }
        // Only the cursor is closed here; the shared database stays open.
        c.close();
        return bookmarkDBs;
    }

    public void removeBookmark(int id){
        SQLiteDatabase db = getWritableDatabase();

        // Deleting an id that does not exist removes nothing and raises no error.
        db.delete(BOOKMARKS_TABLE, BOOKMARKS_ID
                + " =? ", new String[]{String.valueOf(id)});

    }

    public List<NoteDb> getAllNotes(String catalogID) {

        // Select All Query
        SQLiteDatabase db = this.getReadableDatabase();
        List<NoteDb> notes = new ArrayList<NoteDb>();
        // a null id matches no row
        if (catalogID == null) {
            return notes;
        }
        String selectQuery = "SELECT * FROM " + NOTE_TABLE + " WHERE " + NOTE_CATALOGID + " = ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{catalogID});
        // looping through notes
        if (c.moveToFirst()) {
            do {

                NoteDb note = new NoteDb();

                note.setId(c.getInt(c.getColumnIndex(NOTE_ID)));
                note.setCatalogId(c.getString(c.getColumnIndex(NOTE_CATALOGID)));
                note.setPage(c.getInt(c.getColumnIndex(NOTE_PAGE)));
                // text may be null for a note saved without text, since the column has no NOT NULL
                // rule.
                note.setText(c.getString(c.getColumnIndex(NOTE_TEXT)));

                notes.add(note);
            } while (c.moveToNext());
        }
        c.close();
        return notes;
    }

    public void removeNote(int id){
        SQLiteDatabase db = getWritableDatabase();

        db.delete(NOTE_TABLE, NOTE_ID
                + " =? ", new String[]{String.valueOf(id)});

    }

}
