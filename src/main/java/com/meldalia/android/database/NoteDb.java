/*
 * Plain mutable holder with no database code. Callers set the catalog id, page and text, and id
 * keeps its starting value until setId is called.
 */
package com.meldalia.android.database;

/**
 * One row of the notes table. A new NoteDb has id -1, meaning it is not stored yet; rows read by
 * DatabaseHelper.getAllNotes carry their own id.
 */
public class NoteDb {

	private int id = -1;
	private String catalogId;
	private int page;
	private String text;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCatalogId() {
		return catalogId;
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

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
