/*
 * Declares what a track editor needs from its host: ways to attach and change tracks, access to
 * the current audio engine and display, and control over playback, the recording state and project
 * saving. Only signatures are given, so any call order is left to implementations.
 */
package com.renvonix.multitracker.undo;

import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;

/**
 * Callbacks for track editing operations.
 *
 */
public interface TrackEditorCallback {

    public void bindTracks(Track2 tracks); 

    public void selectTrack(int position);

    public void attachTracks(Track2 tracks);

    public void setTrackMute(int channels);

    public void setTrackVolume(int channels);

    public void removeTrack(int i);

    /**
     * Returns the current audio engine.
     */
    public AudioEngine currentTrackState();
    
    public void updateDisplay();

    public boolean isRecording();

    public void stopPlayback();

    public void resumePlayback();

    public void saveProject();

}
