package com.renvonix.multitracker.resample;

import java.nio.FloatBuffer;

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

    /** Range of factors (output rate / input rate) this resampler was sized for. */
    public double minFactor;
    public double maxFactor;
    /** Read position in history, in whole samples. */
    public int inputPosition;

    /**
     * Designs the low-pass kernel (a Kaiser-windowed sinc, 4096 entries per zero crossing, cutoff
     * at 0.45 of the lower rate) and sizes the history and output buffers for factors from
     * minFactor to maxFactor. highQuality gives 35 zero crossings instead of 11.
     */
    public Resampler(boolean highQuality, double minFactor, double maxFactor) {
        this.minFactor = minFactor;
        this.maxFactor = maxFactor;
        this.width = highQuality ? 35 : 11;
        this.gain = 1.0f;
        this.filterLength = 4096 * (this.width - 1) / 2;
        this.kernel = new float[this.filterLength];
        double edge = 0.5 * 0.90;
        double beta = 6.0;
        double windowScale = 1.0 / besselI0(beta);
        this.kernel[0] = (float) (2.0 * edge);
        for (int i = 1; i < this.filterLength; i++) {
            double x = Math.PI * i / 4096.0;
            double sinc = Math.sin(2.0 * x * edge) / x;
            double t = (double) i / (this.filterLength - 1);
            double w = besselI0(beta * Math.sqrt(Math.max(0.0, 1.0 - t * t))) * windowScale;
            this.kernel[i] = (float) (sinc * w);
        }
        // Reach of the kernel into the history at the lowest factor, plus room for drift.
        int reachLow = (int) (((this.width + 1) / 2.0) * Math.max(1.0, 1.0 / minFactor) + 10);
        int reachHigh = (int) (((this.width + 1) / 2.0) * Math.max(1.0, 1.0 / maxFactor) + 10);
        this.historyOffset = Math.max(reachLow, reachHigh);
        this.historyLength = Math.max(2 * this.historyOffset + 10, 4096);
        this.history = new float[this.historyLength + this.historyOffset];
        this.inputPosition = this.historyOffset;
        this.historyIndex = this.historyOffset;
        this.buffer = new float[(int) (this.historyLength * maxFactor + 2.0)];
        this.bufferLength = 0;
        this.position = this.historyOffset;
    }

    private static double besselI0(double x) {
        double sum = 1.0;
        double term = 1.0;
        double half = x / 2.0;
        for (int n = 1; term > 1e-21 * sum; n++) {
            term *= (half / n) * (half / n);
            sum += term;
        }
        return sum;
    }

    /**
     * Adapts two FloatBuffers to SampleStream. Reads and writes advance the buffer positions, and
     * asking for more than remaining() throws a buffer underflow or overflow exception.
     */
    public static final class BufferStream implements SampleStream
    {
        final Resampler resampler;
        final FloatBuffer input;
        final FloatBuffer output;

        public BufferStream(Resampler resampler, FloatBuffer input, FloatBuffer output)
        {
            this.resampler = resampler;
            this.input = input;
            this.output = output;
        }

        @Override
        public final int inputRemaining()
        {
            return input.remaining();
        }

        @Override
        public final int outputRemaining()
        {
            return output.remaining();
        }

        @Override
        public final void read(float[] buffer, int offset, int count)
        {
            input.get(buffer, offset, count);
        }

        @Override
        public final void write(float[] buffer, int count)
        {
            output.put(buffer, 0, count);
        }
    }
}
