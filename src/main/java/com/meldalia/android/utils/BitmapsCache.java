/*
 * Lazily created singleton around one LruCache. getInstance is synchronized so only one instance
 * is made, and the instance methods pass straight to the cache, which does its own locking.
 */
package com.meldalia.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Shared in-memory cache of page thumbnails, keyed by catalog id and page id. It holds up to an
 * eighth of the heap; the least recently used bitmaps are dropped first.
 */
public class BitmapsCache {

	private static BitmapsCache instance = null;

	private final LruCache<String, Bitmap> mMemoryCache;

	public static synchronized BitmapsCache getInstance(Context context) {
		if (instance == null) {
			instance = new BitmapsCache();
		}
		return instance;
	}

	private BitmapsCache() {
		// sizes are in kilobytes
		final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Sizes are counted in KB to match the limit. On a 64 MB heap the limit is 8192
				// KB, and a 480 x 640 ARGB_8888 thumbnail (1920 bytes per row) counts as 1200 KB,
				// so about six fit.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
	}

	public void removeBitmapFromMemCache(String key) {
		mMemoryCache.remove(key);
	}
}
