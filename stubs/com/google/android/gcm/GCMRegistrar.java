/*
 * Stand-in for the GCM client library's GCMRegistrar (push registration).
 * The id a device got from registration is kept in the app's preferences file
 * "com.google.android.gcm" under the key "regId".
 */
package com.google.android.gcm;

import android.content.Context;

public class GCMRegistrar {

	/**
	 * Unlike the library, no app-version check empties the stored id.
	 */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE)
			.getString("regId", "");
	}
}
