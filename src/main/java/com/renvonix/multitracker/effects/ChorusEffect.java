/*
 * Adds a chorus to the audio pulled from the parent track: each render asks the parent to fill the
 * buffer, then mixes every sample with a copy read from a circular delay line at a position swept
 * by a triangle or sine low-frequency oscillator, and writes the input plus a feedback share back
 * into the line. Six faders set delay, sweep rate, sweep width, dry, wet and feedback levels
 * through onValueChanged, while indices 6 and 7 are plain flags for the sine sweep and the
 * feedback sign. reconfigure sizes the delay line from the delay time and sample rate, and must
 * run before updateLfo, which reads the sample rate it stores. The parent's root id picks the mono
 * line or the interleaved stereo pair.
 */
package com.renvonix.multitracker.effects;

import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.playback.AudioConfig;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Fader;
import com.renvonix.multitracker.playback.Track;

public final class ChorusEffect extends Track
  implements Fader.FaderListener
{
  /**
   * Converts the delay fader to milliseconds as 1 + 0.4 * value, so 50 gives 21 ms.
   */
  private static float SPEED_FACTOR = 0.4F;
  /**
   * Converts the rate fader to sweep cycles per second; 50 gives 3.0.
   */
  private static float RATE_FACTOR = 0.06F;
  /**
   * Converts the width fader to a half-width in milliseconds as value * 0.1 / 2; 50 gives 2.5 ms.
   */
  private static float WIDTH_FACTOR = 0.1F;

  /**
   * Delay line used when stereoMode is 1; leftBuffer and rightBuffer serve every other mode and
   * share one read position and one write position.
   */
  private int[] monoBuffer = null;
  private int[] leftBuffer = null;
  private int[] rightBuffer = null;

  private int stereoMode = 0;
  private int bufferSize;
  int delaySamples;
  private int sampleRate;
  private double lfoRate;
  /**
   * Set by reconfigure; the unselected path of render only processes once it is true.
   */
  private boolean dirty = false;
  private double depth = 1.0D;
  private double phaseDelta;
  private int writePos;
  private int readPos;
  private double lfoOffset = 0.0D;
  private int lfoIndex = 0;
  private int dryGain;
  private int wetGain;
  private int feedback;
  int counter = 0;
  private int delayMs;
  public int bufferLen;
  /**
   * Sine phase advance per sample, in radians.
   */
  private double phaseStep;
  /**
   * Sweep half-width in samples; the read point moves up to twice this far behind the base delay.
   */
  private double depthSamples;
  private boolean lfoSine;
  private boolean invert;

  public ChorusEffect(AudioConfig config, AudioEngine engine, int level)
  {
    this.engine = engine;
    this.level = level;
    this.config = config;

    this.bufferLen = 128;

    // The array must exist before onReset, which loops over it; each fader gets this object as its
    // listener.
    this.faders = new Fader[6];
    for(int i = 0; i < this.faders.length; i++){
        this.faders[i] = new Fader(this);
    }    
    onReset();
    this.faderCount = 6;
    this.dirty = false;
    // Toggles 6 and 7 are not faders, so onReset leaves them alone and they are cleared here.
    this.lfoSine = false;
    this.invert = false;
    this.deviceLabel = "CHORUS";
    this.slot = 0;
    enable();
    reconfigure();    
  }

  /**
   * Restores faders 0 to 5 to their saved values and then rebuilds the delay line, which also
   * empties it.
   */
  @Override
  public final void onReset()
  {
    enable();
    for (int i = 0; i < this.faders.length; i++) {
      setValue(i, getSavedValue(i));
    }
    reconfigure();
  }

  /**
   * Both paths pass the parent's output through untouched unless their conditions hold; a parent
   * count of -1 is returned as is before any processing, and otherwise count shorts are processed
   * in place.
   */
  @Override
  public final int render(short[] samples, int length)
  {
    if (this.selected)
    {
      if (isActive())
        return this.parent.render(samples, length);
      if (!this.primary)
        return this.parent.render(samples, length);
      int count = this.parent.render(samples, length);
      if (count == -1)
        return -1;
      if (this.stereoMode == 1)
        return processMono(samples, samples, count);
      return processStereo(samples, samples, count);
    }

    // Outside selection, processing also needs the delay line built (dirty) and the track neither
    // active nor checked.
    if (!isActive() && this.dirty && !this.checked)
    {
      if (isArmedRoot())
        return this.parent.render(samples, length);
      int count = this.parent.render(samples, length);
      if (count == -1)
        return -1;
      if (this.stereoMode == 1)
        return processMono(samples, samples, count);
      return processStereo(samples, samples, count);
    }
    return this.parent.render(samples, length);
  }

  /**
   * Reads and writes advance in lockstep, one position per sample, so the gap reconfigure sets
   * between readPos and writePos stays fixed; in and out may be the same array because each sample
   * is read before its slot is overwritten.
   */
  private int processMono(short[] in, short[] out, int count) {
    for (int i = 0; i < count; i++) {
      short sample = in[i];
      // offset runs from -2*depthSamples to 0, so reads always look back from readPos.
      double offset = this.lfoOffset - this.depthSamples;
      int nearOffset = (int)offset;
      // Truncation toward zero picks slot nearOffset, and (int)(offset-1) picks the one behind it;
      // offset = -3.4 mixes 0.4 of offset -4 with 0.6 of offset -3.
      double farWeight = Math.abs(nearOffset - offset);
      // A floored modulo wraps a negative index into the line whatever the look-back length.
      int nearPos = this.readPos + nearOffset;
      int farPos = this.readPos++ + (int)(offset - 1.0D);
      // wrap the two read positions around the circular delay line
      int nearSlot = ((nearPos % this.bufferSize) + this.bufferSize) % this.bufferSize;
      int farSlot = ((farPos % this.bufferSize) + this.bufferSize) % this.bufferSize;
      this.counter++;
      int near = this.monoBuffer[nearSlot];
      int delayed = (int)(this.monoBuffer[farSlot] * farWeight + near * (1.0D - farWeight));
      // Dry and wet gains are percentages; at the defaults of 100 each, a sample of 20000 with a
      // delayed value of 20000 sums to 40000 and is clamped to 32767.
      int mixed = this.dryGain * sample / 100 + this.wetGain * delayed / 100;
      if (mixed > Short.MAX_VALUE)
        mixed = Short.MAX_VALUE;
      else if (mixed < -Short.MAX_VALUE)
        mixed = -Short.MAX_VALUE;
      out[i] = (short)mixed;
      // Feedback is a percentage too; its share is flipped in sign when invert is set, and is
      // stored unclamped in the int line.
      int fedBack = delayed * this.feedback;
      int sign = 1;
      if (this.invert)
        sign = -1;
      this.monoBuffer[this.writePos++] = sample + fedBack * sign / 100;
      // Both positions wrap only after they are used, so each is inside 0 to bufferSize - 1 for
      // the next sample.
      this.readPos %= this.bufferSize;
      this.writePos %= this.bufferSize;
      if (this.lfoSine)
      {
        // lfoIndex wraps once the phase completes a full cycle.
        if (this.phaseStep * this.lfoIndex >= 6.283185307179586D)
          this.lfoIndex = 0;
        this.lfoOffset = this.depthSamples * Math.sin(this.phaseStep * this.lfoIndex++);
      }
      else
      {
        // triangle LFO bouncing between -depthSamples and +depthSamples
        this.lfoOffset += this.phaseDelta;
        // Reversing on reaching either edge keeps lfoOffset within about one step of plus or minus
        // depthSamples.
        if (this.lfoOffset >= this.depthSamples || this.lfoOffset <= -this.depthSamples)
          this.phaseDelta *= -1.0D;
      }
    }
    return count;
  }

  /**
   * Same algorithm as processMono over frames of two shorts, with one shared sweep position per
   * frame so both channels are delayed alike.
   */
  private int processStereo(short[] in, short[] out, int count)
  {
    // Interleaved L,R pairs: count counts shorts, and an odd last short is left as it was.
    for (int i = 0; i < count / 2; i++)
    {
      int leftIndex = i * 2;
      short left = in[leftIndex];
      int rightIndex = leftIndex + 1;
      short right = in[rightIndex];
      double offset = this.lfoOffset - this.depthSamples;
      int nearOffset = (int)offset;
      double farWeight = Math.abs(nearOffset - offset);
      int nearPos = this.readPos + nearOffset;
      int farPos = this.readPos++ + (int)(offset - 1.0D);
      int nearSlot = ((nearPos % this.bufferSize) + this.bufferSize) % this.bufferSize;
      int farSlot = ((farPos % this.bufferSize) + this.bufferSize) % this.bufferSize;
      double nearWeight = 1.0D - farWeight;
      int delayedLeft = (int)(this.leftBuffer[farSlot] * farWeight + this.leftBuffer[nearSlot] * nearWeight);
      int delayedRight = (int)(this.rightBuffer[farSlot] * farWeight + this.rightBuffer[nearSlot] * nearWeight);
      int mixedLeft = this.dryGain * left / 100 + this.wetGain * delayedLeft / 100;
      int mixedRight = this.dryGain * right / 100 + this.wetGain * delayedRight / 100;
      if (mixedLeft > Short.MAX_VALUE)
        mixedLeft = Short.MAX_VALUE;
      else if (mixedLeft < -Short.MAX_VALUE)
        mixedLeft = -Short.MAX_VALUE;
      if (mixedRight > Short.MAX_VALUE)
        mixedRight = Short.MAX_VALUE;
      else if (mixedRight < -Short.MAX_VALUE)
        mixedRight = -Short.MAX_VALUE;
      out[leftIndex] = ((short)mixedLeft);
      out[rightIndex] = ((short)mixedRight);
      int sign = this.invert ? -1 : 1;
      this.leftBuffer[this.writePos] = left + delayedLeft * this.feedback * sign / 100;
      // Only the right write advances writePos, so both channels of a frame land in the same slot.
      this.rightBuffer[this.writePos++] = right + delayedRight * this.feedback * sign / 100;
      this.readPos %= this.bufferSize;
      this.writePos %= this.bufferSize;
      if (this.lfoSine)
      {
        if (this.phaseStep * this.lfoIndex >= 6.283185307179586D)
          this.lfoIndex = 0;
        this.lfoOffset = this.depthSamples * Math.sin(this.phaseStep * this.lfoIndex++);
      }
      else
      {
        this.lfoOffset += this.phaseDelta;
        if (this.lfoOffset >= this.depthSamples || this.lfoOffset <= -this.depthSamples)
          this.phaseDelta *= -1.0D;
      }
    }
    return count;
  }

  /**
   * Reallocating the line zeroes it, so every call restarts the delay silent.
   */
  public final void reconfigure()
  {
    this.counter = 0;
    this.sampleRate = this.config.sampleRate;

    // A root id of 1 selects the mono line; with no parent the effect falls back to mono.
    if (this.parent != null)
      this.stereoMode = this.parent.getRootId();
    else {
	this.stereoMode = 1;
    }
    // Integer division truncates: 21 ms at 44100 Hz gives 926100 / 1000 = 926 samples.
    int delaySamples = this.delayMs * this.sampleRate / 1000;
    this.delaySamples = delaySamples;
    if (this.stereoMode != 1)
    {
      // The line holds delaySamples plus 256 slots; starting readPos 256 ahead of writePos means
      // slot readPos is always the one written delaySamples samples ago, e.g. 926 back in a
      // 1182-slot line, and the sweep reaches further back from there.
      this.bufferSize = delaySamples + 256;
      this.leftBuffer = new int[this.bufferSize];
      this.rightBuffer = new int[this.bufferSize];
      this.readPos = (this.writePos = 0);
      this.readPos = 256;
    } else {
	// Only the last assignment to bufferSize and to readPos takes effect, so the mono line gets
	// the same size and spacing as the stereo pair.
	this.bufferSize = delaySamples * 2;
	this.bufferSize = this.bufferLen + delaySamples;
	this.bufferSize = (delaySamples + 256);
	this.monoBuffer = new int[this.bufferSize];
	this.writePos = 0;
	this.readPos = this.bufferLen;
	this.readPos = 256;
    }
    this.dirty = true;
  }

  /**
   * Indices 6 and 7 store flags derived through ViewUtils.isMono; any other index must name one of
   * the six faders or the array access throws.
   */
  @Override
  public final void setValue(int index, int value)
  {
    if (index == 6)
    {
      this.lfoSine = ViewUtils.isMono(value);
      // Changing the sweep shape restarts the sweep from its centre via updateLfo.
      updateLfo();
    } else if (index == 7)
    {
      this.invert = ViewUtils.isMono(value);
    } else
    {
      this.faders[index].setValue(value);
    }
  }

  /**
   * Flags are reported as 1 or 0; any index of 7 or more reports the invert flag.
   */
  @Override
  public final int getValue(int index)
  {
    if (index < this.faders.length)
      return this.faders[index].value;
    if (index == 6)
    {
      if (this.lfoSine)
      {
        return 1;
      }
      return 0;
    }
    if (this.invert)
      return 1;
    return 0;
  }

  /**
   * The fader is found by identity; one not in the array leaves index 0 and is treated as the
   * delay fader.
   */
  @Override
  public final void onValueChanged(Fader fader)
  {
    int index = 0;
    for (int i = 0; i < this.faders.length; i++)
    {
      if (this.faders[i] == fader)
      {
        index = i;
        break;
      }
    }
    float value = fader.value;
    switch (index)
    {
    default:
      return;
    case 0:
      // A new delay rebuilds and empties the line through reconfigure.
      this.delayMs = (int)(1.0F + SPEED_FACTOR * value);
      this.dirty = false;
      reconfigure();
      return;
    case 1:
      this.lfoRate = (value * RATE_FACTOR);
      updateLfo();
      return;
    case 2:
      // Default 50 gives 50 * 0.1 / 2 = 2.5 ms of half-width.
      this.depth = (value * WIDTH_FACTOR / 2.0D);
      updateLfo();
      return;
    case 3:
      this.dryGain = fader.value;
      return;
    case 4:
      this.wetGain = fader.value;
      return;
    case 5:
      this.feedback = fader.value;
      return;
    }
  }

  /**
   * Recomputes both sweep shapes and recentres them: depth 2.5 ms at 44100 Hz gives depthSamples
   * 110.25; rate 3 gives quarterPeriod 44100 / 3 / 4 = 3675 samples and phaseDelta 0.03, so the
   * triangle climbs from 0 to the edge in a quarter of a 14700-sample cycle.
   */
  private void updateLfo() {
    this.depthSamples = (this.depth * this.sampleRate / 1000.0D);
    this.lfoOffset = 0.0D;
    // A rate of 0 makes quarterPeriod infinite and phaseDelta 0, so the triangle LFO stands still
    // instead of throwing.
    double quarterPeriod = 1.0D / this.lfoRate * this.sampleRate / 4.0D;
    this.phaseDelta = (this.depthSamples / quarterPeriod);
    this.lfoIndex = 0;
    // Rate 3 at 44100 Hz advances the sine by about 0.000427 radians per sample.
    this.phaseStep = (this.lfoRate * 6.283185307179586D / this.sampleRate);
  }

  @Override
  public final void refresh()
  {
    super.refresh();
    // reconfigure must come first, since updateLfo uses the sample rate it copies from config.
    reconfigure();
    updateLfo();
  }

  @Override
  public final void onStart()
  {
    reconfigure();
    updateLfo();
  }

  /**
   * Defaults are dry and wet at 100 percent, no feedback, and 50 on the rest, which means a 21 ms
   * delay, a 3-cycle-per-second sweep and a 2.5 ms half-width.
   */
  @Override
  public final int getSavedValue(int index)
  {
    if (index == 3)
      return 100;
    if (index == 5)
      return 0;
    if (index == 4)
      return 100;
    return 50;
  }
}
