/*
 * Plain mutable row holding an int id, a catalog id and a page number. It does no database work
 * itself, and every field starts at zero or null.
 */
package com.meldalia.android.database;

/**
 * One row of the bookmarks table. Rows are read by DatabaseHelper.getAllBookmarks.
 */
public class BookmarkDB {

	private int id;
	private String catalogId;
	private int page;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}
}
