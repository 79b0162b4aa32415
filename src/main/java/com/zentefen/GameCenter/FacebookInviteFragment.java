/*
 * Opens the Facebook sharer page in a browser with only the URL-encoded store link, so the invite
 * text itself is not passed along.
 */
package com.zentefen.GameCenter;

import android.content.Intent;
import android.net.Uri;

import java.net.URLEncoder;

public class FacebookInviteFragment extends AbstractInviteFragment {

	private static final String SHARER_URL = "https://www.facebook.com/sharer/sharer.php?u=";

	@Override
	protected void sendInvite(String inviteText) {
		startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse(SHARER_URL + URLEncoder.encode(getStoreUrl()))));
	}

}
