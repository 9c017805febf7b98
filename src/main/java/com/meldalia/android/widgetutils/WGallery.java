/*
 * Image gallery widget: a ViewPager with one fragment per image path, plus a circle indicator laid
 * over the pager's bottom edge. The constructor adjusts the index, replaces a null path list with
 * an empty one and calls createWidget. createWidget builds the pager with an adapter chosen by the
 * resize rule, positions the pager and indicator, and hides the pager when the inherited
 * activatorPresence flag is set. show and hide toggle only the pager, and show does nothing while
 * visibility is false.
 */
package com.meldalia.android.widgetutils;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldalia.android.utils.ViewUtils;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.Vector;

public class WGallery extends Widget {

	private ViewPager viewPager;
	private final Vector<String> pathGallery;

	private final String resizeRule;

	private CirclePageIndicator mCirclePageIndicator;
	private final FragmentManager mManager;
	private final String catalogId;
	private Integer index;

	public WGallery(Number id, Integer px, Integer py, Integer w,
			Integer h, String type, String catalogId, Integer index, Context context, FragmentManager manager, Integer actX,
			Integer actY, String actIcon, int actWidth, int actHeight, Vector<String> pathGallery, String resizeRule) {

		super(id, px, py, w, h, type, context, actX, actY, actIcon, actWidth,
				actHeight, catalogId);

		this.catalogId = catalogId;
		this.index = index;
		mManager = manager;
		// A negative x offset lowers the index by one, so images are read from the previous page's
		// folder: index 4 with px -200 reads from page_3.
		if (px < 0) {
			this.index = this.index - 1;
		}

		// A gallery without images gets an empty pager, so the pager and indicator always exist.
		this.pathGallery = pathGallery != null ? pathGallery : new Vector<String>();

		this.resizeRule = resizeRule;

		createWidget();
	}


	public void createWidget() {
		// pathGallery is never null here, so the pager and indicator are always made.
		if (pathGallery != null) {
			viewPager = new ViewPager(context);
			// A unique id is needed because FragmentPagerAdapter builds its fragment tags from the
			// container view's id.
			viewPager.setId(ViewUtils.generateViewId());
			// Only the exact string "stretch" turns stretching on; null or any other rule turns it
			// off.
			CustomPagerAdapter adapter = "stretch".equals(resizeRule) ? new CustomPagerAdapter(widgetWidth, widgetHeight, true) : new CustomPagerAdapter(
					widgetWidth, widgetHeight, false);
			viewPager.setAdapter(adapter);

			viewPager.setLayoutParams(setParams());
			mCirclePageIndicator = new CirclePageIndicator(context);
			mCirclePageIndicator.setViewPager(viewPager);
			mCirclePageIndicator.setLayoutParams(setPagerIndicatorParams());
		}

		if (activatorPresence) {
			viewPager.setVisibility(View.GONE);
			// With visibility false, show() leaves the pager hidden; the indicator is not hidden.
			visibility = false;
		} else {
			visibility = true;
		}

	}

	private ViewGroup.LayoutParams setPagerIndicatorParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widgetWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);

		params.leftMargin = widgetPx;
		int bottomMargin = 20;
		// The indicator's top sits 20 px above the pager's bottom, so it overlaps the pager: py
		// 100 and height 400 give a top margin of 480.
		params.topMargin = (widgetPy + widgetHeight) - bottomMargin;
		return params;
	}

	public void hide() {
		viewPager.setVisibility(View.GONE);
	}

	private RelativeLayout.LayoutParams setParams() {
		RelativeLayout.LayoutParams params;

		// Both branches give the same size; the resize rule only changes the adapter.
		if ("stretch".equals(resizeRule)) {
			params = new RelativeLayout.LayoutParams(widgetWidth, widgetHeight);
		} else {
			params = new RelativeLayout.LayoutParams(widgetWidth, widgetHeight);
		}

		params.leftMargin = widgetPx;
		params.topMargin = widgetPy;

		int rightMargin = getRightMargin(widgetPx);
		int bottomMargin = getBottomMargin(widgetPy);

		// The inherited right and bottom margins are applied negated only when positive, as in the
		// area placeholder.
		if (rightMargin > 0) {
			params.rightMargin = -rightMargin;
		}
		if (bottomMargin > 0) {
			params.bottomMargin = -bottomMargin;
		}

		return params;
	}

	public void show() {
		if (visibility) {
			viewPager.setVisibility(View.VISIBLE);
		}
	}

	class CustomPagerAdapter extends FragmentPagerAdapter {

		private ImageView image;
		private final Integer width;
		private final Integer height;
		private final boolean mStretch;

		public CustomPagerAdapter(Integer width, Integer height, boolean stretch) {
			super(mManager);
			this.width = width;
			this.height = height;
			mStretch = stretch;
		}

		@Override
		public int getCount() {
			return pathGallery.size();
		}

		@Override
		public Fragment getItem(int position) {
			// The file path is external storage, package name, catalog id, pages, page_<index>,
			// then the image name from the list at this position.
			String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			path = path + File.separator + context.getPackageName();
			path = path + File.separator + "Meldalia" + File.separator + catalogId + File.separator + "pages" + File.separator + "page_" + index + File.separator
					+ pathGallery.get(position);
			WGalleryFragment fragment = new WGalleryFragment();
			Bundle b = new Bundle();
			b.putString("path", path);
			// These are the same values the adapter was built with, because createWidget passes
			// widgetWidth and widgetHeight to it.
			b.putInt("width", widgetWidth);
			b.putInt("height", widgetHeight);
			b.putBoolean("key_stretch", mStretch);
			fragment.setArguments(b);
			return fragment;
		}

	}

	public void addToView(ViewGroup viewGroup) {
		if (imageView != null) {
			viewGroup.addView(imageView);
		}
		// The pager is added before the indicator, so the indicator is drawn on top of it.
		viewGroup.addView(viewPager);

		viewGroup.addView(mCirclePageIndicator);

	}

}
