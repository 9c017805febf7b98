/*
 * Backs the ViewPager that shows catalog pages as fragments, one per cover or page in portrait and
 * one per pair of pages in landscape. The constructor detects a cover image and builds a Wrapper
 * list with a cover entry followed by one entry per page carrying its page number and image size.
 * getItem creates each PageCatolgueFragment from a Bundle of catalog code, position, cover flag
 * and callbacks, and keeps it in a SparseArray until destroyItem removes it. getFragment can
 * therefore reach only fragments that are currently instantiated.
 */
package com.meldalia.android.arrayadapters;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.meldalia.android.PageCatolgueFragment;
import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.widgetutils.Wrapper;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class PagerAdapter extends FragmentStatePagerAdapter {
	private static final String TAG = "NewPagerAdapter";
	private final Catalog browsedCatalog;
	private final String mCatalogCode;
	private final ViewPagerActivity context;
	private final Vector<Wrapper> listWrapper;
	private float layoutWidth;
	private float layoutHeight;
	/**
	 * Set only when the cover image exists in the catalog's Ld path; it adds one position at the
	 * start.
	 */
	private boolean hasCover = false;

	SparseArray<PageCatolgueFragment> mFragmentSparseArray = new SparseArray<PageCatolgueFragment>();
	private final ViewPagerActivity.PagerCallbacks mPagerCallbacks;

	public PagerAdapter(ViewPagerActivity context, Catalog catalogDownloaded, String code, Bitmap placeholder_l,
						Bitmap placeholder_p, ViewPagerActivity.PagerCallbacks pagerCallbacks) {
		super(context.getSupportFragmentManager());

		this.browsedCatalog = catalogDownloaded;
		this.context = context;
		this.mCatalogCode = code;
		this.mPagerCallbacks = pagerCallbacks;

		FSUtils fsutils = new FSUtils(context);
		Boolean supportsHD = false;

		SharedPreferences settings = context.getSharedPreferences("CatalogDownloadPrefs", 0);
		supportsHD = settings.getBoolean("SUPPORTS_HD", true);
		File pathCover = new File(fsutils.getCatalogImagesLdPath(browsedCatalog)+File.separator+"cover.jpg");
		if(pathCover.exists()) hasCover=true;

		List<Page> pages = browsedCatalog.getPages();

		listWrapper = new Vector<Wrapper>();
		int i = 0;
		int k=0;
		// With a cover, the loop index starts at 1 and the limit grows by one, so k still walks
		// the pages from index 0 for getPagesCount entries.
		int limit = (Integer) browsedCatalog.getPagesCount();
		if(hasCover){
			String firstFileLD = fsutils.getCatalogImagesLdPath(browsedCatalog)+File.separator+ "cover.jpg";
			String firstFileHD = fsutils.getCatalogImagesHdPath(browsedCatalog)+File.separator+ "cover.jpg";

			i+=1;
			limit+=1;

			// The cover wrapper uses page number 0 and gets no page size.
			listWrapper.add(new Wrapper(context, null, browsedCatalog, 0));
		}
		for (; i < limit; i++) {
			Page aPage = pages.get(k);
			String fileLD = fsutils.getCatalogImagesLdPath(browsedCatalog)+File.separator+ aPage.getImagePath();
			String fileHD = fsutils.getCatalogImagesHdPath(browsedCatalog)+File.separator+ aPage.getImagePath();
			listWrapper.add(new Wrapper(context, null, browsedCatalog, aPage.getPageNumber().intValue()));
			// get(i) is the wrapper just added, because i equals the list size before each add,
			// with or without a cover.
			listWrapper.get(i).setPageSize(aPage.getImageWidth().intValue(),aPage.getImageHeight().intValue());
			k++;
		}
	}

	/**
	 * Returning POSITION_NONE makes notifyDataSetChanged drop and recreate every fragment, which
	 * matters when rotation changes the count and what each position shows.
	 */
	@Override
	public int getItemPosition(Object object) {
		// Refresh all fragments when data set changed
		return POSITION_NONE;
    }

	@Override
	public int getCount() {
		int orientation = context.getResources().getConfiguration().orientation;
		int totalPages = (Integer) browsedCatalog.getPagesCount();
		// Landscape shows pages in pairs, rounded up: 7 pages give 1 + 7/2 = 4 positions, and a
		// cover makes it 5.
		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			if(totalPages%2>0){
				totalPages=1+(totalPages/2);
			}else{
				totalPages=totalPages/2;
			}
		}
		if(hasCover) totalPages = totalPages + 1;

		return totalPages;
	}

	@Override
	public Fragment getItem(int position) {
		Bundle b = new Bundle();
		b.putString("catalog_code", mCatalogCode);
		b.putInt("position", position);
		b.putBoolean("key_has_cover", hasCover);
		// Stored as a Parcelable so it stays in the fragment's arguments when the state adapter
		// saves and restores fragments.
		b.putParcelable("key_pager_callbacks", mPagerCallbacks);

		PageCatolgueFragment fragment = PageCatolgueFragment.newInstance(b);

		// Replaces any fragment already stored at this position.
		mFragmentSparseArray.put(position, fragment);

		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		// Removing the entry keeps getFragment from returning a fragment the pager has discarded.
		mFragmentSparseArray.remove(position);
	}

	public PageCatolgueFragment getFragment(int position) {
		return mFragmentSparseArray.get(position);
	}
}
