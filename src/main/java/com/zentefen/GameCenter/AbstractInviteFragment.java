/*
 * Shared invite screen. onCreateView inflates the invite layout, shows the text from
 * getInviteText, and has the send button pass that same text to the subclass's sendInvite. The
 * text is built once per view from the app name and a Play Store link to this package.
 */
package com.zentefen.GameCenter;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zentefen.ToolBox.R;

public abstract class AbstractInviteFragment extends AbstractGameCenterFragment {

	private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View currentView = inflater.inflate(
				R.layout.zentefen_gamecenter_invite_layout, container, false);

		// Computed once and captured by the listener, so the button sends exactly the text that is
		// shown.
		final String inviteText = getInviteText();
		TextView invite_textView = (TextView) currentView
				.findViewById(R.id.zentefen_gamecenter_invite_textview);
		invite_textView.setText(inviteText);
		Button send_button = (Button) currentView
				.findViewById(R.id.zentefen_gamecenter_invite_send_button);
		send_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendInvite(inviteText);
			}
		});

		return currentView;
	}

	@Override
	public boolean handleMessage(Message message) {
		// Handles no messages; false leaves them to the Handler.
		return false;
	}

	protected String getStoreUrl() {
		return STORE_URL + getActivity().getPackageName();
	}

	protected String getInviteText() {
		// The format string takes the app name as its first argument and the store link as its
		// second.
		return getString(R.string.zentefen_invite_text,
				getString(R.string.app_name), getStoreUrl());
	}

	protected abstract void sendInvite(String inviteText);

}
