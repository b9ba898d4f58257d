/*
 * Holds one pitch shifter's state across render calls: the SampleWindow that stretches the audio,
 * the Resampler, and overlapBuffer, whose samples are handed out over several calls. configure
 * rebuilds the window from a fresh tuning and resets the read positions, so it must run before
 * rendering and after any change of factor.
 */
package com.renvonix.multitracker.effects;

import com.renvonix.multitracker.resample.Resampler;

public final class PitchShiftState {
    boolean active;
    Resampler stretcher;
    SampleWindow grains;
    double factor;
    int pendingSamples;
    float[] outputBuffer;
    int readOffset;
    int processedSamples;
    float[] overlapBuffer;

    public final void configure(boolean active, double factor, double sampleRate) {
        this.factor = factor;
        this.active = active;
        SampleWindow grains = this.grains;
        SampleWindow.Tuning tuning;
        if (active) {
            tuning = SampleWindow.Tuning.create(factor, sampleRate);
        } else {
            tuning = SampleWindow.Tuning.create(1.0D, sampleRate);
        }

        grains.source = tuning;
        grains = this.grains;
        tuning = grains.source;
        // Sizes are gainB·delay/1000 for each of the tuning's three delays; readEnd then covers
        // the longer read plus the search range pos.
        grains.start = (int)((double)(tuning.gainB * tuning.minDelay) / 1000.0D);
        grains.end = (int)((double)(tuning.gainB * tuning.maxDelay) / 1000.0D);
        grains.pos = (int)((double)(tuning.gainB * tuning.midDelay) / 1000.0D);
        grains.rate = tuning.gainA;
        grains.leftBuf = new float[grains.start * 8];
        grains.rightBuf = new float[grains.start * 8];
        grains.readStart = (int)(grains.rate * (grains.end - grains.start) + 0.5D);
        grains.readEnd = Math.max(grains.readStart + grains.start, grains.end) + grains.pos;
        grains.mixBuf = new float[grains.getAvailable()];
        grains.window = new float[grains.readEnd];
        // With source cleared, render sees no pending tuning to apply.
        grains.source = null;
        grains.volume = grains.window.length - grains.getSpan();
        grains.count = grains.getSpan();
        grains.index = grains.window.length - grains.count;
        grains.samples = new short[(int)grains.volume];
        this.pendingSamples = 0;
        this.readOffset = 0;
        grains = this.grains;
        grains.ready = false;
        grains.frames = 0;
        // done with ready false makes the next render fill the whole window from the input.
        grains.done = true;
        grains.window = new float[grains.readEnd];
        grains.limit = 0;
        // Holds one frame's resampled output: factor 0.5 with 2048 available samples gives 1024.
        this.overlapBuffer = new float[(int)(factor * (double)this.grains.getAvailable())];
    }
}
