/*
 * Builds a dialog that previews the current page image, or the cover, as a thumbnail. Its send
 * button starts an ACTION_SEND intent with that image file attached as a stream. The preview
 * bitmap is kept in a static field, and the send handler recycles it once the intent has been
 * started.
 */
package com.meldalia.android.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.meldalia.android.R;
import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ImageUtils;

import java.io.File;
import java.util.List;

public class MailDialog {
	
	private static Bitmap bitmap;
	
	public static Dialog getDialog(final ViewPagerActivity activity, 
			final Catalog catalog,
			final Integer current_page){
				
		Integer currentPage;
		
		//calculate current page number
		if(current_page == -1 || current_page ==0){
			 currentPage = Integer.valueOf(-1);
		 }else{
			 currentPage = Integer.valueOf(current_page - 1);
		}
		
		AlertDialog.Builder db = new AlertDialog.Builder(activity);
		
		Context ctx = activity.getApplicationContext();		
		LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		
		@SuppressWarnings("deprecation")
		Integer screen_width = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
		
		LayoutInflater inflater = activity.getLayoutInflater();
		View rootView = inflater.inflate(R.layout.mail_layout, null);			

		db.setView(rootView);
		db.setTitle(R.string.message_2);
		
		// get page element
		Page page = null;
		if(currentPage != -1){
			List<Page> pages = catalog.getPages();
        	page = pages.get(currentPage);
        }
       	
       	FSUtils fsUtils = new FSUtils(activity.getApplicationContext());
		// Whether a cover exists is decided by a cover.jpg file in the low-resolution image
		// folder. The image attached to the mail is taken from the high-resolution folder.
		File pathCover = new File(fsUtils.getCatalogImagesLdPath(catalog) + File.separator + "cover.jpg");
       	
       	boolean hasCover = false;
       	if(pathCover.exists()){
       		hasCover = true;
       	}
       	// Without a cover, position n is page index n rather than n - 1.
       	if(!hasCover){
       		page = catalog.getPages().get(current_page);
       	}
       	
       	
       	String path;
       	// usa la cover se esiste
       	if(currentPage == -1 && hasCover){
       		path = fsUtils.getCatalogImagesHdPath(catalog) + File.separator + "cover.jpg";
       	}else{
       		path = fsUtils.getCatalogImagesHdPath(catalog)   + File.separator + page.getImagePath();
       	}
       	       	
       	ImageView iv = (ImageView) rootView.findViewById(R.id.photo_mail);
		// The thumbnail is requested at 180 by 120 pixels.
		Integer img_width = Integer.valueOf(60 * 3);
		Integer img_height = Integer.valueOf(40 * 3);
		 
		final File aFile = new File(path);
        // If the image file is missing, nothing is loaded into the ImageView.
        if(aFile.exists()){
			bitmap = ImageUtils.loadItemFromFile(aFile, img_width, img_height);
            iv.setImageBitmap(bitmap);
        }
		
		db.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            	emailIntent.setType("text/plain");
            	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, true);
            	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, true);
            	// The mail attaches the file itself through a file Uri, whether or not the preview
            	// was loaded.
            	emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(aFile));
            	activity.startActivity(emailIntent);		           	
            	// The intent carries only the file Uri, so the preview bitmap can be recycled
            	// right after the activity is started.
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && bitmap != null) {
            	bitmap.recycle();
            	}
            	// Removing the managed dialog makes the next open rebuild it for whatever page is
            	// then current.
            	activity.removeDialog(ViewPagerActivity.DIALOG_MAIL);		        	
            }
        });
        
        db.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
				activity.removeDialog(ViewPagerActivity.DIALOG_MAIL);
            }
        });

		return db.create();
	}
}
