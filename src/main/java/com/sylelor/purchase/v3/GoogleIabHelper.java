/*
 * Runs a Play in-app billing v3 purchase flow for Unity through one shared instance. The public
 * methods only post messages to a Handler on the main looper, and HandlerCallback carries out each
 * step. It hands further Messages to SylelorBilling as replies and reads their arg1 as a response
 * code and obj as the result. A purchase first fetches owned items: an unconsumed one is reported
 * as pending instead of buying, otherwise a purchase intent is fetched and launched through
 * HelperActivity, whose result goes to the listener. initialize must come first, because it
 * creates mBilling.
 */
package com.sylelor.purchase.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class GoogleIabHelper {

	/**
	 * DEBUG is true, so Log writes to logcat under the tag "GoogleIabHelper".
	 */
	private static final boolean DEBUG = true;

	/**
	 * Every callback runs on the main thread, either from the Handler or from
	 * HelperActivity.onActivityResult.
	 */
	public interface GoogleIabListener {
		void onInitialized();
		void onPurchaseFinished(int responseCode, String receiptData, String signature);
		void onItemConsumed(String pendingPurchaseDataSignature);
		void hasPendingPurchase(String receiptData, String signature);
	}
	
	// Public Interface
	public static GoogleIabHelper getSharedInstance() {
		// The instance is built once, when the Singleton holder class is first loaded.
		return Singleton.Instance;
	}
	
	private GoogleIabHelper() {
	}
	
	public void initialize(GoogleIabListener listener) {
		// The listener is stored before the message is posted, so onInitialized reaches it.
		mListener = listener;
		mHandler.sendEmptyMessage(PURCHASE_MESSAGE_IAB_INITIALIZE);
	}
	
	public void startPurchase(String productId, String payload) {
		// productId and payload ride in the message object through the owned-items check until
		// RequestPurchaseIntent needs them.
		mHandler.obtainMessage(PURCHASE_MESSAGE_IAB_BEGIN_PURCHASE, new AndroidPaymentParam(productId, payload)).sendToTarget();
	}
	
	public void consumePurchase(String token) {
		Log(Log.DEBUG, String.format("consuming token = %s", token));
		// A null token is ignored by the CONSUME_START handler.
		mHandler.obtainMessage(PURCHASE_MESSAGE_IAB_CONSUME_START, token).sendToTarget();
	}

    /**
     * Relay activity that launches the billing PendingIntent with startIntentSenderForResult, so
     * the billing result comes back to this activity's onActivityResult rather than to the Unity
     * activity.
     */
    public static class HelperActivity extends Activity
    {
		public final static String IN_APP_BILLING_PROXY_REQUEST_CODE_EXTRA = "com.sylelor.purchase.v3.in_app_billing_proxy_request_code";
		public final static String IN_APP_BILLING_PROXY_PENDING_INTENT_EXTRA = "com.sylelor.purchase.v3.in_app_billing_proxy_pending_intent";
    	
    	@Override
    	protected void onCreate(Bundle savedInstanceState)
    	{
    		super.onCreate(savedInstanceState);
    		
    		Bundle extras = getIntent().getExtras();
    		if (!extras.containsKey(IN_APP_BILLING_PROXY_PENDING_INTENT_EXTRA)) {
    			this.finish();
    		}
    		if (!extras.containsKey(IN_APP_BILLING_PROXY_REQUEST_CODE_EXTRA)) {
    			this.finish();
    		}
    		
    		int requestCode = extras.getInt(IN_APP_BILLING_PROXY_REQUEST_CODE_EXTRA);
    		PendingIntent pendingIntent = extras.getParcelable(IN_APP_BILLING_PROXY_PENDING_INTENT_EXTRA);
    		try {
    			// An empty fill-in intent and zero flags launch the PendingIntent exactly as
    			// billing built it.
    			this.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    		} catch (IntentSender.SendIntentException e) {
    			this.finish();
    		}
    	}

    	@Override
    	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    		if (intent != null) {
    			// -1 means the extra was absent.
    			int result = intent.getIntExtra("RESPONSE_CODE", -1);
    			Log(Log.DEBUG, String.format("onActivityResult result = %d", result));
    			// 0 means success, so the purchase data and signature extras go to the listener.
    			if (result == 0) {
    				String data = intent.getStringExtra("INAPP_PURCHASE_DATA");
    				String signature = intent.getStringExtra("INAPP_DATA_SIGNATURE");
    				if (getSharedInstance().mListener != null) {
    					getSharedInstance().mListener.onPurchaseFinished(result, data, signature);
    				}
    			} else if (result == 7) {
    				// Item already owned: fetch the owned items
    				getSharedInstance().forceGetOwnedItem();
    			} else {
    				// Any other code is reported with empty data and signature.
    				if (getSharedInstance().mListener != null) {
    					getSharedInstance().mListener.onPurchaseFinished(result, "", "");
    				}
    			}
    		}
    		
			// Finishes in every case. With a null result intent the listener is not called.
			this.finish();
    	}
    }
    
	/**
	 * Created on the main thread by the INITIALIZE message. BEGIN_PURCHASE, CONSUME_START and
	 * forceGetOwnedItem all dereference it, so they need initialize first.
	 */
	private SylelorBilling mBilling;
	/**
	 * Using the main looper makes every step run one after another on the UI thread, whatever
	 * thread calls the public methods.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper(), new HandlerCallback());
	private GoogleIabListener mListener;
    

    
	protected void forceGetOwnedItem() {
		// The GET_OWNED reply reports the first owned item as a finished purchase.
		mBilling.RequestOwnedItems("inapp", mHandler.obtainMessage(PURCHASE_MESSAGE_IAB_GET_OWNED));
	}
    
    private class HandlerCallback implements Handler.Callback
    {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case PURCHASE_MESSAGE_IAB_INITIALIZE:
    		{
    			if (mBilling == null) {
    				mBilling = new SylelorBilling(UnityPlayer.currentActivity);
    			}
    			if (mListener != null) {
    				mListener.onInitialized();
    			}
    		} // End PURCHASE_MESSAGE_IAB_INITIALIZE
    		break;
			case PURCHASE_MESSAGE_IAB_BEGIN_PURCHASE:
			{
				AndroidPaymentParam param = (AndroidPaymentParam)msg.obj;
				// Checks for unconsumed items before buying. param goes out as the reply's obj and
				// is read back from OwnedItemResult.obj below.
				mBilling.RequestOwnedItems("inapp", mHandler.obtainMessage(PURCHASE_MESSAGE_IAB_INIT_GET_OWNED, param));
			} // End PURCHASE_MESSAGE_IAB_BEGIN_PURCHASE
			break;
			case PURCHASE_MESSAGE_IAB_INIT_GET_OWNED:
			{
				// A nonzero arg1 ends the purchase here without calling the listener.
				if (msg.arg1 == 0) // Success
				{
					SylelorBilling.OwnedItemResult result = (SylelorBilling.OwnedItemResult)msg.obj;
					Log(Log.DEBUG, String.format("init get owned count = %d", result.items.size()));
					if (result.items.size() > 0) // Has pending children
					{
						// Only the first owned item is reported, and no new purchase is started.
						SylelorBilling.OwnedItem ownedItem = result.items.get(0);
	    				if (mListener != null) {
	    					mListener.hasPendingPurchase(ownedItem.data, ownedItem.signature);
	    				}
					} // End result.items.size() > 0
					else
					{
						AndroidPaymentParam param = (AndroidPaymentParam)result.obj;
						mBilling.RequestPurchaseIntent(param.productId, "inapp", param.payload, mHandler.obtainMessage(PURCHASE_MESSAGE_IAB_START_PURCHASE));
					} // End else no pending purchase
				} // End success
			} // End PURCHASE_MESSAGE_IAB_INIT_GET_OWNED
			break;
			case PURCHASE_MESSAGE_IAB_START_PURCHASE:
			{
				SylelorBilling.PurchaseRequest request = (SylelorBilling.PurchaseRequest)msg.obj;
				Log(Log.DEBUG, String.format("starting purchase result = %d", msg.arg1));
				if (msg.arg1 == 0)
				{
					try {
						Intent starter = new Intent(UnityPlayer.currentActivity, HelperActivity.class);
    					// The same request code launches HelperActivity and, through this extra,
    					// the billing intent inside it.
    					starter.putExtra(HelperActivity.IN_APP_BILLING_PROXY_REQUEST_CODE_EXTRA, GOOGLE_IAB_REQUEST_CODE);
    					starter.putExtra(HelperActivity.IN_APP_BILLING_PROXY_PENDING_INTENT_EXTRA, request.intent);
    					UnityPlayer.currentActivity.startActivityForResult(starter, GOOGLE_IAB_REQUEST_CODE);
					} catch (Exception e) {
						Log(Log.ERROR, e.getLocalizedMessage());
					}
				} // End purchase request success
				else
				{
					// 7 means the item is already owned. Owned items are fetched, and the first
					// one is reported through POST_PURCHASE.
					if (msg.arg1 == 7)
					{
						mBilling.RequestOwnedItems("inapp", mHandler.obtainMessage(PURCHASE_MESSAGE_IAB_GET_OWNED));
					} // End item already owned
					else
					{
	    				if (mListener != null) {
	    					mListener.onPurchaseFinished(msg.arg1, "", "");
	    				}
					} // End item is not owned but failed to start purchase 
				} // End purchase request failed
			} // End PURCHASE_MESSAGE_IAB_START_PURCHASE
			break;
			case PURCHASE_MESSAGE_IAB_CONSUME_START:
			{
				String token = (String)msg.obj;
				if (token != null) {
					// The token is attached to the reply, and CONSUME_OK passes result.token to
					// the listener.
					mBilling.RequestConsumeItem(token, mHandler.obtainMessage(PURCHASE_MESSAGE_IAB_CONSUME_OK, token));
				} // End token != null
			} // End PURCHASE_MESSAGE_IAB_CONSUME_START
			break;
			case PURCHASE_MESSAGE_IAB_CONSUME_OK:
			{
				SylelorBilling.ConsumeResult result = (SylelorBilling.ConsumeResult)msg.obj;
				if (mListener != null) {
					mListener.onItemConsumed(result.token);
				}
			} // End PURCHASE_MESSAGE_IAB_CONSUME_OK
			break;
			case PURCHASE_MESSAGE_IAB_GET_DETAIL:
			{
				// Details are only logged; the listener is not told.
				if (msg.arg1 == 0) {
					SylelorBilling.DetailResult response = (SylelorBilling.DetailResult)msg.obj;
					for (SylelorBilling.SkuDetail detail : response.items) {
						Log(Log.DEBUG, String.format("%s (%s) - %s %s - %s", detail.title(), detail.productId(), detail.type(), detail.price(), detail.description()));
					}
				}
			} // End PURCHASE_MESSAGE_IAB_GET_DETAIL
			break;
			case PURCHASE_MESSAGE_IAB_GET_OWNED:
			{
				if (msg.arg1 == 0) {
					SylelorBilling.OwnedItemResult result = (SylelorBilling.OwnedItemResult)msg.obj;
					Log(Log.DEBUG, String.format("get owned count = %d", result.items.size()));
					// Both a nonzero arg2 and an empty list result in no listener call.
					if (result.items.size() > 0 && msg.arg2 == 0) {
						mHandler.obtainMessage(PURCHASE_MESSAGE_IAB_POST_PURCHASE, result.items.get(0)).sendToTarget();
					} // End result.items.size() > 0 && msg.arg2 == 0
				} // End success
				else {
					// A failed owned-items query is reported as a purchase failure with that code.
					if (mListener != null) {
						mListener.onPurchaseFinished(msg.arg1, "", "");
					}
				}
			} // End PURCHASE_MESSAGE_IAB_GET_OWNED
			break;
			case PURCHASE_MESSAGE_IAB_POST_PURCHASE:
			{
				SylelorBilling.OwnedItem item = (SylelorBilling.OwnedItem)msg.obj;
				if (mListener != null) {
					// Reported with code 0, so the listener handles an already-owned item the same
					// way as a fresh purchase.
					mListener.onPurchaseFinished(0, item.data, item.signature);
				}
			} // End PURCHASE_MESSAGE_IAB_POST_PURCHASE
			break;
			} // End switch
	
			// Returning true marks every message as handled, including unknown codes.
			return true;
		}
    	
    }
    
    private static final class AndroidPaymentParam {
    	public String productId;
    	public String payload;
    	
    	public AndroidPaymentParam(String productId, String payload) {
    		this.productId = productId;
    		this.payload = payload;
    	}
    }
	
	/**
	 * These values only need to be distinct from each other, because they are matched as msg.what
	 * in HandlerCallback.
	 */
	private static final int PURCHASE_MESSAGE_IAB_INITIALIZE 		= 9439518;
	private static final int PURCHASE_MESSAGE_IAB_GET_DETAIL 		= 59771166;
	private static final int PURCHASE_MESSAGE_IAB_BEGIN_PURCHASE 	= 26216734;
	private static final int PURCHASE_MESSAGE_IAB_START_PURCHASE 	= 76548382;
	private static final int PURCHASE_MESSAGE_IAB_GET_OWNED 		= 42993950;
	private static final int PURCHASE_MESSAGE_IAB_CONSUME_START 	= 110102814;
	private static final int PURCHASE_MESSAGE_IAB_CONSUME_OK 		= 93325598;
	private static final int PURCHASE_MESSAGE_IAB_INIT_GET_OWNED 	= 261097758;
	private static final int PURCHASE_MESSAGE_IAB_POST_PURCHASE     = 244320542;
	
    /**
     * Reuses INITIALIZE's value. Activity request codes and msg.what values are never compared, so
     * the two do not clash.
     */
    private static final int GOOGLE_IAB_REQUEST_CODE                = PURCHASE_MESSAGE_IAB_INITIALIZE;
	
	public static final String PAYLOAD_EXTRA                        = "com.sylelor.purchase.v3.payload";
	public static final String PRODUCT_ID_EXTRA                     = "com.sylelor.purchase.v3.productid";
	
	private static void Log(int priority, String message) {
		if (DEBUG) {
			android.util.Log.println(priority, "GoogleIabHelper", message);
		}
	}
	
	/**
	 * Holder class whose static field is initialised once, on first access, by class loading.
	 */
	private static class Singleton {
		private static final GoogleIabHelper Instance = new GoogleIabHelper();
	}
}
