/*
 * Distortion effect on audio pulled from the parent track: each sample is hard-clipped at
 * ±clipLevel, multiplied by drive, optionally smoothed by a one-pole low-pass, and blended with
 * the dry sample by mix. Three faders set mix, tone and drive; the tone fader decides whether the
 * low-pass runs, where its cutoff lies and whether a private EqualizerEffect first reshapes the
 * block in place. The cutoff is stored normalized by sampleRate, and the filter keeps one input
 * and one output value across blocks.
 */
package com.renvonix.multitracker.effects;

import com.renvonix.multitracker.playback.AudioConfig;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Fader;
import com.renvonix.multitracker.playback.Track;

public final class FuzzEffect extends Track implements Fader.FaderListener {
   private int maxLevel = 10000;
   /**
    * Lowest cutoff in Hz; the tone fader adds cutoffOffset on top.
    */
   private float baseCutoff;
   double cutoffOffset;
   private float driveAmount;
   private double outputGain;
   private float mix;
   /**
    * drive = maxDrive * driveAmount + 1, so drive ranges from 1 to 21.79 over the drive fader.
    */
   private double maxDrive;
   private double drive;
   /**
    * Samples are clamped to ±1500 before drive; at the highest drive 1500 * 21.79 = 32685 still
    * fits in a short.
    */
   private int clipLevel;
   double lowState = 0.0D;
   double outputState;
   double highState = 0.0D;
   private boolean useOversampling = true;
   private boolean useFilter;
   private double dbScale;
   private EqualizerEffect equalizer;
   /**
    * Cutoff as a fraction of sampleRate, not in Hz.
    */
   protected float cutoff;
   protected int sampleRate;
   protected float[] inputCoefs;
   protected float[] outputCoefs;
   protected float[] inputHistory;
   protected float[] outputHistory;
   protected float[] workspaceA;
   protected float[] workspaceB;
   int sampleIndex;

   /**
    * sampleRate is assigned before onReset, since the tone setting divides its cutoff by it.
    */
   public FuzzEffect(AudioConfig config, AudioEngine engine, int level) {
      this.engine = engine;
      this.level = level;
      this.config = config;
      this.equalizer = new EqualizerEffect(config);
      this.faderCount = 3;
      this.faders = new Fader[this.faderCount];

      for(int i = 0; i < this.faders.length; ++i) {
         this.faders[i] = new Fader(this);
      }

      this.dbScale = 0.6D;
      this.clipLevel = 1500;
      this.drive = (double)12.0F;
      this.maxDrive = (double)21.0F;
      this.outputState = 0.0D;
      this.baseCutoff = 1200.0F;
      this.sampleRate = config.sampleRate;
      this.onReset();
      this.enable();
      this.slot = 10;
      this.deviceLabel = "FUZZ";
   }

   @Override
   public final void onReset() {
      this.enable();

      for(int i = 0; i < this.faders.length; ++i) {
         this.setValue(i, this.getSavedValue(i));
      }

   }

   @Override
   public final int getSavedValue(int index) {
      // Defaults: mix 100 (fully wet), drive 75 (drive 16.54), and 50 for tone and any other
      // index.
      byte value;
      if(index == 0) {
         value = 100;
      } else if(index == 2) {
         value = 75;
      } else {
         value = 50;
      }

      return value;
   }

   @Override
   public final void refresh() {
      super.refresh();
      this.sampleIndex = 0;
      // sampleRate is copied from config here, in updateSampleRate and in the constructor. The cutoff is
      // normalized by this copy, so one of them must run first.
      this.sampleRate = this.config.sampleRate;
      // Rebuilding the coefficients also zeroes both history arrays, so no filter state carries
      // over.
      this.updateFilterCoefficients();
   }

   /**
    * Re-reads the sample rate and passes each fader's current value back through setValue, so
    * settings derived from them can be recomputed for the new rate.
    */
   public final void updateSampleRate() {
      this.sampleIndex = 0;
      this.sampleRate = this.config.sampleRate;

      for(int i = 0; i < this.faders.length; ++i) {
         this.setValue(i, this.faders[i].value);
      }

   }

   @Override
   public final int render(short[] samples, int length) {
      int processed;
      // The selected and unselected paths share the processing below and differ only in the checks
      // that pass the parent's block through.
      if(this.selected) {
         if(this.isActive()) {
            return this.parent.render(samples, length);
         } else if(!this.primary) {
            return this.parent.render(samples, length);
         } else {
            processed = this.parent.render(samples, length);
            // -1 and -2 from the parent are returned without processing.
            if(processed != -1 && processed != -2) {
               if(this.useOversampling) {
                  // The equalizer works in place on all length samples, while processSimple covers
                  // only the processed count.
                  this.equalizer.render(samples, length);
               }

               if(this.useFilter) {
                  this.processFiltered(samples, length);
               } else {
                  this.processSimple(samples, processed);
               }

               return processed;
            } else {
               return processed;
            }
         }
      } else if(!this.isActive() && !this.checked) {
         if(this.isArmedRoot()) {
            return this.parent.render(samples, length);
         } else {
            processed = this.parent.render(samples, length);
            if(processed != -1 && processed != -2) {
               if(this.useOversampling) {
                  this.equalizer.render(samples, length);
               }

               if(this.useFilter) {
                  this.processFiltered(samples, length);
               } else {
                  this.processSimple(samples, processed);
               }

               return processed;
            } else {
               return processed;
            }
         }
      } else {
         return this.parent.render(samples, length);
      }
   }

   /**
    * Example with mix 1.0 and drive 16.54: 5000 clamps to 1500 and becomes 24810, 100 becomes
    * 1654. With mix 0.5 the output is half the dry sample plus half of that.
    */
   private int processSimple(short[] samples, int length) {
      for(int i = 0; i < length; ++i) {
         float clipped = (float)samples[i];
         if(clipped > (float)this.clipLevel) {
            clipped = (float)this.clipLevel;
         } else if(clipped < (float)(-this.clipLevel)) {
            clipped = (float)(-this.clipLevel);
         }

         float driven = (float)(clipped * this.drive);
         samples[i] = (short)(int)((float)samples[i] * (1.0F - this.mix) + driven * this.mix);
      }

      return length;
   }

   private int processFiltered(short[] samples, int length) {
      for(int i = 0; i < length; ++i) {
         float clipped = (float)samples[i];
         if(clipped > (float)this.clipLevel) {
            clipped = (float)this.clipLevel;
         } else if(clipped < (float)(-this.clipLevel)) {
            clipped = (float)(-this.clipLevel);
         }

         float driven = (float)(clipped * this.drive);
         // With one coefficient each, the histories have length 1, so these copies move nothing;
         // the slot just holds the latest value.
         System.arraycopy(this.inputHistory, 0, this.inputHistory, 1, this.inputHistory.length - 1);
         this.inputHistory[0] = driven;
         float filtered = 0.0F;

         int k;
         for(k = 0; k < this.inputCoefs.length; ++k) {
            // Computes y = (1 - decay) * x + decay * y_prev, where x is the driven sample and
            // y_prev the previous output, kept across blocks.
            filtered += this.inputCoefs[k] * this.inputHistory[k];
         }

         for(k = 0; k < this.outputCoefs.length; ++k) {
            filtered += this.outputCoefs[k] * this.outputHistory[k];
         }

         System.arraycopy(this.outputHistory, 0, this.outputHistory, 1, this.outputHistory.length - 1);
         this.outputHistory[0] = filtered;
         samples[i] = (short)(int)((float)samples[i] * (1.0F - this.mix) + filtered * this.mix);
      }

      return length;
   }

   // One-pole low-pass coefficients for the normalized cutoff
   private void updateFilterCoefficients() {
      // Example: cutoff 13481.25 / 44100 ≈ 0.3057 gives decay ≈ 0.146, so each output is about 85%
      // new input.
      float decay = (float)Math.exp((double)this.cutoff * -6.283185307179586D);
      this.inputCoefs = new float[]{1.0F - decay};
      this.outputCoefs = new float[]{decay};
      int length;
      if(this.inputCoefs.length >= this.outputCoefs.length) {
         length = this.inputCoefs.length;
      } else {
         length = this.outputCoefs.length;
      }

      this.inputHistory = new float[length];
      this.outputHistory = new float[length];
      this.workspaceA = new float[length];
      this.workspaceB = new float[length];
   }

   @Override
   public final int getValue(int index) {
      return this.faders[index].value;
   }

   @Override
   public final void setValue(int index, int value) {
      this.faders[index].setValue(value);
   }

   @Override
   public final void onValueChanged(Fader fader) {
      int index;
      // If the fader is not found the loop ends at faders.length and the index falls back to 0,
      // the mix fader.
      for(index = 0; index < this.faders.length; ++index) {
         if(this.faders[index] == fader) {
            break;
         }
      }

      if(index >= this.faders.length) {
         index = 0;
      }

      switch(index) {
      case 0:
         this.mix = (float)fader.value / 100.0F;
         break;
      case 1:
         // Tone 0..5 turns off both the low-pass and the equalizer; 6..100 enables the low-pass;
         // values above 100 leave everything unchanged.
         if(fader.value <= 5) {
            this.useFilter = false;
            this.useOversampling = false;
         } else if(fader.value <= 100) {
            this.useFilter = true;
            // Example at 44100 Hz: step = (11025 - 1200) / 40 = 245.625. Tone 50 gives cutoff
            // 13481.25 Hz without the equalizer; tone 61 restarts at 1445.625 Hz with it on; tone
            // 100 reaches 11025 Hz.
            float step = (((float)this.config.sampleRate / 4.0F - this.baseCutoff) / 40.0F);
            if(fader.value > 60) {
               this.useOversampling = true;
               this.cutoffOffset = (double)((float)(fader.value - 60) * step);
            } else {
               this.useOversampling = false;
               this.cutoffOffset = (double)((float)fader.value * step);
            }

            this.cutoff = (float)((double)this.baseCutoff + this.cutoffOffset);
            this.cutoff /= (float)this.sampleRate;
            this.updateFilterCoefficients();
         }
         break;
      case 2:
         // Above 5 the value is reduced by 1, so 5 and 6 both give 0.05 and 100 gives 0.99.
         if(fader.value > 5) {
            this.driveAmount = (float)(fader.value - 1) / 100.0F;
         } else {
            this.driveAmount = (float)fader.value / 100.0F;
         }

         this.drive = this.maxDrive * (double)this.driveAmount + 1.0D;
         break;
      case 3:
         this.outputGain = Math.pow(10.0D, ((double)fader.value * this.dbScale + -60.0D) / 20.0D) * 32767.0D * 1.0D;
         this.useOversampling = fader.value > 50;
         break;
      case 4:
         this.drive = (double)fader.value / 2.0D + 1.0D;
         break;
      case 5:
         this.useOversampling = fader.value > 50;
         this.outputGain = (double)((float)fader.value / 100.0F * 32767.0F);
         break;
      default:
         break;
      }

   }
}
