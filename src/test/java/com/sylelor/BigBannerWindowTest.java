/*
 * Exercises the big banner through GameInstance messages, with the proxy serving a generated PNG.
 * Setup must fetch the banner's image URL, and a loaded image reports onBigBannerLoaded. Closing,
 * clicking the image, or pressing back then report onBigBannerDismissed with the click flag,
 * serial, click type and click URL. smallImageNotReported checks that a 20 by 10 image never
 * reports loaded within half a second.
 */
package com.sylelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.sylelor.tank.GameTest;
import com.sylelor.tankhit.android.R;
import com.zentefen.unity.GameInstance;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class BigBannerWindowTest extends GameTest {
	/**
	 * Generates a blank w by h PNG and serves it for the next request. It then posts the setup and
	 * waits until the proxy has seen the GET for that serial's image.
	 */
	private void setup(int w, int h, String serial) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", png);
		proxy(png.toByteArray());
		GameInstance.postMessage(GameInstance.UNITY_MESSAGE_GAME_SETUP_BIGBANNER, 0, 0,
			new Object[] { "http://www.studio.example/" + serial + ".png", serial, "http://go.example/x", "3" });
		waitFor(() -> requested("GET http://www.studio.example/" + serial + ".png"));
	}

	@Test
	public void loadsShowsAndReportsDismiss() throws Exception {
		setup(20, 20, "s7");
		waitFor(() -> unityMessages().contains("UI.onBigBannerLoaded()"));
		GameInstance.postMessage(GameInstance.UNITY_MESSAGE_GAME_SHOW_BIGBANNER, 0, 0, null);
		popup(R.id.bigbanner_close_button).performClick();
		assertTrue(unityMessages().contains("UI.onBigBannerDismissed(0,s7,3,http://go.example/x)"));
		assertNull(popup(R.id.bigbanner_imageview));
		GameInstance.postMessage(GameInstance.UNITY_MESSAGE_GAME_SHOW_BIGBANNER, 0, 0, null);
		popup(R.id.bigbanner_imageview).performClick();
		assertTrue(unityMessages().contains("UI.onBigBannerDismissed(1,s7,3,http://go.example/x)"));
		// the next banner starts afresh: its dropped image leaves it empty, and the back key is no click
		setup(8, 8, "s8");
		GameInstance.postMessage(GameInstance.UNITY_MESSAGE_GAME_SHOW_BIGBANNER, 0, 0, null);
		View window = popup(R.id.bigbanner_imageview).getRootView();
		// The dropped 8 by 8 image leaves the image view with no drawable.
		assertNull(((ImageView) window.findViewById(R.id.bigbanner_imageview)).getDrawable());
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(unityMessages().contains("UI.onBigBannerDismissed(0,s8,3,http://go.example/x)"));
	}

	@Test
	public void smallImageNotReported() throws Exception {
		// Unlike the 20 by 20 image that loads, this one must stay unreported. The loop idles the
		// looper repeatedly, so a late report would still be caught.
		setup(20, 10, "s7");
		long end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(unityMessages().contains("UI.onBigBannerLoaded()"));
		}
	}
}
