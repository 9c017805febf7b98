/*
 * Shows search results as rows of page number and thumbnail, binding each cursor row to a catalog
 * page. The cursor's _id column holds a page id, which bindView matches against the catalog's
 * pages by linear scan before loading that page's thumbnail from the catalog's Th path.
 */
package com.meldalia.android.arrayadapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldalia.android.R;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ImageUtils;

import java.io.File;
import java.util.List;

public class SearchCursorAdapter extends CursorAdapter{

	private  Catalog catalog;
	private FSUtils fsutils; 
	
	public SearchCursorAdapter(Context context, Cursor c, Catalog catalog) {
		super(context, c);
		this.catalog=catalog;
		fsutils = new FSUtils(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated with no parent, so the root's layout parameters from the XML are not applied.
		return LayoutInflater.from(context).inflate(R.layout.search_style ,null);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		try{
			String idPage = cursor.getString(cursor.getColumnIndex("_id"));
			List<Page> pages=catalog.getPages();
			Page page = null;
			Integer numbPage = 0;
			// There is no break: if several pages share the id the last one wins, and if none
			// matches, numbPage stays 0 and page stays null.
			for(int i = 0; i<pages.size(); i++){
				if(pages.get(i).getPageId().equals(idPage)){
					numbPage = pages.get(i).getPageNumber().intValue();
					page = pages.get(i);
				}
			}

			TextView title = (TextView)view.findViewById(R.id.title_page);   
			title.setText(context.getString(R.string.page, numbPage));

			// If no page matched, page is null here and the resulting exception ends binding in
			// the catch below.
			String path = fsutils.getCatalogImagesThPath(catalog)+ File.separator + page.getImagePath();
			// Decode bounds passed to ImageUtils, the same as for note rows.
			Integer img_width = 60;
			Integer img_height = 40;
			File aFile = new File(path);
			if(aFile.exists()){
				Bitmap bitmap = ImageUtils.loadItemFromFile(aFile, img_width, img_height);
				ImageView thumb = (ImageView)view.findViewById(R.id.thumb_page);
				thumb.setImageBitmap(bitmap);
			}else{
				// a recycled row must not keep another page's thumbnail
				((ImageView)view.findViewById(R.id.thumb_page)).setImageBitmap(null);
			}

		}catch(Exception e){
			// Errors are only logged, so a row can be left partly bound.
			Log.d("MESSAGE","errore cursor adapter" + e.getMessage());
		}

	}
}
