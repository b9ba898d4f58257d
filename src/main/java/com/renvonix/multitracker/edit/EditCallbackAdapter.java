package com.renvonix.multitracker.edit;

import com.renvonix.multitracker.playback.AudioEngine;

/**
 * Both playback events send the timeline back to start; only onPaused also resets the track
 * counters.
 */
public final class EditCallbackAdapter implements AudioEngine.PauseListener {

    final EditController controller;

    public EditCallbackAdapter(EditController controller) {
        this.controller = controller;
    }

    @Override
    public final void onPaused() {
        controller.timelineView.resetToStart();
        controller.project.resetTrackCounter();
    }

    @Override
    public final void onStopped() {
        controller.timelineView.resetToStart();
    }
}
