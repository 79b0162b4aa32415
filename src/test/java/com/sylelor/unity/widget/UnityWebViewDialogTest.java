/*
 * Tests UnityWebViewDialog with this class as its WebViewClientListener. The dialog's content
 * holds the WebView first. Windows created by its chrome client are added as WebViewPopupLayout
 * children, and a back press closes such a popup before reaching the back-key listener. A named
 * JavaScript interface forwards to onHandleJavaScript. Application pause hides the dialog, and
 * resume shows it again only while it has not been dismissed. Listener calls are recorded in
 * calls.
 */
package com.sylelor.unity.widget;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebView.WebViewTransport;
import android.webkit.WebViewClient;

import com.sylelor.tank.GameTest;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class UnityWebViewDialogTest extends GameTest implements UnityWebViewDialog.WebViewClientListener {
	private final List<String> calls = new ArrayList<String>();
	private UnityWebViewDialog dialog;
	private ViewGroup content;
	private WebView web;

	/**
	 * Returns the number after the last slash. The tests show the dialog's client overrides
	 * loading only when this is 1, while both 0 and 2 load normally.
	 */
	public int shouldOverrideUrlLoading(String url) {
		return Integer.parseInt(url.substring(url.lastIndexOf('/') + 1));
	}
	public void onPageStarted(String url) {}
	public void onPageFinished(String url) {}
	public void onHandleJavaScript(String name, String param) {
		calls.add(name + " " + param);
	}
	public void onProgressChanged(int progress) {}

	@Before
	public void create() {
		dialog = new UnityWebViewDialog(game);
		dialog.setWebViewClientListener(this);
		dialog.setBackKeyListener(() -> calls.add("back"));
		content = dialog.findViewById(android.R.id.content);
		web = (WebView) content.getChildAt(0);
	}

	private WebViewPopupLayout popup() {
		// The transport sent in the message receives the popup's WebView; onCreateWindow returning
		// true means the window was accepted.
		WebViewTransport transport = web.new WebViewTransport();
		Message msg = Message.obtain(new Handler(getMainLooper()), 0, transport);
		assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, msg));
		// The new popup is added as the last child of content.
		WebViewPopupLayout popup = (WebViewPopupLayout) content.getChildAt(content.getChildCount() - 1);
		assertSame(popup.getChildAt(0), transport.getWebView());
		return popup;
	}

	@Test
	public void showsLoadsAndAsksTheListener() {
		dialog.show();
		dialog.loadUrl("http://a.example/p");
		assertTrue(dialog.isShowing());
		assertEquals("http://a.example/p", shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web, "http://a.example/1"));
		assertFalse(client.shouldOverrideUrlLoading(web, "http://a.example/0"));
		assertFalse(client.shouldOverrideUrlLoading(web, "http://a.example/2"));
	}

	@Test
	public void popupClosesByBackThenBackGoesToListener() {
		WebViewPopupLayout popup = popup();
		// The first back removes the popup without calling the listener; only the second back
		// reaches it.
		dialog.onBackPressed();
		assertNull(popup.getParent());
		assertTrue(calls.isEmpty());
		dialog.onBackPressed();
		assertEquals("back", calls.get(0));
		popup = popup();
		// The popup's second child is a close control that removes it the same way back does.
		popup.getChildAt(1).performClick();
		assertNull(popup.getParent());
	}

	@Test
	public void javaScriptBridgeReachesListener() throws Exception {
		dialog.addJavaScriptInterface("Bridge");
		Object bridge = shadowOf(web).getJavascriptInterface("Bridge");
		Method run = bridge.getClass().getMethod("runOnAndroidJavaScript", String.class);
		assertTrue(run.isAnnotationPresent(JavascriptInterface.class));
		// setAccessible lets invoke succeed even when the bridge's class is not public.
		run.setAccessible(true);
		run.invoke(bridge, "p");
		// The interface name arrives as name and the script's argument as param.
		assertEquals("Bridge p", calls.get(0));
		dialog.removeJavaScriptInterface("Bridge");
		assertNull(shadowOf(web).getJavascriptInterface("Bridge"));
	}

	@Test
	public void pauseHidesAndResumeShowsUntilDismissed() {
		dialog.show();
		dialog.onApplicationPause(true);
		assertFalse(dialog.isShowing());
		dialog.onApplicationPause(false);
		assertTrue(dialog.isShowing());
		dialog.dismiss();
		assertFalse(dialog.isShowing());
		// Dismissing blanks the WebView by loading about:blank.
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		// After dismissal, pause and resume no longer show the dialog.
		dialog.onApplicationPause(true);
		dialog.onApplicationPause(false);
		assertFalse(dialog.isShowing());
	}
}
