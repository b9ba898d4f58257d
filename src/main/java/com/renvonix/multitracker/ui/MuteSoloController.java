/*
 * Connects one mute button to a playback track: the button reads its mute and solo state from the
 * track's bypassed and frozen flags and sends its clicks here. bindTrack must run before any
 * click, since onMuteClicked uses the stored track, engine and mixer without null checks.
 */
package com.renvonix.multitracker.ui;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.ui.views.MuteButton;
import com.renvonix.multitracker.undo.TrackEditorCallback;

/**
 * Mute controller — binds a {@link MuteButton} to a {@link Track2}.
 *
 * <p>Implements {@link MuteSoloCallback} so that the {@link MuteButton} delegates
 * clicks and mute / solo state reads to this controller.</p>
 */
public final class MuteSoloController implements MuteSoloCallback {
    public Track2 track;
    public MuteButton muteButton;
    protected AudioEngine engine;
    TrackEditorCallback mixer;
    private MainScreenLayout host;
    private int index;

    public MuteSoloController(MainScreenLayout host, int index, MuteButton muteButton) {
        this.host = host;
        this.index = index;
        this.muteButton = muteButton;
        this.muteButton.setMuteSoloDisplay(this);
        this.muteButton.applyTextStyle();
    }

    public final void bindTrack(Track2 track, AudioEngine engine, TrackEditorCallback mixer) {
        this.engine = engine;
        this.track = track;
        this.mixer = mixer;
        // A null track is allowed here; isMuted and isSoloed then report false.
        if (this.track != null) {
            this.track.muteButton = this.muteButton;
        }
        this.muteButton.setDisplayText(this.host.context.getResources().getString(R.string.mute));
    }

    @Override
    public final boolean isMuted() {
        return this.track != null && this.track.bypassed;
    }

    @Override
    public final boolean isSoloed() {
        return this.track != null && this.track.frozen;
    }

    @Override
    public final void onMuteClicked(MuteButton button) {
        if (this.track.frozen) {
            // Inside this branch frozen is true, so setSolo receives false for the track's level.
            this.engine.setSolo(this.track.getLevel(), !this.track.frozen);
            if (this.track.frozen) {
                boolean armed2 = this.track.armed2;
            }
        }
        this.track.setChecked(!this.track.bypassed);
        // When the track is not bypassed and another track is frozen, enable is called once,
        // because the loop stops at the first such track.
        if (!this.track.bypassed) {
            for (int i = 0; i < this.engine.trackArray.length; i++) {
                if (this.engine.trackArray[i] != this.track && this.engine.trackArray[i].frozen) {
                    this.track.enable();
                    break;
                }
            }
        }
        // The button redraws from isMuted and isSoloed, then the mixer display is updated.
        button.refreshState();
        this.mixer.updateDisplay();
    }
}
