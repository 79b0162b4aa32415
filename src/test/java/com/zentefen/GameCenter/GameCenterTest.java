/*
 * Drives GameCenterActivity. A Unity message starts it for a result from the game: arg1 0 opens
 * the add-friend category page and 1 the facebook invite page. Each invite page starts an intent
 * from its send button. The helpers click a view, run the main looper and pending fragment
 * transactions, read the fragment in content and pop back. The SMS option asks through a dialog
 * before opening its page.
 */
package com.zentefen.GameCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;

import com.sylelor.tank.GameTest;
import com.zentefen.ToolBox.R;
import com.zentefen.unity.GameInstance;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class GameCenterTest extends GameTest {

	private Activity show(int arg1) {
		// arg1 picks the first page GameCenterActivity shows.
		GameInstance.postMessage(GameInstance.UNITY_MESSAGE_ZENTEFEN_GAMECENTER_SHOW, arg1, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(GameInstance.ACTIVITY_GAMECENTER_REQUEST_CODE, started.requestCode);
		assertEquals(GameCenterActivity.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(GameCenterActivity.class, started.intent).setup().get();
	}

	/** Clicks the view (if any), then gives the page shown. */
	private static Fragment page(Activity a, int click) {
		if (click != 0) {
			a.findViewById(click).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Pending transactions are executed so a page change committed by the click is applied
		// before the fragment is read.
		a.getFragmentManager().executePendingTransactions();
		return a.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Opens the page by the click, sends its invitation and goes back: gives the intent sent. */
	private static Intent invite(Activity a, int click, Class<?> page) {
		assertEquals(page, page(a, click).getClass());
		page(a, R.id.zentefen_gamecenter_invite_send_button);
		// Popping back returns to the category page, so each invite starts from the same place.
		a.getFragmentManager().popBackStackImmediate();
		return shadowOf(a).getNextStartedActivity();
	}

	private static void sms(Activity a, int button) {
		page(a, R.id.zentefen_gamecenter_addfriend_sms_textview);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	private static String text(Activity a) {
		// The expected invitation text, formatted from the app name and the store link for this
		// package.
		return a.getString(R.string.zentefen_invite_text, a.getString(R.string.app_name),
			"https://play.google.com/store/apps/details?id=" + a.getPackageName());
	}

	@Test
	public void addFriendPagesOpenAndInvite() {
		Activity a = show(0);
		assertEquals(AddFriendCategoryFragment.class, page(a, 0).getClass());
		assertTrue(a.getActionBar().isShowing());
		Intent sent = invite(a, R.id.zentefen_gamecenter_addfriend_zentefen_textview, ZenteFenInviteFragment.class);
		// The sent intent carries the share intent in EXTRA_INTENT, and that intent holds the
		// text.
		assertEquals(text(a), ((Intent) sent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		sent = invite(a, R.id.zentefen_gamecenter_addfriend_twitter_textview, TwitterInviteFragment.class);
		assertEquals("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(text(a)), sent.getDataString());
		sent = invite(a, R.id.zentefen_gamecenter_addfriend_email_textview, EmailInviteFragment.class);
		assertEquals("mailto:", sent.getDataString());
		assertEquals(text(a), sent.getStringExtra(Intent.EXTRA_TEXT));
		// The negative button keeps the category page; the positive one opens the SMS page, so
		// invite() is called with no click.
		sms(a, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(AddFriendCategoryFragment.class, page(a, 0).getClass());
		sms(a, AlertDialog.BUTTON_POSITIVE);
		sent = invite(a, 0, SMSInviteFragment.class);
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertEquals("smsto:", sent.getDataString());
		assertEquals(text(a), sent.getStringExtra("sms_body"));
	}

	@Test
	public void facebookPageOnRequest() {
		Activity a = show(1);
		assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + URLEncoder.encode(
			"https://play.google.com/store/apps/details?id=" + a.getPackageName()),
			invite(a, 0, FacebookInviteFragment.class).getDataString());
	}
}
