/*
 * Forwards every intent it receives to RegistrationIDService, starting the service as a wakeful
 * one so the device stays awake until the service finishes.
 */
package com.meldalia.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * Receives the push registration intents and hands them, with their "registration_id" extra, to
 * RegistrationIDService while holding a wake lock. The service releases it with
 * completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	private static final String TAG = GcmBroadcastReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Registration intent received");
		ComponentName comp = new ComponentName(context.getPackageName(),
				RegistrationIDService.class.getName());
		// setComponent changes this same intent and returns it, so its action and extras, such as
		// the registration id, reach the service unchanged.
		startWakefulService(context, intent.setComponent(comp));
	}
}
