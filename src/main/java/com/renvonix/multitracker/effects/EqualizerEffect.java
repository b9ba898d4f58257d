/*
 * Nine-band graphic equalizer that works in place on a block of samples without pulling from a
 * parent. Each band pairs an EqualizerBand gain mapper with a TapCoefficients design built from a
 * frequency doubling from 50 Hz to 12800 Hz and a TapFilter; the two highest bands are built only
 * when the sample rate exceeds twice their frequency. render scales the input into a shared double
 * scratch buffer, hands samples and scratch to each built band filter from highest to lowest, then
 * clamps scratch back into the shorts. A fader change sets that band's level and copies its gain
 * into the band's filter.
 */
package com.renvonix.multitracker.effects;

import com.renvonix.multitracker.playback.AudioConfig;
import com.renvonix.multitracker.playback.Fader;
import com.renvonix.multitracker.playback.Track;
import com.renvonix.multitracker.reverb.dsp.TapCoefficients;
import com.renvonix.multitracker.reverb.dsp.TapFilter;

public final class EqualizerEffect extends Track implements Fader.FaderListener {
   /**
    * Bands 1 to 7 span -24 to +12 dB, bands 8 and 9 span -12 to +12 dB.
    */
   EqualizerEffect.EqualizerBand band1Gain;
   EqualizerEffect.EqualizerBand band2Gain;
   EqualizerEffect.EqualizerBand band3Gain;
   EqualizerEffect.EqualizerBand band4Gain;
   EqualizerEffect.EqualizerBand band5Gain;
   EqualizerEffect.EqualizerBand band6Gain;
   EqualizerEffect.EqualizerBand band7Gain;
   EqualizerEffect.EqualizerBand band8Gain;
   EqualizerEffect.EqualizerBand band9Gain;
   private TapCoefficients band1Design;
   private TapCoefficients band2Design;
   private TapCoefficients band3Design;
   private TapCoefficients band4Design;
   private TapCoefficients band5Design;
   private TapCoefficients band6Design;
   private TapCoefficients band7Design;
   private TapCoefficients band8Design;
   private TapCoefficients band9Design;
   /**
    * Filters for bands 8 and 9 stay null when the sample rate is too low; their uses check for
    * that.
    */
   private TapFilter band1Filter = null;
   private TapFilter band2Filter = null;
   private TapFilter band3Filter = null;
   private TapFilter band4Filter = null;
   private TapFilter band5Filter = null;
   private TapFilter band6Filter = null;
   private TapFilter band7Filter = null;
   private TapFilter band8Filter = null;
   private TapFilter band9Filter = null;
   /**
    * Replaced by render whenever the block length changes, so it matches the current block.
    */
   private double[] scratch = new double[1];
   private int sampleRate;
   /**
    * Set true only after the filters are built; until then render leaves samples untouched.
    */
   private boolean ready;
   private double bandScale;

   public EqualizerEffect(AudioConfig config) {
      this.config = config;
      this.faderCount = 9;
      this.ready = false;
      this.sampleRate = this.config.sampleRate;
      // Each band starts at level 50: -6 dB for the -24 dB bands and 0 dB for the -12 dB ones.
      this.band1Gain = new EqualizerEffect.EqualizerBand(-24);
      this.band1Gain.setLevel(50);
      this.band2Gain = new EqualizerEffect.EqualizerBand(-24);
      this.band2Gain.setLevel(50);
      this.band3Gain = new EqualizerEffect.EqualizerBand(-24);
      this.band3Gain.setLevel(50);
      this.band4Gain = new EqualizerEffect.EqualizerBand(-24);
      this.band4Gain.setLevel(50);
      this.band5Gain = new EqualizerEffect.EqualizerBand(-24);
      this.band5Gain.setLevel(50);
      this.band6Gain = new EqualizerEffect.EqualizerBand(-24);
      this.band6Gain.setLevel(50);
      this.band7Gain = new EqualizerEffect.EqualizerBand(-24);
      this.band7Gain.setLevel(50);
      this.band8Gain = new EqualizerEffect.EqualizerBand(-12);
      this.band8Gain.setLevel(50);
      this.band9Gain = new EqualizerEffect.EqualizerBand(-12);
      this.band9Gain.setLevel(50);
      this.band1Design = new TapCoefficients(50, this.sampleRate);
      this.band1Design.computeCoefficients();
      this.band1Filter = new TapFilter(this.band1Design);
      this.band2Design = new TapCoefficients(100, this.sampleRate);
      this.band2Design.computeCoefficients();
      this.band2Filter = new TapFilter(this.band2Design);
      this.band3Design = new TapCoefficients(200, this.sampleRate);
      this.band3Design.computeCoefficients();
      this.band3Filter = new TapFilter(this.band3Design);
      this.band4Design = new TapCoefficients(400, this.sampleRate);
      this.band4Design.computeCoefficients();
      this.band4Filter = new TapFilter(this.band4Design);
      this.band5Design = new TapCoefficients(800, this.sampleRate);
      this.band5Design.computeCoefficients();
      this.band5Filter = new TapFilter(this.band5Design);
      this.band6Design = new TapCoefficients(1600, this.sampleRate);
      this.band6Design.computeCoefficients();
      this.band6Filter = new TapFilter(this.band6Design);
      this.band7Design = new TapCoefficients(3200, this.sampleRate);
      this.band7Design.computeCoefficients();
      this.band7Filter = new TapFilter(this.band7Design);
      // Upper bands only exist when the sample rate can represent them
      int bandCount = 8;
      // Band 8 needs a rate above 2 * 6400 = 12800 and band 9 above 2 * 12800 = 25600, half the
      // sample rate being the highest representable frequency.
      if(this.sampleRate > 12800) {
         ++bandCount;
         this.band8Design = new TapCoefficients(6400, this.sampleRate);
         this.band8Design.computeCoefficients();
         this.band8Filter = new TapFilter(this.band8Design);
      }

      if(this.sampleRate > 25600) {
         ++bandCount;
         this.band9Design = new TapCoefficients(12800, this.sampleRate);
         this.band9Design.computeCoefficients();
         this.band9Filter = new TapFilter(this.band9Design);
      }

      this.bandScale = 1.0D / (double)bandCount;
      this.ready = true;
      // Faders are created after the filters, so the setValue calls below find every built filter
      // in place.
      this.faders = new Fader[9];

      for(int i = 0; i < this.faders.length; ++i) {
         this.faders[i] = new Fader(this);
      }

      // With the -24 dB mapping 87 means 0.36 * 87 - 24 = 7.32 dB and 100 means +12 dB; 25 on band
      // 8 means 0.24 * 25 - 12 = -6 dB.
      this.setValue(0, 87);
      this.setValue(1, 87);
      this.setValue(2, 50);
      this.setValue(3, 75);
      this.setValue(4, 50);
      this.setValue(5, 100);
      this.setValue(6, 75);
      this.setValue(7, 25);
      this.setValue(8, 100);
      this.slot = 6;
      this.deviceLabel = "EQUALIZER";
   }

   @Override
   public final int render(short[] samples, int length) {
      // A -1 length is returned at once; an active effect, or one not yet ready, leaves the block
      // unchanged. Nothing is read from a parent, so callers pass an already filled block.
      if(length == -1) {
         return length;
      } else if(!this.isActive() && this.ready) {
         if(this.scratch.length != length) {
            this.scratch = new double[length];
         }

         int i;
         for(i = 0; i < length; ++i) {
            // Example: with bandScale 0.1 an input of 10000 starts as 1000.0 in scratch.
            this.scratch[i] = (double)samples[i] * this.bandScale;
         }

         // Filters run from the highest band to the lowest, each given the original shorts and the
         // shared scratch buffer; bands 8 and 9 are skipped when not built.
         if(this.band9Filter != null) {
            this.band9Filter.process(samples, this.scratch, length);
         }

         if(this.band8Filter != null) {
            this.band8Filter.process(samples, this.scratch, length);
         }

         this.band7Filter.process(samples, this.scratch, length);
         this.band6Filter.process(samples, this.scratch, length);
         this.band5Filter.process(samples, this.scratch, length);
         this.band4Filter.process(samples, this.scratch, length);
         this.band3Filter.process(samples, this.scratch, length);
         this.band2Filter.process(samples, this.scratch, length);
         this.band1Filter.process(samples, this.scratch, length);

         // Results are clamped to the short range and truncated toward zero by the int cast.
         for(i = 0; i < length; ++i) {
            double sample = this.scratch[i];
            if(sample > 32767.0D) {
               sample = 32767.0D;
            } else if(sample < -32768.0D) {
               sample = -32768.0D;
            }

            samples[i] = (short)((int)sample);
         }

         return length;
      } else {
         return length;
      }
   }

   @Override
   public final void onValueChanged(Fader fader) {
      // index stays 0 if the fader is not found, so an unknown fader drives band 1.
      int index = 0;

      for(int i = 0; i < this.faders.length; ++i) {
         if(this.faders[i] == fader) {
            index = i;
            break;
         }
      }

      // Each case clamps the level through setLevel and stores the resulting linear gain on that
      // band's filter when it exists.
      int level = fader.value;
      switch(index) {
      case 0:
         this.band1Gain.setLevel(level);
         double gain = this.band1Gain.getGain();
         if(this.band1Filter != null) {
            this.band1Filter.gain = gain;
         }
         break;
      case 1:
         this.band2Gain.setLevel(level);
         gain = this.band2Gain.getGain();
         if(this.band2Filter != null) {
            this.band2Filter.gain = gain;
         }
         break;
      case 2:
         this.band3Gain.setLevel(level);
         gain = this.band3Gain.getGain();
         if(this.band3Filter != null) {
            this.band3Filter.gain = gain;
         }
         break;
      case 3:
         this.band4Gain.setLevel(level);
         gain = this.band4Gain.getGain();
         if(this.band4Filter != null) {
            this.band4Filter.gain = gain;
         }
         break;
      case 4:
         this.band5Gain.setLevel(level);
         gain = this.band5Gain.getGain();
         if(this.band5Filter != null) {
            this.band5Filter.gain = gain;
         }
         break;
      case 5:
         this.band6Gain.setLevel(level);
         gain = this.band6Gain.getGain();
         if(this.band6Filter != null) {
            this.band6Filter.gain = gain;
         }
         break;
      case 6:
         this.band7Gain.setLevel(level);
         gain = this.band7Gain.getGain();
         if(this.band7Filter != null) {
            this.band7Filter.gain = gain;
         }
         break;
      case 7:
         this.band8Gain.setLevel(level);
         gain = this.band8Gain.getGain();
         if(this.band8Filter != null) {
            this.band8Filter.gain = gain;
         }
         break;
      case 8:
         this.band9Gain.setLevel(level);
         gain = this.band9Gain.getGain();
         if(this.band9Filter != null) {
            this.band9Filter.gain = gain;
         }
         break;
      default:
         break;
      }

   }

   @Override
   public final int getValue(int index) {
      // No range check: index must be 0 to 8.
      return this.faders[index].value;
   }

   @Override
   public final void setValue(int index, int value) {
      this.faders[index].setValue(value);
   }

   /**
    * Maps a level of 1 to 100 linearly in decibels from minDb up to +12 dB, then to a linear
    * factor.
    */
   public final class EqualizerBand {
      private double minDb;
      private double dbPerStep;
      int level;

      public EqualizerBand(int minDb) {
         this.minDb = (double)minDb;
         // Example: minDb -24 gives (12 + 24) / 100 = 0.36 dB per step; minDb -12 gives 0.24.
         this.dbPerStep = (12.0D - this.minDb) / 100.0D;
      }

      final void setLevel(int level) {
         // Levels are clamped to 1..100, so 0 acts as 1, which is -23.64 dB for a -24 dB band.
         this.level = Math.max(1, Math.min(100, level));
      }

      // Maps the level linearly from minDb up to +12 dB; cuts come back negated
      public final double getGain() {
         // Example: minDb -24 and level 50 give 0.36 * 50 - 24 = -6 dB, 10^(-6/20) ≈ 0.501,
         // returned as -0.501; level 100 gives +12 dB, about 3.98. Exactly 0 dB gives 1.0, which
         // stays positive.
         double gain = this.dbPerStep * (double)this.level + this.minDb;
         gain = Math.pow(10.0D, gain / 20.0D);
         if(gain < 1.0D) {
            gain = -gain;
         }

         return gain;
      }
   }
}
