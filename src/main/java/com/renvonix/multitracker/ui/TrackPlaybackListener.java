package com.renvonix.multitracker.ui;

import com.renvonix.multitracker.playback.AudioEngine;

/**
 * onPaused seeks this listener's track and resets the counters; onStopped only seeks.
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
	}

	@Override
	public final void onStopped() {
		this.display.host.currentTrackState().seekTo(this.index, true);
	}
}
