/*
 * Base class for these Robolectric tests. Before each test it registers the "Crypto" security
 * provider, clears the captured log and starts the game through the launcher path. After each test
 * it removes the provider, clears the proxy properties and stops any HTTP server. Its helpers let
 * subclasses wait on background work by polling the main looper, and read Unity messages from the
 * log. They also find views in popup windows and route HttpURLConnection traffic through a
 * loopback proxy, whose received requests collect in requests.
 */
package com.sylelor.tank;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.InetSocketAddress;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.harmony.security.provider.crypto.CryptoProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game from the launcher, as the app's start does, for each test; the host's part (the
 * "Crypto" provider) is registered around it. proxy() shows the HTTP requests the app makes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	/**
	 * The game activity started for the current test; set again before every test.
	 */
	protected UnityMainActivity game;
	/** "METHOD absolute-URL body" of each request the proxy received. */
	protected final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Null until proxy() is called; stopped in stopHost or when proxy() replaces it.
	 */
	private HttpServer server;

	@Before
	public void startGame() {
		Security.addProvider(new CryptoProvider());
		// Clearing the log lets unityMessages and log assertions see only entries from this test.
		ShadowLog.clear();
		game = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	@After
	public void stopHost() {
		Security.removeProvider("Crypto");
		// Without clearing these, connections in later tests would still be sent to this test's
		// stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		if (server != null) {
			server.stop(0);
		}
	}

	/** MainActivity started with the intent, then the game Activity it starts. */
	protected static UnityMainActivity start(Intent launch) {
		// MainActivity does not show the game itself: the intent it starts is what opens
		// UnityMainActivity, so every start goes through both.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(UnityMainActivity.class, next).setup().get();
	}

	/** Runs the main looper until the condition holds, waiting for background threads; fails after 10 s. */
	protected static void waitFor(BooleanSupplier condition) {
		// The deadline is 10000 ms of wall time, not looper time, because background threads run
		// in real time.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling before each check runs posted callbacks first, so a condition met by
			// main-thread work passes on the first pass.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Fails only once the deadline has passed. The 20 ms sleep below gives background
			// threads time between checks.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** What the app sent to Unity: "object.method(message)" lines. */
	protected static List<String> unityMessages() {
		List<String> list = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			list.add(item.msg);
		}
		return list;
	}

	/** The view with the id in a popup window shown over the game, or null. */
	protected View popup(int id) {
		shadowOf(Looper.getMainLooper()).idle();
		// Looks through every root view the window manager holds and returns the first one
		// containing the id.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
			if (v.findViewById(id) != null) {
				return v.findViewById(id);
			}
		}
		return null;
	}

	protected boolean requested(String part) {
		// Iterating a synchronized list needs its lock held, because the proxy's handler threads
		// add entries concurrently.
		synchronized (requests) {
			for (String request : requests) {
				if (request.contains(part)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Whether a TLS hello naming the host reaches the server within the time. */
	protected static boolean helloFor(ServerSocket server, String host, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// A 100 ms accept timeout lets the loop recheck the deadline while no connection
			// arrives.
			server.setSoTimeout(100);
			try (Socket s = server.accept()) {
				s.setSoTimeout(2000);
				byte[] b = new byte[4096];
				InputStream in = s.getInputStream();
				int n = in.read(b);
				// ISO-8859-1 maps each byte to one char, so the host name's bytes inside the hello
				// show up as a substring. Only the first read of each connection is checked.
				if (n > 0 && new String(b, 0, n, "ISO-8859-1").contains(host)) {
					return true;
				}
			} catch (SocketTimeoutException e) {
			}
		}
		return false;
	}

	/** Points HttpURLConnection at a loopback proxy that answers 200 with the body. */
	protected void proxy(final byte[] body) throws Exception {
		// Stopping the earlier server lets a test call proxy() again with another body.
		if (server != null) {
			server.stop(0);
		}
		// Port 0 picks a free port, which is read back below for the proxy property.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream sent = new ByteArrayOutputStream();
			in.transferTo(sent);
			// Proxied requests carry the absolute URL as their URI, so each entry reads "METHOD
			// absolute-URL body".
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + sent);
			// With an empty body, the length 0 makes HttpServer use chunked encoding, which still
			// delivers an empty body.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Only plain http connections follow these properties; helloFor covers TLS connections
		// instead.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}
}
