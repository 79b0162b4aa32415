package com.sylelor.tank;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sylelor.tankhit.android.R;
import com.zentefen.unity.GameInstance;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ServiceActivityTest extends GameTest {
	private static ServiceActivity open(Intent intent) {
		return Robolectric.buildActivity(ServiceActivity.class, intent).setup().get();
	}

	private static WebView web(ServiceActivity a) {
		return a.findViewById(R.id.tank_service_webview);
	}

	@Test
	public void showServiceLoadsReportPageAndCloses() {
		// The first field becomes PSKEY and the second the page's host.
		GameInstance.postMessage(GameInstance.UNITY_MESSAGE_GAME_SHOW_SERVICE, 0, 0, new String[] { "s1", "d.example" });
		shadowOf(getMainLooper()).idle();
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(ServiceActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<ServiceActivity> controller = Robolectric.buildActivity(ServiceActivity.class, intent).setup();
		ServiceActivity a = controller.get();
		String url = shadowOf(web(a)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://d.example/mobile/report_new.php?"));
		assertTrue(url, url.contains("&PSKEY=s1&appid=" + a.getPackageName() + "&"));
		// the player's page is kept when coming back to it
		web(a).loadUrl("http://d.example/mobile/report_sent.php");
		// A full pause, stop, restart and resume cycle; the unchanged last URL shows the page was
		// not reloaded.
		controller.pause().stop().restart().resume().postResume();
		assertEquals("http://d.example/mobile/report_sent.php", shadowOf(web(a)).getLastLoadedUrl());
		((ViewGroup) web(a).getParent()).getChildAt(1).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void defaultDomainAndLinks() {
		ServiceActivity a = open(new Intent(game, ServiceActivity.class).putExtra(ServiceActivity.SERVICE_SESSION_EXTRA, "s2"));
		WebView web = web(a);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://www.studio.example/mobile/report_new.php?"));
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web, "alert://,Hello%20there"));
		assertEquals("Hello there", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(client.shouldOverrideUrlLoading(web, "confirm://,Sure%3F,doIt()"));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sure?", shadowOf(confirm).getMessage().toString());
		// The positive button loads "javascript:" plus the third field; idling lets the click's
		// work run first.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals("javascript:doIt()", shadowOf(web).getLastLoadedUrl());
		// Ordinary http links return false, so the WebView loads them itself.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://a.example/"));
	}

	@Test
	public void noSessionFinishesAtOnce() {
		ServiceActivity a = open(new Intent(game, ServiceActivity.class));
		assertTrue(a.isFinishing());
		assertNull(shadowOf(web(a)).getLastLoadedUrl());
	}
}
