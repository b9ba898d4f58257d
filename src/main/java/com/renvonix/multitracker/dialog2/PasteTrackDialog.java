/*
 * Lets the user pick one of four destination tracks for pasting the tracks marked in
 * selectedTracks, then copies or mixes them there in a background task. The constructor finds the
 * single selected source index, builds the radio-button row and checks the first choice. The OK
 * footer button then refuses a paste onto the source itself. When the destination already holds
 * audio, it asks through an OptionDialog whether to mix or overwrite, and then calls copyTrack.
 * copyTrack puts a new progress dialog on the shared audio engine and hands it to a CopyTrackTask
 * or a MixdownTask.
 */
package com.renvonix.multitracker.dialog2;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog3.Session;
import com.renvonix.multitracker.export.batch.CopyTrackTask;
import com.renvonix.multitracker.export.batch.MixdownTask;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.UndoFiles;
import com.renvonix.multitracker.secondscreen.TrackMenu;

public final class PasteTrackDialog 
extends ButtonDialog implements View.OnClickListener 
{
	int selectedIndex;
	RadioButton[] trackChoices;
	private boolean[] selectedTracks;
	
	public PasteTrackDialog(
	        MultiTrackerActivity audioEditor, 
	        Session sessionPrefs, 
	        boolean[] selectedTracks) 
	{
		super(audioEditor);
		
		this.selectedTracks = selectedTracks;
		this.prefs = sessionPrefs;
		
		selectedIndex = -1;
		
		// index of the single selected track, -1 if several are selected
		for (int i = 0; i < selectedTracks.length; i++) {
		    // Traced examples: with only the second track selected the loop ends at 1; with the
		    // first two selected it ends at -1; with none selected it stays -1.
		    if (selectedTracks[i] && selectedIndex == -1)
		        selectedIndex = i;
		    else if (selectedTracks[i])
		        selectedIndex = -1;
		}
		
		LinearLayout mainParent = (LinearLayout) findViewById(R.id.dialog_main);
				
		// dialog row 1
		LinearLayout row1 = (LinearLayout)View.inflate(
				audioEditor, R.layout.dialog_singleradiochoice, null);
		mainParent.addView(row1);
		
		setTitleResource(R.string.dialog_title_selectpastetracks);
		
		addFooterButton(R.string.okbutton);
		addFooterButton(R.string.cancelbutton);
		
		// dialog row 2
		LinearLayout row2 = (LinearLayout) row1.findViewById(R.id.dialog_rowbottom);		
		
		LinearLayout l = (LinearLayout) 
		        View.inflate(audioEditor, R.layout.volume_choices, null);
		row2.addView(l);
		
		LinearLayout texts = (LinearLayout)l.findViewById(R.id.bouncetexts);
		texts.setVisibility(LinearLayout.GONE);
		// Four destinations are offered, one for each radio-button id below.
		trackChoices = new RadioButton[4];
		
		int [] ids = {
				R.id.trackchoice1, R.id.trackchoice2,
				R.id.trackchoice3, R.id.trackchoice4
		};
		
		for (int i = 0; i < trackChoices.length; i++) 
		    trackChoices[i] = (RadioButton) findViewById(ids[i]);
		
		// The first choice is checked by default, which agrees with the OK handler's fallback of
		// 0.
		trackChoices[0].setChecked(true);
	}
	
	@Override
	public final void onFooterButtonClicked(int index) {
		// Footer index 0 is OK, the first footer button added. Any other index, such as cancel,
		// skips to the final dismiss.
		if (index == 0) {
			int paste_tracksaudiochoice = 0;
			// If more than one choice were checked, the last one would win; 0 is kept when none
			// is.
			for (int i = 0; i < trackChoices.length; i++) 
			    if (trackChoices[i].isChecked()) 
			        paste_tracksaudiochoice = i;
			
			// destination is itself
			if (paste_tracksaudiochoice == selectedIndex) {
				// A selectedIndex of -1 never equals a choice, so the self-check only fires for a
				// single source track. The early return keeps this dialog open after the toast so
				// another destination can be picked.
				Toast.makeText(activity, 
				        R.string.toast_pasting_onto_self, 
				        Toast.LENGTH_SHORT).show();
				return;
			} else {

				MultiTrackerActivity audioEditor = 
				        (MultiTrackerActivity)activity;
				
				final AudioEngine audioEngine = 
				        audioEditor.audioEngine;
				
				// paste onto a currently used track - user needs to select 
				// either mix or overwrite
				if (audioEngine.trackArray[paste_tracksaudiochoice].engine3.getLength() > 0) {
					// A destination with length above zero needs a mix-or-overwrite answer. This
					// dialog is dismissed at once, and the copy happens later in the option
					// dialog's callback.
					final OptionDialog dialog = new OptionDialog(activity);
					// Copied into a final local so the anonymous listener can read it.
					final int trackdest = paste_tracksaudiochoice;
					
					dialog.showTextRow(4, "Track not empty", 
								       "The destination track is not empty.",
								       "CANCEL", "MIX", "OVERWRITE",
								       new OptionDialog.ResultListener() 
					{
							@Override
							public final void onResult(int which, int option) {
								dialog.dismiss();
								
								MultiTrackerActivity audioEditor = 
								        (MultiTrackerActivity)activity;
								
								AudioEngine audioEngine = audioEditor.audioEngine;
								
								// A result of 1 copies in mode 0 (mix) and 2 in mode 1
								// (overwrite); any other result does nothing but close the option
								// dialog.
								if (which == 1) {
								    copyTrack(0, trackdest, audioEngine);
								    audioEditor.mainPanel.updateDisplay();
								} else if (which == 2) {
								    copyTrack(1, trackdest, audioEngine);
								    audioEditor.mainPanel.updateDisplay();
								}
							}
					});
					dialog.show();
					this.dismiss();
					return;
				} else {
					// paste onto an unused track
					copyTrack(1, paste_tracksaudiochoice, audioEngine);
					audioEditor.mainPanel.updateDisplay();
				}
			}
		}
		// Reached after a paste onto an empty track, or for any non-OK footer button.
		this.dismiss();
	}
	
	/**
     * Copy the selected tracks onto the destination track.
     * Mode 0 mixes onto the destination, any other mode overwrites it.
     */
    private void copyTrack(int mode, int dest, AudioEngine audioEngine) 
    {
        // check whether copying is possible
        if (!TrackMenu.checkStorageAndSession("Can't copy track", prefs, getContext())) 
            return;
        
        new UndoFiles();
        Context context = getContext();
        boolean [] selectedTracks = this.selectedTracks;
        
        // The progress dialog is stored on the audio engine and passed to the task. Its title
        // shows the 1-based destination, e.g. dest 2 gives "<title> 3".
        audioEngine.progressDialog = new ProgressDialog(context);
        String title = context.getString(R.string.progress_copying_title);
        audioEngine.progressDialog.setTitle(title +" "+(dest +1));
        audioEngine.progressDialog.show();
        
        // Both tasks get the same selection array and destination and are started with execute(0).
        if (mode != 0) {
            new CopyTrackTask(context, audioEngine, audioEngine.progressDialog, 
                                selectedTracks, dest).execute(0);
        } else {
            new MixdownTask(context, audioEngine, 
                        audioEngine.progressDialog,
                        selectedTracks, dest, 0).execute(0);
        }
    }
}
