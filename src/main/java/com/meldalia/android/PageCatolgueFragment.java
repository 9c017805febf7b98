/*
 * Shows one catalogue page, or in a two-image layout a pair of facing pages, inside a zoomable
 * root view, with the page's widgets and placeholders laid over it. The creator passes the pager
 * position, catalog code, cover flag and pager callbacks as arguments. onCreateView reads the
 * cover flag and callbacks. onActivityCreated then loads the catalog, maps the pager position to a
 * page index, decodes the image files and places overlays through Wrapper objects. Bitmaps and
 * file paths stay in fields so downgradeImage and upgradeImage can later re-decode the same files
 * at low or full resolution on a background thread, and onDestroy recycles the bitmaps.
 */
package com.meldalia.android;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.beans.Placeholder;
import com.meldalia.android.beans.Widgets;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.HeapLogger;
import com.meldalia.android.utils.XMLUtils;
import com.meldalia.android.widgetutils.Wrapper;
import com.meldalia.android.widgetutils.ZoomView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PageCatolgueFragment extends Fragment {

	private static final String TAG = PageCatolgueFragment.class
			.getSimpleName();
	/**
	 * KEY_POSITION holds the pager position, not a page index; in two-image layouts
	 * onActivityCreated turns it into one.
	 */
	public static final String KEY_POSITION = "position",
			KEY_CATALOG_CODE = "catalog_code", KEY_HAS_COVER = "key_has_cover",
			KEY_PAGER_CALLBACK = "key_pager_callbacks";

	/**
	 * Comes from the arguments in onCreateView and is set to null again in onDestroy; it serves
	 * root clicks and widget page jumps.
	 */
	private ViewPagerActivity.PagerCallbacks mPagerCallbacks;
	
	/**
	 * The bundle must carry the KEY_ values, which onCreateView and onActivityCreated read.
	 */
	public static PageCatolgueFragment newInstance(Bundle args) {
		PageCatolgueFragment fragment = new PageCatolgueFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Both wrappers add their overlay views to this root, and OnWidgetCallbacks hands it to
	 * widgets as their layout.
	 */
	private ZoomView mRoot;

	/**
	 * mWrapper holds the overlays of the first or only page, mLandWrapper those of the second
	 * page; each stays null until onActivityCreated builds it.
	 */
	private Wrapper mWrapper;
	private Wrapper mLandWrapper;
	/**
	 * mImageNext is null when the inflated layout has no second image view, and that null check is
	 * what selects single-page or double-page handling everywhere below.
	 */
	private ImageView mImage, mImageNext;
	
	/**
	 * A null bitmap tells the resize tasks that the slot has no image to re-decode.
	 */
	private Bitmap mBitmap, mBitmap2;
	private String mFilePath, mFilePath2;
	
	/**
	 * Decodes at 1/8 of width and height, so 1/64 of the pixels: a 1600x2400 page becomes 200x300.
	 */
	private final int lowSampleSize = 8;
	/**
	 * When true, a cover image comes before the catalog pages; it has index -1 and is shown alone
	 * at pager position 0.
	 */
	private boolean mHasCover;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = (ZoomView) inflater.inflate(R.layout.page_layout, container,
				false);
		mRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPagerCallbacks.toglleActionBar();
			}
		});
		mImage = (ImageView) mRoot.findViewById(R.id.page_view);
		mImageNext = (ImageView) mRoot.findViewById(R.id.page_view_2);
		
		// The cover flag is read here so it is set before onActivityCreated maps positions.
		mHasCover = getArguments().getBoolean(KEY_HAS_COVER);
		mPagerCallbacks = getArguments().getParcelable(KEY_PAGER_CALLBACK);
		
		return mRoot;
	}
	
	@Override
	public void onDestroy() {
		mPagerCallbacks = null;

		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		if (mBitmap2 != null) {
			mBitmap2.recycle();
			mBitmap2 = null;
		}
		stripImageView(mImage);
		if (mImageNext != null) {
			stripImageView(mImageNext);
		}
		super.onDestroy();
	}
	
	/**
	 * Returns early for a null view, drawable or bitmap; otherwise it recycles the bitmap and
	 * detaches the drawable so the view no longer refers to the recycled pixels.
	 */
	public static void stripImageView(ImageView iv) {
		if (iv == null) {
			return;
		}
		if (iv.getDrawable() == null) {
			return;
		}
		if (((BitmapDrawable) iv.getDrawable()).getBitmap() == null) {
			return;
		}
		if (iv.getDrawable() instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
			bd.getBitmap().recycle();
		}

		iv.getDrawable().setCallback(null);
		iv.setImageDrawable(null);
		iv.getResources().flushLayoutCache();
		iv.destroyDrawingCache();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Display display = getActivity().getWindowManager().getDefaultDisplay();

		FSUtils fsUtils = new FSUtils(getActivity());
		
		XMLUtils xmlutils = new XMLUtils();

		String catalogCode = getArguments().getString(KEY_CATALOG_CODE);
		// The catalog is parsed again from XML each time the hosting activity is created.
		Catalog browsedCatalog = xmlutils.loadXMLforCatalogPlaseholder(
				fsUtils, catalogCode);
		int position = getArguments().getInt(KEY_POSITION);

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inDither = true;
		// RGB_565 needs 2 bytes per pixel instead of 4; dithering softens the colour banding this
		// causes.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;

		SharedPreferences settings = getActivity().getSharedPreferences(
				"Prefs", 0);

		SharedPreferences.Editor editor = settings.edit();
		boolean changingOrientation = settings.getBoolean("changing_orientation",
				false);

		// full resolution for the first page or while the orientation changes
		opts.inSampleSize = position == 0 || changingOrientation ? 1 : lowSampleSize;
		// The flag is reset and committed here, so only the first fragment that reads it after a
		// change decodes at full size.
		if (changingOrientation) {
			editor.putBoolean("changing_orientation", false);
			editor.commit();
		}

		int width = display.getWidth();
		int height = display.getHeight();

		// In landscape each page gets half the screen width, so 1280 becomes 640.
		switch (getActivity().getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			width /= 2;
			break;
		default:
			break;
		}
		
		// The status bar height is subtracted so the page is fitted into the area below it.
		height -= getStatusBarHeight();
		
		int pagePosition;
		
		// Pairs start at even indexes, and the cover shifts them by one. With a cover, position 1
		// gives p=1 and position 2 gives p=3; after the shift below these become pages 0-1 and
		// 2-3, and position 0 becomes -1, the cover.
		if (mImageNext != null) {
			int p = position * 2;
			if (mHasCover && p != 0) {
				p--;
			}
			pagePosition = p;
		} else {
			pagePosition = position;
		}
		
		// For a position out of range the fragment shows no image and no overlays.
		if (pagePosition < 0 || pagePosition > browsedCatalog.getPages().size()) {
			super.onActivityCreated(savedInstanceState);
			return;
		}
		
		if (mHasCover) {
			pagePosition--;
		}
		

		// For -1, getFilePath gives the cover path; if the file is not there, the view stays empty
		// and mBitmap stays null.
		mFilePath = getFilePath(fsUtils, browsedCatalog, pagePosition);
		
		File img = new File(mFilePath);
		if (img.exists()) {
			mBitmap = BitmapFactory.decodeFile(img.getAbsolutePath(), opts);
			mImage.setImageBitmap(mBitmap);
		}
		
		int offsetLeft = 0;
		int offsetTop = 0;

		// The cover has no Page entry, so it gets no overlays.
		if (pagePosition != -1) {
			Page aPage = browsedCatalog.getPages().get(pagePosition);

			int pageWidth = aPage.getImageWidth().intValue();
			int pageHeight = aPage.getImageHeight().intValue();

			// The smaller ratio fits the whole page. Example: a 720x1200 area and a 1000x1400 page
			// give min(0.857, 0.72) = 0.72, which is 720x1008 with a portrait offsetTop of
			// (1200-1008)/2 = 96.
			float ratioMin = Math.min(height / (float) pageHeight, width / (float) pageWidth);
			
			
			int newBitWidth = (int) (pageWidth * ratioMin);
			int newBitHeight = (int) (pageHeight * ratioMin);

			switch (getActivity().getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				offsetLeft = (width - newBitWidth) / 2;
				offsetTop = (height - newBitHeight) / 2;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				// The left page is pushed to the right edge of its half so it meets the facing
				// page at the screen centre; FIT_END does the same for narrow images.
				offsetLeft = width - newBitWidth;
				offsetTop = (height - newBitHeight) / 2;
				float deviceAspRatio = width / (float) height;
				float imageAspRatio = pageWidth / (float) pageHeight;

				if (deviceAspRatio > 1) { // wide screen orientation
					if (imageAspRatio > 1) { // wide image orientation
						mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
					} else { // narrow image orientation
						mImage.setScaleType(ImageView.ScaleType.FIT_END);
					}

				} else { // narrow screen orientation
					if (imageAspRatio < 1) { // narrow image orientation
						mImage.setScaleType(ImageView.ScaleType.FIT_END);
					} else { // wide image orientation
						mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}

				}

				break;

			default:
				break;
			}

			// Offsets and ratio let the Wrapper map page-image coordinates onto the screen.
			addPortraitWidgets(browsedCatalog, offsetLeft, offsetTop, aPage, ratioMin);
		}
		if (mImageNext != null) {
			
			// The cover is shown alone and centred, with no second image.
			if (position == 0 && mHasCover) {
				mImageNext.setVisibility(View.GONE);
				mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				super.onActivityCreated(savedInstanceState);
				return;
			}
			// When the pages run out, such as the last page of an odd count, the left page is
			// shown alone.
			if ((pagePosition + 1) >= browsedCatalog.getPages().size()) {
				super.onActivityCreated(savedInstanceState);
				return;
			}
			
			
			mFilePath2 = getFilePath(fsUtils, browsedCatalog, pagePosition + 1);
			
			if (!TextUtils.isEmpty(mFilePath2)) {
				File img2 = new File(mFilePath2);
				if (img2.exists()) {
					mBitmap2 = BitmapFactory.decodeFile(img2.getAbsolutePath(), opts);
					mImageNext.setImageBitmap(mBitmap2);
				}
			}
			
			Page aPage = browsedCatalog.getPages().get(pagePosition + 1);
			
			int pageWidth = aPage.getImageWidth().intValue();
			int pageHeight = aPage.getImageHeight().intValue();

			// The ratio is worked out the same way as for the left page, so both halves of a pair
			// use their own page sizes.
			float ratioMin = Math.min(height / (float) pageHeight, width / (float) pageWidth);
			
			int newBitHeight = (int) (pageHeight * ratioMin);


			switch (getActivity().getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				float deviceAspRatio = width / (float) height;
				float imageAspRatio = pageWidth / (float) pageHeight;

				if (deviceAspRatio > 1) { // wide screen orientation
					if (imageAspRatio > 1) { // wide image orientation
						mImageNext.setScaleType(ImageView.ScaleType.FIT_CENTER);
					} else { // narrow image orientation
						// FIT_START keeps narrow right pages against the centre line, which
						// mirrors FIT_END on the left.
						mImageNext.setScaleType(ImageView.ScaleType.FIT_START);
					}

				} else { // narrow screen orientation
					if (imageAspRatio < 1) { // narrow image orientation
						mImageNext.setScaleType(ImageView.ScaleType.FIT_START);
					} else { // wide image orientation
						mImageNext.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}

				}
				break;
			default:
				break;
			}

			// Here width is already half the screen in landscape, so x = width is the centre line
			// where the right page's overlays begin.
			offsetLeft = width;
			offsetTop = (height - newBitHeight) / 2;

			addLandscapeWidgets(browsedCatalog, offsetLeft, offsetTop, aPage, ratioMin);
		}
		HeapLogger.logHeap();
		super.onActivityCreated(savedInstanceState);
	}
	
	public int getStatusBarHeight() {
		   int result = 0;
		   // The status-bar dimension is looked up by name among the platform's resources; the
		   // result is 0 if it is not defined.
		   int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		   if (resourceId > 0) {
		       result = getResources().getDimensionPixelSize(resourceId);
		   }
		   return result;
		} 

	/**
	 * This sets up the overlays like addPortraitWidgets, but for the second page, with no
	 * filtering and into mLandWrapper.
	 */
	private void addLandscapeWidgets(Catalog browsedCatalog, int offsetLeft, int offsetTop, Page aPage, float ratioMin) {
		mLandWrapper = new Wrapper(getActivity(),
				getChildFragmentManager(), browsedCatalog,
				aPage.getPageNumber().intValue());
		mLandWrapper.setPageSize(aPage.getImageWidth().intValue(), aPage.getImageHeight().intValue());
		mLandWrapper.setHeightOffset(offsetTop);
		mLandWrapper.setWidthOffset(offsetLeft);
		mLandWrapper.setScaleFactor(ratioMin);
		
		OnWidgetCallbacks widgetCallbacks = new OnWidgetCallbacks();


		List<Widgets> widgets = aPage.getWidgets();
		if (!widgets.isEmpty()) {
			mLandWrapper.setWidget(widgets, getActivity(), widgetCallbacks);
		}

		List<Placeholder> placeholders = aPage.getPlaceholders();
		if (!placeholders.isEmpty()) {
			mLandWrapper.setPlaceholder(placeholders,
					getActivity(), widgetCallbacks,
					aPage.getPageNumber().intValue(), aPage, browsedCatalog
							.getCatalogName());
		}

		mLandWrapper.addToView(mRoot);
	}
	
	/**
	 * Each Wrapper receives an instance so widgets can reach the root layout and the pager.
	 */
	public class OnWidgetCallbacks {
		public ViewGroup getLayout() {
			return mRoot;
		}
		
		public void disableSwipe() {
			
		}
		
		public void goToPage(int index) {
			mPagerCallbacks.goToPage(index);
		}
	}
	
	
	/**
	 * Builds mWrapper for the first or only page. In double-page mode an item is dropped when its
	 * right edge passes the page image width: with a page width of 1000, x 900 and width 200 reach
	 * 1100 and are dropped.
	 */
	private void addPortraitWidgets(Catalog browsedCatalog, int offsetLeft, int offsetTop, Page aPage, float ratioMin) {
		mWrapper = new Wrapper(getActivity(),
				getChildFragmentManager(), browsedCatalog,
				aPage.getPageNumber().intValue());
		mWrapper.setPageSize(aPage.getImageWidth().intValue(), aPage.getImageHeight().intValue());
		mWrapper.setHeightOffset(offsetTop);
		mWrapper.setWidthOffset(offsetLeft);
		mWrapper.setScaleFactor(ratioMin);
		
		OnWidgetCallbacks widgetCallbacks = new OnWidgetCallbacks();


		List<Widgets> widgets = aPage.getWidgets();
		List<Widgets> filteredWidgets = new ArrayList<Widgets>();

		
		if (!widgets.isEmpty()) {
			// in double-page mode keep only widgets that fit on this page
			if (mImageNext != null) {
				for (Widgets widget : widgets) {
					if (widget.getPosition().x + widget.getWidth().intValue() <= aPage.getImageWidth().intValue()) {
						filteredWidgets.add(widget);
					}
				}
			} else {
				// In single-page mode the lists pass through unchanged.
				filteredWidgets = widgets;
			}
			mWrapper.setWidget(filteredWidgets, getActivity(), widgetCallbacks);
		}

		List<Placeholder> placeholders = aPage.getPlaceholders();
		List<Placeholder> filteredPl = new ArrayList<Placeholder>();
		
		if (!placeholders.isEmpty()) {
			if (mImageNext != null) {
				for (Placeholder p : placeholders) {
					if (p.getPosition().x + p.getWidth().intValue() <= aPage.getImageWidth().intValue()) {
						filteredPl.add(p);
					}
				}
			} else {
				filteredPl = placeholders;
			}
			mWrapper.setPlaceholder(filteredPl,
					getActivity(), widgetCallbacks,
					aPage.getPageNumber().intValue(), aPage, browsedCatalog
							.getCatalogName());
		}

		mWrapper.addToView(mRoot);
	}
	
	/**
	 * -1 is read as the cover only when mHasCover is true; any other index must lie inside the
	 * page list.
	 */
	public String getFilePath(FSUtils fsUtils, Catalog browsedCatalog, int position) {
		String localPathHd;
		
		if (position == -1 && mHasCover) {
			localPathHd = fsUtils.getCatalogImagesHdPath(browsedCatalog)
					+ File.separator + "cover.jpg";
		} else {
			Page page = browsedCatalog.getPages().get(position);
			localPathHd = fsUtils.getCatalogImagesHdPath(browsedCatalog)
					+ File.separator + page.getImagePath();
		}
		return localPathHd;
	}

	@Override
	public void onStart() {
		resetZoom();
		super.onStart();
	}

	public void resetZoom() {
	}

	/**
	 * Returns null until onActivityCreated reaches addPortraitWidgets; getLandWrapper is null
	 * until addLandscapeWidgets runs.
	 */
	public Wrapper getWrapper() {
		return mWrapper;
	}
	
	public Wrapper getLandWrapper() {
		return mLandWrapper;
	}
	
	/**
	 * Re-decodes the files behind the filled slots at lowSampleSize on a background thread; slots
	 * with a null bitmap are skipped, and onPostExecute puts the results into the views on the UI
	 * thread.
	 */
	public void downgradeImage() {
		
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inDither = true;
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				opts.inSampleSize = lowSampleSize;
				
				if (mBitmap != null) {
					File img = new File(mFilePath);
					mBitmap = BitmapFactory.decodeFile(img.getAbsolutePath(), opts);
				}
				if (mBitmap2 != null) {
					File img2 = new File(mFilePath2);
					mBitmap2 = BitmapFactory.decodeFile(img2.getAbsolutePath(), opts);
				}
				
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				if (mImage != null && mBitmap != null) {
					mImage.setImageBitmap(mBitmap);
				}
				if (mImageNext != null && mBitmap2 != null) {
					mImageNext.setImageBitmap(mBitmap2);
				}
				super.onPostExecute(result);
				
			};
			
		};
		asyncTask.execute();
	}
	
	/**
	 * Works like downgradeImage, but leaves inSampleSize at its default of 1, so the files decode
	 * at full resolution.
	 */
	public void upgradeImage() {

		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inDither = true;
				opts.inPreferredConfig = Bitmap.Config.RGB_565;

				if (mBitmap != null) {
					File img = new File(mFilePath);
					mBitmap = BitmapFactory.decodeFile(img.getAbsolutePath(),
							opts);
				}
				if (mBitmap2 != null) {
					File img2 = new File(mFilePath2);
					mBitmap2 = BitmapFactory.decodeFile(img2.getAbsolutePath(),
							opts);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (mImage != null && mBitmap != null) {
					mImage.setImageBitmap(mBitmap);
				}
				if (mImageNext != null && mBitmap2 != null) {
					mImageNext.setImageBitmap(mBitmap2);
				}
				super.onPostExecute(result);

			};

		};
		asyncTask.execute();
	}
}
