package com.renvonix.multitracker.secondscreen;

import com.renvonix.multitracker.playback.AudioEngine;

/**
 * Both outcomes rewind to 0; only onPaused also resets the track counters and plays on from there.
 * It needs an attached engine.
 */
public final class PlaybackResetListener implements AudioEngine.PauseListener {
    final LiveMixController controller;
    public PlaybackResetListener(LiveMixController controller) {
        this.controller = controller;
    }
    @Override
    public void onPaused() {
        controller.engine.rewindTo(0);
        controller.engine.resetTrackCounter();
        controller.engine.resume();
    }
    @Override
    public void onStopped() {
        controller.engine.rewindTo(0);
    }
}
