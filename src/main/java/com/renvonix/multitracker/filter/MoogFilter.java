package com.renvonix.multitracker.filter;

import com.renvonix.multitracker.playback.AudioConfig;

/**
 * Moog filter implementation
 */
public class MoogFilter
{
    // types
    /**
     * Filter types.
     */
    public static final class FilterType
    {
        public static final int MOOG_1 = 1;
        public static final int MOOG_2 = 2;
        public static final int MOOG_3 = 3;
        public static final int MOOG_4 = 4;
        public static final int MOOG_5 = 5;

        private static final int allTypes[] = { MOOG_1, MOOG_2, MOOG_3, MOOG_4, MOOG_5 };

        /**
         * Returns a copy so callers cannot change the shared table.
         */
        public static int[] values()
        {
            return allTypes.clone();
        }

        protected FilterType()
        {
            // prevent access to constructor
        }
    }

    /**
     * Output modes.
     */
    public static final class OutputMode
    {
        public static final int LOWPASS = 1;
        public static final int HIGHPASS = 2;
        public static final int BANDPASS = 3;
        
        private static final int allModes[] = { LOWPASS, HIGHPASS, BANDPASS };

        protected OutputMode()
        {
            // prevent access to constructor
        }
    }

    /** Filter type identifier */
    public int 		filterType;
    /** Output mode identifier */
    public int 		mode;

    /** Flag to omit the filter processing */
    protected boolean 		silenced;
    /** Flag indicating whether the coefficients are up to date */
    protected boolean 		coefficientsValid;

    /** Filter input, 1st/2nd/3rd/4th stage output, and their previous values */
    protected double input, stage1, stage2, stage3, stage4;
    protected double prevInput, prevStage1, prevStage2, prevStage3;

    /** Cutoff minimum and maximum values */
    public double minCutoff = 20;
    /** Cutoff minimum and maximum values */
    public double maxCutoff = 8000;
    public double minOffset = -2.0, maxOffset = 2.0;
    /** Resonance minimum and maximum values */
    public double minResonance = 0.0, maxResonance = 0.9;

    /** Cutoff and resonance change per percent of their range */
    double  cutoffStep = 15.0;
    protected double  resonanceStep;

    /** Cutoff frequency */
    protected double currentCutoff;
    /** controller value */
    public double baseCutoff = 500.0;

    /** Modulation depth in octaves */
    public double octaves = 1.0;
    /** Resonance amount */
    public double resonance = 0.5;

    /** Stage coefficient, stage damping and resonance compensation */
    protected double coefficient;
    protected double  damping;
    protected double  resonanceComp;

    /** States */
    public boolean enabled;
    public boolean linked;
    public boolean tracking;

    // custom sent values for the filtering
    private double modulation;
    private double lastModulation;
    private boolean modulated;

    /**
     * Human-readable name of the filter.
     */
    public String 	name;

    protected AudioConfig config;

    /**
     * Only MOOG_1 and MOOG_3 build a filter; any other type returns null. reset() runs here, not
     * in the constructors, so filters made directly keep the field defaults.
     */
    public static MoogFilter create(int filterType, AudioConfig config)
    {
        MoogFilter f = null;

        if (filterType == FilterType.MOOG_1)
            f = new MoogFilter(config);
        else if (filterType == FilterType.MOOG_3)
            f = new Moog3Filter(config);

        if (f != null)
            f.reset();

        return f;
    }

    public MoogFilter()
    {
    }
    public MoogFilter(AudioConfig config)
    {
        this.config = config;
    }

    /**
     * Resets the filter to its default parameters.
     */
    protected void reset()
    {
        name = "MOOG 1";
        filterType = FilterType.MOOG_1;

        mode = OutputMode.LOWPASS;
        minCutoff = 20;
        maxCutoff = 4000;
        // The later pair is the one in effect: a 200 to 2000 Hz range, so cutoffStep is 18 Hz and
        // the start cutoff 200 + 18 * 50 = 1100 Hz.
        minCutoff = 200;
        maxCutoff = 2000;
        maxResonance = 0.9;;

        enabled = true;
        linked = false;
        tracking = false;

        cutoffStep = (maxCutoff - minCutoff) / 100;
        resonanceStep = (maxResonance - minResonance) / 100;
        octaves = 1;

        baseCutoff = minCutoff + (cutoffStep * 50);
        currentCutoff = baseCutoff;
        resonance = resonanceStep * 50;
        // Overrides the line above, so resonance starts at 0.009 * 90 = 0.81.
        resonance = resonanceStep * 90;

        // compute coefficients here, once
        computeCoefficients();
    }

    /**
     * Sets the filter cutoff to a given position from 0-100.
     * Note that currentCutoff could differ from this, due to modulation.
     * 
     * @param position Position
     */
    public final void setCutoffPosition(float position)
    {
        // Positions above 99 switch processing off. processBuffer then leaves samples untouched
        // until a lower position is set.
        if (position > 99)
        {
            silenced = true;
            return;
        }
        else
        {
            if (silenced)
            {
                silenced = false;
            }
        }

        cutoffStep = (maxCutoff - minCutoff) / 100;
        resonanceStep = (maxResonance - minResonance) / 100;

        // Position 0 maps to minCutoff, and 50 gives 1100 Hz with the default range.
        baseCutoff = (minCutoff + (position * cutoffStep));
        currentCutoff = baseCutoff;

        computeCoefficients();
    }


    /**
     * Set up the filter's coefficients
     */
    protected void computeCoefficients()
    {
        // coeffs
        double cutoff; // cutoff relative to the sample rate, doubled
        double t1st, t2nd;

        coefficientsValid = false;

        // At 44100 Hz and 1100 Hz this is about 0.0499, giving coefficient 0.0878 and damping
        // -0.824.
        cutoff = (currentCutoff + currentCutoff) / config.sampleRate;
        coefficient = (float)(cutoff * (1.8 - 0.8 * cutoff));
        damping = coefficient + coefficient - 1.0;
        t1st = (1.0 - coefficient) * 1.386249;
        t2nd = 12.0 + t1st * t1st;
        resonanceComp = (resonance * (t2nd + 6.0 * t1st) / (t2nd - 6.0 * t1st));
        // currentCutoff is updated after the coefficients are derived, so this value only feeds
        // the next computation.
        currentCutoff = baseCutoff * Math.pow(2, octaves);
    }
    /**
     * Main sample processor.
     */
    protected short processSample(short sample)
    {
        // input with resonance feedback
        input = (sample / 32767.0F) - (resonanceComp * stage4);

        // 1st loop
        stage1 = ((coefficient * input) + (coefficient * prevInput) - (damping * stage1));
        // 2nd loop
        stage2 = ((coefficient * stage1) + (coefficient * prevStage1)) - (damping * stage2);
        // 3rd loop
        stage3 = ((coefficient * stage2) + (coefficient * prevStage2)) - (damping * stage3);
        // 4th loop
        stage4 = ((coefficient * stage3) + (coefficient * prevStage3)) - (damping * stage4);
        // soft clipping
        stage4 = stage4 - ((stage4 * stage4 * stage4) / 6.0);

        // Previous values are stored only after all four stages, so each stage sees its input from
        // this sample and from the one before.
        prevInput = input;
        prevStage1 = stage1;
        prevStage2 = stage2;
        prevStage3 = stage3;

        // Output beyond about ±1.0 wraps around in the conversion to short rather than clamping.
        // The output mode picks the stage, as in Moog3Filter; any other mode gives low-pass.
        if (mode == OutputMode.HIGHPASS)
            return (short)((input - stage4) * 32767.0);
        else if (mode == OutputMode.BANDPASS)
            return (short)(((stage3 - stage4) * 3) * 32767.0);
        return (short)(stage4 * 32767.0);
    }


    /**
     * Primary filtering method - used to process buffers for host
     *
     * @param io - source/destination buffer
     * @param size - #samples to process
     */
    public final int processBuffer(short io[], int size)
    {
        int i;
        if (silenced)
            return size;

        if (modulated)
        {
            for (i = 0; i < size; ++i)
            {
                final short sample = io[i];

                lastModulation = modulation;

                currentCutoff = baseCutoff * Math.pow(2, octaves * modulation);

                io[i] = processSample(sample);
            }
        }
        else
        {
            // default, unmodulated
            double modulation = 1.0;
            // Without modulation the factor is 2^octaves, so one octave doubles the cutoff, e.g.
            // 1100 to 2200 Hz.
            currentCutoff = baseCutoff * Math.pow(2, octaves * modulation);

            for (i = 0; i < size; ++i)
                io[i] = processSample(io[i]);
        }

        // Always reports the full size, whether or not the samples were processed.
        return size;
    }

}
