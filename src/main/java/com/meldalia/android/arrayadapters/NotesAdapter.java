/*
 * Lists a catalog's notes as rows showing the page label, the note text and a thumbnail of the
 * page the note belongs to. Each row is bound straight from the in-memory note list, and the
 * thumbnail is decoded from disk on every bind with no caching. When the catalog has a cover, note
 * page numbers count the cover as page 0, so they are mapped back to indexes in the catalog's page
 * list before the image path is built.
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
import com.meldalia.android.database.NoteDb;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ImageUtils;

import java.io.File;
import java.util.List;

public class NotesAdapter extends BaseAdapter  {
	 
    private final Context context;
    private final List<NoteDb> content;
    private final Catalog catalog;
    /**
     * Supplied by the caller rather than checked on disk; it decides how note page numbers map to
     * page indexes.
     */
    private final boolean hasCover;
    private final FSUtils fsutils;

    public NotesAdapter(Context context, List<NoteDb> content,Catalog catalog,boolean hasCover) {
		this.context = context;
		this.content=content;
		this.catalog=catalog;
		this.hasCover= hasCover;
		fsutils = new FSUtils(context);
    }

    @Override
    public int getCount() {
		return content.size();
    }

    @Override
    public Object getItem(int position) {
		return content.get(position);
    }

    @Override
    public long getItemId(int position) {
    	return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = convertView;
		if(rowView == null){
			// Inflated without attaching to the parent, as list rows must be; a recycled row is
			// reused as is and all its fields are overwritten below.
			rowView = inflater.inflate(R.layout.bookmark_style, parent, false);
		}
		NoteDb note=content.get(position);

		ImageView iv= (ImageView)rowView.findViewById(R.id.bookmark_thumb_page);
		TextView title= (TextView)rowView.findViewById(R.id.bookmark_title_page);
		TextView text= (TextView)rowView.findViewById(R.id.bookmark_content_page);

		title.setText(context.getString(R.string.page, note.getPage()));
		int numbPage = note.getPage();
		text.setText(note.getText());
		//find the page relative to Note
		Page page = null;
		List<Page> pages=catalog.getPages();
		String path = null;
		// The cover image is taken from the Ld path, while page thumbnails come from the Th path
		// below.
		if(hasCover && (numbPage == 0)){
			path= fsutils.getCatalogImagesLdPath(catalog)+ File.separator + "cover.jpg";
		}
		if(hasCover && numbPage !=0 ){//caso che ha la cover visto che che la cover utilizza il num 0 la pag che ha il numero 0 avrà il nr 1
			// Example: with a cover, a note on page 3 uses pages.get(2); without a cover the note
			// number is used as the index directly.
			numbPage = numbPage - 1;
		}
		// Also runs for a cover note, where numbPage is 0 and the fetched page goes unused because
		// path is already set.
		page = pages.get(numbPage);

		if(path == null){
			path= fsutils.getCatalogImagesThPath(catalog)+ File.separator + page.getImagePath();
		}
		// Decode bounds handed to ImageUtils for the row thumbnail.
		Integer img_width = 60;
		Integer img_height = 40;
		File aFile = new File(path);
		// If the file does not exist, the row shows no thumbnail (a recycled row is cleared).
		if(aFile.exists()){
			Bitmap bitmap = ImageUtils.loadItemFromFile(aFile, img_width, img_height);
			iv.setImageBitmap(bitmap);
		}else{
			iv.setImageBitmap(null);
		}

		return rowView;
    }
}
