/*
 * Static helpers for views: setters for visibility and enabled state, and a view id generator.
 * From API 17 the generator uses the platform; below that it hands out ids from a shared counter.
 */
package com.meldalia.android.utils;

import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Small helpers for the catalog buttons and for views created in code.
 */
public class ViewUtils {

	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * Removes the view from the layout (GONE).
	 */
	public static void hide(View view) {
		view.setVisibility(View.GONE);
	}

	public static void show(View view) {
		view.setVisibility(View.VISIBLE);
	}

	public static void enableButton(View button) {
		button.setEnabled(true);
	}

	/**
	 * Returns an id that no aapt-generated id uses, as View.generateViewId does from API 17.
	 */
	public static int generateViewId() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return View.generateViewId();
		}
		for (;;) {
			final int result = sNextGeneratedId.get();
			// aapt ids have a non-zero high byte, so values up to 0x00FFFFFF are free.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) {
				newValue = 1;
			}
			// If another thread changed the counter since the get, compareAndSet fails and the
			// loop retries, so no two callers get the same id. For example, at 0x00FFFFFF the
			// caller gets that value and the counter wraps to 1.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}
}
