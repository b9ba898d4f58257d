/*
 * Specializes the timeline display for recording: loading a track turns on the loop selection, and
 * moving the cursor drags that selection along, stops playback and redraws.
 */
package com.renvonix.multitracker.ui;

import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.undo.TrackEditorCallback;

public final class RecordTrackDisplay extends TrackDisplay
{
	public RecordTrackDisplay(ScreenHost listener, TrackEditorCallback undo) {
		super(listener, undo);
	}
	@Override
	public final void setTrack(AudioEngine song, int scale) {
		this.showLoop = true;
		this.lastSeconds = -1;
		this.loadTrack(song, scale);
	}
	@Override
	public final void setCursorValue(int pos) {
		super.setCursorValue(pos);
		this.moveSelection((int)this.position);
		if(this.host != null){
			this.host.stopPlayback();
		}
		this.redrawSegments();
	}
	@Override
	public final void notifyLevel(int num) {
		this.host.removeTrack(num);
	}
}
