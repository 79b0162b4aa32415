/*
 * Checks GSFunnel's saved node set. Nodes logged during a session merge with those stored in the
 * GSFunnel preferences and keep their first timestamps. The set is posted with the device UUID
 * when the session stops and again when it restarts. With no nodes, no request carries the machine
 * ID.
 */
package com.sylelor;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import com.sylelor.tank.GameTest;
import com.sylelor.tank.UnityMainActivity;
import com.zentefen.unity.GameInstance;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class GSFunnelTest extends GameTest {

	private boolean posted(String data) {
		return requested("funnel.example/tank/tank_funnel.php?rand=")
			&& requested("machineID=" + GameInstance.getSharedInstance().getDeviceUUID() + "&")
			&& requested("&node=" + data + "&");
	}

	@Test
	public void nodesKeptAcrossSessionsAndPosted() throws Exception {
		proxy(new byte[0]);
		SharedPreferences sp = game.getSharedPreferences("GSFunnel", 0);
		// A node stored with time 5 must keep that time after it is logged again.
		sp.edit().putString("GSFunnel", "{\"90001\":5}").commit();
		ActivityController<UnityMainActivity> c = Robolectric.buildActivity(UnityMainActivity.class).setup();
		GSFunnel.logEvent(90001);
		GSFunnel.logEvent(90002);
		c.pause().stop();
		String saved = sp.getString("GSFunnel", null);
		JSONObject json = new JSONObject(saved);
		assertEquals(5, json.getLong("90001"));
		// The new node gets the current time in seconds, within a 5 second tolerance.
		assertEquals(System.currentTimeMillis() / 1000, json.getLong("90002"), 5);
		waitFor(() -> posted(saved));
		// Clearing the recorded requests proves the post after restart is a new one.
		requests.clear();
		c.start();
		waitFor(() -> posted(saved));
	}

	@Test
	public void emptySetSendsNothing() throws Exception {
		proxy(new byte[0]);
		ActivityController<UnityMainActivity> c = Robolectric.buildActivity(UnityMainActivity.class).setup();
		c.pause().stop().start();
		Thread.sleep(500);
		assertFalse(requested("machineID=" + GameInstance.getSharedInstance().getDeviceUUID() + "&"));
	}
}
