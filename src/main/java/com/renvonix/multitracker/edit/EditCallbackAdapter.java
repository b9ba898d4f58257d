package com.renvonix.multitracker.edit;

import com.renvonix.multitracker.playback.AudioEngine;

/**
 * Both playback events send the timeline back to start; only onStart also resets the track
 * counters.
 */
public final class EditCallbackAdapter implements AudioEngine.PlaybackListener {

    final EditController controller;

    public EditCallbackAdapter(EditController controller) {
        this.controller = controller;
    }

    @Override
    public final void onStart() {
        controller.timelineView.resetToStart();
        controller.project.resetTrackCounters();
    }

    @Override
    public final void onStop() {
        controller.timelineView.resetToStart();
    }
}
