/*
 * Applies a phaser to 16-bit sample blocks pulled from the parent track, using one of two
 * algorithms chosen by the selected flag. The first is a six-stage float all-pass chain whose
 * coefficient comes from a cosine LFO refreshed every twenty samples. The second is a four-stage
 * double all-pass chain per channel whose coefficient sweeps geometrically between two bounds; its
 * output is mixed dry/wet and then handed to outputSink. Fader changes arrive through
 * onValueChanged, which either stores mix levels or recomputes the sweep through
 * updateCoefficients. updateCoefficients also clears the float chain's state and divides by
 * config.sampleRate, so config must be set before it runs. Control 6 is not a fader value but the
 * invertPhase flag that sets the sign of the feedback.
 */
package com.renvonix.multitracker.effects;

import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.playback.AudioConfig;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Fader;
import com.renvonix.multitracker.playback.Track;
import com.renvonix.multitracker.filter.MoogFilter;
import com.renvonix.multitracker.effects2.BaseEffect;

/**
 * Filter states, LFO position and sweep live in fields, so consecutive render calls continue one
 * signal rather than starting over per block.
 */
public final class Phaser extends Track implements Fader.FaderListener {
    private MoogFilter outputSink;
    /**
     * Sign of the feedback term in the non-selected path: true subtracts the fed-back last-stage
     * output, false adds it; control 6 reads and writes it.
     */
    private boolean invertPhase;
    /**
     * A value of 1 makes the non-selected path treat each buffer entry as one sample; any other
     * value treats the buffer as interleaved left/right pairs.
     */
    private int stereoMode;
    long sampleCounter;
    /**
     * Per-channel memory of the four all-pass stages: each X holds that stage's previous input and
     * each Y its previous output.
     */
    private double leftX1;
    private double leftY1;
    private double rightX1;
    private double rightY1;
    private double leftX2;
    private double leftY2;
    private double rightX2;
    private double rightY2;
    private double leftX3;
    private double leftY3;
    private double rightX3;
    private double rightY3;
    private double leftX4;
    private double leftY4;
    private double rightX4;
    private double rightY4;
    private double monoX1;
    private double monoX2;
    private double monoX3;
    private double monoX4;
    private double monoY1;
    private double monoY2;
    private double monoY3;
    private double monoY4;
    private int dryMix;
    private int wetMix;
    /**
     * Normalised angular frequency 2π·f/sampleRate of the sweep; render turns it into an all-pass
     * coefficient for every sample.
     */
    private double currentCoef;
    private double minCoef;
    private double maxCoef;
    /**
     * Per-sample multiplier on currentCoef, flipped between sweepRatio and its reciprocal at the
     * bounds.
     */
    private double sweepRatio;
    private double sweepStep;

    private double baseFrequency;
    /**
     * resonance sets the sweep range as 2^resonance, and depthOctaves sets how fast the sweep
     * crosses that range.
     */
    private double depthOctaves;
    private double resonance;
    private int feedback;

    float depthScale;
    float resonanceScale;

    /**
     * One state per stage of the selected path; only the first stageCount entries are touched.
     */
    float stageState[];
    private float stateBuffer[];

    /**
     * Coefficient of the selected path, held unchanged between LFO refreshes.
     */
    float lfoAmount;
    float lastOutput;
    float lfoRate;
    float lfoPhase;
    private float phaseStart;

    float feedbackScale;
    private int stageCount;
    float lfoPeriod;
    float lfoShape;

    /**
     * Scales, stage count and config are assigned before the fader loop; config has to come first
     * because onValueChanged for faders 0 and 1 calls updateCoefficients, which reads
     * config.sampleRate.
     */
    public Phaser(AudioConfig config, AudioEngine engine, int level) {
        this.stageState = new float[24];
        this.lfoShape = 4.0F;
        this.lfoPeriod = 20.0F;
        this.stateBuffer = new float[24];
        this.depthScale = 0.05F;
        this.resonanceScale = 0.07F;
        this.feedbackScale = 0.3F;
        this.stageCount = 6;
        this.stereoMode = 0;
        this.engine = engine;
        this.level = level;
        this.config = config;
        this.deviceLabel = "PHASER";
        this.slot = 1;
        this.outputSink = MoogFilter.create(MoogFilter.FilterType.MOOG_1, config);
        this.invertPhase = true;
        // Seven controls: indices 0 to 5 map to parameters in onValueChanged, and index 6 is the
        // invertPhase flag, though a Fader object is still created for it.
        this.faderCount = 7;
        this.faders = new Fader[this.faderCount];

        for(int index = 0; index < this.faders.length; ++index) {
            this.faders[index] = new Fader(this);
            this.setValue(index, this.getSavedValue(index));
        }

        // minCoef is derived from baseFrequency, so the coefficients are recomputed once it is
        // set.
        this.baseFrequency = 50.0D;
        this.updateCoefficients();
        this.updateCoefficients();
    }

    /**
     * Restores every control to its getSavedValue default, invertPhase included.
     */
    @Override
    public final void onReset() {
        for(int index = 0; index < this.faders.length; ++index) {
            this.setValue(index, this.getSavedValue(index));
        }

    }

    /**
     * Processing happens only when isActive(), checked and isArmedRoot() are all false; every
     * other case returns the parent's render unchanged. The selected flag picks the LFO path or
     * the swept path.
     */
    @Override
    public final int render(short[] buffer, int length) {
        if(this.selected) {
            if(!this.isActive() && !this.checked) {
                if(this.isArmedRoot()) {
                    return this.parent.render(buffer, length);
                }

                // Only the count the parent returns is processed and returned.
                int count = this.parent.render(buffer, length);
                for(int index = 0; index < count; ++index) {
                    float dry = buffer[index];
                    // The input is normalised to roughly -1..1 here and scaled back to 16-bit units
                    // when added to dry at the end.
                    float signal = dry / 32767.0F + this.lastOutput * (this.feedback / 100.0F);
                    // the LFO value is only refreshed once every lfoPeriod samples
                    if(this.sampleCounter++ % this.lfoPeriod == 0.0F) {
                        // Maps the cosine from −1..1 onto 0..1. lfoRate is π·6.8/sampleRate, so
                        // the LFO runs at 3.4 Hz at any rate: a period of 2·sampleRate/6.8
                        // samples, about 12970 at 44100 Hz.
                        this.lfoAmount = (float)((Math.cos(this.sampleCounter * this.lfoRate + this.lfoPhase) + 1.0D) / 2.0D);
                        // The shaping (e^(shape·x)−1)/(e^shape−1) keeps 0 and 1 fixed and bends
                        // the middle down; with shape 4, x = 0.5 gives 6.389/53.598 ≈ 0.119.
                        this.lfoAmount = (float)((Math.exp(this.lfoAmount * this.lfoShape) - 1.0D) / (Math.exp(this.lfoShape) - 1.0D));
                        // Dividing by 100 and multiplying by 150 scales by 1.5, so the coefficient
                        // runs from 1 down to −0.5; 0.119 becomes about 0.821.
                        this.lfoAmount = 1.0F - this.lfoAmount / 100.0F * 150.0F;
                    }

                    for(int stage = 0; stage < this.stageCount; ++stage) {
                        float previous = this.stageState[stage];
                        // Each stage is a first-order all-pass in lattice form: state = a·previous
                        // + input, then output = previous − a·state. The magnitude is kept and
                        // only the phase shifts.
                        this.stageState[stage] = this.lfoAmount * previous + signal;
                        signal = previous - this.lfoAmount * this.stageState[stage];
                    }

                    // Kept as the feedback source for the next sample's input.
                    this.lastOutput = signal;
                    // Output is the dry sample plus the phase-shifted signal scaled back to 16-bit
                    // units, clamped to −32768..32767 before narrowing so loud sums saturate
                    // instead of wrapping.
                    buffer[index] = (short)Math.max(-32768, Math.min(32767, (int)(signal * 32767.0F + dry)));
                }

                return count;
            }

            return this.parent.render(buffer, length);
        } else if(!this.isActive() && !this.checked) {
            if(this.isArmedRoot()) {
                return this.parent.render(buffer, length);
            } else {
                // length now holds the parent's returned count, which bounds both loops and the
                // outputSink call.
                length = this.parent.render(buffer, length);
                int index;
                double coef;
                double dry;
                double wet;
                double dryLevel;
                double wetLevel;
                double mixed;
                double dryRight;
                if(this.stereoMode == 1) {
                    for(index = 0; index < length; ++index) {
                        // Turns the normalised frequency c into the coefficient (1−c)/(1+c); c =
                        // 0.007124 (50 Hz at 44100 Hz) gives about 0.98585.
                        coef = (1.0D - this.currentCoef) / (1.0D + this.currentCoef);
                        // Feedback uses the previous sample's last-stage output: feedback 50 with
                        // invertPhase true and monoY4 = 1000 subtracts 500 from the input.
                        double input = buffer[index] + (double)(this.feedback * (this.invertPhase ? -1 : 1)) * this.monoY4 / 100.0D;
                        // Each stage computes y = coef·(x + yPrev) − xPrev, a first-order
                        // all-pass, and feeds its output to the next stage. Each X is updated
                        // after its Y because Y needs the previous X.
                        this.monoY1 = coef * (this.monoY1 + input) - this.monoX1;
                        this.monoX1 = input;
                        this.monoY2 = coef * (this.monoY1 + this.monoY2) - this.monoX2;
                        this.monoX2 = this.monoY1;
                        this.monoY3 = coef * (this.monoY2 + this.monoY3) - this.monoX3;
                        this.monoX3 = this.monoY2;
                        this.monoY4 = coef * (this.monoY3 + this.monoY4) - this.monoX4;
                        this.monoX4 = this.monoY3;
                        dry = (double)buffer[index];
                        wet = this.monoY4;
                        dryLevel = (double)this.dryMix;
                        wetLevel = (double)this.wetMix;
                        // With both mix levels at their default of 100, the dry and shifted
                        // signals are summed at full level.
                        mixed = dry * dryLevel / 100.0D + wet * wetLevel / 100.0D;
                        if(mixed > 32767.0D) {
                            mixed = 32767.0D;
                        } else if(mixed < -32768.0D) {
                            mixed = -32768.0D;
                        }

                        buffer[index] = (short)((int)mixed);
                        // sweep the all-pass coefficient back and forth between minCoef and maxCoef
                        this.currentCoef *= this.sweepStep;
                        // Geometric sweep: past maxCoef the step becomes 1/sweepRatio, and below
                        // minCoef it becomes sweepRatio again. The test follows the multiply, so a
                        // bound can be overshot by one step.
                        if(this.currentCoef > this.maxCoef) {
                            this.sweepStep = 1.0D / this.sweepRatio;
                        } else if(this.currentCoef < this.minCoef) {
                            this.sweepStep = this.sweepRatio;
                        }
                    }

                    this.outputSink.processBuffer(buffer, length);
                    return length;
                } else {
                    // Each iteration handles one left/right frame, so an odd trailing entry stays
                    // as the parent rendered it and the sweep advances once per frame.
                    for(index = 0; index < length / 2; ++index) {
                        coef = (1.0D - this.currentCoef) / (1.0D + this.currentCoef);
                        int position = index * 2;
                        dry = (double)buffer[position];
                        dryRight = (double)buffer[position + 1];
                        // Both channels share coef but keep separate stage states and separate
                        // feedback.
                        double inputLeft = dry + (double)(this.feedback * (this.invertPhase ? -1 : 1)) * this.leftY4 / 100.0D;
                        double inputRight = dryRight + (double)(this.feedback * (this.invertPhase ? -1 : 1)) * this.rightY4 / 100.0D;
                        this.leftY1 = coef * (this.leftY1 + inputLeft) - this.leftX1;
                        this.leftX1 = inputLeft;
                        this.rightY1 = coef * (this.rightY1 + inputRight) - this.rightX1;
                        this.rightX1 = inputRight;
                        this.leftY2 = coef * (this.leftY1 + this.leftY2) - this.leftX2;
                        this.leftX2 = this.leftY1;
                        this.rightY2 = coef * (this.rightY1 + this.rightY2) - this.rightX2;
                        this.rightX2 = this.rightY1;
                        this.leftY3 = coef * (this.leftY2 + this.leftY3) - this.leftX3;
                        this.leftX3 = this.leftY2;
                        this.rightY3 = coef * (this.rightY2 + this.rightY3) - this.rightX3;
                        this.rightX3 = this.rightY2;
                        this.leftY4 = coef * (this.leftY3 + this.leftY4) - this.leftX4;
                        this.leftX4 = this.leftY3;
                        this.rightY4 = coef * (this.rightY3 + this.rightY4) - this.rightX4;
                        this.rightX4 = this.rightY3;
                        wet = this.leftY4;
                        dryLevel = (double)this.dryMix;
                        wetLevel = (double)this.wetMix;
                        mixed = dry * dryLevel / 100.0D + wet * wetLevel / 100.0D;
                        double mixedRight = dryRight * dryLevel / 100.0D + this.rightY4 * wetLevel / 100.0D;
                        if(mixed > 32767.0D) {
                            mixed = 32767.0D;
                        } else if(mixed < -32768.0D) {
                            mixed = -32768.0D;
                        }

                        if(mixedRight > 32767.0D) {
                            mixedRight = 32767.0D;
                        } else if(mixedRight < -32768.0D) {
                            mixedRight = -32768.0D;
                        }

                        buffer[position] = (short)((int)mixed);
                        buffer[position + 1] = (short)((int)mixedRight);
                        this.currentCoef *= this.sweepStep;
                        if(this.currentCoef > this.maxCoef) {
                            this.sweepStep = 1.0D / this.sweepRatio;
                        } else if(this.currentCoef < this.minCoef) {
                            this.sweepStep = this.sweepRatio;
                        }
                    }

                    this.outputSink.processBuffer(buffer, length);
                    return length;
                }
            }
        } else {
            return this.parent.render(buffer, length);
        }
    }

    @Override
    public final boolean setControl(int control, int value) {
        // Select and remove go to filter when one is attached and return its answer; otherwise
        // value 0 calls setActive(true) and any other value calls disable().
        if(control == BaseEffect.BUTTON_SELECT) {
            if(this.filter != null) {
                return this.filter.onParamChange(control, value);
            } else {
                if(value == 0) {
                    this.setActive(true);
                } else {
                    this.disable();
                }

                return true;
            }
        } else if(control == BaseEffect.BUTTON_REMOVE) {
            if(this.filter != null) {
                return this.filter.onParamChange(control, value);
            } else {
                if(value == 0) {
                    this.setActive(true);
                } else {
                    this.disable();
                }

                // Remove also sets the enabled flag, true only for value 1.
                this.setEnabled(value == 1);
                return true;
            }
        } else {
            return this.setFaderValue(control, value);
        }
    }

    @Override
    public final boolean setFaderValue(int control, int value) {
        // Control 6 sets invertPhase from ViewUtils.isMono(value); with a filter attached, both
        // the change and the true result depend on filter.onParamChange accepting it.
        if(control == 6) {
            if(this.filter != null) {
                if(this.filter.onParamChange(control, value)) {
                    this.invertPhase = ViewUtils.isMono(value);
                    return true;
                }
            } else {
                this.invertPhase = ViewUtils.isMono(value);
                return true;
            }

            return false;
        } else if(this.filter != null) {
            if(this.filter.onParamChange(control, value)) {
                this.faders[control].setValue(value);
                return true;
            } else {
                return false;
            }
        } else {
            // Without a filter the value is written directly; control must lie within the faders
            // array.
            this.faders[control].setValue(value);
            return true;
        }
    }

    @Override
    public final void setValue(int control, int value) {
        if(control == 6) {
            this.invertPhase = ViewUtils.isMono(value);
        } else {
            this.faders[control].setValue(value);
        }

    }

    /**
     * Control 6 and any index at or past faders.length report invertPhase as 1 or 0; indices 0 to
     * 5 return the fader's value.
     */
    @Override
    public final int getValue(int control) {
        if(control == 6) {
            if(this.invertPhase) {
                return 1;
            }
        } else {
            if(control < this.faders.length) {
                return this.faders[control].value;
            }

            if(this.invertPhase) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Finds the changed fader by identity; a fader not in the array falls back to index 0.
     */
    @Override
    public final void onValueChanged(Fader fader) {
        int index = 0;

        for(int i = 0; i < this.faders.length; ++i) {
            if(this.faders[i] == fader) {
                index = i;
                break;
            }
        }

        float value = fader.value;
        switch(index) {
            case 0:
                // Fader 0 sets depth to 0.2 + 0.05·value, which is 2.7 at the default 50; this
                // recomputes the sweep and resets the float path.
                this.depthOctaves = (double)(0.2F + value * this.depthScale);
                this.updateCoefficients();
                return;
            case 1:
                // Fader 1 sets resonance to 1 + 0.07·value, which is 4.5 at 50, so the sweep spans
                // 2^4.5 ≈ 22.6 times minCoef.
                this.resonance = (double)(1.0F + value * this.resonanceScale);
                this.updateCoefficients();
                return;
            case 2:
                this.outputSink.setCutoffPosition(value);
                return;
            case 3:
                // Faders 3 to 5 are stored as whole percentages that render reads per sample.
                this.dryMix = (int)value;
                return;
            case 4:
                this.wetMix = (int)value;
                return;
            case 5:
                this.feedback = (int)value;
                break;
            default:
                break;
        }

    }

    /**
     * Clears the selected path's state and recomputes both paths' parameters; the X/Y stage states
     * of the swept path are left as they are.
     */
    private void updateCoefficients() {
        for(int stage = 0; stage < this.stageCount; ++stage) {
            this.stageState[stage] = 0.0F;
        }

        this.sampleCounter = 0L;
        this.lfoAmount = 0.0F;
        this.lastOutput = 0.0F;
        this.lfoRate = (float)(3.141592653589793D / (double)this.config.sampleRate * 6.800000190734863D);
        this.lfoPhase = 5156.62F;
        this.phaseStart = this.lfoPhase + (float)Math.PI;
        // The buffer layout follows parent.getRootId(), or 1 when no parent is attached yet.
        this.stereoMode = this.parent != null ? this.parent.getRootId() : 1;
        int sampleRate = this.config.sampleRate;
        // A zero sample rate would divide by zero, so in that case the sweep values keep what they
        // held.
        if(sampleRate != 0) {
            // Example at 44100 Hz with defaults: minCoef = 2π·50/44100 ≈ 0.007124, range = 2^4.5 ≈
            // 22.63, maxCoef ≈ 0.1612.
            this.minCoef = 6.283185307179586D * this.baseFrequency / (double)sampleRate;
            this.currentCoef = this.minCoef;
            double range = Math.pow(2.0D, this.resonance);
            this.maxCoef = this.minCoef * range;
            // sweepRatio = range^(depth/(sampleRate/2)), so going from minCoef to maxCoef takes
            // (sampleRate/2)/depth steps whatever the range: 22050/2.7 ≈ 8167 steps, about 0.185 s
            // in mono at 44100 Hz.
            this.sweepRatio = Math.pow(range, this.depthOctaves / ((double)sampleRate / 2.0D));
            this.sweepStep = this.sweepRatio;
        }

    }

    /**
     * Recomputing on start makes stereoMode match the current parent and starts the LFO path from
     * cleared state.
     */
    @Override
    public final void onStart() {
        this.updateCoefficients();
    }

    /**
     * Cutoff, dry and wet default to 100; every other control defaults to 50.
     */
    @Override
    public final int getSavedValue(int control) {
        switch(control) {
            case 2:
            case 3:
            case 4:
                return 100;
            default:
                return 50;
        }
    }

}
