/*
 * Plain stand-in for the push messaging client, which is not served here. register() returns a
 * newly generated registration id for the given sender ids, as the push service would, and fails
 * as the real call does with IOException("SERVICE_NOT_AVAILABLE") when the device has no network.
 * Only the members the app calls are here.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	/** A client bound to the given app (no state is shared between calls). */
	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected())
			throw new IOException("SERVICE_NOT_AVAILABLE");
		StringBuilder senders = new StringBuilder();
		for (String senderId : senderIds) {
			if (senders.length() > 0)
				senders.append(',');
			senders.append(senderId);
		}
		// Made locally from the joined senders and a random UUID, whereas the real call waits for
		// the push service's answer over the network.
		return senders + ":" + UUID.randomUUID().toString();
	}
}
