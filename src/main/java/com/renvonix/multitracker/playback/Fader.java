/*
 * Holds one integer control value and calls its listener on every setValue, which is how PanTrack
 * recomputes its gains; min, max, step and smoothing are stored, but setValue neither clamps nor
 * steps the value.
 */
package com.renvonix.multitracker.playback;

public final class Fader {
    FaderListener listener;
    public int value;
    int min = 0;
    int max = 100;
    protected int step;
    protected int smoothing;

    public Fader(FaderListener listener) {
        this.listener = listener;
        this.smoothing = 10;
        this.step = 1;
    }

    public final void setValue(int v) {
        this.value = v;
        this.listener.onValueChanged(this);
    }

    public static abstract interface FaderListener {
        public abstract void onValueChanged(Fader fader);
    }
}
