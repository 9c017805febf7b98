/*
 * Writes one verbose log line with the Java heap in use and its limit, both in KB. It also logs
 * the native heap size and free space, which Debug reports in bytes.
 */
package com.meldalia.android.utils;

import android.os.Debug;
import android.util.Log;

/**
 * Logs the memory in use, to follow the bitmaps of the viewer.
 */
public class HeapLogger {

	private static final String TAG = "HeapLogger";

	public static void logHeap() {
		Runtime rt = Runtime.getRuntime();
		long usedKb = (rt.totalMemory() - rt.freeMemory()) / 1024;
		long maxKb = rt.maxMemory() / 1024;
		Log.v(TAG, "Java heap used=" + usedKb + "KB max=" + maxKb + "KB"
				+ " Native heap size=" + Debug.getNativeHeapSize() + " free=" + Debug.getNativeHeapFreeSize());
	}
}
