/*
 * Static helper that sends a form-encoded POST with the push registration id and app id to an
 * address read from the app's string resources. Success is recorded through GCMRegistrar. It also
 * holds a static reference to an activity set by setMainActivityRef.
 */
package com.meldalia.android.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registers the device's push registration id on the app's server.
 */
public final class ServerUtilities {

	private static final String TAG = "ServerUtilities";

	/**
	 * The start activity, set when it is created.
	 */
	private static Activity mainActivity;

	public static void setMainActivityRef(Activity activity) {
		mainActivity = activity;
	}

	/**
	 * Posts regId and appId to the push registration address. When the server answers 200 the
	 * device is marked as registered on the server; otherwise it is left unmarked, so the next
	 * start registers again. Runs the request on the calling thread.
	 */
	public static void register(Context context, String appId, String regId) {
		Log.i(TAG, "registering device (regId = " + regId + ")");
		// SERVER_URL is passed to getString, so it is a string resource id resolved through the
		// context.
		String serverUrl = context.getString(CommonUtilities.SERVER_URL);
		try {
			HttpPost httpPost = new HttpPost(serverUrl);
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair("regId", regId));
			params.add(new BasicNameValuePair("appId", appId));
			// Both values are form-encoded as UTF-8, so any non-ASCII characters in the ids are
			// percent-encoded.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			// Android forbids network calls on the main thread, so callers must run this from a
			// background thread. Any exception, such as a bad address or no network, is logged and
			// swallowed, and the device stays unregistered.
			HttpResponse response = new DefaultHttpClient().execute(httpPost);
			int status = response.getStatusLine().getStatusCode();
			if (status == 200) {
				GCMRegistrar.setRegisteredOnServer(context, true);
			} else {
				Log.e(TAG, "registration failed with status " + status);
			}
		} catch (Exception e) {
			Log.e(TAG, "registration failed", e);
		}
	}
}
