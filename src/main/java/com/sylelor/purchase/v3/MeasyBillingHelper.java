/*
 * Hands purchase requests from game code to MeasyClient and reports the result back through a
 * listener. initialize stores the account, key, service code and UI flag in the shared instance.
 * Each startPurchase copies those fields, plus the transaction data, into a Bundle and posts it to
 * a main-looper Handler. HandlerCallback then starts HelperActivity with that Bundle as
 * "purchase_data". HelperActivity runs the transaction, turns the returned result code into a
 * localized message, calls the listener and finishes. initialize must run before startPurchase, or
 * the Bundle carries null and false for the stored settings.
 */
package com.sylelor.purchase.v3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sylelor.tankhit.android.R;
import com.unity3d.player.UnityPlayer;
import com.walkgame.measy.client.MeasyClient;

public class MeasyBillingHelper {
	/**
	 * The only message code startPurchase posts and HandlerCallback acts on.
	 */
	private static final int MEASY_MESSAGE_START_PURCHASE = 100;
	
	/**
	 * The holder class is initialized on the first getSharedInstance call, so Instance is created
	 * lazily and exactly once under the JVM's class-initialization rules.
	 */
	private static class Singleton {
		private static final MeasyBillingHelper Instance = new MeasyBillingHelper();
	}
	
	public static MeasyBillingHelper getSharedInstance() {
		return Singleton.Instance;
	}
	
	public static interface MeasyListener {
		void onPurchaseFinished(int code, String message);
	}
	
	private Handler mHandler;
	/**
	 * Read directly by HelperActivity.onActivityResult through the shared instance; when it is
	 * null the result is dropped, but the activity still finishes.
	 */
	private MeasyListener mListener;
	private String mAccount;
	private String mAppKey;
	private String mServiceCode;
	private boolean mRequireUI;
	
	private MeasyBillingHelper() {
		// Bound to the main looper, so startPurchase may be called from any thread while the
		// activity launch always happens on the UI thread.
		mHandler = new Handler(Looper.getMainLooper(), new HandlerCallback());
	}
	
	/**
	 * Settings are only read when startPurchase runs, so calling this again affects later
	 * purchases and not one already posted.
	 */
	public void initialize(MeasyListener listener, String account, String app_key, String service_code, boolean require_ui) {
		mListener = listener;
		mAccount = account;
		mAppKey = app_key;
		mServiceCode = service_code;
		mRequireUI = require_ui;
	}
	
	public void startPurchase(String trx, String product, double price, boolean production) {
		// obtainMessage sets mHandler as the target, so sendToTarget delivers the message to
		// HandlerCallback.
		Message msg = mHandler.obtainMessage(MEASY_MESSAGE_START_PURCHASE);
		// These keys must match the ones HelperActivity.onCreate reads back.
		Bundle data = new Bundle();
		data.putString("account", mAccount);
		data.putString("appkey", mAppKey);
		data.putString("servicecode", mServiceCode);
		data.putBoolean("require_ui", mRequireUI);
		data.putString("trx", trx);
		data.putString("product", product);
		data.putDouble("price", price);
		data.putBoolean("production", production);
		msg.setData(data);
		msg.sendToTarget();
	}
	
	public static class HelperActivity extends Activity {
		
		private MeasyClient mClient;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle extra = getIntent().getBundleExtra("purchase_data");
			String account = extra.getString("account");
			String appkey = extra.getString("appkey");
			String servicecode = extra.getString("servicecode");
			boolean require_ui = extra.getBoolean("require_ui");
			String trx = extra.getString("trx");
			String product = extra.getString("product");
			double price = extra.getDouble("price");
			boolean production = extra.getBoolean("production");
			// The client gets this activity as its context, and its outcome arrives in
			// onActivityResult below.
			mClient = new MeasyClient(account, appkey, servicecode, this);
			mClient.isRequireUI(require_ui);
			mClient.executeTrx(trx, price, product, production);
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
			// Results with any other request code are ignored, and the activity stays open.
			if (requestCode == 55968) {
				String msg = "";
				// A 200 leaves the message empty and each other listed code selects its own
				// string; any unlisted code gets the unknown-error string. The listener always
				// receives the raw resultCode.
				switch (resultCode) {
					case 200:
						break;
						
					case 101:{
						msg = getString(R.string.zentefen_purchase_measy_error_op);
						break;
					}
						
					case 500:{
						msg = getString(R.string.zentefen_purchase_measy_error_systemUnavailable);
						break;
					}
						
					case 100: {
						msg = getString(R.string.zentefen_purchase_measy_error_trxExpired);
						break;
					}
						
					case 404: {
						msg = getString(R.string.zentefen_purchase_measy_error_emulator);
						break;
					}
						
					case 405: {
						msg = getString(R.string.zentefen_purchase_measy_error_country);
						break;
					}
						
					case 402: {
						msg = getString(R.string.zentefen_purchase_measy_error_network);
						break;
					}
						
					case 403: {
						msg = getString(R.string.zentefen_purchase_measy_error_msisdnConfirm);
						break;
					}
						
					case 400: {
						msg = getString(R.string.zentefen_purchase_measy_error_paramInvalid);
						break;
					}
					
					case 103: {
						msg = getString(R.string.zentefen_purchase_measy_error_overCredit);
						break;
					}
					
					case 104: {
						msg = getString(R.string.zentefen_purchase_measy_error_userAuthorize);
						break;
					}
					
					case 102: {
						msg = getString(R.string.zentefen_purchase_measy_error_notSupport);
						break;
					}
					
					case 201: {
						msg = getString(R.string.zentefen_purchase_measy_error_userCancel);
						break;
					}
						
					default:{
						msg = getString(R.string.zentefen_purchase_measy_error_unknown);
						break;
					}
				}
				
				if (MeasyBillingHelper.getSharedInstance().mListener != null) {
					MeasyBillingHelper.getSharedInstance().mListener.onPurchaseFinished(resultCode, msg);
				}
				// Finishing only after the listener call leads to onDestroy, which releases the
				// client.
				finish();
			}
		}
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			if (mClient != null) {
				mClient.release();
			}
		}
		
	}
	
	private class HandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case MEASY_MESSAGE_START_PURCHASE: {
					Bundle data = msg.getData();
					Intent intent = new Intent(UnityPlayer.currentActivity, HelperActivity.class);
					intent.putExtra("purchase_data", data);
					// Uses whatever Activity Unity reports as current as the launching context, so
					// the intent needs no new-task flag.
					UnityPlayer.currentActivity.startActivity(intent);
					break;
				}
			}
			// Returns true for every message, so unknown codes are consumed silently.
			return true;
		}
	}
	
}
