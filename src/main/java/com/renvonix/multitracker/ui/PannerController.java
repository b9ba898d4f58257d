/*
 * Links one track row's panner button to a Track: device-side changes turn the knob, and sendPan
 * writes values to the track and, while the engine is exporting, queues them as actions. track
 * starts null, so sendPan does nothing until a caller sets it.
 */
package com.renvonix.multitracker.ui;

import com.renvonix.multitracker.playback.Track;
import com.renvonix.multitracker.playback.ValueQuintet;
import com.renvonix.multitracker.effects2.EffectsPanel;
import com.renvonix.multitracker.ui.views.PannerButton;

public final class PannerController implements Track.ChangeListener, EffectsPanel.ParamListener {
    public Track track;
    public PannerButton panner;

    public PannerController(MainScreenLayout metrics, int index) {
        this.panner = metrics.getPanner(index);
        this.panner.setPannerDisplay(this);
    }

    @Override
    public final boolean onParamChange(int id, int value) {
        // Returns false only while the user is touching the knob, leaving it as it is; with no
        // panner the change counts as handled.
        if (this.panner == null) {
            return true;
        }
        if (this.panner.isTouched()) {
            return false;
        }
        this.panner.setTurnbuttonRotationFromDevice(value);
        return true;
    }

    @Override
    public final void onValueChanged(int rotation) {
        if (this.panner != null) {
            this.panner.setTurnbuttonRotationFromDevice(rotation);
        }
    }

    public final void sendPan(int id, int value) {
        if (this.track == null) {
            return;
        }
        this.track.setValue(id, value);
        if (this.track.getEngine().exporting) {
            // The action carries playback position, track level, slot, id and value in that order.
            ValueQuintet msg = new ValueQuintet(this.track.getEngine().playbackPosition, this.track.getLevel(), this.track.slot, id, value);
            this.track.getEngine().addAction(msg);
        }
    }
}
