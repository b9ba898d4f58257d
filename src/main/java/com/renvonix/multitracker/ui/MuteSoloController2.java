/*
 * Ties one track row's mute and solo buttons to a Track2 in an AudioEngine: the constructor
 * registers it with both buttons, attach links a track, engine and TrackEditorCallback, and detach
 * unlinks them. Clicks, onRemoteControl and onRemoteControlQuiet follow the same rules: solo goes
 * through engine.setSolo with the track's level, any mute change on a soloed track first clears
 * its solo, and a track left unmuted while another track is soloed gets enable(). While the engine
 * is exporting, each click is queued as a ValueQuintet action with id 17 for mute or 18 for solo,
 * the ids the remote methods take.
 */
package com.renvonix.multitracker.ui;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.playback.ValueQuintet;
import com.renvonix.multitracker.ui.views.MuteButton;
import com.renvonix.multitracker.ui.views.SoloButton;
import com.renvonix.multitracker.undo.TrackEditorCallback;

public final class MuteSoloController2 implements MuteSoloCallback {
    public Track2 track;
    protected AudioEngine engine;
    private MainScreenLayout screen;
    private int index;
    public MuteButton muteButton;
    public SoloButton soloButton;
    TrackEditorCallback listener;

    public MuteSoloController2(MainScreenLayout view, int trackIndex) {
        this.screen = view;
        this.index = trackIndex;
        this.muteButton = view.getMute(trackIndex);
        this.soloButton = view.getSolo(trackIndex);
        this.muteButton.setMuteSoloDisplay(this);
        this.soloButton.setMuteSoloDisplay(this);
        this.muteButton.applyTextStyle();
        this.soloButton.applyTextStyle();
    }

    /**
     * track may be null, in which case only the button texts are set; otherwise the track's button
     * fields point at this row's buttons.
     */
    public final void attach(Track2 track, AudioEngine engine, TrackEditorCallback mainTrackEditor) {
        this.engine = engine;
        this.track = track;
        this.listener = mainTrackEditor;
        if (this.track != null) {
            this.track.muteButton = this.muteButton;
        }
        if (this.track != null) {
            this.track.soloButton = this.soloButton;
        }
        this.soloButton.setDisplayText(this.screen.context.getResources().getString(R.string.solo));
        this.muteButton.setDisplayText(this.screen.context.getResources().getString(R.string.mute));
    }

    public final void detach() {
        this.engine = null;
        // The track's button fields are cleared before track is dropped; the listener is kept.
        if (this.track != null) {
            this.track.muteButton = null;
        }
        if (this.track != null) {
            this.track.soloButton = null;
        }
        this.track = null;
    }

    @Override
    public final boolean isMuted() {
        // Mute state is the track's bypassed flag and solo state its frozen flag, and both read
        // false with no track attached.
        return this.track != null && this.track.bypassed;
    }

    @Override
    public final boolean isSoloed() {
        return this.track != null && this.track.frozen;
    }

    @Override
    public final void onMuteClicked(MuteButton button) {
        boolean solo;
        boolean soloWhenMuting = false;
        // Both buttons call this method, so the solo button is told apart by identity; clicks need
        // an attached track, engine and listener.
        if (button == this.soloButton) {
            // Solo toggles: a track that is not frozen asks for solo on.
            if (!this.track.frozen) {
                solo = true;
            } else {
                solo = false;
            }
            this.engine.setSolo(this.track.getLevel(), solo);
            // Only on this click path does a newly soloed, not yet armed track outside engine mode
            // 2 also get attachTracks and bindTracks from the listener; the remote methods set
            // armed2 alone.
            if (this.track.frozen && !this.track.armed2 && this.engine.mode != 2) {
                this.track.armed2 = true;
                this.listener.attachTracks(this.track);
                this.listener.bindTracks(this.track);
            }
            button.refreshState();
            this.listener.updateDisplay();
            if (this.engine.exporting) {
                ValueQuintet msg = new ValueQuintet(this.engine.playbackPosition, this.track.getLevel(), 18, 18, this.track.frozen ? 1 : 0);
                this.engine.addAction(msg);
                return;
            }
            return;
        }
        // Muting a soloed track first clears its solo, because soloWhenMuting stays false here.
        if (this.track.frozen) {
            if (!this.track.frozen) {
                soloWhenMuting = true;
            }
            this.engine.setSolo(this.track.getLevel(), soloWhenMuting);
        }
        // Mute toggles by passing the inverse of bypassed.
        this.track.setChecked(!this.track.bypassed);
        // When the track ends up unmuted and any other track is soloed, enable() is called once;
        // for tracks A and B with B soloed, unmuting A calls A.enable().
        if (!this.track.bypassed) {
            int i = 0;
            while (true) {
                if (i >= this.engine.trackArray.length) {
                    break;
                } else if (this.engine.trackArray[i] != this.track && this.engine.trackArray[i].frozen) {
                    this.track.enable();
                    break;
                } else {
                    i++;
                }
            }
        }
        button.refreshState();
        this.listener.updateDisplay();
        if (this.engine.exporting) {
            ValueQuintet msg2 = new ValueQuintet(this.engine.playbackPosition, this.track.getLevel(), 17, 17, this.track.bypassed ? 1 : 0);
            this.engine.addAction(msg2);
        }
    }

    public final void onRemoteControl(int id, int value) {
        boolean solo;
        boolean soloWhenMuting = false;
        boolean muted = false;
        // Unlike a click, value sets the state outright, 1 for on and anything else for off, and
        // only ids 18 and 17 do anything; no export action is queued.
        if (id == 18) {
            if (value == 1) {
                solo = true;
            } else {
                solo = false;
            }
            this.engine.setSolo(this.track.getLevel(), solo);
            if (this.track.frozen && !this.track.armed2 && this.engine.mode != 2) {
                this.track.armed2 = true;
            }
            this.soloButton.refreshState();
            this.listener.updateDisplay();
        } else if (id == 17) {
            if (this.track.frozen) {
                if (!this.track.frozen) {
                    soloWhenMuting = true;
                }
                this.engine.setSolo(this.track.getLevel(), soloWhenMuting);
            }
            if (value == 1) {
                muted = true;
            }
            this.track.setChecked(muted);
            if (!this.track.bypassed) {
                for (int i = 0; i < this.engine.trackArray.length; i++) {
                    if (this.engine.trackArray[i] != this.track && this.engine.trackArray[i].frozen) {
                        this.track.enable();
                        break;
                    }
                }
            }
            this.muteButton.refreshState();
            this.listener.updateDisplay();
        }
    }

    public final void onRemoteControlQuiet(int id, int value) {
        // Makes the same state changes as onRemoteControl but refreshes no button and does not
        // notify the listener.
        boolean checked = false;
        boolean solo;
        boolean soloWhenMuting = false;
        if (id == 18) {
            if (value == 1) {
                solo = true;
            } else {
                solo = false;
            }
            this.engine.setSolo(this.track.getLevel(), solo);
            if (this.track.frozen && !this.track.armed2 && this.engine.mode != 2) {
                this.track.armed2 = true;
            }
        } else if (id == 17) {
            if (this.track.frozen) {
                if (!this.track.frozen) {
                    soloWhenMuting = true;
                }
                this.engine.setSolo(this.track.getLevel(), soloWhenMuting);
            }
            if (value == 1) {
                checked = true;
            }
            this.track.setChecked(checked);
            if (!this.track.bypassed) {
                for (int i = 0; i < this.engine.trackArray.length; i++) {
                    if (this.engine.trackArray[i] != this.track && this.engine.trackArray[i].frozen) {
                        this.track.enable();
                        // Returning here ends the method, since nothing follows the loop.
                        return;
                    }
                }
            }
        }
    }
}
