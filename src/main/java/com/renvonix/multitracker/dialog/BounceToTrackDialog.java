/*
 * Lets the user pick one of four destination tracks for bouncing a set of already selected source
 * tracks, then starts the mixdown in the background. The constructor works out whether exactly one
 * source track is selected and builds the track and panner radio rows, restoring the saved panner
 * choice. On OK the handler reads the checked destination, refuses to bounce a single source track
 * onto itself, checks storage and session, then puts a progress dialog on the shared audio engine
 * and hands it, the selection and the destination to a MixdownTask.
 */
package com.renvonix.multitracker.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.ButtonDialog;
import com.renvonix.multitracker.dialog3.Session;
import com.renvonix.multitracker.export.batch.MixdownTask;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.UndoFiles;
import com.renvonix.multitracker.secondscreen.TrackMenu;

public final class BounceToTrackDialog extends ButtonDialog
implements View.OnClickListener
{
	/**
	 * Four destination buttons; index i stands for track i + 1, and the click handler turns the
	 * checked index into the destination.
	 */
	private RadioButton[] trackRadios;
	/**
	 * Index of the single selected source track, or -1 when none or several are selected; compared
	 * against the destination on OK.
	 */
	private int soleTrack;
	private boolean trackSelection[];
	
	public BounceToTrackDialog(MultiTrackerActivity activity, Session prefs, boolean[] trackSelection)
	{
		super(activity);
				
		this.trackSelection = trackSelection;
		this.prefs = prefs;
		
		// index of the only selected source track, or -1
		soleTrack = -1;
		// The first selected track sets soleTrack; a second one resets it to -1 and stops the
		// scan. Example: {false, true, false, false} gives 1, {true, true, false, false} gives -1.
		for (int i = 0; i < this.trackSelection.length; i++)
		{
			if (this.trackSelection[i] && soleTrack == -1)
				soleTrack = i;
			else if (this.trackSelection[i])
			{
				soleTrack = -1;
				break;
			}
		}		
		
		setTitleResource(R.string.dialog_title_selectbouncetotracks);
		
		LinearLayout mainRow = (LinearLayout) findViewById(R.id.dialog_main);
		
		// inflate the choices
		{
			LinearLayout inflatedLayout = (LinearLayout) View.inflate(activity, R.layout.dialog_singleradiochoice, null);
			mainRow.addView(inflatedLayout);
			
			addFooterButton(R.string.okbutton);
			addFooterButton(R.string.cancelbutton);
			
			// The bottom row starts hidden and is shown here to hold the volume-choice footer.
			LinearLayout row2 = (LinearLayout) inflatedLayout.findViewById(R.id.dialog_rowbottom);
			row2.setVisibility(View.VISIBLE);
			// inflate the dynamic footer
			LinearLayout inflatedFooter = (LinearLayout) View.inflate(activity, R.layout.volume_choices, null);
			TextView volchoice2 = (TextView) inflatedFooter.findViewById(R.id.bouncetext1);
			volchoice2.setText(R.string.bounceialog_usepannerseparatedmode);
			volchoice2.setText(R.string.bouncedialog_include_destination_track);
			TextView volchoice1 = (TextView) inflatedFooter.findViewById(R.id.bouncetext2);
			volchoice1.setText(R.string.bounceialog_usepannermixedmode);
			// Only the first option text is shown.
			volchoice1.setVisibility(View.GONE);
			
			row2.addView(inflatedFooter);
		}
		trackRadios = new RadioButton[4];

		// The order of these ids fixes which radio index maps to which track.
		int ids[] = new int[] { R.id.trackchoice1, R.id.trackchoice2, R.id.trackchoice3, R.id.trackchoice4 };
			
		for (int i = 0; i < trackRadios.length; i++)
		{
			trackRadios[i] = (RadioButton) findViewById(ids[i]);
		}
		// default is first pressed
		trackRadios[0].setChecked(true);
		
		RadioButton volRadios[] = new RadioButton[2];
		
		ids = new int[] { R.id.volbutton1, R.id.volbutton2 };
		
		for (int i = 0; i < 2; i++) 
		{
			volRadios[i] = (RadioButton) findViewById(ids[i]);
		}
		// restore the saved panner choice
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
		// The saved panner index picks which of the two buttons starts checked; with nothing saved
		// the first is checked.
		volRadios[sharedPref.getInt("pannerchoice_paste", 0)].setChecked(true);
	}
	
	@Override
	public final void onFooterButtonClicked(int index)
	{
			// Index 0 is OK, the first footer button added; any other index only dismisses.
			if (index == 0)
			{
				// find what's selected
				int whichtrack = 0;
				// The last checked button wins; with none checked the destination stays 0, track
				// 1.
				for (int i = 0; i < trackRadios.length; i++)
				{
					if (trackRadios[i].isChecked())
						whichtrack = i;
				}
				// a single source track can't be bounced onto itself
				if (whichtrack == soleTrack)
				{
					// Returns without dismissing so the user can choose another destination.
					// Example: only track 2 selected (soleTrack 1) and the second button checked
					// gives this toast.
					Toast.makeText(getContext(), R.string.toast_pasting_onto_self, Toast.LENGTH_SHORT).show();
					return;
				}
				if (! TrackMenu.checkStorageAndSession("Can't bounce tracks", prefs, getContext()))
				{
					// When the storage or session check fails the dialog closes without bouncing.
					dismiss();
					return;
				}
				// open a dialog with waiting for done on it
				new UndoFiles();
				Context cx = getContext();
				
				final AudioEngine eng = ((MultiTrackerActivity) activity).audioEngine;
	    		
	    		// The progress dialog is stored on the engine and also passed to the task.
	    		eng.progressDialog = new ProgressDialog(cx);
	    		String title = cx.getString(R.string.progress_bouncing_title);
	    		// The title shows the 1-based track number, so whichtrack 2 reads "to track 3".
	    		eng.progressDialog.setTitle(title + " to track " + (whichtrack + 1));
				eng.progressDialog.show();
				
	    		final MixdownTask mixdownTask = 
	    				new MixdownTask(cx, eng, eng.progressDialog, trackSelection, whichtrack, 1);
	    		
	    		mixdownTask.execute(0);
	    	    
				((MultiTrackerActivity)activity).mainPanel.updateDisplay();
			}
		// Reached after Cancel and after the mixdown has been started.
		dismiss();
	}
}
