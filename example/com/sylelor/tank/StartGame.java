/*
 * Drives the app the way a launcher tap would under Robolectric. It builds MainActivity with a
 * MAIN/LAUNCHER intent and takes the intent MainActivity asked to start. It builds that intent's
 * target as UnityMainActivity, posts an announce setup and an announce show, then prints what
 * reached the log tagged Unity.
 */
package com.sylelor.tank;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zentefen.unity.GameInstance;

import java.security.Security;

import org.apache.harmony.security.provider.crypto.CryptoProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game as the launcher would (mvn -Pstart test): MainActivity, then the Activity it
 * starts, and prints what started and what the app sent to Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() {
		// The host's part: older Android's "Crypto" SecureRandom provider.
		Security.addProvider(new CryptoProvider());
		// The provider is removed in finally, so it never outlives this run even when a step
		// throws.
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
			// This is null when MainActivity started no Activity, and the run then stops with a
			// NullPointerException on the next line.
			Intent started = shadowOf(main).getNextStartedActivity();
			System.out.println("launcher -> " + started.getComponent().getClassName());
			UnityMainActivity game = Robolectric.buildActivity(UnityMainActivity.class, started).setup().get();
			System.out.println("started " + game.getClass().getName() + ", device UUID " + GameInstance.getSharedInstance().getDeviceUUID());
			GameInstance.postMessage(GameInstance.UNITY_MESSAGE_GAME_SETUP_ANNOUNCE, 0, 0,
				"[[0, \"Welcome\", \"<b>Hello, commander</b>\", \"welcome\"]]");
			GameInstance.postMessage(GameInstance.UNITY_MESSAGE_GAME_SHOW_ANNOUNCE, 0, 0, null);
			// The posted messages are handled on the main looper, so idling it runs them before
			// the Unity log is read.
			shadowOf(game.getMainLooper()).idle();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
				System.out.println("sent to Unity: " + item.msg);
			}
		} finally {
			Security.removeProvider("Crypto");
		}
	}
}
