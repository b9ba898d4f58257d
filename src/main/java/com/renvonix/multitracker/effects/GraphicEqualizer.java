/*
 * Five-band equalizer: scales the parent track's 16-bit audio by 1/6, runs it through TapFilter
 * stages built for 200, 400, 800, 1600 and 3200 Hz, and clamps the result into out. Faders 0 to 4
 * each set one band's gain through a BandSlider and applyBand. init creates the sliders and
 * filters before the faders, so those gains have somewhere to land. A BufferSink given to
 * setListener receives each block the unselected path writes, and it is flushed whenever enable()
 * runs.
 */
package com.renvonix.multitracker.effects;

import com.renvonix.multitracker.playback.AudioConfig;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.BufferSink;
import com.renvonix.multitracker.playback.Fader;
import com.renvonix.multitracker.playback.Track;
import com.renvonix.multitracker.reverb.dsp.TapCoefficients;
import com.renvonix.multitracker.reverb.dsp.TapFilter;

public class GraphicEqualizer extends Track implements Fader.FaderListener {

    protected BufferSink listener2;

    public GraphicEqualizer(AudioConfig config, AudioEngine renderer, int channel) {
        this.engine = renderer;
        this.level = channel;
        this.config = config;
        init();
    }

    /**
     * Replaces the scratch input buffer with one of the given length; the old contents are
     * dropped.
     */
    public final void allocate(int sizz) {
        samples = new short[sizz];
    }

    /**
     * Called from the constructor and overridable, so a subclass's init replaces this whole setup.
     * sampleRate must be read from config before createFilters computes coefficients.
     */
    public void init() {
        slot = 6;
        faderCount = 5;
        deviceLabel = "EQUALIZER";
        samples = new short[128];
        ready = false;
        sampleRate = config.sampleRate;
        createFilters();
        // Nine faders are built, but only 0 to 4 have a band; applyBand ignores the rest.
        faders = new Fader[9];
        
        for (int i=0; i < faders.length; i++) {
            faders[i] = new Fader(this);
        }
        
        setValue(0, 50);
        setValue(1, 50);
        setValue(2, 50);
        setValue(3, 50);
        setValue(4, 50);
        
        enable();
    }
    
    @Override
    public int render(short[] out, int count) {
        // Selected path: renders into samples rather than out, returns the parent's -1 or -2 codes
        // unchanged, and never writes to listener2.
        if(selected) {
            if(isActive()) return parent.render(out, count);
            if(!primary) return parent.render(out, count);

            int rendered = parent.render(samples, count);
            if(rendered == -1 || rendered == -2) return rendered;

            // workBuffer is reallocated only when the block length changes.
            if(workBuffer.length != rendered) workBuffer = new double[rendered];

            // The input is scaled by gainScale (1/6) before filtering, so a full-scale 32767
            // enters as about 5461.
            for(int i = 0; i < rendered; ++i) workBuffer[i] = ((double)samples[i] * gainScale);

            // Stages run from the 3200 Hz filter down to 200 Hz, each given the original samples
            // and the running workBuffer.
            filter6.process(samples, workBuffer, rendered);
            filter5.process(samples, workBuffer, rendered);
            filter4.process(samples, workBuffer, rendered);
            filter3.process(samples, workBuffer, rendered);
            filter2.process(samples, workBuffer, rendered);

            for(int i = 0; i < rendered; ++i) {
                double v = workBuffer[i];
                // Clamped symmetrically to plus or minus 32767, so -32768 never appears in the
                // output.
                if(v > 32767.0) v = 32767.0;
                else if(v < -32767.0) v = -32767.0;
                out[i] = (short)v;
            }

            return rendered;
        }
        // Passes through, still forwarding to listener2, when the track is active, checked or the
        // armed root; filtering happens only when none of these holds.
        boolean inactive = !isActive() && !checked && !isArmedRoot();

        if(!inactive) {
            int n = parent.render(out, count);
            if(listener2 != null) listener2.write(n, out);
            return n;
        }

        // On this path the scratch buffer follows out's length, so the parent can fill a whole
        // block.
        if(samples.length != out.length) samples = new short[out.length];
        int rendered = parent.render(samples, count);
        // A count of zero or below is returned as is, with out and listener2 left untouched.
        if(rendered > 0) {
            if(workBuffer.length != rendered) workBuffer = new double[rendered];

            for(int i = 0; i < rendered; ++i) workBuffer[i] = ((double)samples[i] * gainScale);

            filter6.process(samples, workBuffer, rendered);
            filter5.process(samples, workBuffer, rendered);
            filter4.process(samples, workBuffer, rendered);
            filter3.process(samples, workBuffer, rendered);
            filter2.process(samples, workBuffer, rendered);

            for(int i = 0; i < rendered; ++i) {
                double v = workBuffer[i];
                if(v > 32767.0) v = 32767.0;
                else if(v < -32767.0) v = -32767.0;
                out[i] = (short)v;
            }
            if(listener2 != null) listener2.write(rendered, out);
        }
        return rendered;
    }


    
    
    
    @Override
    public final void enable() {
        // enable() also runs at the end of init, when listener2 is still null and nothing is
        // flushed.
        super.enable();
        if(listener2 != null) listener2.flush();
    }
    
    public final void setListener(BufferSink listener) {
        this.listener2 = listener;
    }
    
    
    
    @Override
    public final void onValueChanged(Fader fader) {
        // Identity search; an unmatched fader maps to band 0.
        int faderIndex = 0;
        for(int i=0; i < faders.length; i++) {
            if(faders[i] == fader) {
                faderIndex = i;
                break;
            }
        }
        applyBand(faderIndex, fader);
    }

    @Override
    public final int getValue(int index) { return faders[index].value; }

    @Override
    public final int getSavedValue(int index) {
        // Every index, including the unused 5 to 8, defaults to 50.
        return 50;
    }
    
    
    @Override
    public final void onReset() {
        // Resets only the five band faders.
        for(int i=0; i < 5; i++) setValue(i, 50);
    }
    
    /**
     * Fader i drives slider i and the filter two numbers higher: 0 sets filter2 at 200 Hz, through
     * 4, which sets filter6 at 3200 Hz.
     */
    public void applyBand(int index, Fader fader) {
        int val = fader.value;
        switch(index) {
            case 0:
                slider0.setValue(val);
                double gain0 = slider0.gain();
                if(filter2 != null) filter2.gain = gain0;
                break;
            case 1:
                slider1.setValue(val);
                double gain1 = slider1.gain();
                if(filter3 != null) filter3.gain = gain1;
                break;
            case 2:
                slider2.setValue(val);
                double gain2 = slider2.gain();
                if(filter4 != null) filter4.gain = gain2;
                break;
            case 3:
                slider3.setValue(val);
                double gain3 = slider3.gain();
                if(filter5 != null) filter5.gain = gain3;
                break;
            case 4:
                slider4.setValue(val);
                double gain4 = slider4.gain();
                if(filter6 != null) filter6.gain = gain4;
                break;
        }
    }

    @Override
    public final void setValue(int index, int val) {
        faders[index].setValue(val);
    }

    
    
    
    protected int           sampleRate;
    protected short[]       samples     	= null;
    protected boolean       ready;
    protected double[]      workBuffer      = new double[1];
    protected double        gainScale;
    BandSlider    slider0;
    BandSlider    slider1;
    BandSlider    slider2;
    BandSlider    slider3;
    BandSlider    slider4;
    
    private  TapCoefficients  buffer200  	= null;
    private  TapCoefficients  buffer400  	= null;
    private  TapCoefficients  buffer800  	= null;
    private  TapCoefficients  buffer1600 	= null;
    private  TapCoefficients  buffer3200 	= null;

    private TapFilter         filter0      	= null;
    private TapFilter         filter1      	= null;
    private TapFilter         filter2      	= null;
    private TapFilter         filter3     	= null;
    private TapFilter         filter4     	= null;
    private TapFilter         filter5     	= null;
    private TapFilter         filter6     	= null;
    private TapFilter         filter7     	= null;
    private TapFilter         filter8     	= null;

    public final class BandSlider {
        final void setValue(int v) {
            // Clamps to 1 to 100, so a value of 0 is treated as 1.
            this.value  = Math.max(1, Math.min(100, v));
        }
        public final double gain() {
            // The dB value is value*0.36 - 24. Value 50 gives -6 dB, or 0.501, returned as -0.501,
            // and value 100 gives +12 dB, or 3.98. Values up to 66 have a magnitude below 1 and
            // come back negated, while 67 gives 1.014 and stays positive.
            double g = Math.pow(10.0, (value * slope + minDb) / 20.0);
            return (g >= 1) ? g : -g;
        }
        int value;
        private double minDb = -24.0, slope = 0.36;
    }

    protected void createFilters() {
        slider0 = new BandSlider();
        slider0.setValue(50);
        slider1 = new BandSlider();
        slider1.setValue(50);
        slider2 = new BandSlider();
        slider2.setValue(50);
        slider3 = new BandSlider();
        slider3.setValue(50);
        slider4 = new BandSlider();
        slider4.setValue(50);
        buffer200 = new TapCoefficients(200, sampleRate);
        buffer200.computeCoefficients();
        filter2 = new TapFilter(buffer200);
        buffer400  = new TapCoefficients(400, sampleRate);
        buffer400.computeCoefficients();
        filter3 = new TapFilter(buffer400);
        buffer800  = new TapCoefficients(800, sampleRate);
        buffer800.computeCoefficients();
        filter4 = new TapFilter(buffer800);
        buffer1600 = new TapCoefficients(1600, sampleRate);
        buffer1600.computeCoefficients();
        filter5 = new TapFilter(buffer1600);
        buffer3200 = new TapCoefficients(3200, sampleRate);
        buffer3200.computeCoefficients();
        filter6 = new TapFilter(buffer3200);
        // ready becomes true only once all five band filters exist.
        gainScale = (1.0/6.0);
        ready = true;
    }
}
