package com.renvonix.multitracker.resample;

/**
 * Assorted interpolation functions.
 */
final class Interpolation
{
    /**
     * Convolves input samples with a kernel that holds 4096 entries per
     * input sample.
     *
     * @param kernel the precomputed kernel
     * @param kl the kernel length
     * @param in the input sample array
     * @param ip the position in the input sample array
     * @param frac the fractional position between two input samples
     * @param step the direction to walk the input, -1 or 1
     * @return the convolved value
     */
    public static float convolveFixed(float[] kernel, int kl,
                                      float[] in, int ip,
                                      double frac, int step) {
        // Each input sample spans 4096 kernel entries, so frac 0.25 starts at entry 1024 and then
        // visits 5120, 9216 and so on.
        double coef = frac * 4096; // Interpolation index
        int p = (int) coef; // Kernel position
        int e = kl; // Kernel endpoint

        // Normalize the start position
        if (step == 1) {
            // The forward walk stops one entry short of kl. A zero offset starts it one sample on,
            // so entry 0 is only taken by the backward walk.
            e--;
            if (coef == 0)
                p += 4096;
        }

        float out = 0;
        // Taps per side are about kl / 4096, and in must hold that many samples from ip in the
        // step direction.
        while (p < e) {
            out += kernel[p] * in[ip];
            p += 4096;
            ip += step;
        }

        return out;
    }

    /**
     * Convolves input samples with a kernel, walking the kernel with the
     * given spacing per input sample.
     *
     * @param kernel the precomputed kernel
     * @param kl the kernel length
     * @param in the input sample array
     * @param ip the position in the input sample array
     * @param frac the fractional position between two input samples
     * @param step the direction to walk the input, -1 or 1
     * @param coef the kernel spacing per input sample
     * @return the convolved value
     */
    public static float convolve(float[] kernel, int kl,
                                 float[] in, int ip,
                                 double frac, int step,
                                 double coef) {
        // With coef below 4096 the kernel is stretched. Coef 2048 doubles the taps per side and
        // the input margin needed.
        double p = frac * coef; // Kernel position
        int e = kl; // Kernel endpoint

        // Normalize the start position
        if (step == 1) {
            e--;
            if (frac == 0)
                p += coef;
        }

        float out = 0;
        while ((int) p < e) {
            out += kernel[(int) p] * in[ip];
            p += coef;
            ip += step;
        }

        return out;
    }
}
