package com.renvonix.multitracker.secondscreen;

import com.renvonix.multitracker.playback.AudioEngine;

/**
 * Both outcomes rewind to 0; only confirm also resets the track counters. It needs an attached
 * engine.
 */
public final class PlaybackResetListener implements AudioEngine.PlaybackListener {
    final LiveMixController controller;
    public PlaybackResetListener(LiveMixController controller) {
        this.controller = controller;
    }
    @Override
    public void onConfirm() {
        controller.engine.resetToPosition(0);
        controller.engine.resetTrackCounters();
    }
    @Override
    public void onCancel() {
        controller.engine.resetToPosition(0);
    }
}
