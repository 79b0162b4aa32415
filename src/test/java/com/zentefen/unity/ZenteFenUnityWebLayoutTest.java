/*
 * Robolectric tests for the layout that holds the game's WebView, driving it three ways: messages
 * posted through GameInstance, direct updateWebView calls, and the page itself, through link URLs
 * caught by the WebViewClient and the UnityInterface JavaScript bridge. Each step that may queue
 * work is followed by idling the main looper, so the asserts read the view after that work has
 * run.
 */
package com.zentefen.unity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout.LayoutParams;

import com.sylelor.tank.GameTest;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ZenteFenUnityWebLayoutTest extends GameTest {
	private ZenteFenUnityWebLayout layout() {
		return game.getWebLayout();
	}

	private WebView web() {
		return (WebView) layout().getChildAt(0);
	}

	private void post(int code, int arg1, Object obj) {
		GameInstance.postMessage(code, arg1, 0, obj);
		// Runs all work queued on the main looper, so the message is handled before the caller
		// asserts.
		shadowOf(getMainLooper()).idle();
	}

	private void assertMargins(int... m) {
		LayoutParams p = (LayoutParams) web().getLayoutParams();
		assertArrayEquals(m, new int[] { p.leftMargin, p.topMargin, p.rightMargin, p.bottomMargin });
	}

	@Test
	public void messagesLoadShowAndPlaceTheWebView() {
		post(GameInstance.UNITY_MESSAGE_WEBVIEW_REFRESH, 0, "http://a.example/p");
		assertEquals("http://a.example/p", shadowOf(web()).getLastLoadedUrl());
		post(GameInstance.UNITY_MESSAGE_WEBVIEW_SET_VISIBILITY, View.VISIBLE, null);
		assertEquals(View.VISIBLE, layout().getVisibility());
		post(GameInstance.UNITY_MESSAGE_WEBVIEW_SET_MARGINS, 0, new float[] { 1, 2, 3, 4 });
		assertMargins(1, 2, 3, 4);
		post(GameInstance.UNITY_MESSAGE_WEBVIEW_SET_FRAMES, 0, new int[] { 5, 6, 70, 80 });
		LayoutParams p = (LayoutParams) web().getLayoutParams();
		assertEquals(70, p.width);
		assertEquals(80, p.height);
		// Frames {5, 6, 70, 80} set left 5, top 6, width 70 and height 80, while right 3 and
		// bottom 4 stay from the margins message before.
		assertMargins(5, 6, 3, 4);
		post(GameInstance.UNITY_MESSAGE_WEBVIEW_SET_VISIBILITY, View.GONE, null);
		assertEquals(View.GONE, layout().getVisibility());
	}

	@Test
	public void updateWebViewLoadsOnceUnlessAsked() {
		layout().updateWebView("http://a.example/1", false, true, 1, 2, 3, 4);
		shadowOf(getMainLooper()).idle();
		assertEquals("http://a.example/1", shadowOf(web()).getLastLoadedUrl());
		assertEquals(View.VISIBLE, layout().getVisibility());
		assertMargins(1, 2, 3, 4);
		// With the first flag false, /2 is not loaded because /1 already is, and false visibility
		// hides the layout.
		layout().updateWebView("http://a.example/2", false, false, 1, 2, 3, 4);
		shadowOf(getMainLooper()).idle();
		assertEquals("http://a.example/1", shadowOf(web()).getLastLoadedUrl());
		assertEquals(View.GONE, layout().getVisibility());
		layout().updateWebView("http://a.example/3", true, false, 0, 0, 0, 0);
		shadowOf(getMainLooper()).idle();
		assertEquals("http://a.example/3", shadowOf(web()).getLastLoadedUrl());
		assertMargins(0, 0, 0, 0);
		// No page pushed anything, so the poll returns null at once.
		assertNull(layout().pollWebViewMessage());
	}

	@Test
	public void linksShowDialogsAndReachUnity() {
		WebViewClient client = shadowOf(web()).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web(), "alert://,Hello%20there"));
		assertEquals("Hello there", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(client.shouldOverrideUrlLoading(web(), "confirm://,Sure%3F,doIt()"));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sure?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals("javascript:doIt()", shadowOf(web()).getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(web(), "update://,x"));
		assertTrue(unityMessages().contains("UI.setWebViewEventURL(update://,x)"));
		// Plain links return false, so the WebView loads them itself, until
		// setIsLaunchURLWithBrowser(true) sends them to an activity with the URL as its data.
		assertFalse(client.shouldOverrideUrlLoading(web(), "http://a.example/"));
		layout().setIsLaunchURLWithBrowser(true);
		assertTrue(client.shouldOverrideUrlLoading(web(), "http://b.example/"));
		assertEquals("http://b.example/", shadowOf(game).getNextStartedActivity().getDataString());
	}

	@Test
	public void pageMessagesWaitForThePoll() throws Exception {
		// From target SDK 17 on, pages can call only methods annotated @JavascriptInterface, so
		// both checks are needed for pushMessage to be reachable.
		assertTrue(game.getApplicationInfo().targetSdkVersion >= 17);
		Object bridge = shadowOf(web()).getJavascriptInterface("UnityInterface");
		Method push = bridge.getClass().getMethod("pushMessage", String.class);
		assertTrue(push.isAnnotationPresent(JavascriptInterface.class));
		push.setAccessible(true);
		Thread page = new Thread(() -> {
			try {
				push.invoke(bridge, "a");
				push.invoke(bridge, "b");
			} catch (Exception e) {
			}
		});
		page.setDaemon(true);
		page.start();
		page.join(2000);
		// The pushes must finish within two seconds: pushMessage returns without waiting for a
		// poll.
		assertFalse(page.isAlive());
		// Messages come back one per poll, in push order.
		assertEquals("a", layout().pollWebViewMessage());
		assertEquals("b", layout().pollWebViewMessage());
	}
}
