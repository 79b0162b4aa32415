/*
 * Starts the game center on the add-friend category screen, and asks that screen to open the
 * Facebook invite when ARG1_EXTRA is 1.
 */
package com.zentefen.GameCenter;

import android.app.Activity;
import android.os.Bundle;

public class GameCenterActivity extends Activity {

	public static final String ARG1_EXTRA = "com.zentefen.GameCenter.arg1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation; after a restore, the fragment manager already holds the
		// fragments.
		if (savedInstanceState == null) {
			AddFriendCategoryFragment fragment = new AddFriendCategoryFragment();
			if (getIntent().getIntExtra(ARG1_EXTRA, 0) == 1) {
				fragment.openFacebookInviteFragment();
			}
			getFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment)
					.commit();
		}
	}

}
