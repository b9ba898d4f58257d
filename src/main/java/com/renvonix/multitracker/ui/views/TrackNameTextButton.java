/*
 * A button that shows a track's name and is linked both ways to its Track2: the track's label
 * points back at the button.
 */
package com.renvonix.multitracker.ui.views;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.Button;

import com.renvonix.multitracker.playback.Track2;

public class TrackNameTextButton extends Button implements Nameable {

	
	public String name = "";
	public Track2 track;
	
	public TrackNameTextButton(Context context)
	{
		super(context);
	}
	public TrackNameTextButton(Context context, AttributeSet atr){
		super(context, atr);
	}
	
	public void setTrack(Track2 t){
		track = t;
		t.label = this;
		// Linking first matters, because a null name falls back to values read from track.
		setName(t.trackName);
		
	}

	@Override
	public final void setName(final String s){
		name = s;
		if(name == null)
		{
			// Example: index 2 reads the key trackname03, defaults to TRACK 3, and stores the
			// result on the track.
			name = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("trackname0" + (track.index + 1), "TRACK " + (track.index + 1));
			track.renameTrack(name, false, getContext());
		}

		// The text is set through post. The runnable reads the field when it runs, so the latest
		// name wins.
		post(new Runnable(){@Override public final void run(){TrackNameTextButton.this.setText(name);}});
	}
	
	
}
