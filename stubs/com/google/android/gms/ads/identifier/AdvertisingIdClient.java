/*
 * Stand-in for Google Play services' AdvertisingIdClient (advertising id service).
 * The id is a random UUID made once per device and kept in the app's preferences file
 * "com.google.android.gms.ads" under the key "adid", so it stays the same across calls.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {

	public static class Info {
		private final String mId;

		Info(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}
	}

	/**
	 * Unlike Play services, calling this on the main thread does not throw.
	 */
	public static synchronized Info getAdvertisingIdInfo(Context context) {
		SharedPreferences sp = context.getSharedPreferences("com.google.android.gms.ads",
			Context.MODE_PRIVATE);
		String id = sp.getString("adid", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			sp.edit().putString("adid", id).commit();
		}
		return new Info(id);
	}
}
