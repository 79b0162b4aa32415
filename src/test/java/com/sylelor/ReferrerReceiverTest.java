/*
 * Sends install referrer broadcasts and listens on local port 443, using helloFor to see whether
 * api.airpush.com is reached. An empty guid value must cause no contact within 500 ms, while a
 * non-empty one must within 10 s. A later launcher start must then carry the stored referrer,
 * still encoded, in its device report.
 */
package com.sylelor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sylelor.tank.GameTest;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class ReferrerReceiverTest extends GameTest {

	private void referrer(String value) {
		game.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", value));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void installReferrerPostsGuid() throws Exception {
		try (ServerSocket server = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))) {
			referrer("utm_source%3Dx%26guid%3D");
			assertFalse(helloFor(server, "api.airpush.com", 500));
			referrer("utm_source%3Dx%26guid%3Dabc");
			assertTrue(helloFor(server, "api.airpush.com", 10000));
		}
		// the referrer is kept, as it came, for the device report of the next start
		proxy(new byte[0]);
		start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		waitFor(() -> requested("/main/pregetdevice.php?") && requested("&enc=utm_source%3Dx%26guid%3Dabc&rand="));
	}
}
