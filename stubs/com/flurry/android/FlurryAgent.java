/*
 * Stand-in for the Flurry analytics SDK's FlurryAgent; analytics is not rebuilt here.
 * Each call is only logged with android.util.Log (tag "FlurryAgent") so that tests can read it.
 */
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void logEvent(String eventId, boolean timed) {
		Log.i(TAG, "logEvent(" + eventId + ", " + timed + ")");
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		Log.i(TAG, "logEvent(" + eventId + ", " + parameters + ", " + timed + ")");
	}

	public static void endTimedEvent(String eventId) {
		Log.i(TAG, "endTimedEvent(" + eventId + ")");
	}
}
