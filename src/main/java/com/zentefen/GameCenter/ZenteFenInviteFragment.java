/*
 * Shares the invite as plain text through the system chooser, so any app that accepts ACTION_SEND
 * can carry it.
 */
package com.zentefen.GameCenter;

import android.content.Intent;

import com.zentefen.ToolBox.R;

public class ZenteFenInviteFragment extends AbstractInviteFragment {

	@Override
	protected void sendInvite(String inviteText) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, inviteText);
		startActivity(Intent.createChooser(intent,
				getString(R.string.zentefen_gamecenter_addfriend_zentefen)));
	}

}
