package com.meldalia.android.utils;

/**
 * Shared constants for push messaging.
 */
public final class CommonUtilities {

	// push token registration url
	static final int SERVER_URL = com.meldalia.android.R.string.server_url;
	/**
	 * Tag used on log messages.
	 */
	static final String TAG = "PushTest GCM";

	/**
	 * Key of the message extra. Like the other constants, it is visible only within this package.
	 */
	static final String EXTRA_MESSAGE = "message";
}
