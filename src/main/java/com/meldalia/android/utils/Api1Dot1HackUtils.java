/*
 * Replaces each regular-expression match of the api_new string resource with the api resource, and
 * null passes through unchanged.
 */
package com.meldalia.android.utils;

import android.content.Context;

import com.meldalia.android.R;

public class Api1Dot1HackUtils {

	public static String useOldApiLevel1Dot0(Context ctx, String str) {
		if (str != null) {
			str = str.replaceAll(ctx.getString(R.string.api_new), ctx.getString(R.string.api));
		}
		return str;
	}
}
