package com.renvonix.multitracker.importing;

import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.playback.AudioEngine;

/*
 * ImportState holds a collection of fields that might
 * change over a process of importing.
 */
public final class ImportState {

    /**
     * Both start at 0. ImportTask2 switches the project rate only when the two differ after a
     * successful import.
     */
    public int oldSampleRate;
    public int newSampleRate;
    public MultiTrackerActivity activity;
    public AudioEngine tracks;

    public ImportState(MultiTrackerActivity activity, AudioEngine tracks) {
        this.activity = activity;
        this.tracks = tracks;
    }
}
