/*
 * Sends the invite by mail. A mailto: SENDTO intent limits the choice to mail apps, with the
 * subject formatted around the app name and the invite text as the body.
 */
package com.zentefen.GameCenter;

import android.content.Intent;
import android.net.Uri;

import com.zentefen.ToolBox.R;

public class EmailInviteFragment extends AbstractInviteFragment {

	@Override
	protected void sendInvite(String inviteText) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(
				R.string.zentefen_invite_email_subject, getString(R.string.app_name)));
		intent.putExtra(Intent.EXTRA_TEXT, inviteText);
		startActivity(intent);
	}

}
