/*
 * Shows a two-choice dialog that decides where an imported track lands: at the very start, or at
 * the source engine's current playback position. The chosen position is stored under the
 * "importPosition" key in the default shared preferences. The dialog is then dismissed, and the
 * activity's startImport is called with the level of the project tracks object, so the stored
 * value is written before the import starts. Any other click, such as the cancel footer button,
 * goes to ButtonDialog's own handler.
 */
package com.renvonix.multitracker.dialog2;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;

public final class ImportTrackDialog 
extends ButtonDialog implements View.OnClickListener 
{
	private Track2 projectTracks;
	/**
	 * Read only when the second button is clicked, so the position is taken at click time, not
	 * when the dialog is built.
	 */
	private AudioEngine sourceTrack;
	
	public ImportTrackDialog(
	        Track2 projectTracks, 
	        AudioEngine sourceTrack, 
	        MultiTrackerActivity tracksCtrlTab) 
	{
		super(tracksCtrlTab);
		
		LinearLayout mainParent = (LinearLayout) findViewById(R.id.dialog_main);
		
		this.projectTracks = projectTracks;
		this.sourceTrack = sourceTrack;
		
		// dialog row 1
		mainParent.addView((LinearLayout)View.inflate(
				tracksCtrlTab, R.layout.dialog_singlechoice, null));
				
		setTitleResource(R.string.dialog_title_start_import);
		
		firstButton = (Button) findViewById(R.id.track1);
		secondButton = (Button) findViewById(R.id.track2);
		thirdButton = (Button) findViewById(R.id.track3);
		fourthButton = (Button) findViewById(R.id.track4);
		extraButton = (Button) findViewById(R.id.track5); 
		
		
		// Only the first two buttons stay visible. Buttons three and four still get the listener
		// but cannot be clicked while gone, and the fifth gets none.
		thirdButton.setVisibility(Button.GONE);
		fourthButton.setVisibility(Button.GONE);
		extraButton.setVisibility(Button.GONE);
		
		firstButton.setOnClickListener(this);
		secondButton.setOnClickListener(this);
		thirdButton.setOnClickListener(this);
		fourthButton.setOnClickListener(this);
		
		firstButton.setText("TO START OF TRACK");    // hardcoded text
		secondButton.setText("TO CURRENT POSITION");
		
		addFooterButton(R.string.cancelbutton);
	}
	
	@Override
	public final void onClick(View v) {
		// Both branches commit with commit() before dismissing, so the stored position is in place
		// before startImport runs.
		if (v == firstButton) {

		    // import at begin 
		    
            SharedPreferences settings = 
                    PreferenceManager.getDefaultSharedPreferences(activity);       
            SharedPreferences.Editor editor = settings.edit();
            // Zero stands for the start of the track.
            editor.putLong("importPosition", 0);
            editor.commit();
            
            dismiss();
            ((MultiTrackerActivity)activity).startImport(
                    projectTracks.getLevel());
			
		} else if (v == secondButton) {

		    // import at current position 
		    
		    SharedPreferences settings = 
		            PreferenceManager.getDefaultSharedPreferences(activity);
		    
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putLong("importPosition", sourceTrack.playbackPosition);
		    editor.commit();
		    
		    dismiss();
		    ((MultiTrackerActivity)activity).startImport(
		            projectTracks.getLevel());
			
		} else super.onClick(v);
	}
}
