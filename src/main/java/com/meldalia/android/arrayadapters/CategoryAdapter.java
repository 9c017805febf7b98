/*
 * Shows each Category by its name, both in the closed spinner and in its drop-down list, using the
 * platform spinner layouts. The items are the list passed to the constructor.
 */
package com.meldalia.android.arrayadapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.meldalia.android.beans.Category;

import java.util.List;

/**
 * Adapter of the action bar's list navigation: one row per category, showing its name.
 */
public class CategoryAdapter extends ArrayAdapter<Category> {

	public CategoryAdapter(Context context, List<Category> categories) {
		super(context, android.R.layout.simple_spinner_item, categories);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast relies on the platform spinner layouts being a single TextView. The text the
		// superclass set from toString is replaced here with the category name.
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText(getItem(position).getName());
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getDropDownView(position, convertView, parent);
		view.setText(getItem(position).getName());
		return view;
	}
}
