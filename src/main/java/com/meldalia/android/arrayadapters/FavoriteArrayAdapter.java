/*
 * Shows the bookmarked pages of one catalog as rows with a page label and a small thumbnail.
 * getView maps each bookmark's page number to a page in the catalog, treating page 0 as the cover
 * when the catalog has one.
 */
package com.meldalia.android.arrayadapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldalia.android.R;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.database.BookmarkDB;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ImageUtils;

import java.io.File;
import java.util.List;

/**
 * Adapter for bookmarked pages with two information: title and thumb of a page
 */
public class FavoriteArrayAdapter extends BaseAdapter {

	private List<BookmarkDB> content;
	private Context context;
	private Catalog catalog;
	private FSUtils fsutils;
	private boolean hasCover;
	
	public FavoriteArrayAdapter(Context context, List<BookmarkDB> content, Catalog catalog, boolean hasCover) {
		this.context = context;
		this.content = content;
		this.catalog = catalog;
		this.hasCover = hasCover;
		this.fsutils = new FSUtils(context);
	}
	
	public Object getItem(int position) {
		return content.get(position);
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public int getCount() {
		return content.size();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = convertView;
		// Recycled rows are reused as they are, but their views are looked up again on every call.
		if(rowView == null) {
			rowView = inflater.inflate(R.layout.favorite_style, parent, false);
		}
		
		BookmarkDB bookmarkDB = content.get(position);
		int numbPage=bookmarkDB.getPage();
		ImageView iv = (ImageView)rowView.findViewById(R.id.favorite_thumb_page);
		TextView title = (TextView)rowView.findViewById(R.id.favorite_title_page);
		// The label uses the bookmark's page number before any cover adjustment.
		title.setText(context.getString(R.string.page, bookmarkDB.getPage()));
		List<Page> pages = catalog.getPages();
		String path = null;
		// With a cover, bookmark page 0 is the cover image in the catalog's Ld images directory.
		if(hasCover && numbPage == 0) {
			path = this.fsutils.getCatalogImagesLdPath(catalog) + File.separator + "cover.jpg";
		}
		// With a cover, bookmark numbers run one ahead of the page list; e.g. page 3 maps to
		// pages.get(2). For page 0 the index stays 0, so pages.get(0) is still fetched, though its
		// path is not used.
		if(hasCover && numbPage != 0)	numbPage--;
		Page page = pages.get(numbPage);
		if(path == null) {
			// Pages other than the cover take their thumbnail from the Th images directory.
			path = this.fsutils.getCatalogImagesThPath(catalog) + File.separator + page.getImagePath();
		}

		Integer img_width = 60;
		Integer img_height = 40;
		File aFile = new File(path);
		if(aFile.exists()){
			// Loads the file with a requested size of 60 by 40.
			Bitmap bitmap = ImageUtils.loadItemFromFile(aFile, img_width, img_height);
			iv.setImageBitmap(bitmap);
		}else{
			// a recycled row must not keep another bookmark's thumbnail
			iv.setImageBitmap(null);
		}
		return rowView;
	}

}
