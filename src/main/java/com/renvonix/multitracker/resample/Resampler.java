package com.renvonix.multitracker.resample;

public final class Resampler
{
    /**
     * A pair of sample indices.
     */
    public static final class Span
    {
        public final int start, end;
        public Span(int s, int e) {
            this.start = s; this.end = e;
        }
    }

    public float[] kernel;
    public float gain;
    public int filterLength;
    public double stepRatio;
    public double cutoff;
    public int historyLength;
    public float[] history;
    public int historyIndex;
    public int historyOffset;
    public int bufferLength;
    public float[] buffer;
    public int width;
    /** Current read position in the input, in samples */
    public double position;

    /**
     * Resamples the input using a kernel with 4096 entries per input sample.
     *
     * @return the number of output samples written
     */
    public final int resampleFixed(float[] in, float[] out, double ratio, int inputLength,
                                   int kernelLength, float gain, float[] kernel) {
        double position = this.position;
        double step = 1.0 / ratio;
        // Runs until position has advanced by inputLength, so about inputLength * ratio outputs
        // are written. Ratio 2 over 100 samples gives 200, and out must have room for them.
        double end = inputLength + position;
        int outputIndex = 0;
        while (position < end) {
            double frac = position - Math.floor(position);
            int index = (int) position;
            // Sum of a backward walk from the sample at or before position and a forward walk from
            // the next one, scaled by gain.
            out[outputIndex] = (Interpolation.convolveFixed(kernel, kernelLength, in, index, frac, -1)
                    + Interpolation.convolveFixed(kernel, kernelLength, in, index + 1, 1.0 - frac, 1)) * gain;
            position += step;
            outputIndex++;
        }
        // The stored position is not reduced by inputLength, so the next call keeps indexing in
        // from where this one stopped.
        this.position = position;
        return outputIndex;
    }

    /**
     * Resamples the input, narrowing the kernel spacing when the ratio is
     * below one.
     *
     * @return the number of output samples written
     */
    public final int resample(float[] in, float[] out, double ratio, int inputLength,
                              int kernelLength, float gain, float[] kernel) {
        double position = this.position;
        double step = 1.0 / ratio;
        // Upsampling keeps 4096 entries per input sample. Below one the spacing shrinks with the
        // ratio, e.g. 0.5 gives 2048, widening the kernel to lower its cutoff.
        double spacing = Math.min(4096.0, ratio * 4096.0);
        double end = inputLength + position;
        int outputIndex = 0;
        while (position < end) {
            double frac = position - Math.floor(position);
            int index = (int) position;
            out[outputIndex] = (Interpolation.convolve(kernel, kernelLength, in, index, frac, -1, spacing)
                    + Interpolation.convolve(kernel, kernelLength, in, index + 1, 1.0 - frac, 1, spacing)) * gain;
            position += step;
            outputIndex++;
        }
        this.position = position;
        return outputIndex;
    }
}
