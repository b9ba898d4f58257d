/*
 * Shows the "SESSION" menu and passes each row click on to an activity method or a Dialogs helper.
 * The hasLiveExport boolean resource picks which eight row labels the constructor adds and which
 * switch handles a click, so both places read the same flag. Every click then closes the dialog.
 */
package com.renvonix.multitracker.dialog3;

import android.view.View;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.ButtonDialog;
import com.renvonix.multitracker.dialog2.Dialogs;
import com.renvonix.multitracker.MultiTrackerActivity;

public  final class SessionMenuDialog extends ButtonDialog implements View.OnClickListener 
{
	MultiTrackerActivity activity5;
	Session session;
	
	public SessionMenuDialog(MultiTrackerActivity activity) 
	{
		super(activity);
		activity5 = activity;
		session = activity.sessionManager;
		setTitleText("SESSION");
		// Space is reserved for nine rows; each branch adds two shared rows plus six more.
		allocateRows(9);
		addRowButton(R.string.secondscreen_new);
		addRowButton(R.string.secondscreen_bouncetracks);
		
		if (session.context.getResources().getBoolean(R.bool.hasLiveExport))
		{
			addRowButton(R.string.secondscreen_open);
			addRowButton(R.string.secondscreen_createwavmp3);
			addRowButton(R.string.secondscreen_samplerate);
			addRowButton(R.string.secondscreen_live_export);
			addRowButton(R.string.secondscreen_lyrics);
			addRowButton(R.string.secondscreen_align);
		} 
		else
		{
			addRowButton(R.string.secondscreen_open);
			addRowButton(R.string.secondscreen_createwavmp3);
			addRowButton(R.string.secondscreen_save);
			addRowButton(R.string.secondscreen_align);
			addRowButton(R.string.secondscreen_samplerate);
			addRowButton(R.string.secondscreen_lyrics);
		} 
		
		addFooterButton(R.string.cancelbutton);
	}
	
	@Override
	public final void onRowButtonClicked(int row) 
	{
		// The flag is read again here so the row numbers are interpreted with the same layout the
		// constructor chose.
		if (session.context.getResources().getBoolean(R.bool.hasLiveExport))
		{
			switch (row) 
			{
				case 0:
					Dialogs.showSaveProjectDialog(activity5);
					break;
				case 1:
					Dialogs.showSelectTracksDialog(activity5);
					break;
				case 2:
					activity5.openSessions();
					break;
				case 3:
					activity5.openExport(-2);
					break;
				case 4:
					Dialogs.showSampleRateDialog(activity5);
					break;
				case 5:
					activity5.openLiveExport();
					break;
				case 6:
					Dialogs.showLyricsDialog(activity5);
					break;
				case 7:
					activity5.startAlignment();
					break;
			}
		}
		else
		{
			switch (row) 
			{
				case 0:
					Dialogs.showSaveProjectDialog(activity5);
					break;
				case 1:
					Dialogs.showSelectTracksDialog(activity5);
					break;
				case 2:
					activity5.openSessions();
					break;
				case 3:
					activity5.openExport(-2);
					break;
				case 4:
					Dialogs.showCopySessionDialog(activity5);
					break;
				case 5:
					// This branch is reached only when the flag was read as false, so this case
					// goes to startAlignment.
					if (session.context.getResources().getBoolean(R.bool.hasLiveExport))
						activity5.openLiveExport();
					else
						activity5.startAlignment();
					break;
				case 6:
					Dialogs.showSampleRateDialog(activity5);
					break;
				case 7:
					Dialogs.showLyricsDialog(activity5);
					break;
			}
		}
	
		// Runs after every row click, including row numbers that match no case.
		dismiss();
	}
}
