/*
 * Wraps an SQLiteDatabase and offers three ways to open it. open and dbOpen take the shared
 * DatabaseHelper's writable database, while openDataBase opens the catalog's own meldalia.db file
 * under the catalog path. One of them must run before close, search or createRowWithSQL, since
 * dbHelper and database start as null. search runs a prefix full-text match against a per-catalog
 * search table.
 */
package com.meldalia.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.meldalia.android.beans.Catalog;
import com.meldalia.android.utils.FSUtils;

import java.io.File;

public class DatabaseAdapter {

    public static final String KEY_TEXT = "c2text_search";
    public static final String KEY_ROWID = "c0pid";
    private static final String FTS_VIRTUAL_TABLE = "TextSearch";
    private static final String DATABASE_NAME = "meldalia.db";
    private Context context;
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    /**
     * Set by open, openDataBase or setCatalog; dbOpen calls createPath only when it is non-null.
     */
    private Catalog catalog;

    public DatabaseAdapter(Context context){
        this.context = context;
        catalog = null;
    }

    public DatabaseAdapter open(Catalog aCatalog) throws SQLException {
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        catalog = aCatalog;
        return this;
    }

    public DatabaseAdapter dbOpen() throws SQLException {
        dbHelper = DatabaseHelper.getInstance(context);
        //make sure the helper knows the context
        dbHelper.setContext(context);
        if(catalog != null){
            dbHelper.createPath(catalog);
        }
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void setCatalog(Catalog catalog){
        this.catalog = catalog;
    }

    /**
     * The helper's close does nothing, so database.close is what releases the reference this
     * adapter holds on the database.
     */
    public void close() {
        dbHelper.close();
        database.close();
    }

    public SQLiteDatabase getDatabase(){
        return database;
    }

    /**
     * Runs sql as given, with no bound arguments; it is for statements that return no rows.
     */
    public void createRowWithSQL(String sql) {
        database.execSQL(sql);
    }

    /**
     * Opens the catalog's meldalia.db directly, so the helper's onCreate and onUpgrade never
     * run for this file.
     */
    public DatabaseAdapter openDataBase(Catalog aCatalog) throws SQLException {
        FSUtils utils = new FSUtils(context);
        dbHelper = DatabaseHelper.getInstance(context);
        catalog = aCatalog;
        database = SQLiteDatabase.openOrCreateDatabase(utils.getCatalogPath(catalog)+File.separator+DATABASE_NAME, null);
        return this;
    }

    public Cursor search(String inputText, String catalogId) throws SQLException {

        // catalogId becomes part of the table name, e.g. "42" queries search_42; it is
        // concatenated rather than bound.
        String tableName = "search_"+catalogId;
        String query = "SELECT pid as _id, text FROM "+tableName+" WHERE text MATCH ?;";

        Cursor mCursor = null;
        try {
            // Appending * turns the MATCH into a prefix search, so "cat" also matches "catalog".
            mCursor = database.rawQuery(query, new String[]{inputText + "*"});
            if (mCursor != null) {
                mCursor.moveToFirst();
            }
        } catch (Exception e) {
            // If rawQuery throws, the error is printed and null is returned, so callers must
            // handle a null cursor.
            e.printStackTrace();
        }
        return mCursor;
    }

}
