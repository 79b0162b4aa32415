/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer), which is not rebuilt here.
 * It is a plain FrameLayout made with the game's Activity, and UnitySendMessage only logs the call
 * (tag "Unity", "object.method(message)") so that the start example and the tests can read it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
	}

	public static void UnitySendMessage(String object, String method, String message) {
		Log.i("Unity", object + "." + method + "(" + message + ")");
	}
}
