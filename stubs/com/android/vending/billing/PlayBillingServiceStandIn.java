/*
 * Stand-in for the Play Store's In-app Billing v3 service, run in the test's own process.
 * It answers unpaid: no owned items, buy requests refused with 3 (billing unavailable),
 * and consuming a token it does not know refused with 8 (item not owned).
 * Only a test's own call changes that: addOwnedPurchase adds an owned purchase (consuming its
 * "purchaseToken" then answers 0 and removes it), allowBuyIntent makes getBuyIntent answer 0 with that BUY_INTENT.
 */
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.PendingIntent;
import android.os.Bundle;

public class PlayBillingServiceStandIn extends IInAppBillingService.Stub {
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
	private PendingIntent mBuyIntent;

	public synchronized void addOwnedPurchase(String data, String signature) throws JSONException {
		String token = new JSONObject(data).getString("purchaseToken");
		mOwned.put(token, new String[] { data, signature });
	}

	public synchronized void allowBuyIntent(PendingIntent intent) {
		mBuyIntent = intent;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> dataList = new ArrayList<String>();
		ArrayList<String> signatureList = new ArrayList<String>();
		for (String[] purchase : mOwned.values()) {
			dataList.add(purchase[0]);
			signatureList.add(purchase[1]);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatureList);
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (mBuyIntent == null) {
			bundle.putInt("RESPONSE_CODE", 3);
		} else {
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putParcelable("BUY_INTENT", mBuyIntent);
		}
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		if (mOwned.remove(purchaseToken) == null) {
			return 8;
		}
		return 0;
	}
}
