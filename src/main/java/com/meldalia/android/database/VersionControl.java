/*
 * Reads, inserts and updates one catalog's version row. These methods do not enforce one row per
 * id. A caller reads getVersionFromCatalog first, then calls addCatalog when the cursor is empty
 * and updateCatalog otherwise.
 */
package com.meldalia.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The catalog versions stored in the VersionControl table, one row per catalog id. The caller
 * opens and closes the database.
 */
public class VersionControl {

	private static final String TABLE = "VersionControl";

	/**
	 * @return a cursor with the "version" column of the catalog's row, empty when the catalog is
	 *         not stored yet. The caller closes it.
	 */
	public Cursor getVersionFromCatalog(SQLiteDatabase db, String catalogId) {
		return db.rawQuery("SELECT version FROM " + TABLE + " WHERE idCatalog = ?",
				new String[] { catalogId });
	}

	public void addCatalog(SQLiteDatabase db, String catalogId, Integer version) {
		// The version is bound as its decimal string, for example 7 as "7".
		db.execSQL("INSERT INTO " + TABLE + " (idCatalog, version) VALUES (?, ?)",
				new Object[] { catalogId, String.valueOf(version) });
	}

	public void updateCatalog(SQLiteDatabase db, String catalogId, Integer version) {
		// For a catalog with no row the update changes nothing and reports no error.
		db.execSQL("UPDATE " + TABLE + " SET version = ? WHERE idCatalog = ?",
				new Object[] { String.valueOf(version), catalogId });
	}
}
