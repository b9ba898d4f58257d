/*
 * Runs a per-sample gain stage on the parent track's 16-bit audio. A gating flag and two hold
 * counters switch it between two gains, then makeup gain and a clamp are applied. Six faders feed
 * onValueChanged, which turns their values into a level threshold, a gain ratio, attack and
 * release lengths in samples, and a makeup factor. On every sample, render ramps currentGain
 * toward ratio and targetGain back toward unity, and those two gains are what the gating state
 * chooses between. The selected path counts on samples at or above the threshold; the other path
 * counts on samples below it.
 */
package com.renvonix.multitracker.effects;

import com.renvonix.multitracker.playback.AudioConfig;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Fader;
import com.renvonix.multitracker.playback.Track;

public final class DynamicsProcessor extends Track implements Fader.FaderListener {

    private double  thresholdDb;
    /**
     * Absolute sample level (0 to 32767) that render compares |sample| against; fader 0 sets it.
     */
    private double threshold;
    private double attackMs;
    private double  releaseMs;
    private int     sampleRate;
    private short[] samples;
    private double  kneeDb;
    /**
     * Gain that currentGain ramps toward; fader 2 sets it, and fader value 100 forces 0.0.
     */
    private double  ratio;
    private double  outputDb;
    private int     sampleRateFactor;
    private double  attackFactor;

    /**
     * True while currentGain applies and false while targetGain applies; render flips it when a
     * hold counter runs out.
     */
    private boolean  gating;
    private double      currentGain;
    private double      targetGain;
    private boolean     hardKnee;
    private double      makeupGain;
    /**
     * Per-sample ramp size, so a full swing between ratio and unity takes holdSamples samples (0.1
     * s).
     */
    private double      gainStep;
    private int         holdSamples;
    private double      attackStep;
    private double      releaseStep;
    private int         attackSamples;
    private int         releaseSamples;
    /**
     * Counts down toward entering the gating state; reloaded with attackSamples when gating ends.
     */
    private double      releaseCounter;
    /**
     * Counts down toward leaving the gating state; reloaded with releaseSamples when gating
     * starts.
     */
    private double      attackCounter;

    /**
     * Same scales as CompressorEffect: threshold 0.24 dB and ratio 0.23 dB per step, attack 2 ms
     * and release 29.8 ms per step, makeup 0.12 dB per step, and gain ramps over 0.1 s.
     */
    public DynamicsProcessor(AudioConfig config, AudioEngine engine, int level) {
        this.engine = engine;
        this.level = level;
        this.config = config;
        this.deviceLabel = "EXPANDER";
        this.slot = 13;
        this.faderCount = 6;
        this.sampleRate = config.sampleRate;
        this.sampleRateFactor = 1;
        this.thresholdDb = 0.24;
        this.kneeDb = 0.23;
        this.attackMs = 2.0;
        this.releaseMs = 29.8;
        this.outputDb = 0.12;
        this.attackFactor = 1.0;
        // 0.1 s of samples, for example 4410 at 44100 Hz; gainStep divides by it, so it has to be
        // set before onReset reaches the ratio fader.
        this.holdSamples = (int)(sampleRate * 0.1);
        this.currentGain = 1.0;
        this.targetGain = 1.0;
        this.makeupGain = 1.0;
        this.samples = new short[128];
        this.faders = new Fader[faderCount];
        for(int i=0; i < faders.length; i++) {
            faders[i] = new Fader(this);
        }
        // Runs last because it needs the faders array and the sampleRate and holdSamples values
        // set above.
        onReset();
    }
    
    @Override
    public final void onReset() {
        // Pushes each default from getSavedValue into its fader; onValueChanged, the listener
        // every fader is built with, derives the working fields from those values.
        for(int i=0; i < faders.length; i++) {
            setValue(i, getSavedValue(i));
        }
    }

    @Override
    public final int render(short[] out, int count) {
        // Selected path: audio passes straight through when isActive() is true or the track is not
        // primary; otherwise the state machine below runs on each rendered sample.
        if(selected) {
            if(isActive()) return parent.render(out, count);
            if(!primary) return parent.render(out, count);


            int rendered = parent.render(out, count);
            for(int i=0; i < rendered; i++) {
                
                // gain change!
                if(Math.abs(ratio - currentGain) > 0.025) {
                    if(ratio > 1.0 && currentGain < ratio) {
                        currentGain+=(gainStep);
                    } else if(ratio < 1.0 && currentGain > ratio) {
                        currentGain-=(gainStep);
                    }
                }
                
                // With ratio at or below 1 the else branch adds gainStep, so a targetGain under
                // 1.0 climbs until it is within 0.025 of unity.
                if(Math.abs(targetGain-1.0) > 0.025) {
                    
                    if(ratio > 1.0 && targetGain > 1.0) {
                        targetGain-=(gainStep);
                    } else {
                        targetGain+=(gainStep);
                    }
                    
                    
                }
                
                double s = out[i];
                // Loud sample: attackCounter counts up and wraps to 0 after releaseSamples, so it
                // stays within 0 to releaseSamples.
                if(Math.abs(s) >= threshold) {
                    attackCounter++;
                    attackCounter %= (releaseSamples + 1);

                    if(gating) {
                        if(!hardKnee) {
                            s *= currentGain;
                        } else {
                            if(s < 0) s = -threshold;
                            else       s = threshold;
                        }
                    } else {
                        s *= targetGain;
                        // Outside gating, loud samples count releaseCounter down. At 0 gating
                        // starts, attackCounter is reloaded, and targetGain is carried into
                        // currentGain so the applied gain does not jump.
                        releaseCounter--;
                        if(releaseCounter <= 0.0) {
                            gating         = true;
                            attackCounter  = releaseSamples;
                            currentGain    = targetGain;
                        }
                    } 
                } else {
                    // Quiet sample while gating: attackCounter counts down. At 0 gating ends,
                    // releaseCounter is reloaded with attackSamples, and currentGain is carried
                    // into targetGain.
                    if(gating) {
                        if(!hardKnee) s *= currentGain;
                        attackCounter--;
                        if(attackCounter <= 0.0) {
                            gating         = false;
                            releaseCounter = attackSamples;
                            targetGain         = currentGain;
                        }
                    } else {
                        s *= targetGain;
                        // Quiet samples outside gating count releaseCounter up, wrapping after
                        // attackSamples, which pushes back the switch into gating.
                        releaseCounter++;
                        releaseCounter %= (attackSamples + 1);
                    }
                    // Only quiet samples on this path are scaled here; the constructor sets
                    // attackFactor to 1.0.
                    s *= attackFactor;
                }

                s *= makeupGain;

                // Clamp before the cast, because narrowing an out-of-range double to short wraps;
                // 40000 would come out negative.
                if(s > 32767.0) s = 32767.0;
                else if(s < -32768.0) s = -32768.0;

                out[i] = (short)s;
            }
            return rendered;
        }
        // Unselected path: pass-through when isActive() or checked is true, or when isArmedRoot()
        // is true. Otherwise the same state machine runs with the level test inverted, so samples
        // below the threshold take the counting-up branch.
        boolean inactive = isActive() || checked;
        if(inactive || isArmedRoot()) return parent.render(out, count);
        int rendered = parent.render(out, count);
        for(int i=0; i < rendered; i++) {
            // gain change!
            if(Math.abs(ratio - currentGain) > 0.025) {
                if(ratio > 1.0 && currentGain < ratio) {
                    currentGain+=(gainStep);
                } else if(ratio < 1.0 && currentGain > ratio) {
                    currentGain-=(gainStep);
                }
            }
            
            if(Math.abs(targetGain-1.0) > 0.025) {
                if(ratio > 1.0 && targetGain > 1.0) {
                    targetGain-=(gainStep);
                } else {
                    targetGain+=(gainStep);
                }
            }
            
            double  s = out[i];
            if(Math.abs(s) < threshold) {
                attackCounter++;
                attackCounter %= (releaseSamples + 1);
                if(gating) {
                    if(!hardKnee) {   
                        s *= currentGain;
                    } else {
                        if(s < 0) s = -threshold;
                        else s = threshold;
                    }
                } else {
                    s *= targetGain;
                    releaseCounter--;
                    if(releaseCounter <= 0.0) {
                        gating         = true;
                        attackCounter  = releaseSamples;
                        currentGain    = targetGain;
                    }
                }
                
            } else {
                if(gating) {
                    if(!hardKnee) s *= currentGain;
                    attackCounter--;
                    if(attackCounter <= 0.0) {
                        gating        = false;
                        releaseCounter = attackSamples;
                        targetGain         = currentGain;
                    }
                } else {
                    s *= targetGain;
                    releaseCounter++;
                    releaseCounter %= (attackSamples + 1);
                }
            }
            s *= makeupGain;
            if(s > 32767.0) s = 32767.0;
            else if(s < -32768.0) s = -32768.0;
            out[i] = (short)s;
        }
        
        return rendered;
    }
    
    @Override
    public final void setValue(int index, int value) {
        faders[index].setValue(value);
    }

    @Override
    public final int getValue(int index) {
        return faders[index].value;
    }
    
    @Override
    public final void onValueChanged(Fader fad) {
        // Finds the fader by identity; an unmatched fader falls back to index 0 and is treated as
        // the threshold.
        int id = 0;
        for(int i=0; i < faders.length; i++) {
            if(faders[i] == fad) {
                id = i;
                break;
            }
        }
        int val = fad.value;
        switch(id) {
            case 0: // threshold
                // Example: value 50 gives t = 50 and 10^(-0.24*50/40) = 10^-0.3 ≈ 0.501, about
                // 16423 in sample units. Value 100 gives the full 32767, and value 0 forces 0.
                double t = 100.0 - val;
                threshold = Math.pow(10.0, -thresholdDb * t / 40.0) * 32767.0 * 1.0;
                if(t == 100.0) threshold = 0.0; // force noise gate!
                break;
            case 1: // knee
                // Fader 1 has no effect on processing.
                break;
            case 2: // ratio
                double r = (double)val;
                // Value 0 gives 10^0 = 1.0, and value 50 gives 10^((-23+11.5)/20) ≈ 0.266.
                ratio = Math.pow(10.0, ((-23.0) + ((100.0 - r)*kneeDb)) / 20.0);
                if(r == 100.0) ratio = 0.0; // force noise gate!
                // At 44100 Hz with ratio 0.266, gainStep is 0.734/4410 ≈ 0.000166 per sample.
                gainStep  = Math.abs(ratio - 1.0) / (double)holdSamples;
                targetGain = 1.0; // back to unity
                break;
            case 3: // attack
                attackStep = attackMs * val;
                // 2 ms per step: value 50 gives 100 ms, which is 4410 samples at 44100 Hz.
                // releaseCounter is reloaded so the new length takes effect at once.
                attackSamples = (int)(((double)sampleRateFactor * attackStep * (double)sampleRate)/1000.0);
                releaseCounter = attackSamples;
                break;
            case 4: // release
                releaseStep = releaseMs * val;
                // 29.8 ms per step: value 50 gives 1490 ms, which is 65709 samples at 44100 Hz;
                // attackCounter is reloaded to match.
                releaseSamples = (int)(((double)sampleRateFactor * releaseStep * (double)sampleRate)/1000.0);
                attackCounter = releaseSamples;
                break;
            case 5: // gain
                double g = val;
                // Value 0 gives unity, and value 50 gives 10^(6/20) ≈ 1.995.
                makeupGain = Math.pow(10.0, (g * outputDb) / 20.0);
                break;
        }
    }

    @Override
    public final int getSavedValue(int index) {
        // Defaults are threshold and knee 100, ratio, attack and release 50, and makeup 0; any
        // other index gets 50. Threshold 100 puts the level at full scale, and makeup 0 is unity
        // gain.
        int i = 50;
        switch(index) {
            case 0: i=100;
                break;
            case 1: i=100;
                break;
            case 2: i=50;
                break;
            case 3: i=50;
                break;
            case 4: i=50;
                break;
            case 5: i =0;
                break;
                
        }
        return i;
    }
}
