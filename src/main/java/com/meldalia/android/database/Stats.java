/*
 * Runs three SQL statements on the Stats table. Each binds the url through a ? parameter, so its
 * text is passed as data and never spliced into the SQL. The caller supplies an open database.
 */
package com.meldalia.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Statistics urls kept in the Stats table while they cannot be sent. The caller opens and closes
 * the database.
 */
public class Stats {

	private static final String TABLE = "Stats";

	public void addUrl(SQLiteDatabase db, String url) {
		db.execSQL("INSERT INTO " + TABLE + " (url) VALUES (?)", new Object[] { url });
	}

	public void deleteUrl(SQLiteDatabase db, String url) {
		// Every row with this url is removed, so a url stored twice goes in one call.
		db.execSQL("DELETE FROM " + TABLE + " WHERE url = ?", new Object[] { url });
	}

	/**
	 * @return every stored row, oldest first, with the "url" column. The caller closes it.
	 */
	public Cursor getStats(SQLiteDatabase db) {
		return db.rawQuery("SELECT url FROM " + TABLE + " ORDER BY idStats", null);
	}
}
