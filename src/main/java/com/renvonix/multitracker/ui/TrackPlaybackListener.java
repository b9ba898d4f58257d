package com.renvonix.multitracker.ui;

import com.renvonix.multitracker.playback.AudioEngine;

/**
 * onFinished seeks this listener's track and resets the counters; onSeek only seeks.
 */
public final class TrackPlaybackListener implements AudioEngine.PlaybackListener
{
	final TrackDisplay display;
	final int index;
	public TrackPlaybackListener(TrackDisplay display, int i) {
		this.display = display;
		this.index = i;
	}
	@Override
	public final void onFinished() {
		this.display.host.currentTrackState().seekTo(this.index, true);
		this.display.host.currentTrackState().resetTrackCounters();
	}

	@Override
	public final void onSeek() {
		this.display.host.currentTrackState().seekTo(this.index, true);
	}
}
