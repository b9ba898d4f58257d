package com.renvonix.multitracker.ui;

import android.widget.ImageView;

import com.renvonix.multitracker.R;

/**
 * Class for storing views for backgrounds for tracks in live mixer/edit views
 *
 */
public final class TrackBackgroundView {
	private int trackIndex;
	private ImageView background;
	
	/**
	 * Takes the screen's background view for trackIndex and starts it with the track gradient.
	 */
	public TrackBackgroundView(MainScreenLayout screen, int trackIndex) {
		this.trackIndex = trackIndex;
		background = screen.getTrackBackground(trackIndex);
	    background.setBackgroundResource(R.drawable.trackgradient);
	}

	/**
	 * Replaces the gradient, or whatever drawable was set last.
	 */
	public final void setBackgroundResourceId(int resource) {
		background.setBackgroundResource(resource);
	}
}
