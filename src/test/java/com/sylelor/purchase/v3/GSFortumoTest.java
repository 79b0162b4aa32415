/*
 * Drives the GSFortumo purchase path. A native purchase call must start a payment activity for a
 * result, carrying the given ids as extras. status() then replays payment-status broadcasts. The
 * test checks the product name that the "fortumoPrefsFile" preferences hold after each status, and
 * the Unity messages sent on a failed status (3) and on a finished bill (2).
 */
package com.sylelor.purchase.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sylelor.tank.GameTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class GSFortumoTest extends GameTest {
	/**
	 * Idling the main looper is needed because the broadcast is delivered through it. Without the
	 * idle, the assertions after each call would run before the receiver handled the status.
	 */
	private void status(int status) {
		game.sendBroadcast(new Intent("mp.info.PAYMENT_STATUS_CHANGED").putExtra("billing_status", status).putExtra("product_name", "gold"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void paysAndHandlesStatus() {
		GSFortumo.nativePurchase("sid", "secret", "Gold", "gold");
		IntentForResult pay = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(GSFortumo.ACTIVITY_FORTUMO_ACTIVITY_CODE, pay.requestCode);
		Intent i = pay.intent;
		// Joining the action and the four extras into one string makes a single assertion show
		// every mismatch at once. The order is action, service id, secret, display string,
		// product.
		assertEquals("mp.info.PAYMENT_REQUEST sid secret Gold gold", i.getAction() + " " + i.getStringExtra("service_id") + " " + i.getStringExtra("in_app_secret") + " " + i.getStringExtra("display_string") + " " + i.getStringExtra("product_name"));
		SharedPreferences prefs = game.getSharedPreferences("fortumoPrefsFile", 0);
		status(1);
		assertEquals("gold", prefs.getString("productName", null));
		status(0);
		assertNull(prefs.getString("productName", null));
		// Status 1 stores the name again, so the next check shows that status 3 clears it rather
		// than finding it already empty.
		status(1);
		status(3);
		assertNull(prefs.getString("productName", null));
		assertTrue(unityMessages().contains("Socket.OnPurchaseFortumoFailed(onReceive Fortumo => MESSAGE_STATUS_FAILED)"));
		status(2);
		assertTrue(unityMessages().contains("Socket.OnPurchaseFortumoFinishBill(gold)"));
	}
}
