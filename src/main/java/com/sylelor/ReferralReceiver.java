/*
 * Stores the install referrer broadcast's referrer extra, unchanged, in the app's package-named
 * private preferences under GameInstance.REFERRAL_URL.
 */
package com.sylelor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zentefen.unity.GameInstance;

/**
 * Keeps the "referrer" extra of the install referrer broadcast, still URL-encoded, where
 * GameInstance reads it for its device reports.
 */
public class ReferralReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// commit writes before onReceive returns. A broadcast without the extra puts null, which
		// removes any stored value.
		context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
			.putString(GameInstance.REFERRAL_URL, intent.getStringExtra("referrer")).commit();
	}
}
