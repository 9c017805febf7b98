/*
 * Extends ViewPager so that swiping between pages can be switched off through either of two public
 * flags. While either flag is true, both touch handlers return false and leave the event to child
 * views. An exception thrown by the ViewPager handlers is logged and treated as not consumed.
 */
package com.meldalia.android.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class CtViewPager extends ViewPager{

	public boolean disableDrag = false;
	public boolean disableDragWebView = false;
	private static final String TAG = null;

	public CtViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Both handlers check the same condition, so a drag is neither intercepted nor processed
		// while a flag is set.
		if (!dragEventsAreDelegatedToCurrentView() && !isWebViewDragDisabled()) {
			try{
				return super.onInterceptTouchEvent(event);
			} catch (Exception e) {
				Log.e(TAG, "onInterceptTouchEvent error", e);
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!dragEventsAreDelegatedToCurrentView() && !isWebViewDragDisabled()) {
			try{
				return super.onTouchEvent(event);
			} catch (Exception e) {
				Log.e(TAG, "onTouchEvent error", e);
			}
		}
		return false;
	}

	private boolean isWebViewDragDisabled() {
		return disableDragWebView;
	}

	public boolean dragEventsAreDelegatedToCurrentView() {
		return disableDrag;
	}

}
