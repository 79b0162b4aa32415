/*
 * Connects a carrier-billing payment library (mp.PaymentRequest) to a Unity game. nativePurchase,
 * called from Unity, builds a payment request and starts the payment activity on
 * UnityPlayer.currentActivity, and this class, as a BroadcastReceiver, then gets billing-status
 * broadcasts. A pending status saves the product name in private SharedPreferences. Not-sent and
 * failed statuses clear it, and billed or failed results are sent by name to the Unity GameObject
 * "Socket". The only state the static helpers share is that one preferences entry.
 */
package com.sylelor.purchase.v3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import mp.PaymentRequest;

public class GSFortumo extends BroadcastReceiver {
	
	private static final String TAG = "GSFortumoPayment";
	private static final boolean DEBUG_LOG = false;	// android.util.Log
	
	private static final String PREFS_KEY = "fortumoPrefsFile";
	private static final String PREFS_PRODUCT_NAME = "productName";
	private static final String RECEIVE_GAMEOBJECT_NAME = "Socket";
	/**
	 * Request code passed to startActivityForResult, which lets the Unity activity recognise this
	 * payment flow's result.
	 */
	public static final int ACTIVITY_FORTUMO_ACTIVITY_CODE = 273822725;
	
	public static void nativePurchase(String serviceID, String inAppSecret, String DisplayName, String productName) {
		Log(Log.DEBUG, "nativePurchase");
		Log(Log.DEBUG,"serviceID:" + serviceID);
		Log(Log.DEBUG,"inAppSecret:" + inAppSecret);
		Log(Log.DEBUG,"DisplayName:" + DisplayName);
		Log(Log.DEBUG,"productName:" + productName);
		
		final Activity mainActivity = UnityPlayer.currentActivity;
		ApplicationInfo ai = mainActivity.getApplicationInfo();				
		
		PaymentRequest.PaymentRequestBuilder builder = new PaymentRequest.PaymentRequestBuilder();
    	builder.setService(serviceID, inAppSecret);
    	builder.setDisplayString(DisplayName);
    	builder.setProductName(productName);
    	builder.setType(0);
    	builder.setIcon(ai.icon); // optional
    	PaymentRequest pr = builder.build();
    	Intent nextIntent = pr.toIntent(mainActivity);
		// The activity result goes to the Unity activity. The billing outcome itself reaches this
		// class through onReceive.
		mainActivity.startActivityForResult(nextIntent, ACTIVITY_FORTUMO_ACTIVITY_CODE);
	}
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log(Log.DEBUG, "onReceive");
		Bundle bundle = intent.getExtras();
		// do something for normal/pending billing
		int billingStatus = bundle.getInt("billing_status");
		Log(Log.DEBUG, "billingStatus:" + billingStatus);
		// Any exception from the preferences or from UnitySendMessage is swallowed, so a bad
		// broadcast is simply dropped.
		try {
			switch(billingStatus) {
				case 0:
				{
					Log.d(TAG, "== MESSAGE_STATUS_NOT_SENT");							
					// removeLastTransaction reads preferences through UnityPlayer.currentActivity
					// rather than the broadcast context.
					removeLastTransaction();
				}
				break;
				case 1:
				{
					Log.d(TAG, "== MESSAGE_STATUS_PENDING");
					// Saves the product as the pending transaction until a later not-sent or
					// failed status clears it.
					setLastTransaction(context, bundle.getString("product_name"));
				}
				break;
				case 2:
				{
					Log.d(TAG, "== MESSAGE_STATUS_BILLED");							
					// A billed status does not clear the saved pending product. It only tells
					// Unity.
					billHandler(context, bundle.getString("product_name"));
				}
				break;		
				case 3:
				{
					Log.d(TAG, "== MESSAGE_STATUS_FAILED");
					failHandler();
				}
				break;
			}
		} catch(Exception e) {		
		}
	}	
	
	private static void billHandler(Context context, String productName) {
		sendToUnityFortumoBilled(productName);
	}

	private static void failHandler() {
		// The pending product is cleared before Unity gets the failure, so Unity receives only the
		// fixed fault string and not the product name.
		removeLastTransaction();
		sendToUnityFortumoFailed();
	}
	
	private static void setLastTransaction(Context context, String productSKU) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFS_PRODUCT_NAME, productSKU);
		// commit() writes to disk before it returns.
		editor.commit();
	}

	private static String getLastTransaction() {
		Activity mainActivity = UnityPlayer.currentActivity;
		SharedPreferences settings = mainActivity.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		// Returns "" when nothing is pending.
		String productName = settings.getString(PREFS_PRODUCT_NAME, "");
		Log(Log.DEBUG, "== productName:" + productName);
		return productName;
	}
	
	private static void removeLastTransaction () {
		Activity mainActivity = UnityPlayer.currentActivity;
		SharedPreferences settings = mainActivity.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(PREFS_PRODUCT_NAME);
		editor.commit();
	}
	
	private static void sendToUnityFortumoBilled(String productName) {
		// UnitySendMessage calls the named method on the "Socket" GameObject with the product name
		// as its only argument.
		UnityPlayer.UnitySendMessage(RECEIVE_GAMEOBJECT_NAME, "OnPurchaseFortumoFinishBill", productName);
	}
	
	private static void sendToUnityFortumoFailed() {
		final String FAULT_CODE = "onReceive Fortumo => MESSAGE_STATUS_FAILED";
		UnityPlayer.UnitySendMessage(RECEIVE_GAMEOBJECT_NAME, "OnPurchaseFortumoFailed", FAULT_CODE);
	}
	
	private static void Log(int priority, String message) {
		if (DEBUG_LOG) {
			// DEBUG_LOG is false, so this wrapper prints nothing. The direct Log.d calls in
			// onReceive still log.
			android.util.Log.println(priority, TAG, message);
		}
	}
}
