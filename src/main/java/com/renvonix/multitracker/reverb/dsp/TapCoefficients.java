package com.renvonix.multitracker.reverb.dsp;

/**
 * Design of one second-order IIR band-pass (RBJ Audio EQ Cookbook, constant 0 dB peak gain)
 * centred on an octave band. The constructor only stores the centre and the rate;
 * computeCoefficients designs the filter.
 */
public final class TapCoefficients {
    // Q of an octave-wide band: 1 / (2^(1/2) - 2^(-1/2))
    private static final double OCTAVE_Q = 1.0 / (Math.sqrt(2.0) - 1.0 / Math.sqrt(2.0));

    private final int centreHz;
    private final int sampleRate;
    double b0;
    double b1;
    double b2;
    double a1;
    double a2;

    public TapCoefficients(int centreHz, int sampleRate) {
        this.centreHz = centreHz;
        this.sampleRate = sampleRate;
    }

    public void computeCoefficients() {
        double w0 = 2.0 * Math.PI * centreHz / sampleRate;
        double alpha = Math.sin(w0) / (2.0 * OCTAVE_Q);
        double a0 = 1.0 + alpha;
        b0 = alpha / a0;
        b1 = 0.0;
        b2 = -alpha / a0;
        a1 = -2.0 * Math.cos(w0) / a0;
        a2 = (1.0 - alpha) / a0;
    }
}
