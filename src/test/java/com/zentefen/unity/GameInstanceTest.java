/*
 * Tests the shared GameInstance. UUIDs, the purchase receipt and social tokens survive a restart
 * through its shared preferences, and the receipt is stored in a form that does not contain its
 * plain text. A photo upload posts through the proxy and reports to Unity, reporting an error when
 * it goes out direct instead. The test also covers queries on installed apps, screen size and
 * notification id, and how flurryLogEvent logs.
 */
package com.zentefen.unity;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.sylelor.tank.GameTest;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

public class GameInstanceTest extends GameTest {
	/**
	 * The same instance is used across start(), so the restart reads back what this object saved.
	 */
	private final GameInstance gi = GameInstance.getSharedInstance();

	@Test
	public void keepsUuidsPurchaseAndTokensAcrossRestart() {
		String u = gi.getDeviceUUID(), u2 = gi.getDeviceUUID2();
		// fromString throws unless the text has UUID form, so these lines check the format.
		UUID.fromString(u);
		UUID.fromString(u2);
		gi.savePurchaseData("receipt-1");
		gi.commitFacebook("fb", 99L);
		gi.commitTwitter("tw", "sec");
		start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals(u, gi.getDeviceUUID());
		assertEquals(u2, gi.getDeviceUUID2());
		SharedPreferences sp = gi.getSharedPreferences();
		// Because the default contains the receipt, a missing key would also fail here. The line
		// therefore checks that a value is stored and that it is not plain text.
		assertFalse(sp.getString(GameInstance.SP_KEY_PURCHASE, "receipt-1").contains("receipt-1"));
		assertEquals("receipt-1", gi.loadPurchaseData());
		assertEquals("fb", gi.getFacebookToken());
		assertEquals(99L, gi.getFacebookExpireTime());
		assertEquals("tw", gi.getTwitterToken());
		assertEquals("sec", gi.getTwitterSecret());
		// Both "" and null clear a saved receipt: the stored value becomes "" and loading gives
		// empty.
		for (String clear : new String[] { "", null }) {
			gi.savePurchaseData("d");
			gi.savePurchaseData(clear);
			assertEquals("", sp.getString(GameInstance.SP_KEY_PURCHASE, null));
			assertTrue(TextUtils.isEmpty(gi.loadPurchaseData()));
		}
	}

	@Test
	public void uploadsPhotoOrReportsError() throws Exception {
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		photo.write(new byte[] { 1, 2, 3 });
		proxy(new byte[0]);
		gi.startUploadPhotoImage(photo, "K1", "R1");
		// startSetUserImage is sent before the call returns, while setUserImage arrives later from
		// the upload.
		assertTrue(unityMessages().contains("R1.startSetUserImage()"));
		waitFor(() -> unityMessages().contains("R1.setUserImage()"));
		assertTrue(requested("POST http://www.photos.example/personalpage/upload_pic.php?PSKEY=K1&"));
		// With the proxy host cleared, the next upload goes out direct, and the test expects it to
		// end in setUserImage(Error).
		System.clearProperty("http.proxyHost");
		gi.startUploadPhotoImage(photo, "K2", "R2");
		waitFor(() -> unityMessages().contains("R2.setUserImage(Error)"));
	}

	@Test
	public void answersQueriesAndLogsFlurryEvents() {
		assertTrue(gi.getIsAppInstalled(game.getPackageName()));
		assertFalse(gi.getIsAppInstalled("no.such.app"));
		assertFalse(gi.getIsTablet());
		assertEquals(Configuration.SCREENLAYOUT_SIZE_NORMAL, gi.getScreenSize());
		gi.initialize2(new Intent().putExtra("GCM_NOTIFY_ID", "n5"));
		assertEquals("n5", gi.getNotificationId());
		gi.clearNotificationId();
		assertEquals("", gi.getNotificationId());
		gi.flurryLogEvent("E1", "{\"k\":\"v\"}", false);
		gi.flurryLogEvent("E2", "", true);
		// JSON params are turned into a map, shown as {k=v}. Empty params log the form without a
		// map.
		assertEquals("logEvent(E1, {k=v}, false)", ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);
		assertEquals("logEvent(E2, true)", ShadowLog.getLogsForTag("FlurryAgent").get(1).msg);
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenIsTablet() {
		assertTrue(gi.getIsTablet());
		assertEquals(Configuration.SCREENLAYOUT_SIZE_LARGE, gi.getScreenSize());
	}
}
