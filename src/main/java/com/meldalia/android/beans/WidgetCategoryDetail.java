/*
 * Immutable record of one index entry, set once by the constructor and read through getters. Every
 * value, ids included, is kept as a string, so matching against numeric widget ids goes through
 * their decimal string form.
 */
package com.meldalia.android.beans;

/**
 * One entry of a catalog's widget index (detailindex): a widget or placeholder, the page it is
 * on and the index category it is listed under.
 */
public class WidgetCategoryDetail {

	private String id;
	private String name;
	private String pageId;
	private String categoryId;
	private String categoryName;

	public WidgetCategoryDetail(String widgetId, String widgetName, String pageId,
			String categoryId, String categoryName) {
		this.id = widgetId;
		this.name = widgetName;
		this.pageId = pageId;
		this.categoryId = categoryId;
		this.categoryName = categoryName;
	}

	/**
	 * @return the widget's id, matched against widget and placeholder ids as a decimal string
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the widget's title, which may be empty
	 */
	public String getName() {
		return name;
	}

	public String getPageId() {
		return pageId;
	}

	public String getCategoryName() {
		return categoryName;
	}
}
