/*
 * Checks the launch path. The game's content view holds the UnityPlayer with the web layout above
 * it, hidden at first, and Unity messages set the layout's visibility. A message sent while no
 * handler callback is set still takes effect once the callback is restored. A launch reports the
 * device to the server, and a launch with the notification-click action reports the click. Custom
 * debug-log messages map each level to a log priority and prefix the text by source.
 */
package com.sylelor.tank;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.zentefen.unity.CustomTagLog;
import com.zentefen.unity.GameInstance;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends GameTest {

	@Test
	public void launcherStartsGameAndSendsDeviceReports() throws Exception {
		ViewGroup content = game.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
		assertSame(game.getWebLayout(), content.getChildAt(1));
		assertEquals(View.GONE, game.getWebLayout().getVisibility());
		// arg1 carries the visibility value to apply.
		GameInstance.postMessage(GameInstance.UNITY_MESSAGE_WEBVIEW_SET_VISIBILITY, View.VISIBLE, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, game.getWebLayout().getVisibility());
		// With no callback set, the following GONE message is not handled yet. After the callback
		// is restored and one second of looper time has run, the layout is gone.
		GameInstance.getSharedInstance().setHandlerCallback(null);
		GameInstance.postMessage(GameInstance.UNITY_MESSAGE_WEBVIEW_SET_VISIBILITY, View.GONE, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		GameInstance.getSharedInstance().setHandlerCallback(game);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, game.getWebLayout().getVisibility());

		proxy(new byte[0]);
		// A second launch after proxy() is set, so the device reports come from this start and
		// reach the proxy.
		start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		String uuid = GameInstance.getSharedInstance().getDeviceUUID();
		waitFor(() -> requested("/main/pregetdevice.php?uuid=" + uuid + "&bundleID=" + game.getPackageName())
			&& requested("/main/preget_adID.php?uuid=" + uuid));
	}

	@Test
	public void itemNotificationClickIsReported() throws Exception {
		proxy(new byte[0]);
		start(new Intent(ItemAlarmReceiver.ITEM_NOTIFICATION_CLICK_ACTION)
			.putExtra("notification_owner", "own7").putExtra("notification_id", "it9"));
		waitFor(() -> requested("/tank/push.php?act=2&userid=own7&id=it9&"));
	}

	@Test
	public void debugLogUsesLevelAndSource() {
		// Indexed by LogLevel ordinal; the order is VERBOSE, INFO, DEBUG, WARN, ERROR, with INFO
		// before DEBUG.
		int[] priority = { Log.VERBOSE, Log.INFO, Log.DEBUG, Log.WARN, Log.ERROR };
		for (CustomTagLog.LogLevel level : CustomTagLog.LogLevel.values()) {
			for (int unity = 0; unity < 2; unity++) {
				ShadowLog.clear();
				// arg2 1 marks a Unity source. The second string is the log tag and the first the
				// text.
				GameInstance.postMessage(GameInstance.UNITY_MESSAGE_CUSTOM_DEBUG_LOG, level.ordinal(), unity, new String[] { "hi", "T" });
				shadowOf(Looper.getMainLooper()).idle();
				ShadowLog.LogItem item = ShadowLog.getLogsForTag("T").get(0);
				assertEquals(priority[level.ordinal()], item.type);
				assertEquals((unity == 1 ? "UnityLog : " : "AndroidLog : ") + "hi", item.msg);
			}
		}
	}
}
