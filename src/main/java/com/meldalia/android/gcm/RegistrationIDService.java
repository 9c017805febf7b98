package com.meldalia.android.gcm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.meldalia.android.R;
import com.meldalia.android.utils.ServerUtilities;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * 
 * IntentService in charge of the GCM registration and of the registration on
 * the server. When the intent has no "registration_id" extra, the GCM
 * registration flow is started with the sender id from the resources. When the
 * intent contains the "registration_id" extra, that id is stored if none is
 * stored yet.
 * 
 */
public class RegistrationIDService extends IntentService {

	private static final String TAG = RegistrationIDService.class.getSimpleName();

	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_APP_VERSION = "appVersion";

	public static final String KEY_SENDER_ID = "key_sender_id";
	/** The extra related to the registration id */
	public static final String REGISTRATION_ID_EXTRA = "registration_id";
	public static final String KEY_SHARED_PREFERENCES = "PREFS";

	private GoogleCloudMessaging gcm;
	private String regid;

	/**
	 * Retry delay in milliseconds, doubled before each scheduled retry. The delays run 5 s, 10 s,
	 * … up to 2560 s; the next value, 5120 s, is past the one-hour maxTime, so no alarm is set.
	 * Each retry runs in a new instance, so the retry intent carries the delay in RETRY_DELAY_EXTRA.
	 */
	private long mRetryDelay = 2500;
	private static final String RETRY_DELAY_EXTRA = "retry_delay";
	private long maxTime = 60 * 60 * 1000;
	private AlarmManager mAlarmManager;

	public RegistrationIDService() {
		super("RegistrationIDService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			String regIdExtra = intent.getStringExtra(REGISTRATION_ID_EXTRA);
			if (TextUtils.isEmpty(regIdExtra)) {
				String senderId = getString(R.string.sender_id);

				if (TextUtils.isEmpty(senderId))
					throw new IllegalStateException(
							"You must supply the sender_id in your resources");

				// Only set on this branch, and registerInBackground uses it when registration
				// fails, so that call must stay after this line.
				mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

				Log.d(TAG, "Starting RegId service");
				mRetryDelay = intent.getLongExtra(RETRY_DELAY_EXTRA, mRetryDelay);
				gcm = GoogleCloudMessaging.getInstance(this);
				// Empty when nothing is stored or the app version changed; either case forces a
				// new registration.
				regid = getRegistrationId();

				if (TextUtils.isEmpty(regid)) {
					registerInBackground(senderId);
				}

			} else {
				// in case of retry from the receiver
				Log.d(TAG, "Received wake up from receiver");

				// An id from the extra is kept only when no valid one is stored. It is saved with
				// the current version and sent to the server like a fresh registration.
				if (TextUtils.isEmpty(getRegistrationId())) {
					regIdExtra = intent.getStringExtra(REGISTRATION_ID_EXTRA);
					storeRegistrationId(this, regIdExtra);
				} else {
					Log.i(TAG, "Reg id already managed. Nothing to do");
				}
			}

			// Runs for every non-null intent, on both branches.
			GcmBroadcastReceiver.completeWakefulIntent(intent);

		}
	}

	private String getRegistrationId() {
		String registrationId = getResgistrationId(this);
		if (TextUtils.isEmpty(registrationId)) {
			Log.i(TAG, "Registration not found.");
			return "";
		}

		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = getAppVersionRegistration(this);
		int currentVersion = getAppVersion();
		// A missing version reads as Integer.MIN_VALUE, so it counts as changed.
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private int getAppVersion() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (Exception e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void registerInBackground(String senderId) {

		try {
			if (gcm == null) {
				gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
			}

			// register on GCM
			regid = gcm.register(senderId);

			storeRegistrationId(this, regid);

		} catch (IOException ex) {
			// an error happened while trying to register to GCM. Try later
			String msg = "Error :" + ex.getMessage();
			Log.e(TAG, msg);

			mRetryDelay *= 2;

			if (mRetryDelay < maxTime) {
				mAlarmManager.set(AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis() + mRetryDelay,
						getPendingIntent());
			} else {
				Log.e(TAG, "Max time elapsed. Don't know what to do now");
			}
		}

	}

	/**
	 * The intent carries no registration_id extra, so the retry goes through the registration
	 * branch; it carries the delay just used, which that retry doubles. Request code 0 with
	 * FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new alarm replaces any pending one.
	 */
	private PendingIntent getPendingIntent() {
		ComponentName componentName = new ComponentName(getPackageName(),
				RegistrationIDService.class.getName());
		return PendingIntent.getService(this, 0,
				new Intent().setComponent(componentName).putExtra(RETRY_DELAY_EXTRA, mRetryDelay),
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		// The version is stored next to the id so that getRegistrationId can drop the id after an
		// app update.
		final int appVersion = getAppVersion();
		Log.i(TAG, "Saving regId on app version " + appVersion);

		saveRegistrationId(context, regId);
		saveAppVersionRegistered(context, appVersion);
		ServerUtilities.register(context, getString(R.string.appId), regId);

	}

	/**
	 * Returns null when the key is missing or the read throws.
	 */
	public static String getResgistrationId(Context context) {
		return getValue(context, PROPERTY_REG_ID);
	}

	public static int getAppVersionRegistration(Context context) {
		return getValue(context, PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	}

	public static void saveRegistrationId(Context context, String registrationId) {
		saveValue(context, PROPERTY_REG_ID, registrationId);
	}

	public static void saveAppVersionRegistered(Context context, int appVersion) {
		saveValue(context, PROPERTY_APP_VERSION, appVersion);
	}

	private static String getValue(Context context, String key) {
		String returnString = null;
		try {
			SharedPreferences settings;
			// MODE_MULTI_PROCESS exists only from API 11, so older versions open the same file
			// with MODE_PRIVATE.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
				settings = context.getSharedPreferences(KEY_SHARED_PREFERENCES,
						Context.MODE_MULTI_PROCESS);
			else
				settings = context.getSharedPreferences(KEY_SHARED_PREFERENCES,
						Context.MODE_PRIVATE);
			returnString = settings.getString(key, null);
		} catch (Exception e) {
		}
		return returnString;
	}
	private static void saveValue(Context context, String key, String value) {
		SharedPreferences settings;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			settings = context.getSharedPreferences(KEY_SHARED_PREFERENCES,
					Context.MODE_MULTI_PROCESS);
		else
			settings = context.getSharedPreferences(KEY_SHARED_PREFERENCES,
					Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		// commit writes synchronously, so the value is on disk before the server call in
		// storeRegistrationId.
		editor.commit();
	}
	
	private static int getValue(Context context, String key, int defaultInt) {
		int returnInt;
		try {
			SharedPreferences settings;
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
				settings = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_MULTI_PROCESS);
			else 
				settings = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			returnInt = settings.getInt(key, defaultInt);
		} catch (Exception e) {
			returnInt = defaultInt;
		}
		return returnInt;
	}

	/**
	 * Stores value under key, committed at once like the String overload.
	 */
	private static void saveValue(Context context, String key, int value) { 
		SharedPreferences settings;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			settings = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_MULTI_PROCESS);
		else
			settings = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}
}
