/*
 * Supplies the thumbnail strip of a catalog to a Gallery. Each item is either an optional cover
 * image or one catalog page, and in landscape one item stands for a pair of pages, keyed by the
 * first page of the pair. getCount and getItem read the current screen orientation on every call,
 * so the count and the position-to-page mapping follow device rotation. getView resolves a
 * position to an image file, then takes the bitmap from the shared BitmapsCache or decodes it from
 * disk and stores it there, falling back to an orientation-specific placeholder when the file is
 * missing.
 */
package com.meldalia.android.arrayadapters;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.meldalia.android.R;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.utils.BitmapsCache;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ImageUtils;

import java.io.File;

/**
 * Class to manage the Gallery Adapter with thumbnails
 * 
 */
public class ImageAdapter extends BaseAdapter {
	private static final String TAG = "ImageAdapter";
	private Context mContext;
	public Catalog browsedCatalog;
	private File pathCover;
	private FSUtils fsutils;
    int mGalleryItemBackground;
    Bitmap placeholder_p = null;
    Bitmap placeholder_l = null;
    /**
     * Set once in the constructor from whether the cover thumbnail exists; when true, position 0
     * is the cover and every page position is shifted by one.
     */
    private boolean hasCover = false;

    public ImageAdapter(Context context,Catalog catalogDownloaded,Bitmap placeholderLandscape,Bitmap placeholderPortrait) {
        mContext = context;
        this.browsedCatalog = catalogDownloaded;
        this.placeholder_l = placeholderLandscape;
        this.placeholder_p = placeholderPortrait;
        fsutils = new FSUtils(mContext);
		
		// The cover is looked up among the thumbnail images, while page images in getView come
		// from the catalog's Ld path instead.
		pathCover = new File(fsutils.getCatalogImagesThPath(browsedCatalog)+File.separator+"cover.jpg");
		if(pathCover.exists()) hasCover=true;
    }

    public int getCount() {
    	int n=0;
    	if (browsedCatalog != null && browsedCatalog.getPagesCount() != null){
        	int orientation = getScreenOrientation();
        	n = browsedCatalog.getPages().size();
        	// Landscape shows two pages per item, rounded up: 7 pages give 7/2 = 3 plus remainder
        	// 1, so 4 items.
        	if(orientation == Configuration.ORIENTATION_LANDSCAPE){
        		n=n/2;
        		int resto = browsedCatalog.getPages().size() % 2;
            	n =  n + resto;
        	}
    	}
    	// Checks the file again instead of reading hasCover, so a cover created or deleted after
    	// construction changes the count but not the position shift used by getItem and getView.
    	if(pathCover.exists()) n+=1;
        return n;
    }

    public Object getItem(int position) {
    	int page=0;
		if (browsedCatalog != null && browsedCatalog.getPagesCount() != null){
			int orientation = getScreenOrientation();
			// As in getView: with a cover, position 1 maps to page item 0, and a landscape item
			// is the first page of its pair. The cover itself has no Page.
			page = (hasCover)?position-1:position;
			if(orientation == Configuration.ORIENTATION_LANDSCAPE){
				page = page * 2;
			}
		}
        // Example: with a cover in landscape, position 3 gives item 2 and page index 4; position 0
        // gives -1 and returns null.
        return page < 0 ? null : browsedCatalog.getPages().get(page);
    }

    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
    	ImageView mImageView;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// The holder only wraps the ImageView for this call and is never stored on the view.
    	ViewHolder holder=new ViewHolder();
    	BitmapsCache bmCache = null;
    	try {
        	// get an instance of the BitmapsCache
        	bmCache = BitmapsCache.getInstance(mContext);
        	holder.mImageView = null;
        	if(convertView != null){
        		// Recycled views are cast straight to ImageView, which holds because this adapter
        		// only returns ImageViews.
        		holder.mImageView=(ImageView) convertView;
        	}else{
        		holder.mImageView=new ImageView(mContext);
        	}
    		int orientation = getScreenOrientation();
    		int index = (hasCover)?position-1:position;

    		String fileImg;
    		String parName = "";
    		// Bounds handed to ImageUtils when a thumbnail has to be decoded from disk.
    		Integer img_width = 64;
    		Integer img_height = 96;
    		
    		if(position == 0 && hasCover){
    			fileImg = fsutils.getCatalogImagesThPath(browsedCatalog)+File.separator+"cover.jpg";
    			parName = "cover";
    		}else{
    			browsedCatalog.getPages();
    			Page aPage;
    			if(orientation == Configuration.ORIENTATION_LANDSCAPE){
    				// A landscape item shows the first page of its pair: item 2 uses page index 4.
    				int indice = index*2;
    				aPage =  browsedCatalog.getPages().get(indice);
    			}else{
    				aPage =  browsedCatalog.getPages().get(index);
    			}
    			browsedCatalog.getPagesCount().intValue();
    			fileImg = fsutils.getCatalogImagesLdPath(browsedCatalog)+File.separator+ aPage.getImagePath();
    			parName = String.valueOf(aPage.getPageId());
    		}
    		
    		File aFile = new File(fileImg);
    		if(aFile.exists()){
    			// Keys combine the catalog id with "cover" or the page id, and landscape adds
    			// "-land", so one page shown in both orientations is cached under two separate
    			// keys.
    			String bitmapKeyToUse = browsedCatalog.getCatalogId()+"-"+parName;
        		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
        			bitmapKeyToUse += "-land";
        		}
    			Bitmap bitmap = bmCache.getBitmapFromMemCache(bitmapKeyToUse);
    			if(bitmap == null){ 
    				bitmap = ImageUtils.loadItemFromFile(aFile, img_width, img_height);
    		    	Log.v(TAG, "getting bitmap from disk:"+bitmapKeyToUse+" size="+bitmap.getRowBytes() * bitmap.getHeight()+" w="+bitmap.getWidth());
    		    	bmCache.addBitmapToMemoryCache(bitmapKeyToUse, bitmap);
    				holder.mImageView.setImageBitmap(bitmap);    				
    			}else{
    		    	Log.v(TAG, "getting bitmap from cache:"+bitmapKeyToUse);
        			holder.mImageView.setImageBitmap(bitmap);
    			}
    		}else{
    			// A missing image file gets the placeholder matching the current orientation and
    			// is not cached.
    			if(orientation == Configuration.ORIENTATION_LANDSCAPE){
        			holder.mImageView.setImageBitmap(placeholder_l);
        		}else{
        			holder.mImageView.setImageBitmap(placeholder_p);
        		}
    		}
            // Styling is reapplied on every call so recycled views get the same shadow background,
            // padding and wrap-content layout.
            holder.mImageView.setBackgroundResource(R.drawable.thumb_shadow);
            holder.mImageView.setPadding( 0, 0,2,2);
            holder.mImageView.setAdjustViewBounds(true);
            holder.mImageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT));

    		return holder.mImageView;
    	}catch (Exception e) {
			// Any failure is only logged, and the view prepared so far is returned.
			Log.e(TAG, "error on getting imageview for gallery", e);	
			return holder.mImageView;
    	}
    }
    
	/**
	 * Returns one of the Configuration.ORIENTATION_* values, which the other methods compare
	 * against ORIENTATION_LANDSCAPE.
	 */
	public int getScreenOrientation() {
		return mContext.getResources().getConfiguration().orientation;
	}
}
