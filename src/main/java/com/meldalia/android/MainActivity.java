/*
 * Splash screen that starts the app. onCreate reports launch stats, sets the static appId and
 * shows the splash image. Offline, it either shows a network alert or continues when offline
 * storage is enabled. Online, it registers the device with GCM, re-registers with the app server
 * in the background when needed, starts RegistrationIDService and then continues. Continuing means
 * launchApp posts a delayed message; the handler hides the splash, finishes this activity and
 * opens MeldaliaActivity.
 */
package com.meldalia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.meldalia.android.gcm.RegistrationIDService;
import com.meldalia.android.utils.ManageStats;
import com.meldalia.android.utils.ServerUtilities;
import com.google.android.gcm.GCMRegistrar;

public class MainActivity extends Activity {

	// splash simulation
	private static final long SPLASHTIME = 3000;
	/**
	 * The message code that launchApp posts and splashHandler hides the splash for.
	 */
	private static final int STOPSPLASH = 0;
	/**
	 * Static copy of the appId resource, set in onCreate so other classes can read it without a
	 * Context.
	 */
	public static String appId;

	// variable for logcat
	private static final String TAG = "SplashActivity";

	private ImageView splash;

	/**
	 * Whatever message arrives, the handler finishes the splash and opens MeldaliaActivity; only
	 * STOPSPLASH also hides the image first.
	 */
	private Handler splashHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STOPSPLASH:

				splash.setVisibility(View.GONE);

				break;
			}
			super.handleMessage(msg);

			finish();

			startActivity(new Intent(getApplicationContext(),
					MeldaliaActivity.class));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		stats();
		ServerUtilities.setMainActivityRef(this);
		
		// Keep the app id in a static field.
		appId = getResources().getString(R.string.appId);
		// Logging
		Log.v(TAG, "STARTING APP: Heap size=" + Debug.getNativeHeapSize()
				+ " Heap free:" + Debug.getNativeHeapFreeSize());

		// Set up the window layout
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.splash);
		splash = (ImageView) findViewById(R.id.splashscreen);
		splash.setImageResource(R.drawable.splash_port);
		if (!isOnline()) {
			// Offline, the app still opens if the "storage" flag in BaseActivity.PREF_FILE is set;
			// otherwise the alert's OK button finishes the activity.
			SharedPreferences sharedPref = getSharedPreferences(BaseActivity.PREF_FILE, Activity.MODE_PRIVATE);
			boolean storage_active = sharedPref.getBoolean("storage", false);
			if(!storage_active)
				showAlert(R.string.alert_network_error_title, R.string.alert_network_error_message);
			else
				launchApp();
		}
		else {
			
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			// An empty registration id triggers a fresh registration with the sender_id resource.
			final String regId = GCMRegistrar.getRegistrationId(this);
			if (regId.equals("")) {
				// Automatically registers application on startup.
				GCMRegistrar.register(this, getString(R.string.sender_id));		
			} else {
				// Device is already registered on GCM, check server.
				if (GCMRegistrar.isRegisteredOnServer(this)) {
					// Skips registration.
				} else {
					// Try to register again, but not in the UI thread.
					mRegisterTask = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							String appId = getResources().getString(R.string.appId);
							ServerUtilities.register(MainActivity.this, appId, regId);
							return null;
						}
						@Override
						protected void onPostExecute(Void result) {
							mRegisterTask = null;
						}

					};
					// The task is kept in mRegisterTask while it runs and cleared in
					// onPostExecute.
					mRegisterTask.execute(null, null, null);
				}

			}
			// Start the registration service
			Intent intent = new Intent(this, RegistrationIDService.class);
			startService(intent);
			
			launchApp();
		}

	}

	/**
	 * Holds the background server registration only while it runs; onPostExecute sets it back to
	 * null.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void launchApp() {
		// Start a delayed job
		Message msg = new Message();
		msg.what = STOPSPLASH;
		// The splash stays up for SPLASHTIME, 3000 ms, before splashHandler opens the next
		// activity.
		splashHandler.sendMessageDelayed(msg, SPLASHTIME);
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null)
			return ni.isConnected(); 
		else
			return false;
	}

	protected void showAlert(int title, int message) {
		new AlertDialog.Builder(this).setMessage(getString(message))
		.setTitle(getString(title)).setCancelable(true)
		.setNeutralButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		}).show();		
	}

	/**
	 * The firstLaunch flag is cleared and committed before stats are sent, so code 0 is sent only
	 * on the first launch and code 1 on every later one.
	 */
	private void stats() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final boolean firstLaunch = prefs.getBoolean("firstLaunch", true);
		ManageStats stats;
		if(firstLaunch) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putBoolean("firstLaunch", false);
			prefEditor.commit();
			stats = new ManageStats(this,0);
			stats.sendStats();
			stats.checkBuffer();
		}
		else {
			stats = new ManageStats(this,1);
			stats.sendStats();
			stats.checkBuffer();
		}
	}
}
