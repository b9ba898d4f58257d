/*
 * Specializes the timeline display for the edit screen and adds a second cursor readout. The
 * cursor label starts centered at zero. Level notifications set the host's track volume, and
 * position changes are passed to the host's track mute after the base cursor update.
 * updateTimeDisplay first runs the base label update, then writes the cursor label, as bars and
 * beats in format 2 and as sample time otherwise. The host must be an EditController, because that
 * method casts it to one.
 */
package com.renvonix.multitracker.ui;

import android.view.Gravity;

import com.renvonix.multitracker.undo.TrackEditorCallback;
import com.renvonix.multitracker.edit.EditController;
import com.renvonix.multitracker.edit.ui.TextViewTime;

/**
 * Track display for the edit screen, which also shows the cursor time.
 */
public final class EditTrackDisplay extends TrackDisplay
{
	public boolean showMillis;
	public EditTrackDisplay(ScreenHost listener, TrackEditorCallback host) {
		super(listener, host);
		this.showMillis = false;
		// Initial text, which stays until the first updateTimeDisplay writes the cursor time.
		this.cursorView.setText("00:00:000");
		this.cursorView.setGravity(Gravity.CENTER);
	}
	
	@Override
	public final void resize(int w, int h) { 
		super.resize(w, h);
	}
	
	public final void setCursorFormat(int format){
		this.cursorView.setFormatFromTrackdisplay(format);
	}

	@Override
	public final void notifyLevel(int num) {
		this.host.setTrackVolume(num);
		// Unlike the base class, which removes the track, this stores the level as the selected
		// index after setting the volume.
		this.selectedIndex = num;
	}
	
	@Override
	public final void setPosition(int pos) {
		super.setPosition(pos);
		this.host.setTrackMute(pos);
	}
	
	@Override
	public final void updateTimeDisplay() {
		super.updateTimeDisplay();
		// A non-positive sample rate is replaced by 1 before being handed to setTime.
		int sr = this.timebase.sampleRate > 0? this.timebase.sampleRate : 1;
		int pos = this.cursor;
		TextViewTime timeView = this.cursorView;
		int callback = host.currentTrackState().metronome.beatsPerBar;
		float tempo = host.currentTrackState().metronome.clicker.period;
		// The cast throws ClassCastException if the host is not an EditController.
		int selectionEnd = ((EditController)host).getSelectionEnd();
		int selectionStart = ((EditController)host).getSelectionStart();
		// Format 2 is the bar/beat readout; the beat is derived with the selection start and the
		// bar with the selection end, both from cursor ticks, beats per bar and click period.
		if(timeView.format == 2) {
			int beat = TextViewTime.ticksToBeat(pos, callback, tempo, selectionStart);
			int maxPos = TextViewTime.ticksToBar(pos, callback, tempo, selectionEnd);
			TextViewTime.BarPosition bp = timeView.barPositionFor(pos, tempo);
			// Without a bar position, the same bar and beat go to setSimpleTime instead.
			if(bp != null) {
				timeView.formatBarPosition(maxPos, beat, bp);
				return;
			}
			timeView.setSimpleTime(maxPos, beat);
			return;
		} else {
			timeView.setTime(pos,sr);
			return;
		}
	}
	
}
