/*
 * Drives the announce window through GameInstance messages and the main looper. The first setup
 * counts three of the four JSON entries, showing and paging change the title, and closing removes
 * the views. A second setup drops the entry already shown and opens on its first page, and
 * malformed JSON reports 0.
 */
package com.sylelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.sylelor.tank.GameTest;
import com.sylelor.tankhit.android.R;
import com.zentefen.unity.GameInstance;

import org.junit.Test;

public class AnnounceWindowTest extends GameTest {
	private static final String JSON = "[[100,\"T1\",\"<b>a</b>\",\"tcA1\"],[0,\"T2\",\"b\",\"tcA2\"],"
		+ "[1,\"bad\"],[-1,\"T3\",\"http://x.example/\",\"tcA3\"]]";

	/**
	 * Idling after each post lets the Handler run before the assertions look.
	 */
	private void post(int code, String obj) {
		GameInstance.postMessage(code, 0, 0, obj);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setupShowAndClose() {
		post(GameInstance.UNITY_MESSAGE_GAME_SETUP_ANNOUNCE, JSON);
		assertTrue(unityMessages().contains("UI.onAnnounceSetup(3)"));
		post(GameInstance.UNITY_MESSAGE_GAME_SHOW_ANNOUNCE, null);
		assertEquals("T1", ((TextView) popup(R.id.announce_title_textview)).getText().toString());
		((ViewPager) popup(R.id.announce_content_viewpager)).setCurrentItem(1, false);
		assertEquals("T2", ((TextView) popup(R.id.announce_title_textview)).getText().toString());
		popup(R.id.announce_close_button).performClick();
		assertNull(popup(R.id.announce_title_textview));
		// the timed entry is left out now; the window starts again at page 0
		post(GameInstance.UNITY_MESSAGE_GAME_SETUP_ANNOUNCE, JSON);
		assertTrue(unityMessages().contains("UI.onAnnounceSetup(2)"));
		post(GameInstance.UNITY_MESSAGE_GAME_SHOW_ANNOUNCE, null);
		assertEquals("T2", ((TextView) popup(R.id.announce_title_textview)).getText().toString());
		post(GameInstance.UNITY_MESSAGE_GAME_SETUP_ANNOUNCE, "[oops");
		assertTrue(unityMessages().contains("UI.onAnnounceSetup(0)"));
	}
}
