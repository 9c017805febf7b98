/*
 * Gallery subclass whose only addition is sizing a cover adapter at the moment it is attached; any
 * other adapter passes through unchanged.
 */
package com.meldalia.android.coverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * Horizontal cover flow of catalog covers, built on Gallery. Nothing else sets the size of an
 * AbstractCoverFlowImageAdapter's items, so setAdapter gives it: the height of this view (or a
 * default while it is not laid out yet) and a cover's width of three quarters of that height.
 */
public class CoverFlow extends Gallery {

	private static final float DEFAULT_ITEM_HEIGHT_DP = 240;
	private static final float ITEM_WIDTH_RATIO = 0.75f;

	public CoverFlow(Context context) {
		super(context);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		if (adapter instanceof AbstractCoverFlowImageAdapter) {
			// For example, a view laid out at 600 px with 20 px padding top and bottom gives 560
			// px items 420 px wide. Before layout getHeight() is 0, so on a density-2 screen the
			// default gives 480 px items 360 px wide. The sizes are taken once here and are not
			// updated if the view is later resized.
			float itemHeight = getHeight() - getPaddingTop() - getPaddingBottom();
			if (itemHeight <= 0) {
				itemHeight = DEFAULT_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density;
			}
			AbstractCoverFlowImageAdapter coverFlowAdapter = (AbstractCoverFlowImageAdapter) adapter;
			coverFlowAdapter.setWidth(itemHeight * ITEM_WIDTH_RATIO);
			coverFlowAdapter.setHeight(itemHeight);
		}
		super.setAdapter(adapter);
	}
}
