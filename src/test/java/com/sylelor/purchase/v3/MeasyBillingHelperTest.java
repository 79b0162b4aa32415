/*
 * Checks that MeasyBillingHelper, after initialize with account, key, service code and a flag,
 * turns startPurchase into a HelperActivity. That activity starts a payment intent for a result
 * carrying these values and the purchase's transaction, price and product. Each result code is
 * mapped back to the listener, whose calls are collected as "code message" strings.
 */
package com.sylelor.purchase.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.sylelor.tank.GameTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class MeasyBillingHelperTest extends GameTest {
	@Test
	public void paysThroughMeasyClient() {
		List<String> log = new ArrayList<String>();
		MeasyBillingHelper.getSharedInstance().initialize((code, message) -> log.add(code + " " + message), "acc", "key", "svc", true);
		MeasyBillingHelper.getSharedInstance().startPurchase("trx1", "gold", 30, true);
		// startPurchase reaches the game through the main looper, so it is idled before the
		// started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent starter = shadowOf(game).getNextStartedActivity();
		Activity helper = Robolectric.buildActivity(MeasyBillingHelper.HelperActivity.class, starter).create().get();
		IntentForResult pay = shadowOf(helper).getNextStartedActivityForResult();
		assertEquals(55968, pay.requestCode);
		Bundle e = pay.intent.getExtras();
		// The int price 30 arrives as the double extra 30.0.
		assertEquals("com.walkgame.measy.PAY acc key svc true trx1 30.0 gold true", pay.intent.getAction() + " " + e.getString("account") + " " + e.getString("appkey") + " " + e.getString("servicecode") + " " + e.getBoolean("require_ui") + " " + e.getString("trx") + " " + e.getDouble("price") + " " + e.getString("product") + " " + e.getBoolean("production"));
		// One helper receives three results in a row. 200 gives an empty message, 201 a cancel
		// message and any other code the unknown-error text; the helper is finishing afterwards.
		for (int code : new int[] { 200, 201, 7 }) {
			shadowOf(helper).receiveResult(pay.intent, code, null);
		}
		assertEquals(Arrays.asList("200 ", "201 The payment was cancelled.", "7 Unknown payment error."), log);
		assertTrue(helper.isFinishing());
	}
}
