/*
 * A MoogFilter variant with its own four-stage state (fields ending in 2), driven by extra
 * feedback from the last stage. reset sets its defaults, computeCoefficients turns currentCutoff
 * and resonance into coefficient, damping2 and feedbackGain, and processSample runs each 16-bit
 * sample through the four stages and a soft clip, returning the stage the output mode picks.
 */
package com.renvonix.multitracker.filter;

import com.renvonix.multitracker.playback.AudioConfig;

public final class Moog3Filter extends MoogFilter
{
    /**
     * Both are set by computeCoefficients; feedbackGain scales the last-stage feedback subtracted
     * from the input.
     */
    double damping2, feedbackGain;
    double prevInput2;
    /**
     * Stage outputs kept from one sample to the next.
     */
    double stage12, stage22, stage32, stage42;
    // previous stage values, reused within one sample
    double prevStage12, prevStage22;
    double adjustedInput;
    /**
     * Set to false by both constructors.
     */
    final boolean bypass;

    public Moog3Filter()
    {
        bypass = false;
    }
    public Moog3Filter(AudioConfig config)
    {
        super(config);
        bypass = false;
    }
    /**
     * Sets the default parameters.
     */
    @Override
    protected final void reset()
    {
        name = "MOOG 3";
        filterType = FilterType.MOOG_3;

        mode = OutputMode.LOWPASS;
        mode = OutputMode.BANDPASS;

        minCutoff = 20;
        maxCutoff = 16000;
        minCutoff = 200;
        maxCutoff = 2000;
        maxResonance = 1.0;

        enabled = true;
        linked = true;
        tracking = true;

        // Steps are 1% of each range: (2000 - 200) / 100 = 18 Hz, so baseCutoff = 200 + 18 * 50 =
        // 1100 Hz; with minResonance 0.0 the resonance step is 0.01, giving 0.5.
        cutoffStep = (maxCutoff - minCutoff) / 100;
        resonanceStep = (maxResonance - minResonance) / 100;
        octaves = 1;

        baseCutoff = minCutoff + (cutoffStep * 50);
        currentCutoff = baseCutoff;
        resonance = resonanceStep * 50;
    }


    /**
     * Sets up out filter coefficients
     */
    @Override
    protected final void computeCoefficients()
    {
        // cutoff relative to the sample rate, doubled
        float cutoff = (float) ((currentCutoff + currentCutoff) / config.sampleRate);

        // feedbackGain first holds 1 - cutoff for the lines below and is then replaced. Example at
        // 44100 Hz and 1100 Hz: cutoff ≈ 0.0499, feedbackGain ≈ 0.950, coefficient ≈ 0.0878,
        // damping2 ≈ -0.824.
        feedbackGain = 1.0F - cutoff;
        coefficient = cutoff + cutoff * 0.8F * feedbackGain;
        damping2 = coefficient + coefficient - 1.0;

        feedbackGain = resonance * (feedbackGain * 0.5 * (1.0 - feedbackGain + feedbackGain * 5.6F * feedbackGain) + 1.0);
    }


    /**
     * Main sample processor
     */
    @Override
    protected final short processSample(short sample)
    {
        // Scales the sample to about ±1 and subtracts the base class's resonance compensation
        // times its stage4.
        adjustedInput = (float) (sample / 32767.0F - resonanceComp * stage4);
        // resonance feedback from the last stage
        adjustedInput -= feedbackGain * stage42;

        // 1st loop
        prevStage12 = stage12;
        // Each stage adds its current and previous input, scales by coefficient, and subtracts its
        // own damped previous output.
        stage12 = (adjustedInput + prevInput2) * coefficient - stage12 * damping2;

        // 2nd loop
        prevStage22 = stage22;
        stage22 = (stage12 + prevStage12) * coefficient - stage22 * damping2;

        // 3rd loop
        prevStage12 = stage32;
        // prevStage12 now holds stage32's previous value, which the fourth stage reads; stage12's
        // old value was already used by the second stage.
        stage32 = (stage22 + prevStage22) * coefficient - stage32 * damping2;
        // 4th loop
        stage42 = (stage32 + prevStage12) * coefficient - stage42 * damping2;
        // soft clipping
        stage42 -= stage42 * stage42 * stage42 * 0.166667F;

        // Kept as the previous input for the first stage on the next sample.
        prevInput2 = adjustedInput;

        // reset leaves the mode at BANDPASS, which returns three times the difference of the third
        // and fourth stages.
        if (mode == OutputMode.LOWPASS)
            return (short)(stage42 * 32767.0);
        else if (mode == OutputMode.HIGHPASS)
            return (short)((adjustedInput - stage42) * 32767.0);
        else
            // band pass
            return (short)( ((stage32 - stage42) * 3) * 32767.0);
    }
}
