/*
 * Opens the tweet composer page with the whole invite text URL-encoded as the prefilled tweet, so
 * spaces travel as plus signs.
 */
package com.zentefen.GameCenter;

import android.content.Intent;
import android.net.Uri;

import java.net.URLEncoder;

public class TwitterInviteFragment extends AbstractInviteFragment {

	private static final String TWEET_URL = "https://twitter.com/intent/tweet?text=";

	@Override
	protected void sendInvite(String inviteText) {
		startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse(TWEET_URL + URLEncoder.encode(inviteText))));
	}

}
