package com.renvonix.multitracker.effects;

import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.playback.AudioConfig;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Fader;
import com.renvonix.multitracker.playback.Track;

/**
 * Modulated delay line: the output mixes the dry sample with a linearly interpolated delayed one,
 * and the delayed signal feeds back into the line.
 */
public final class ChorusEffect extends Track
  implements Fader.FaderListener
{
  private static float SPEED_FACTOR = 0.4F;
  private static float RATE_FACTOR = 0.06F;
  private static float WIDTH_FACTOR = 0.1F;

  private int[] monoBuffer = null;
  private int[] leftBuffer = null;
  private int[] rightBuffer = null;

  private int stereoMode = 0;
  private int bufferSize;
  int delaySamples;
  private int sampleRate;
  private double lfoRate;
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
  private double phaseStep;
  private double depthSamples;
  private boolean lfoSine;
  private boolean invert;

  public ChorusEffect(AudioConfig paramLiveAudioPrefs, AudioEngine paramAudioEngine, int paramInt)
  {
    // The config must be assigned before onReset, because reconfigure reads config.sampleRate. The
    // faders must exist before onReset indexes them.
    this.engine = paramAudioEngine;
    this.level = paramInt;
    this.config = paramLiveAudioPrefs;

    this.bufferLen = 128;

    this.faders = new Fader[6];
    for(int i = 0; i < this.faders.length; i++){
        this.faders[i] = new Fader(this);
    }    
    onReset();
    this.faderCount = 6;
    this.dirty = false;
    this.lfoSine = false;
    this.invert = false;
    this.deviceLabel = "CHORUS";
    this.slot = 0;
    enable();
    reconfigure();    
  }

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
   * A parent result of -1 is passed straight back. Otherwise the effect runs in place on the
   * rendered samples.
   */
  @Override
  public final int render(short[] paramArrayOfShort, int paramInt)
  {
    if (this.selected)
    {
      if (isActive())
        return this.parent.render(paramArrayOfShort, paramInt);
      if (!this.primary)
        return this.parent.render(paramArrayOfShort, paramInt);
      int j4 = this.parent.render(paramArrayOfShort, paramInt);
      if (j4 == -1)
        return -1;
      if (this.stereoMode == 1)
        return processMono(paramArrayOfShort, paramArrayOfShort, j4);
      return processStereo(paramArrayOfShort, paramArrayOfShort, j4);
    }

    // On this path dirty gates processing, so nothing is applied until reconfigure has sized the
    // buffers.
    if (!isActive() && this.dirty && !this.checked)
    {
      if (isArmedRoot())
        return this.parent.render(paramArrayOfShort, paramInt);
      int j = this.parent.render(paramArrayOfShort, paramInt);
      if (j == -1)
        return -1;
      if (this.stereoMode == 1)
        return processMono(paramArrayOfShort, paramArrayOfShort, j);
      return processStereo(paramArrayOfShort, paramArrayOfShort, j);
    }
    return this.parent.render(paramArrayOfShort, paramInt);
  }

  private int processMono(short[] paramArrayOfShort1, short[] paramArrayOfShort2, int paramInt) {
    for (int i = 0; i < paramInt; i++) {
      short s = paramArrayOfShort1[i];
      // d3 runs from -2*depthSamples to 0, so reads always look back from readPos.
      double d3 = this.lfoOffset - this.depthSamples;
      int i2 = (int)d3;
      // Truncation toward zero picks slot i2, and (int)(d3-1) picks the one behind it; d3 = -3.4
      // mixes 0.4 of offset -4 with 0.6 of offset -3.
      double d4 = Math.abs(i2 - d3);
      // A floored modulo wraps a negative index into the line whatever the look-back length.
      int i5 = this.readPos + i2;
      int i8 = this.readPos++ + (int)(d3 - 1.0D);
      // wrap the two read positions around the circular delay line
      int i9 = ((i5 % this.bufferSize) + this.bufferSize) % this.bufferSize;
      int i10 = ((i8 % this.bufferSize) + this.bufferSize) % this.bufferSize;
      this.counter++;
      int k14 = this.monoBuffer[i9];
      int k13 = (int)(this.monoBuffer[i10] * d4 + k14 * (1.0D - d4));
      // Gains are percentages. The sum is clamped to ±32767, so -32768 never appears.
      int k17 = this.dryGain * s / 100 + this.wetGain * k13 / 100;
      if (k17 > 32767)
        k17 = 32767;
      else if (k17 < -32767)
        k17 = -32767;
      paramArrayOfShort2[i] = (short)k17;
      int n = k13 * this.feedback;
      int sign = 1;
      if (this.invert)
        sign = -1;
      // The line holds ints, so input plus feedback is stored unclamped. Invert flips the sign of
      // the fed-back part only.
      this.monoBuffer[this.writePos++] = s + n * sign / 100;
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
        if (this.lfoOffset >= this.depthSamples || this.lfoOffset <= -this.depthSamples)
          this.phaseDelta *= -1.0D;
      }
    }
    return paramInt;
  }

  private int processStereo(short[] paramArrayOfShort1, short[] paramArrayOfShort2, int paramInt)
  {
    // Interleaved L,R pairs: paramInt counts shorts, and an odd last short is left as it was.
    for (int i = 0; i < paramInt / 2; i++)
    {
      int n = i * 2;
      short i1 = paramArrayOfShort1[n];
      int i2 = n + 1;
      short j = paramArrayOfShort1[i2];
      double d3 = this.lfoOffset - this.depthSamples;
      int i3 = (int)d3;
      double d4 = Math.abs(i3 - d3);
      int i5 = this.readPos + i3;
      int i8 = this.readPos++ + (int)(d3 - 1.0D);
      int i9 = ((i5 % this.bufferSize) + this.bufferSize) % this.bufferSize;
      int i17 = ((i8 % this.bufferSize) + this.bufferSize) % this.bufferSize;
      double d6 = 1.0D - d4;
      int k = (int)(this.leftBuffer[i17] * d4 + this.leftBuffer[i9] * d6);
      int i13 = (int)(this.rightBuffer[i17] * d4 + this.rightBuffer[i9] * d6);
      int i7 = this.dryGain * i1 / 100 + this.wetGain * k / 100;
      int i6 = this.dryGain * j / 100 + this.wetGain * i13 / 100;
      if (i7 > 32767)
        i7 = 32767;
      else if (i7 < -32767)
        i7 = -32767;
      if (i6 > 32767)
        i6 = 32767;
      else if (i6 < -32767)
        i6 = -32767;
      paramArrayOfShort2[n] = ((short)i7);
      paramArrayOfShort2[i2] = ((short)i6);
      int sign = this.invert ? -1 : 1;
      this.leftBuffer[this.writePos] = i1 + k * this.feedback * sign / 100;
      this.rightBuffer[this.writePos++] = j + i13 * this.feedback * sign / 100;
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
    return paramInt;
  }

  /**
   * Reallocating the line discards delayed audio. readPos starts 256 ahead of writePos in a line
   * of delaySamples + 256, so the slot read was written delaySamples earlier, before the LFO
   * offset; 21 ms at 44100 Hz gives 926 samples and 1182 slots.
   */
  public final void reconfigure()
  {
    this.counter = 0;
    this.sampleRate = this.config.sampleRate;

    // stereoMode 1 selects the mono path, which is also used when there is no parent.
    if (this.parent != null)
      this.stereoMode = this.parent.getRootId();
    else {
	this.stereoMode = 1;
    }
    int i = this.delayMs * this.sampleRate / 1000;
    this.delaySamples = i;
    int j;
    if (this.stereoMode != 1)
    {
      j = i + 256;
      this.bufferSize = j;
      this.leftBuffer = new int[this.bufferSize];
      this.rightBuffer = new int[this.bufferSize];
      this.readPos = (this.writePos = 0);
      this.readPos = 256;
    } else {
	this.bufferSize = i * 2;
	j = this.bufferLen + i;
	this.bufferSize = j;
	this.bufferSize = (i + 256);
	this.monoBuffer = new int[this.bufferSize];
	this.writePos = 0;
	this.readPos = this.bufferLen;
	this.readPos = 256;
    }
    this.dirty = true;
  }

  /**
   * Indices 6 and 7 are switches kept outside the faders. onReset replays only 0-5, so these two
   * keep their values.
   */
  @Override
  public final void setValue(int paramInt1, int paramInt2)
  {
    if (paramInt1 == 6)
    {
      this.lfoSine = ViewUtils.isMono(paramInt2);
      updateLfo();
    } else if (paramInt1 == 7)
    {
      this.invert = ViewUtils.isMono(paramInt2);
    } else
    {
      this.faders[paramInt1].setValue(paramInt2);
    }
  }

  /**
   * Any index past the faders other than 6 reports the invert switch.
   */
  @Override
  public final int getValue(int paramInt)
  {
    if (paramInt < this.faders.length)
      return this.faders[paramInt].value;
    if (paramInt == 6)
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
   * A fader not found in the array is handled as index 0.
   */
  @Override
  public final void onValueChanged(Fader paramFader)
  {
    int j = 0;
    for (int i = 0; i < this.faders.length; i++)
    {
      if (this.faders[i] == paramFader)
      {
        j = i;
        break;
      }
    }
    float f1 = paramFader.value;
    switch (j)
    {
    default:
      return;
    case 0:
      // Fader 50 gives 1 + 0.4 * 50 = 21 ms.
      this.delayMs = (int)(1.0F + SPEED_FACTOR * f1);
      // reconfigure sets dirty back to true once the buffers match the new delay.
      this.dirty = false;
      reconfigure();
      return;
    case 1:
      this.lfoRate = (f1 * RATE_FACTOR);
      updateLfo();
      return;
    case 2:
      // Depth is in ms; fader 50 gives 2.5 ms.
      this.depth = (f1 * WIDTH_FACTOR / 2.0D);
      updateLfo();
      return;
    case 3:
      this.dryGain = paramFader.value;
      return;
    case 4:
      this.wetGain = paramFader.value;
      return;
    case 5:
      this.feedback = paramFader.value;
      return;
    }
  }

  /**
   * Fader 50 with 44100 Hz gives depth 2.5 ms and rate 3 Hz. That is 110.25 depth samples, a
   * 3675-sample quarter period and a phaseDelta of 0.03, so the triangle covers one full cycle per
   * 1/rate seconds.
   */
  private void updateLfo() {
    this.depthSamples = (this.depth * this.sampleRate / 1000.0D);
    this.lfoOffset = 0.0D;
    // A rate of 0 makes d1 infinite and phaseDelta 0, so the triangle LFO stands still instead of
    // throwing.
    double d1 = 1.0D / this.lfoRate * this.sampleRate / 4.0D;
    this.phaseDelta = (this.depthSamples / d1);
    this.lfoIndex = 0;
    // Gives one sine cycle every sampleRate / lfoRate samples.
    this.phaseStep = (this.lfoRate * 6.283185307179586D / this.sampleRate);
  }

  @Override
  public final void refresh()
  {
    super.refresh();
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
   * Defaults are dry 100, wet 100, feedback 0, and 50 for the rest.
   */
  @Override
  public final int getSavedValue(int paramInt)
  {
    if (paramInt == 3)
      return 100;
    if (paramInt == 5)
      return 0;
    if (paramInt == 4)
      return 100;
    return 50;
  }
}
