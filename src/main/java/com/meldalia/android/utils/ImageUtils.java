package com.meldalia.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Debug;
import android.util.Log;

import java.io.File;

public class ImageUtils {

	private static final String TAG = "ImageUtils";

	/**
	 * ARGB_8888 takes 4 bytes per pixel, so a 2048x1536 merged page needs about 12.6 MB.
	 */
	public final static Bitmap.Config PREFERRED_CONFIG = Bitmap.Config.ARGB_8888;

	/**
	 * Merges two images into one Bitmap: f1 goes on the LEFT and f2 on the
	 * right. If f2 is missing, the f1 image alone is returned.
	 * 
	 * @return the merged Bitmap, or null on error
	 */
	public static Bitmap mergeImages(File f1, File f2) {
		// The result takes its height from f1. For example, two 1024x1536 pages give 2048x1536.
		// Only Exception is caught, so an OutOfMemoryError reaches the caller.
		Bitmap bitmapResult = null;
		try {
			Log.v(TAG, "Heap size="+Debug.getNativeHeapSize()+" Heap free:"+Debug.getNativeHeapFreeSize());
			// All images are assumed to have the same height
			Bitmap b1 = BitmapFactory.decodeFile(f1.getAbsolutePath());

			if (f2 != null && f2.exists()) {
				Bitmap b2 = BitmapFactory.decodeFile(f2.getAbsolutePath());
				Log.v(TAG, "Generating landscape " + (b1.getWidth() + b2.getWidth()) + " x "
						+ b1.getHeight());
				// Create the result canvas

				bitmapResult = Bitmap.createBitmap(b1.getWidth() + b2.getWidth(), b1.getHeight(),
						PREFERRED_CONFIG);
				// Create a new Canvas object and attach it to the Bitmap
				Canvas comboImage = new Canvas(bitmapResult);

				// Draw the 2 images side by side in the comboImage
				comboImage.drawBitmap(b1, 0f, 0f, null);
				comboImage.drawBitmap(b2, b1.getWidth(), 0f, null);

				// Canvas copies the pixels into bitmapResult, so both sources can be recycled. In
				// the single-image branch b1 itself is returned and must not be recycled.
				b1.recycle();
				b2.recycle();
				Log.v(TAG, "Resulting ");
			} else {
				bitmapResult = b1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return bitmapResult;
	}
	
	/**
	 * Returns the scale size required to get the bitmap image small enough for the
	 * requested dimensions
	 * 
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight) 
	{
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int scaleFactor = 1;

	    if (height > reqHeight || width > reqWidth) {

	        // Calculate ratios of height and width to requested height and width
	    	if (width>height) {
	    		scaleFactor = Math.round((float)height / (float)reqHeight);	    		
	    	}
	    	else {
	    		scaleFactor = Math.round((float)width / (float)reqWidth);	    		
	    	}
	    }
	    return scaleFactor;
	}
	
	/**
	 * Load the given image from SD card or Internal memory. 
	 * @param file
	 * @param width
	 * @param height
	 * @return
	 */
	public static Bitmap loadItemFromFile(File file, Integer width, Integer height) 
	{
		// Two passes: the first reads only the dimensions, the second decodes the scaled bitmap.
		// An unreadable file or a null width or height returns null.
		Bitmap bitmap=null;
		try
		{
			// First decode with inJustDecodeBounds=true to check dimensions
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	
			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, width, height);
			
			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			bitmap= BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bitmap;

	}

}
