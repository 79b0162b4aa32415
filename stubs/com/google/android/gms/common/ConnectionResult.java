/*
 * Stand-in for Google Play services' ConnectionResult (sign-in is not rebuilt here): a status code
 * and, when the failure can be resolved by the user, a PendingIntent that starts the resolution.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult {
	private final int mStatusCode;
	private final PendingIntent mResolution;

	public ConnectionResult(int statusCode) {
		this(statusCode, null);
	}

	public ConnectionResult(int statusCode, PendingIntent resolution) {
		mStatusCode = statusCode;
		mResolution = resolution;
	}

	public boolean hasResolution() {
		return mResolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode)
			throws IntentSender.SendIntentException {
		if (hasResolution()) {
			activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode,
				null, 0, 0, 0);
		}
	}

	public int getErrorCode() {
		return mStatusCode;
	}
}
