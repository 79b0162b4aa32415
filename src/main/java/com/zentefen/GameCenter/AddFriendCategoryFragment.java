/*
 * Shows the game center's add-friend menu and moves to the invite screen for each channel through
 * switchFragment. The SMS entry first asks for confirmation in a cancelable dialog, and only OK
 * switches to SMSInviteFragment. openFacebookInviteFragment sets a flag that makes the next
 * onCreateView jump straight to the Facebook invite screen, and the flag is cleared so it fires
 * only once. The fragment handles no messages and shows the action bar on every resume.
 */
package com.zentefen.GameCenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentefen.ToolBox.R;

public class AddFriendCategoryFragment extends AbstractGameCenterFragment {
	/**
	 * 设置为true时，下次创建此fragment的视图时直接跳转到Facebook邀请页面
	 */
	public boolean b_goFacebook = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the layout's root parameters aren't tied to the container.
		View currentView = inflater.inflate(
				R.layout.zentefen_gamecenter_addfriend_layout, null);

		TextView zentefen_textView = (TextView) currentView
				.findViewById(R.id.zentefen_gamecenter_addfriend_zentefen_textview);
		zentefen_textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchFragment(new ZenteFenInviteFragment());
			}
		});
		TextView twitter_textView = (TextView) currentView
				.findViewById(R.id.zentefen_gamecenter_addfriend_twitter_textview);
		twitter_textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchFragment(new TwitterInviteFragment());
			}
		});
		TextView sms_textView = (TextView) currentView
				.findViewById(R.id.zentefen_gamecenter_addfriend_sms_textview);
		sms_textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						getActivity());
				AlertDialog ad = alertDialogBuilder.create();
				ad.setTitle(R.string.zentefen_invite_contact_dialog_title);
				ad.setMessage(getString(R.string.zentefen_invite_contact_dialog_message));
				// A null message means Cancel only closes the dialog.
				ad.setButton(AlertDialog.BUTTON_NEGATIVE,
						getString(android.R.string.cancel), (Message) null);
				ad.setButton(AlertDialog.BUTTON_POSITIVE,
						getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switchFragment(new SMSInviteFragment());
							}
						});
				ad.setCancelable(true);
				ad.show();
			}
		});
		TextView email_textView = (TextView) currentView
				.findViewById(R.id.zentefen_gamecenter_addfriend_email_textview);
		email_textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchFragment(new EmailInviteFragment());
			}
		});

		// The flag is cleared before switching, so coming back here later shows the menu instead
		// of jumping again.
		if (b_goFacebook) {
			b_goFacebook = false;
			switchFragment(new FacebookInviteFragment());
		}

		return currentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		displayActionbar(true);
	}

	@Override
	public boolean handleMessage(Message message) {
		// Returns false: no message is handled here.
		return false;
	}

	/**
	 * Only sets the flag; the switch happens the next time onCreateView runs, not immediately.
	 */
	public void openFacebookInviteFragment() {
		b_goFacebook = true;
	}

}
