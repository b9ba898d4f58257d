package com.renvonix.multitracker.playback;

import com.renvonix.multitracker.effects2.EffectsPanel;

/**
 * Volume stage at the end of a chain (getTrackAt id 9, ActionHandler type 9 "Gain"): renders its
 * parent and scales the samples by its single fader. The engine holds one per track and one for
 * the metronome. As the mixer's fifth channel, a stopped (active) stage is left out of the mix.
 */
public final class AudioSource extends Track implements Fader.FaderListener {
    /** Fader value a track gets when its settings carry none. */
    public static final int DEFAULT_VALUE = 70;
    /** Told the new level when it is set by code rather than by the fader itself. */
    public PcmListener faderListener;
    /** Asked before a control change (automation) moves the fader; false keeps the old value. */
    public EffectsPanel.ParamListener changeListener;
    private float gain = 1;

    public AudioSource() {
        this.slot = 9;
        this.faderCount = 1;
        this.faders = new Fader[1];
        this.faders[0] = new Fader(this);
        setValue(0, DEFAULT_VALUE);
    }

    @Override
    public final int render(short[] buffer, int samples) {
        int n = this.parent.render(buffer, samples);
        if (n <= 0)
            return n;
        int end = Math.min(n, buffer.length);
        for (int i = 0; i < end; i++) {
            int s = (int) (buffer[i] * this.gain);
            buffer[i] = (short) (s > 32767 ? 32767 : (s < -32767 ? -32767 : s));
        }
        return n;
    }

    @Override
    public final int getValue(int control) {
        return this.faders[0].value;
    }

    @Override
    public final void setValue(int control, int value) {
        this.faders[0].setValue(value);
    }

    /**
     * @param fromUser true when the fader itself moved, so only a change made by code is passed on
     *            to faderListener
     */
    public final void setValue(int value, boolean fromUser) {
        this.faders[0].setValue(value);
        if (!fromUser && this.faderListener != null)
            this.faderListener.notifyLevel(value);
    }

    @Override
    public final boolean setFaderValue(int fader, int value) {
        if (this.changeListener != null && !this.changeListener.onParamChange(fader, value))
            return false;
        return super.setFaderValue(fader, value);
    }

    /** Takes part in the mix again. */
    public final void start() {
        setActive(false);
    }

    /** Left out of the mix (see Mixer.render). */
    public final void stop() {
        setActive(true);
    }

    /**
     * The same curve as Track2.setGain: linear up to 100 (70 gives 0.7), above 100 every 20
     * steps add 1.
     */
    @Override
    public final void onValueChanged(Fader fader) {
        float p = fader.value;
        this.gain = p > 100 ? (((p - 100) / 20) + 1) : (p / 100);
    }

    public interface PcmListener {
        void notifyLevel(int level);
    }

    /** Sets the fader's range (FixSyncActivity puts the test's gain stage on 0..100). */
    public final void setRange(int min, int max) {
        this.faders[0].min = min;
        this.faders[0].max = max;
    }
}
