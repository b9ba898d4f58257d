package com.renvonix.multitracker.ui;

import com.renvonix.multitracker.playback.AudioEngine;

/**
 * Seeks the engine to a position (index) the timeline chose: playing, at the next block, then plays on
 * (onPaused); stopped, at once (onStopped).
 */
public final class TrackPlaybackListener implements AudioEngine.PauseListener
{
	final TrackDisplay display;
	final int index;
	public TrackPlaybackListener(TrackDisplay display, int i) {
		this.display = display;
		this.index = i;
	}
	@Override
	public final void onPaused() {
		this.display.host.currentTrackState().seekTo(this.index, true);
		this.display.host.currentTrackState().resetTrackCounter();
		this.display.host.currentTrackState().resume();
	}

	@Override
	public final void onStopped() {
		this.display.host.currentTrackState().seekTo(this.index, true);
	}
}
