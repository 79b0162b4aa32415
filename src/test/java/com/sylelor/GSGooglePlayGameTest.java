/*
 * Tests both of GSGooglePlayGame's reporting paths, a Unity receiver name and a Java callback.
 * Sign-in reports the player ID, and sign-out disconnects the client. A connection failure reports
 * an empty ID or onSignInFailed. With a resolution, the failure starts it under
 * GS_GOOGLE_PLAY_GAME_RESULT_SIGN_IN; a cancelled result reports failure, and RESULT_OK signs in.
 */
package com.sylelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.sylelor.tank.GameTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class GSGooglePlayGameTest extends GameTest {
	private static final String REPORT = "GPG.getGameServicePlayerIDString(";
	private final List<String> log = new ArrayList<String>();

	private GSGooglePlayGame withCallback() {
		GSGooglePlayGame play = new GSGooglePlayGame(game);
		play.setUnityGooglePlayGameCallback(new GSGooglePlayGame.UnityGooglePlayGame() {
			public void onSignInSucceeded(String id) { log.add(id); }
			public void onSignInFailed() { log.add("failed"); }
		});
		return play;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void signsInAndOut() {
		GSGooglePlayGame play = new GSGooglePlayGame(game);
		play.setUnityGooglePlayGameReceiver("GPG");
		play.signIn();
		idle();
		assertTrue(unityMessages().contains(REPORT + "player-1)"));
		play.signOut();
		assertFalse(ReflectionHelpers.<GoogleApiClient>getField(play, "mGoogleApiClient").isConnected());

		// Calling signIn twice on one instance must report the player only once.
		play = withCallback();
		play.signIn();
		idle();
		play.signIn();
		idle();
		assertEquals(Arrays.asList("player-1"), log);
	}

	@Test
	public void reportsFailureAndResolves() {
		// Without a resolution, the callback logs failed, while the receiver instance below is
		// sent an empty ID.
		withCallback().onConnectionFailed(new ConnectionResult(4));
		GSGooglePlayGame play = new GSGooglePlayGame(game);
		play.setUnityGooglePlayGameReceiver("GPG");
		play.onConnectionFailed(new ConnectionResult(4));
		assertTrue(unityMessages().contains(REPORT + ")"));

		PendingIntent resolution = PendingIntent.getActivity(game, 0, new Intent("resolve"), 0);
		// Starting the resolution logs nothing by itself; only the later activity results do.
		withCallback().onConnectionFailed(new ConnectionResult(4, resolution));
		assertEquals(GSGooglePlayGame.GS_GOOGLE_PLAY_GAME_RESULT_SIGN_IN, shadowOf(game).getLastIntentSenderRequest().requestCode);
		shadowOf(game).callOnActivityResult(GSGooglePlayGame.GS_GOOGLE_PLAY_GAME_RESULT_SIGN_IN, Activity.RESULT_CANCELED, null);
		shadowOf(game).callOnActivityResult(GSGooglePlayGame.GS_GOOGLE_PLAY_GAME_RESULT_SIGN_IN, Activity.RESULT_OK, null);
		idle();
		// failed from the first callback, failed from the cancelled result, then player-1 after
		// RESULT_OK.
		assertEquals(Arrays.asList("failed", "failed", "player-1"), log);
	}
}
