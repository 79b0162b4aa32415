/*
 * Stand-in for the Measy carrier-billing SDK's MeasyClient; billing is not rebuilt here.
 * executeTrx starts the carrier's payment screen (action ACTION_PAY) for result on the given
 * activity with request code REQUEST_CODE; whatever result that screen returns reaches the
 * activity's onActivityResult. The stand-in never reports a payment by itself.
 */
package com.walkgame.measy.client;

import android.app.Activity;
import android.content.Intent;

public class MeasyClient {
	public static final String ACTION_PAY = "com.walkgame.measy.PAY";
	public static final int REQUEST_CODE = 55968;

	private final String mAccount;
	private final String mAppKey;
	private final String mServiceCode;
	private Activity mActivity;
	private boolean mRequireUI;

	public MeasyClient(String account, String appkey, String servicecode, Activity activity) {
		mAccount = account;
		mAppKey = appkey;
		mServiceCode = servicecode;
		mActivity = activity;
	}

	public void isRequireUI(boolean requireUI) {
		mRequireUI = requireUI;
	}

	public void executeTrx(String trx, double price, String product, boolean production) {
		Intent intent = new Intent(ACTION_PAY);
		intent.putExtra("account", mAccount);
		intent.putExtra("appkey", mAppKey);
		intent.putExtra("servicecode", mServiceCode);
		intent.putExtra("require_ui", mRequireUI);
		intent.putExtra("trx", trx);
		intent.putExtra("price", price);
		intent.putExtra("product", product);
		intent.putExtra("production", production);
		mActivity.startActivityForResult(intent, REQUEST_CODE);
	}

	public void release() {
		mActivity = null;
	}
}
