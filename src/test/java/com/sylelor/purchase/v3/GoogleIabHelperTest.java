/*
 * Exercises the Play billing flow from end to end. It starts with no billing service bound, where
 * requests answer code 3. It then binds a service object for the billing intent and goes through
 * initialize, a purchase whose buy intent GoogleIabHelper.HelperActivity launches, result
 * handling, pending-purchase detection and consumption. Listener callbacks are recorded as strings
 * in log. expect() waits for each one, running the main looper. Because GoogleIabHelper is a
 * shared instance, its state carries from one step to the next.
 */
package com.sylelor.purchase.v3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.PlayBillingServiceStandIn;
import com.sylelor.tank.GameTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class GoogleIabHelperTest extends GameTest {
	/**
	 * Callbacks land here as "name args" text; expect() reads and removes them.
	 */
	private final List<String> log = new ArrayList<String>();

	/**
	 * Removing the matched entry lets the same text, such as "finished 0" with the same data, be
	 * expected again later.
	 */
	private void expect(String call) {
		waitFor(() -> log.remove(call));
	}

	/** Starts a purchase that reaches the buy flow: the HelperActivity started from the game. */
	private Intent purchase(GoogleIabHelper iab) {
		// earlier starts (the game's own, the buy intent) stay listed
		while (shadowOf(game).getNextStartedActivityForResult() != null);
		iab.startPurchase("gold", "p");
		// startPurchase answers from a background thread, so this polls until the helper start
		// appears.
		waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
		Intent starter = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(GoogleIabHelper.HelperActivity.class.getName(), starter.getComponent().getClassName());
		return starter;
	}

	@Test
	public void purchasesThroughPlayBilling() throws Exception {
		// no Play billing service on the device: billing answers unavailable
		SylelorBilling none = new SylelorBilling(game);
		shadowOf(Looper.getMainLooper()).idle();
		none.RequestOwnedItems("inapp", new Handler(Looper.getMainLooper(), m -> log.add("owned " + m.arg1)).obtainMessage());
		expect("owned 3");
		PlayBillingServiceStandIn play = new PlayBillingServiceStandIn();
		// Registers play as the service bound for the billing intent, so the shared helper
		// initialized below talks to it.
		shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), new ComponentName("com.android.vending", "Billing"), play);
		GoogleIabHelper iab = GoogleIabHelper.getSharedInstance();
		iab.initialize(new GoogleIabHelper.GoogleIabListener() {
			public void onInitialized() { log.add("init"); }
			public void onPurchaseFinished(int code, String data, String signature) { log.add("finished " + code + data + signature); }
			public void onItemConsumed(String token) { log.add("consumed " + token); }
			public void hasPendingPurchase(String data, String signature) { log.add("pending " + data + signature); }
		});
		expect("init");
		// No buy intent has been allowed yet, so this purchase finishes with code 3. Data and
		// signature must be empty strings here, because null would add "null" to the logged text.
		iab.startPurchase("gold", "p");
		expect("finished 3");

		PendingIntent buy = PendingIntent.getActivity(game, 0, new Intent("buy"), 0);
		play.allowBuyIntent(buy);
		Intent starter = purchase(iab);
		// The helper activity, built from the starter intent, sends the allowed buy intent's
		// sender for a result. The assertion checks that it is the sender from play.
		Activity helper = Robolectric.buildActivity(GoogleIabHelper.HelperActivity.class, starter).create().get();
		ShadowActivity.IntentSenderRequest request = shadowOf(helper).getLastIntentSenderRequest();
		assertEquals(buy.getIntentSender(), request.intentSender);
		String data = "{\"purchaseToken\":\"t1\"}";
		shadowOf(helper).callOnActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "sig"));
		expect("finished 0" + data + "sig");

		play.addOwnedPurchase(data, "sig");
		// Once the service owns the purchase, response code 7 is still reported as finished 0 with
		// the owned data and signature.
		shadowOf(helper).callOnActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
		expect("finished 0" + data + "sig");
		// While the item is owned, a new purchase reports hasPendingPurchase instead of reaching
		// the buy flow.
		iab.startPurchase("gold", "p");
		expect("pending " + data + "sig");
		iab.consumePurchase("t1");
		expect("consumed t1");
		// After consumption, the buy flow can be reached again; purchase() asserts the helper
		// start.
		purchase(iab);
	}
}
