/*
 * Wraps the Play billing service (API version 3), which is bound in the constructor. Each Request
 * method runs one remote call on a new thread through Request, fills a result object, and sends
 * the caller's Message back with the response code in arg1 and the result in obj. The service
 * reference is set and cleared only by the connection callbacks. A request made before binding
 * completes, or after a disconnect, therefore replies with RESULT_BILLING_UNAVAILABLE without any
 * remote call.
 */
package com.sylelor.purchase.v3;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

public class SylelorBilling {

	private static final int API_VERSION = 3;
	/**
	 * These codes go in arg1 when no call was made (3) or the remote call threw (6). Otherwise
	 * arg1 carries the service's own response code.
	 */
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ERROR = 6;

	public static class OwnedItemResult {
		public List<OwnedItem> items = new ArrayList<OwnedItem>();
		/**
		 * Copied from the reply when the request is made, because Request.run later overwrites
		 * reply.obj with this result object.
		 */
		public Object obj;
	}

	public static class OwnedItem {
		public String data;
		public String signature;
	}

	public static class PurchaseRequest {
		public PendingIntent intent;
	}

	public static class ConsumeResult {
		public String token;
	}

	public static class DetailResult {
		public List<SkuDetail> items = new ArrayList<SkuDetail>();
	}

	/**
	 * The constructor parses one JSON detail string and throws JSONException on bad input. The
	 * getters use optString, so a missing field reads as an empty string, never null.
	 */
	public static class SkuDetail {
		private JSONObject mJson;

		public SkuDetail(String json) throws JSONException {
			mJson = new JSONObject(json);
		}

		public String title() {
			return mJson.optString("title");
		}

		public String productId() {
			return mJson.optString("productId");
		}

		public String type() {
			return mJson.optString("type");
		}

		public String price() {
			return mJson.optString("price");
		}

		public String description() {
			return mJson.optString("description");
		}
	}

	private final String mPackageName;
	/**
	 * Volatile because the binder callbacks write it on the main thread while Request.run reads it
	 * on worker threads.
	 */
	private volatile IInAppBillingService mService;

	public SylelorBilling(Activity activity) {
		mPackageName = activity.getPackageName();
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package limits the bind to the Play Store app.
		intent.setPackage("com.android.vending");
		activity.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = IInAppBillingService.Stub.asInterface(binder);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		}, Context.BIND_AUTO_CREATE);
	}

	public void RequestOwnedItems(final String type, Message reply) {
		final OwnedItemResult result = new OwnedItemResult();
		result.obj = reply.obj;
		new Thread(new Request(reply, result) {
			@Override
			protected int ask(IInAppBillingService service) throws RemoteException {
				// The null continuation token means only the first page of purchases is read.
				Bundle bundle = service.getPurchases(API_VERSION, mPackageName, type, null);
				int code = bundle.getInt("RESPONSE_CODE");
				// The two lists are read only on code 0 and are paired by index: data i goes with
				// signature i.
				if (code == 0) {
					List<String> dataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					List<String> signatureList = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					for (int i = 0; i < dataList.size(); i++) {
						OwnedItem item = new OwnedItem();
						item.data = dataList.get(i);
						item.signature = signatureList.get(i);
						result.items.add(item);
					}
				}
				return code;
			}
		}).start();
	}

	public void RequestPurchaseIntent(final String productId, final String type, final String payload, Message reply) {
		final PurchaseRequest result = new PurchaseRequest();
		new Thread(new Request(reply, result) {
			@Override
			protected int ask(IInAppBillingService service) throws RemoteException {
				Bundle bundle = service.getBuyIntent(API_VERSION, mPackageName, productId, type, payload);
				// Read whatever the code is, so on a failure the intent can be null; callers must
				// check arg1 first.
				result.intent = bundle.getParcelable("BUY_INTENT");
				return bundle.getInt("RESPONSE_CODE");
			}
		}).start();
	}

	public void RequestConsumeItem(final String token, Message reply) {
		ConsumeResult result = new ConsumeResult();
		result.token = token;
		new Thread(new Request(reply, result) {
			@Override
			protected int ask(IInAppBillingService service) throws RemoteException {
				// consumePurchase returns the response code itself; the result only carries the
				// token back.
				return service.consumePurchase(API_VERSION, mPackageName, token);
			}
		}).start();
	}

	// Runs off the main thread: asks the service, then sends the reply with the response code and the result.
	private abstract class Request implements Runnable {
		private final Message mReply;
		private final Object mResult;

		Request(Message reply, Object result) {
			mReply = reply;
			mResult = result;
		}

		protected abstract int ask(IInAppBillingService service) throws RemoteException;

		@Override
		public void run() {
			// Read once into a local, so a disconnect during the call cannot change which service
			// is used.
			IInAppBillingService service = mService;
			int code;
			if (service == null) {
				code = RESULT_BILLING_UNAVAILABLE;
			} else {
				try {
					code = ask(service);
				} catch (RemoteException e) {
					code = RESULT_ERROR;
				}
			}
			mReply.arg1 = code;
			mReply.obj = mResult;
			// The reply goes to the Handler it was obtained from, so results arrive on that
			// Handler's thread.
			mReply.sendToTarget();
		}
	}
}
