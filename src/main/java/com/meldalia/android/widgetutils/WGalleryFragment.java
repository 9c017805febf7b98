/*
 * Shows one image file from storage, scaled to a width and height passed in the fragment's
 * arguments. onCreateView inflates the layout and copies the four argument values into fields.
 * onActivityCreated runs after it, so it can use those fields: it decodes the file, scales it,
 * puts it into the ImageView, and optionally crops it to fill the view.
 */
package com.meldalia.android.widgetutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meldalia.android.R;

import java.io.File;

public class WGalleryFragment extends Fragment {
	
	private ImageView image;
	
	private int mWidth;
	private int mHeight;
	private String mPath;
	private boolean mStretch;
	
	public final static String KEY_HEIGHT = "height";
	public final static String KEY_WIDTH = "width";
	public final static String KEY_PATH = "path";
	public final static String KEY_STRETCH = "key_stretch";
	
	public WGalleryFragment() {
	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.wgallery_layout, container, false);

		image = (ImageView) rootView.findViewById(R.id.wgallery_img);
		
		// getArguments() must be non-null. A missing key yields 0, null or false, and a null path
		// makes new File throw in onActivityCreated.
		mWidth = getArguments().getInt(KEY_WIDTH);
		mHeight = getArguments().getInt(KEY_HEIGHT);
		mPath = getArguments().getString(KEY_PATH);
		mStretch = getArguments().getBoolean(KEY_STRETCH);

		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		File imgFile = new File(mPath);
		Bitmap myBitmap = null;
		if (imgFile.exists()) {
			
			Bitmap temp_bit = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			if(temp_bit != null)
			{
				// Scales to the exact argument size, so the aspect ratio is not kept. A width or
				// height of zero makes createScaledBitmap throw. At the same size it returns
				// temp_bit itself, which must then stay unrecycled.
				myBitmap = Bitmap.createScaledBitmap(temp_bit, mWidth, mHeight, false);
				if (myBitmap != temp_bit) temp_bit.recycle();
			}
		}
		// When the file is absent or fails to decode, myBitmap stays null and the view shows no
		// image.
		image.setImageBitmap(myBitmap);
		if(mStretch)
		{
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		super.onActivityCreated(savedInstanceState);
	}
}
