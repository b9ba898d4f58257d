/*
 * Five-band parametric equalizer that swaps the graphic equalizer's TapFilter chain for Biquad
 * filters, while reusing its buffers, listener forwarding and fader dispatch. Each band has two
 * faders (gain and Q) plus a frequency and filter type kept in its Biquad, all reached through
 * getParam and setParam. enableBand, updateActive and refreshActive decide which bands go into
 * activeBands, which render runs in order. serialize writes every band's enable token, bypass flag
 * and four parameters as a delimited string, and loadState reads it back by splitting on '_'.
 */
package com.renvonix.multitracker.effects;

import com.renvonix.multitracker.playback.AudioConfig;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Fader;
import com.renvonix.multitracker.reverb.dsp.Biquad;
import com.renvonix.multitracker.reverb.dsp.Biquad.FilterType;

import java.util.ArrayList;

public final class ParametricEqualizer extends GraphicEqualizer {

    /**
     * The superclass constructor calls the overriding init below before this class's field
     * initializers have run.
     */
    public ParametricEqualizer(AudioConfig config, AudioEngine renderer, int channel) {
        super(config, renderer, channel);
    }
    
    /**
     * Static, so it already holds 5 when init runs inside the superclass constructor.
     */
    public static int   bandCount = 5;
    /**
     * Fields with initializers are assigned after init returns: enabled2, bypassed, activeBands
     * and bandFreqs get fresh arrays, enabledCount becomes 0, paramsPerBand 4 and dirty true.
     * Fields without initializers, such as bands, shapes, pending and the dB range, keep the
     * values init set.
     */
    public int          enabledCount = 0;
    public Biquad[]     activeBands = new Biquad[0];
    public boolean[]    enabled2 = new boolean[bandCount];
    public boolean[]    bypassed = new boolean[bandCount];
    
    double[] bandFreqs = new double[bandCount];
    
    private Biquad[]    bands;
    FilterType[]        shapes;
	private ArrayList<Object> pending;
	
	/**
	 * Gain fader, Q fader, frequency and type; serialize and loadState move four values per band.
	 */
	private int 		paramsPerBand  	= 4;
	private double      minDb;
	private double      maxDb;
	private double      dbStep; 
    boolean             dirty = true;

    
    

    
    // enable the next band
    public final void enableBand() {
        // With all bandCount bands already on, the next call indexes past the arrays and throws.
        enabled2[enabledCount] = true;
        bypassed[enabledCount] = false;
        enabledCount++;
    }
    
    public final void updateActive() {
        // Rebuilds activeBands from the enabled, non-bypassed bands in band order. If no band is
        // enabled the track is disabled; any enabled band re-enables it. enabledCount becomes the
        // number enabled, bypassed or not.
        int notBypassed = 0;
        for(int i=0; i < bandCount; i++) {
            if(enabled2[i] && !bypassed[i]) ++notBypassed;
        }
        int on = 0;
        for(int i=0; i < bandCount; i++) {
            if(enabled2[i]) ++on;
        }
        if(on==0) {
            setEnabled(false);
            activeBands = new Biquad[on];
        } else {
            if(!isEnabled()) {
                setEnabled(true);
            }
            activeBands = new Biquad[notBypassed];
            for(int i=0, j=0; i < bandCount; i++) {
                if(enabled2[i] && !bypassed[i]) {
                    activeBands[j++] = bands[i];
                }
            }
        }
        enabledCount = on;
    }
    
    public final void refreshActive(){
        int notBypassed = 0;
        for(int i=0; i < bandCount; i++) {
            if(enabled2[i] && !bypassed[i]) ++notBypassed;
        }
        // Same rebuild as updateActive. The active flag then follows whether any band is left to
        // run, and render passes audio straight through while isActive() is true.
        activeBands = new Biquad[notBypassed];
        for(int i=0, j=0; i < bandCount; i++) {
            if(enabled2[i] && !bypassed[i]) {
                activeBands[j++] = bands[i];
            }
        }
        if(notBypassed > 0) {
            setActive(false);
        } else {
            setActive(true);
        }
        
    }
    
    public final String getTypeName(int index){
        Biquad band = bands[index];
        switch(band.type) {
            case BANDPASS:
                return "BANDPASS";
            case LOWPASS:
                return "LOWPASS";
            case HIGHPASS:
                return "HIGHPASS";
            case NOTCH:
                return "NOTCH";
            case PEAK:
                return "PEAK";
            case LOWSHELF:
                return "LOWSHELF";
            case HIGHSHELF:
                return "HIGHSHELF";
            // Any unlisted type gives an empty string.
            default: return "";
            
        }
    }
    
    public final String getFrequencyText(int index){
        Biquad band = bands[index];
        return ""+band.frequency;
    }
    
    @Override
    public final void init() {
        shapes = new FilterType[] {
          FilterType.BANDPASS, FilterType.LOWPASS, FilterType.HIGHPASS, FilterType.NOTCH, FilterType.PEAK, FilterType.LOWSHELF, FilterType.HIGHSHELF
        };
        pending = new ArrayList();
        bandFreqs = new double[]{ 400.0, 800.0, 1600.0, 3200.0, 6400.0 };
        bands     = new Biquad[bandCount];
        slot      = 15;
        deviceLabel = "EQUALIZER_TWO";
        samples = new short[128];
        ready = false;
        sampleRate = config.sampleRate;
        minDb = -24.0;
        maxDb = +12.0;
        faderCount = 2;
        dbStep =(maxDb - minDb) / 100.0;
        sampleRate = config.sampleRate;
        createFilters();
        // Two faders per band: index band*2 is gain and band*2+1 is Q.
        faders = new Fader[faderCount * bandCount];
        for(int i=0; i < faders.length; i++) {
            faders[i] = new Fader(this);
        }
        
        // set default values
        for(int i=0; i < paramsPerBand * bandCount; i++) {
            setValue(i, 50);
        }
        
        // All bands start at minDb plus 100 steps, which is +12 dB.
        double v = minDb + (dbStep * 100.0);
            double g = Math.pow(10.0, v / 20.0);

            for(int i=0; i < bands.length; i++) {
                bands[i].setGainDb(v);
            }
        
        enable();
    }
    
    @Override
    protected final void createFilters() {
        // Each band starts as a peak filter at its bandFreqs entry, with Q 1.0 and 0 dB gain.
        for(int i=0; i < bands.length; i++) {
            bands[i] = new Biquad();
            bands[i].setup(FilterType.PEAK, bandFreqs[i], sampleRate, 1.0, 0.0);
        }
    }
    

    
    public final int getParam(int id, int param) {
        
        // Params 2 and 3 come from the Biquad rather than a fader: the frequency truncated to int,
        // and the type as its position in shapes (PEAK is 4), or 0 if not found.
        if(param == 2){
            return (int)bands[id].frequency;
        }
        if(param == 3) { // type
            for(int i=0; i < shapes.length; i++) {
                if(bands[id].type.equals(shapes[i])) {
                    return i;
                }
            }
            return 0;
        }
        
        // Params 0 and 1 map to fader id*2+param; band 3's Q, for example, is fader 7.
        int index = id * faderCount;
        int fadx = param + index;
        return faders[fadx].value;
    }
    
    public final void setParam(int id, int param, int val) {
        if(param == 2){ // frequency
            setBandFrequency(id, val);
            return;
        }
        if(param == 3){ // type
            Biquad band = bands[id];
            // val is a position in shapes (0 to 6), and coefficients are recomputed at the band's
            // current frequency.
            band.type = shapes[val];
            band.computeCoefficients(band.frequency);
            return;
        }
        
        int index = id * faderCount;
        setValue(param+index, val);
    }
    

    
    @Override
    public final int render(short[] out, int count) {
        // No selected path here; pass-through, with listener2 forwarding, when the track is
        // active, checked or the armed root.
        boolean inactive = !isActive() && !checked && !isArmedRoot();

        if(!inactive) {
            int n = parent.render(out, count);
            if(listener2 != null) listener2.write(n, out);
            return n;
        }
        
        int rendered = parent.render(samples, count);
        // A count of zero or below is returned before any buffer work.
        if(rendered <= 0) return rendered;
        if(workBuffer.length != rendered) workBuffer = new double[rendered];
        // get src to workbuffer
        
        for(int i = 0; i < rendered; ++i) {
            // Unlike the graphic equalizer, the input gets no 1/6 scaling.
            workBuffer[i] = samples[i];
        }
        
        Biquad[] arr = activeBands;
        
        if(arr != null && arr.length != 0) {
            Biquad band0 = arr[0];
            double[] tmpd = workBuffer;
            short[] shot = samples;
            // The first band reads the original shorts. Every later band filters workBuffer in
            // place, since tmpd0 and tmpd1 are the same array, and each sample is read before it
            // is overwritten.
            for(int i = 0; i < rendered; ++i) tmpd[i] = band0.filter(shot[i]);
            
            if(arr.length > 1) {
            
                for(int t = 1; t < arr.length; ++t) {
                    Biquad band = arr[t];
                    double[] tmpd0 =  tmpd;
                    double[] tmpd1 =  workBuffer;
                    for(int i =0; i < rendered; ++i) tmpd1[i] = band.filter(tmpd0[i]);
                    tmpd = tmpd1;
                }
            }
            for(int i = 0; i < rendered; ++i) {
                double v = tmpd[i];
                // Clamped to the full short range before the cast, so values do not wrap.
                if(v > Short.MAX_VALUE) v = Short.MAX_VALUE;
                else if(v < Short.MIN_VALUE) v = Short.MIN_VALUE;
                out[i] = (short)v;
            }
            
            // dirty is cleared only after a block has been filtered.
            dirty = false;
        }
        
        return rendered;
        
        
    }
    
    @Override
    public final String serialize(String delim) {
        // Layout is 'EQ2_', then per band the on or off token, delim, the bypass flag, and delim
        // plus each of the four params, with delim between bands. Each band adds six fields.
        String val = "EQ2_";
        for(int i=0; i < bands.length; i++) {
            val += (enabled2[i] ? onToken : offToken) + delim + bypassed[i];
            for(int k=0; k < paramsPerBand; k++) {
                val += delim + getParam(i, k);
            }
            if(i < bands.length-1) {
                val += delim;
            }   
        }
        return val;
    }
    

    
    @Override
    public final void loadState(String state) {
        enabled = false;
        // A null state re-enables, resets the first five faders, and leaves the effect disabled.
        if(state==null) {
            enable();
            onReset();
            setEnabled(false);
            return;
        }
        try {
            String[] parts = state.split("_");
            // count starts at 1 to skip the 'EQ2' field; the round trip only lines up if serialize
            // used '_' as its delimiter.
            int count = 1;
            for(int i=0; i < bands.length; i++) {       
                enabled2[i] = parts[count++].equals(onToken);
                bypassed[i] = Boolean.parseBoolean(parts[count++]);
                // Params are applied in serialized order: gain, Q, frequency, then type. A bad
                // number skips only that param, while a string too short for all bands stops
                // parsing at the outer catch.
                for(int k=count; k < paramsPerBand + count; k++) {
                    try {
                        setParam(i, k-count, Integer.parseInt(parts[k]));
                    } catch(Exception e){
                        e.printStackTrace();
                    } 
                }  
                count = count + paramsPerBand;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Both calls run even after a parse failure, so activeBands and the enabled and active
        // states match whatever flags were read.
        updateActive();
        refreshActive();
    }
    
    public final void setBandFrequency(int id, double frequency) {
        bands[id].computeCoefficients(frequency);
    }

    @Override
    public final void applyBand(int param, Fader fader) {
        dirty = false;
        // GraphicEqualizer.onValueChanged passes the fader's index as param. The fader is found
        // again by identity, band = id/2 picks the band, and param % 2 picks gain or Q.
        int id        = 0;
        int val = fader.value;    
        for(int i=0; i < faders.length; i++) {
            if(fader == faders[i]) {
                id = i;
                break;
            }
        }
        
        int band = id / faderCount;
        int p = (param % faderCount);
         
            if(p == 0) {
                // Gain in dB is -24 + value*0.36: value 50 gives -6 dB and value 100 gives +12 dB.
                double freq = minDb + (val * dbStep);
                double g = Math.pow(10.0, freq / 20.0);
                bands[band].setGainDb(freq);
            }
            if(p == 1) {
                // Q runs 0 to 1 over fader values 0 to 50, and up to 5 above that. Fader 25 gives
                // 0.5 and fader 75 gives 3.0.
                double q = 1.0;
                if(val <= 50){
                    q = val / 50.0f;           
                }else {
                    q = 1.0 + ((val-50) / 50.0) * 4.0; // max q
                }
                Biquad b = bands[band];
                // Q is applied through a full setup that keeps the band's type, frequency, sample
                // rate and gain.
                b.setup(b.type, b.frequency, b.sampleRate, q, b.gainDb);
            }
    }
}
