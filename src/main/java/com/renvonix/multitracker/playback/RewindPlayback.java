/*
 * Prepares a track for playback. Unless the track is empty or monitoring, it turns the frame
 * position into a byte read position (frames × 2 × channels, never below zero), then resets
 * basePosition and the 256-byte read buffer and flushes listener3.
 */
package com.renvonix.multitracker.playback;

public final class RewindPlayback extends TrackWriter {
    public RewindPlayback(final int n) {
        super(n);
    }

    @Override
    public final void onPrepare() {
        if (this.track.length > 0L && !this.track.monitoring) {
            this.track.readPosition = this.track.position * 2 * this.track.getChannelCount();
            if (this.track.readPosition < 0) {
                this.track.readPosition = 0;
            }
        }
        this.track.basePosition = this.track.position;
        this.track.byteBuffer = new byte[256];
        if (this.track.listener3 != null) {
            this.track.listener3.flush();
        }
    }
}
