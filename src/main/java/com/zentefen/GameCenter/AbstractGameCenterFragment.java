/*
 * Base for the game center screens. switchFragment replaces whatever fills the Activity's content
 * view and records the change on the back stack, so back returns to the previous screen.
 * displayActionbar shows or hides the action bar.
 */
package com.zentefen.GameCenter;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Handler;

public abstract class AbstractGameCenterFragment extends Fragment implements Handler.Callback {

	public void switchFragment(AbstractGameCenterFragment fragment) {
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, fragment)
				.addToBackStack(null)
				.commit();
	}

	public void displayActionbar(boolean display) {
		ActionBar actionBar = getActivity().getActionBar();
		if (display) {
			actionBar.show();
		} else {
			actionBar.hide();
		}
	}

}
