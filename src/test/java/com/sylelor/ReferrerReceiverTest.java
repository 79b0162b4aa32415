package com.sylelor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sylelor.tank.GameTest;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;

public class ReferrerReceiverTest extends GameTest {

	/** Whether a TLS hello naming the host reaches the server within the time. */
	public static boolean helloFor(ServerSocket server, String host, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			server.setSoTimeout(100);
			try (Socket s = server.accept()) {
				s.setSoTimeout(2000);
				byte[] b = new byte[4096];
				InputStream in = s.getInputStream();
				int n = in.read(b);
				if (n > 0 && new String(b, 0, n, "ISO-8859-1").contains(host)) {
					return true;
				}
			} catch (SocketTimeoutException e) {
			}
		}
		return false;
	}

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
	}
}
