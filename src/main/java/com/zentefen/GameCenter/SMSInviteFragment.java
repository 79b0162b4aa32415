/*
 * Sends the invite by text message: smsto: limits SENDTO to messaging apps, and sms_body prefills
 * the message.
 */
package com.zentefen.GameCenter;

import android.content.Intent;
import android.net.Uri;

public class SMSInviteFragment extends AbstractInviteFragment {

	@Override
	protected void sendInvite(String inviteText) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", inviteText);
		startActivity(intent);
	}

}
