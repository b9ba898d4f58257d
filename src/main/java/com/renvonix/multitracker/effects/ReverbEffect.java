package com.renvonix.multitracker.effects;

import com.renvonix.multitracker.playback.AudioConfig;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Fader;
import com.renvonix.multitracker.playback.Track;

/**
 * Comb/all-pass reverb (Schroeder-Moorer) over the parent's output: per channel a pre-delay line,
 * eight parallel feedback combs with a damping low-pass in their loops, then four all-passes in
 * series. Faders: 0 space (comb feedback), 1 level (wet), 2 pre-delay, 3 gain (output).
 * While tailActive is set the reverb keeps ringing out after the parent has ended.
 */
public final class ReverbEffect extends Track implements Fader.FaderListener {
    // Delay lengths in samples at 44100 Hz, scaled to the sample rate.
    private static final int[] COMB_TUNING = { 1116, 1188, 1277, 1356, 1422, 1491, 1557, 1617 };
    private static final int[] ALLPASS_TUNING = { 556, 441, 341, 225 };
    // Extra length of the second channel's lines, so the channels decorrelate.
    private static final int STEREO_SPREAD = 23;
    private static final int MAX_PREDELAY_MS = 200;
    private static final double INPUT_GAIN = 0.015;
    private static final double WET_SCALE = 3.0;
    private static final double DAMPING = 0.2;
    private static final double ALLPASS_FEEDBACK = 0.5;

    public boolean tailActive;

    private int channels = 1;
    private int sampleRate;
    private double[][][] combs;
    private int[][] combIndex;
    private double[][] combFilterStore;
    private double[][][] allpasses;
    private int[][] allpassIndex;
    private double[][] preDelay;
    private int preDelayIndex;
    private int preDelaySamples;
    private double roomFeedback;
    private double wetGain;
    private double outputGain = 1.0;

    public ReverbEffect(AudioConfig config, AudioEngine engine, int level) {
        this.engine = engine;
        this.level = level;
        this.config = config;
        this.deviceLabel = "REVERB";
        this.slot = 2;
        this.faderCount = 4;
        this.faders = new Fader[4];
        for (int i = 0; i < this.faders.length; i++) {
            this.faders[i] = new Fader(this);
        }
        // config must be set before this, because the lines are sized from config.sampleRate.
        reinit();
        onReset();
    }

    @Override
    public final void onReset() {
        enable();
        for (int i = 0; i < this.faders.length; i++) {
            setValue(i, getSavedValue(i));
        }
    }

    /**
     * Defaults: space 50, level 30, pre-delay 10 (20 ms), gain 50 (unity).
     */
    @Override
    public final int getSavedValue(int index) {
        switch (index) {
            case 1:
                return 30;
            case 2:
                return 10;
            default:
                return 50;
        }
    }

    @Override
    public final int getValue(int index) {
        return this.faders[index].value;
    }

    @Override
    public final void setValue(int index, int value) {
        this.faders[index].setValue(value);
    }

    @Override
    public final void onValueChanged(Fader fader) {
        int index = 0;
        for (int i = 0; i < this.faders.length; i++) {
            if (this.faders[i] == fader) {
                index = i;
                break;
            }
        }
        int value = fader.value;
        switch (index) {
            case 0:
                // 0..100 gives a comb feedback of 0.7..0.98: a longer decay, a larger space.
                this.roomFeedback = 0.7 + 0.28 * value / 100.0;
                break;
            case 1:
                this.wetGain = WET_SCALE * value / 100.0;
                break;
            case 2:
                // 0..100 gives 0..200 ms.
                this.preDelaySamples = MAX_PREDELAY_MS * value / 100 * this.sampleRate / 1000;
                break;
            case 3:
                // 50 is unity, 100 doubles the output.
                this.outputGain = value / 50.0;
                break;
            default:
                break;
        }
    }

    /**
     * Clears the delay lines (and with them the tail), sized for the sample rate and the root's
     * channel count.
     */
    public final void reinit() {
        this.sampleRate = this.config.sampleRate;
        this.channels = this.parent != null ? this.parent.getRootId() : 1;
        if (this.channels < 1) {
            this.channels = 1;
        }
        double scale = this.sampleRate / 44100.0;
        this.combs = new double[this.channels][COMB_TUNING.length][];
        this.combIndex = new int[this.channels][COMB_TUNING.length];
        this.combFilterStore = new double[this.channels][COMB_TUNING.length];
        this.allpasses = new double[this.channels][ALLPASS_TUNING.length][];
        this.allpassIndex = new int[this.channels][ALLPASS_TUNING.length];
        this.preDelay = new double[this.channels][MAX_PREDELAY_MS * this.sampleRate / 1000 + 1];
        this.preDelayIndex = 0;
        for (int c = 0; c < this.channels; c++) {
            int spread = c == 0 ? 0 : STEREO_SPREAD;
            for (int k = 0; k < COMB_TUNING.length; k++) {
                this.combs[c][k] = new double[Math.max(1, (int) ((COMB_TUNING[k] + spread) * scale))];
            }
            for (int k = 0; k < ALLPASS_TUNING.length; k++) {
                this.allpasses[c][k] = new double[Math.max(1, (int) ((ALLPASS_TUNING[k] + spread) * scale))];
            }
        }
        if (this.faders != null && this.faders[2] != null) {
            this.preDelaySamples = MAX_PREDELAY_MS * this.faders[2].value / 100 * this.sampleRate / 1000;
        }
        this.tailActive = false;
    }

    @Override
    public final void refresh() {
        super.refresh();
        reinit();
    }

    @Override
    public final void onStart() {
        reinit();
    }

    @Override
    public final int render(short[] samples, int length) {
        boolean bypass;
        if (this.selected) {
            bypass = isActive() || !this.primary;
        } else {
            bypass = isActive() || this.checked || isArmedRoot();
        }
        if (bypass) {
            return this.parent.render(samples, length);
        }
        int rendered = this.parent.render(samples, length);
        if (rendered == -2) {
            return rendered;
        }
        int rootChannels = this.parent.getRootId();
        if (rootChannels >= 1 && rootChannels != this.channels) {
            reinit();
        }
        if (rendered == -1) {
            // The source has ended: ring out what is left in the lines.
            if (!this.tailActive) {
                return -1;
            }
            return renderTail(samples, length);
        }
        if (rendered > 0) {
            process(samples, rendered, false);
            this.tailActive = true;
        }
        return rendered;
    }

    private int renderTail(short[] samples, int length) {
        int peak = process(samples, length - length % this.channels, true);
        if (peak == 0) {
            this.tailActive = false;
            return -1;
        }
        return length - length % this.channels;
    }

    /**
     * Runs count interleaved samples in place; with tail set the input is silence and only the wet
     * signal is written. Returns the largest magnitude written.
     */
    private int process(short[] samples, int count, boolean tail) {
        int peak = 0;
        int ch = this.channels;
        int preLength = this.preDelay[0].length;
        for (int i = 0; i + ch <= count; i += ch) {
            int readIndex = this.preDelayIndex - this.preDelaySamples;
            if (readIndex < 0) {
                readIndex += preLength;
            }
            for (int c = 0; c < ch; c++) {
                double dry = tail ? 0.0 : samples[i + c];
                double[] pre = this.preDelay[c];
                pre[this.preDelayIndex] = dry;
                double input = pre[readIndex] * INPUT_GAIN;

                double wet = 0.0;
                double[][] combLines = this.combs[c];
                int[] combPos = this.combIndex[c];
                double[] store = this.combFilterStore[c];
                for (int k = 0; k < combLines.length; k++) {
                    double[] line = combLines[k];
                    int p = combPos[k];
                    double out = line[p];
                    store[k] = out * (1.0 - DAMPING) + store[k] * DAMPING;
                    line[p] = input + store[k] * this.roomFeedback;
                    combPos[k] = p + 1 == line.length ? 0 : p + 1;
                    wet += out;
                }

                double[][] apLines = this.allpasses[c];
                int[] apPos = this.allpassIndex[c];
                for (int k = 0; k < apLines.length; k++) {
                    double[] line = apLines[k];
                    int p = apPos[k];
                    double buffered = line[p];
                    line[p] = wet + buffered * ALLPASS_FEEDBACK;
                    wet = buffered - wet;
                    apPos[k] = p + 1 == line.length ? 0 : p + 1;
                }

                double mixed = (dry + wet * this.wetGain) * this.outputGain;
                if (mixed > 32767.0) {
                    mixed = 32767.0;
                } else if (mixed < -32768.0) {
                    mixed = -32768.0;
                }
                short s = (short) mixed;
                samples[i + c] = s;
                int magnitude = Math.abs((int) s);
                if (magnitude > peak) {
                    peak = magnitude;
                }
            }
            this.preDelayIndex = this.preDelayIndex + 1 == preLength ? 0 : this.preDelayIndex + 1;
        }
        return peak;
    }
}
