/*
 * Applies a gain stage to the samples the parent renders, switching between a pass state and a
 * holding state by how long samples stay over a threshold. In the pass state passGain drifts back
 * toward 1; after attackSamples over-threshold samples the holding state starts, carrying that
 * gain over and ramping currentGain toward the ratio gain; after releaseSamples under-threshold
 * samples it hands its gain back to the pass state. Every output is then multiplied by a makeup
 * gain and clamped to the 16-bit range. Faders 0 and 2 to 5 set threshold, ratio gain, attack,
 * release and makeup through onValueChanged; fader 1 changes nothing.
 */
package com.renvonix.multitracker.effects;

import com.renvonix.multitracker.playback.AudioConfig;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Fader;
import com.renvonix.multitracker.playback.Track;

public final class CompressorEffect extends Track
  implements Fader.FaderListener
{
  boolean active2 = true;

  private short[] buffer = null;

  private int sampleRate = 0;
  private int ratioFactor = 1;

  /**
   * Threshold in sample units; a fader value v gives v / 100 * 32767.
   */
  private double threshold = Short.MAX_VALUE;

  private double outputGain = 1.0D;
  /**
   * Target gain for the holding state rather than a ratio of levels; at 1 the effect leaves levels
   * unchanged.
   */
  private double ratio = 1.0D;
  private double attackMs = 0.0D;
  private double releaseMs = 0.0D;
  private double attackCounter = 0.0D;
  private double releaseCounter = 0.0D;
  private double makeupGain = 1.0D;
  private boolean hardKnee = false;
  private int attackSamples = 0;
  private int releaseSamples = 0;
  /**
   * Ramp length of 0.1 s, 4410 samples at 44100 Hz.
   */
  private int smoothSamples = 0;
  private boolean holding = false;
  private double currentGain = 1.0D;
  private double passGain = 1.0D;
  /**
   * Per-sample ramp step, sized so a full move between 1 and ratio takes smoothSamples samples.
   */
  private double gainStep = 0.001D;

  private boolean initialized;

  private double lowPoint;
  private double ratioMax;
  private double kneeWidth;
  private double thresholdDb;
  private double ratioScale;
  private double outputScale;
  private double slope;

  public CompressorEffect(AudioConfig config, AudioEngine engine, int level)
  {
    this.engine = engine;
    this.level = level;
    this.config = config;

    this.deviceLabel = "COMPRESSOR";
    this.slot = 3;

    this.faderCount = 6;
    this.faders = new Fader[this.faderCount];
    for (int i = 0; i < this.faders.length; i++)
    {
      this.faders[i] = new Fader(this);
    }

    onReset();

    this.initialized = false;

    this.lowPoint = -0.24D;
    this.slope = 0.46D;

    // Milliseconds of attack per attack-fader step.
    this.ratioMax = 2.0D;
    // Milliseconds of release per release-fader step.
    this.kneeWidth = 29.8D;
    this.thresholdDb = 0.24D;
    // Decibels per ratio-fader step.
    this.ratioScale = 0.23D;
    // Decibels of makeup per output-fader step.
    this.outputScale = 0.12D;
    this.ratioFactor = 1;
    // The sample rate is only set after onReset, so the attack, release and ramp lengths that
    // depend on it are recomputed below from the stored values.
    this.sampleRate = this.config.sampleRate;

    this.attackSamples = ((int)(this.ratioFactor * this.attackMs * this.sampleRate / 1000.0D));
    this.attackCounter = this.attackSamples;

    this.releaseSamples = ((int)(this.ratioFactor * this.releaseMs * this.sampleRate / 1000.0D));
    this.releaseCounter = this.releaseSamples;

    this.smoothSamples = ((int)(this.sampleRate * 0.1D));
    this.gainStep = (Math.abs(this.ratio - 1.0D) / this.smoothSamples);
    this.passGain = 1.0D;
    this.initialized = true;
  }

  @Override
  public final void onReset()
  {
    for (int i = 0; i < this.faders.length; i++) {
      setValue(i, getSavedValue(i));
    }
  }

  @Override
  public final int render(short[] samples, int length)
  {
    // Both loops run the same state machine; this one treats a sample exactly at threshold as over
    // and applies outputGain only below it, while the other loop needs a sample strictly above
    // threshold.
    if (this.selected) {
      if (isActive())
        return this.parent.render(samples, length);
      if (!this.primary)
        return this.parent.render(samples, length);
      int count = this.parent.render(samples, length);
      for (int i = 0; i < count; i++)
      {
        // ramp the gains towards their targets
        if (Math.abs(this.ratio - this.currentGain) > 0.025D)
        {
          if ((this.ratio > 1.0D) && (this.currentGain < this.ratio))
            this.currentGain += this.gainStep;
          else if ((this.ratio < 1.0D) && (this.currentGain > this.ratio))
            this.currentGain -= this.gainStep;
        }
        if (Math.abs(this.passGain - 1.0D) > 0.025D)
        {
          if ((this.ratio > 1.0D) && (this.passGain > 1.0D))
            this.passGain -= this.gainStep;
          else
            this.passGain += this.gainStep;
        }
        double sample = samples[i];
        double processed;
        if (Math.abs(sample) >= this.threshold)
        {
          // While holding over threshold, the release count moves up and wraps to 0 after
          // releaseSamples.
          this.releaseCounter += 1.0D;
          this.releaseCounter %= (this.releaseSamples + 1);
          if (this.holding)
          {
            if (!this.hardKnee)
              processed = sample * this.currentGain;
            else if (sample < 0.0D)
              processed = -this.threshold;
            else
              processed = this.threshold;
          }
          else
          {
            processed = sample * this.passGain;
            this.attackCounter -= 1.0D;
            // When the attack count runs out, currentGain starts from passGain so the gain
            // continues from where it was, then ramps toward ratio.
            if (this.attackCounter <= 0.0D)
            {
              this.holding = true;
              this.releaseCounter = this.releaseSamples;
              this.currentGain = this.passGain;
            }
          }
        }
        else
        {
          if (this.holding)
          {
            if (!this.hardKnee)
              sample *= this.currentGain;
            this.releaseCounter -= 1.0D;
            // Leaving the hold hands currentGain to passGain, which then ramps back toward 1, and
            // re-arms the attack count.
            if (this.releaseCounter <= 0.0D)
            {
              this.holding = false;
              this.attackCounter = this.attackSamples;
              this.passGain = this.currentGain;
            }
          }
          else
          {
            sample *= this.passGain;
            // Under-threshold samples in the pass state count the attack back up, wrapping to 0
            // after attackSamples.
            this.attackCounter += 1.0D;
            this.attackCounter %= (this.attackSamples + 1);
          }
          processed = sample * this.outputGain;
        }
        double output = processed * this.makeupGain;
        // Clamps to the full short range, -32768 to 32767.
        if (output > Short.MAX_VALUE)
          output = Short.MAX_VALUE;
        else if (output < Short.MIN_VALUE)
          output = Short.MIN_VALUE;
        samples[i] = (short)output;
      }
      return count;
    }
    if (!isActive() && !this.checked) {
      if (isArmedRoot())
        return this.parent.render(samples, length);
      int count = this.parent.render(samples, length);
      for (int i = 0; i < count; i++)
      {
        if (Math.abs(this.ratio - this.currentGain) > 0.025D)
        {
          if ((this.ratio > 1.0D) && (this.currentGain < this.ratio))
            this.currentGain += this.gainStep;
          else if ((this.ratio < 1.0D) && (this.currentGain > this.ratio))
            this.currentGain -= this.gainStep;
        }
        if (Math.abs(this.passGain - 1.0D) > 0.025D)
        {
          if ((this.ratio > 1.0D) && (this.passGain > 1.0D))
            this.passGain -= this.gainStep;
          else
            this.passGain += this.gainStep;
        }
        double sample = samples[i];
        // Strictly above threshold here, so at the default threshold of 32767 only -32768 counts
        // as over.
        if (Math.abs(sample) > this.threshold)
        {
          this.releaseCounter += 1.0D;
          this.releaseCounter %= (this.releaseSamples + 1);
          if (this.holding)
          {
            if (!this.hardKnee)
              sample *= this.currentGain;
            else if (sample < 0.0D)
              sample = -this.threshold;
            else
              sample = this.threshold;
          }
          else
          {
            sample *= this.passGain;
            this.attackCounter -= 1.0D;
            if (this.attackCounter <= 0.0D)
            {
              this.holding = true;
              this.releaseCounter = this.releaseSamples;
              this.currentGain = this.passGain;
            }
          }
        }
        else if (this.holding)
        {
          if (!this.hardKnee)
            sample *= this.currentGain;
          this.releaseCounter -= 1.0D;
          if (this.releaseCounter <= 0.0D)
          {
            this.holding = false;
            this.attackCounter = this.attackSamples;
            this.passGain = this.currentGain;
          }
        }
        else
        {
          sample *= this.passGain;
          this.attackCounter += 1.0D;
          this.attackCounter %= (this.attackSamples + 1);
        }
        double output = sample * this.makeupGain;
        if (output > Short.MAX_VALUE)
          output = Short.MAX_VALUE;
        else if (output < Short.MIN_VALUE)
          output = Short.MIN_VALUE;
        samples[i] = (short)output;
      }
      return count;
    }
    return this.parent.render(samples, length);
  }

  /**
   * The index must be 0 to 5, else the array access throws.
   */
  @Override
  public final void setValue(int index, int value)
  {
    this.faders[index].setValue(value);
  }

  @Override
  public final int getValue(int index)
  {
    return this.faders[index].value;
  }

  @Override
  public final void onValueChanged(Fader fader)
  {
    // A fader not found by identity leaves index 0 and is handled as the threshold.
    int index = 0;
    for (int i = 0; i < this.faders.length; i++)
    {
      if (this.faders[i] == fader)
      {
        index = i;
        break;
      }
    }
    int value = fader.value;
    switch (index)
    {
    case 0:
      {
        // Fader 50 gives a threshold of 16383.5; fader 0 gives 0, so in the selected path every
        // sample counts as over.
        double d = 100.0D - value;
        this.threshold = ((100.0D - d) / 100.0D * Short.MAX_VALUE);
        if (d == 100.0D) {
          this.threshold = 0.0D;
        }
        return;
      }
    case 1:
      return;
    case 2:
      // The fader is reversed so that 0 means no change: fader 50 gives (50 * 0.23 - 23) / 20 =
      // -0.575 and a ratio of about 0.266, and fader 100 gives about 0.071.
      value = 100 - value;
      double exponent = (value * this.ratioScale + -23.0D) / 20.0D;
      this.ratio = Math.pow(10.0D, exponent);
      this.gainStep = (Math.abs(this.ratio - 1.0D) / this.smoothSamples);
      // Resets passGain so the pass state starts at unity with the new step.
      this.passGain = 1.0D;
      return;
    case 3:
      // Fader 50 gives 100 ms, 4410 samples at 44100 Hz.
      this.attackMs = (this.ratioMax * value);
      this.attackSamples = ((int)(this.ratioFactor * this.attackMs * this.sampleRate / 1000.0D));
      this.attackCounter = this.attackSamples;
      return;
    case 4:
      // Fader 50 gives 1490 ms, 65709 samples at 44100 Hz.
      this.releaseMs = (this.kneeWidth * value);
      this.releaseSamples = ((int)(this.ratioFactor * this.releaseMs * this.sampleRate / 1000.0D));
      this.releaseCounter = this.releaseSamples;
      return;
    case 5:
      // Decibels to a factor: fader 0 gives 1, fader 50 gives 6 dB, about 1.995.
      this.makeupGain = Math.pow(10.0D, value * this.outputScale / 20.0D);
      return;
    default:
      return;
    }
  }

  /**
   * Defaults are threshold at full scale, fader 1 at 100, makeup at 0 for unity, and 50 for ratio,
   * attack and release.
   */
  @Override
  public final int getSavedValue(int index)
  {
    if (index != 5)
    {
      switch (index)
      {
      default:
        return 50;
      case 0:
        return 100;
      case 1:
        return 100;
      }
    }
    return 0;
  }
}
