/*
 * Plain stand-in for the push messaging client, which is not served here. register() returns a
 * newly generated registration id for the given sender ids, as the push service would.
 * Only the members the app calls are here.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging();
		return instance;
	}

	/** Returns a generated registration id; the IOException of the real call is never thrown here. */
	public String register(String... senderIds) throws IOException {
		StringBuilder senders = new StringBuilder();
		for (String senderId : senderIds) {
			if (senders.length() > 0)
				senders.append(',');
			senders.append(senderId);
		}
		return senders + ":" + UUID.randomUUID().toString();
	}
}
