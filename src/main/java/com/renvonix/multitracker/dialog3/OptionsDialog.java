/*
 * Lists utility actions as row buttons and maps each row index to an activity method or an info
 * dialog, then closes itself.
 */
package com.renvonix.multitracker.dialog3;

import android.view.View;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.ButtonDialog;
import com.renvonix.multitracker.dialog2.Dialogs;
import com.renvonix.multitracker.MultiTrackerActivity;

public final class OptionsDialog extends ButtonDialog implements View.OnClickListener {
	MultiTrackerActivity activity;
	Session session;

	public OptionsDialog(MultiTrackerActivity activity) {
		super(activity);
		this.activity = activity;

		session = activity.audioEngine.recorder;
		setTitleText("OPTIONS");
		allocateRows(9);
		addRowButton(R.string.secondscreen_sync);
		addRowButton(R.string.secondscreen_mic);
		addRowButton(R.string.secondscreen_mediafolder);
		addRowButton(R.string.secondscreen_info);
		addRowButton(R.string.secondscreen_about);
		addRowButton(R.string.secondscreen_faq);
		addFooterButton(R.string.cancelbutton);
	}

	@Override
	public final void onRowButtonClicked(int index) {
		// The indexes follow the order of the addRowButton calls in the constructor, so reordering
		// those rows means changing these cases to match.
		switch (index) {
		case 0:
			activity.runSyncTest();
			break;
		case 1:
			activity.openInputLevel();
			break;
		case 2:
			activity.openMediaFolder();
			break;
		case 3:
			activity.openChangelog();
			break;
		case 4:
			Dialogs.showInfoDialog(activity);
			break;
		case 5:
			activity.openInfoActivity();
			break;
		}
		// Runs for every index, including one no case handles.
		dismiss();
	}
}
