/*
 * Echo effect on audio pulled from the parent track: each block is mixed with samples read from a
 * circular delay line, and the input plus a scaled copy of the echo is written back into that
 * line. The buffer holds headroom plus delaySamples shorts, and the read index starts headroom
 * slots ahead of the write index, so each stored value comes back delaySamples samples later.
 * Faders 0 to 3 set delay, dry, wet and feedback, and index 4 is a flag choosing how fader 0
 * becomes milliseconds. While the engine mode is non-zero, delay and feedback changes are only
 * flagged, and the next unselected render applies them.
 */
package com.renvonix.multitracker.effects;

import com.renvonix.multitracker.metronome.Metronome;
import com.renvonix.multitracker.playback.AudioConfig;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Fader;
import com.renvonix.multitracker.playback.Track;
import com.renvonix.multitracker.playback.Track2;

public final class DelayEffect extends Track implements Fader.FaderListener {
   private int delayMs = 10;
   private int writeIndex;
   private int readIndex;
   /**
    * Delay length counted over all channels together, since it is scaled by the channel count.
    */
   int delaySamples;
   private int bufferSize = 0;
   private short[] buffer = null;
   /**
    * When true, fader 0 maps to value * 5 ms with a floor of 4 ms; when false, it picks a
    * power-of-two fraction of four beats at the Metronome tempo.
    */
   public boolean tempoSynced = true;
   private int wetLevel;
   private int dryLevel;
   private int feedbackLevel;
   int channels = 1;
   /**
    * Echo tail already emitted by processSynced after the source returned -1; only resetBuffers
    * sets it back to 0.
    */
   int delayedSamples = 0;
   boolean stopAtBufferEnd;
   boolean delayChangePending;
   boolean feedbackChangePending;
   /**
    * Gap in samples by which the read index leads the write index; the buffer is this much longer
    * than delaySamples.
    */
   public int headroom;
   public Track2 track;
   /**
    * Read by setTempoDelay, so it must be set before fader 0 changes while tempoSynced is false.
    */
   public Metronome tempo;

   /**
    * Faders and headroom are set before onReset because onReset writes fader values and sizes the
    * line from headroom. faderCount is 5 but only four Fader objects exist: the fifth control,
    * index 4, is held in tempoSynced.
    */
   public DelayEffect(AudioConfig config, AudioEngine engine, int level) {
      this.engine = engine;
      this.level = level;
      this.config = config;
      this.deviceLabel = "DELAY";
      this.slot = 4;
      this.headroom = 128;
      this.faderCount = 5;
      this.faders = new Fader[4];

      for(int i = 0; i < this.faders.length; ++i) {
         this.faders[i] = new Fader(this);
      }

      this.onReset();
   }

   @Override
   public final void setActive(boolean active) {
      super.setActive(active);
      // The parent's getRootId() serves as the channel count, 1 without a parent; the line is
      // reallocated only when none exists or that count changed, so reactivating otherwise keeps
      // stored echoes.
      int rootChannels = this.parent != null ? this.parent.getRootId() : 1;
      if(this.buffer == null || this.channels != rootChannels) {
         this.updateBufferSize();
      }

   }

   public final void updateBufferSize() {
      this.channels = this.parent != null ? this.parent.getRootId() : 1;
      // Example: 250 ms at 44100 Hz with 2 channels gives 250 * 44100 * 2 / 1000 = 22050 samples,
      // and bufferSize becomes 128 + 22050 = 22178.
      this.delaySamples = this.delayMs * this.config.sampleRate * this.channels / 1000;
      this.bufferSize = this.headroom + this.delaySamples;
      this.buffer = new short[this.bufferSize];
      this.writeIndex = 0;
      // A value written at step n sits in slot n, and the read index reaches that slot at step n +
      // bufferSize - headroom, that is n + delaySamples.
      this.readIndex = this.headroom;
   }

   @Override
   public final void onReset() {
      this.enable();

      for(int i = 0; i < this.faders.length; ++i) {
         // Only indices 0 to 3 are restored because the loop stops at faders.length; the saved 1
         // for index 4 is not applied and tempoSynced keeps its value.
         this.setValue(i, this.getSavedValue(i));
      }

      this.resetBuffers();
   }

   @Override
   public final int getSavedValue(int index) {
      int value;
      switch(index) {
      case 0:
         value = 50;
         break;
      case 1:
      case 2:
         value = 100;
         break;
      case 3:
         value = 0;
         break;
      case 4:
         value = 1;
         break;
      default:
         value = 50;
      }

      return value;
   }

   @Override
   public final int render(short[] samples, int length) {
      // The selected path goes to processSynced, which skips the pending-change handling below.
      if(this.selected) {
         return this.processSynced(samples, length);
      } else {
         int processed;
         // The deferred delay change is applied before any sample of this block, so the whole
         // block uses the new line. A failure is printed and the flag is still cleared, so the
         // change is not retried.
         if(this.delayChangePending) {
            try {
               if(this.tempoSynced) {
                  this.setDelayTime(Math.max(4, this.faders[0].value * 5));
               } else {
                  this.setTempoDelay(this.faders[0].value);
               }

               this.rebuildBuffer();
            } catch (Exception ex) {
               ex.printStackTrace();
            }

            this.delayChangePending = false;
         }

         if(this.feedbackChangePending) {
            this.feedbackLevel = this.faders[3].value;
            this.feedbackChangePending = false;
         }

         // Processing runs only when the effect is neither active nor checked and is not the armed
         // root; otherwise the parent's block passes through untouched. A -1 from the parent is
         // returned as is.
         if(!this.isActive() && !this.checked) {
            if(this.isArmedRoot()) {
               return this.parent.render(samples, length);
            } else {
               processed = this.parent.render(samples, length);
               if(processed == -1) {
                  return -1;
               } else {
                  try {
                     // Per sample: read the echo, output the dry plus wet mix clamped to about the
                     // short range, then store input + echo * feedback / 100 clamped the same way.
                     // With feedback 0 each input repeats once.
                     for(int i = 0; i < processed; ++i) {
                        short input = samples[i];
                        short delayed = this.buffer[this.readIndex++];
                        // Example: input 20000 and echo 20000 with dry and wet at 100 give 40000,
                        // clamped to 32767.
                        int mixed = this.dryLevel * input / 100 + this.wetLevel * delayed / 100;
                        if(mixed > 32767) {
                           mixed = 32767;
                        } else if(mixed < -32767) {
                           mixed = -32767;
                        }

                        samples[i] = (short)mixed;
                        // The dry input plus the attenuated echo is fed back into the delay line
                        int feedback = input + delayed * this.feedbackLevel / 100;
                        if(feedback > 32767) {
                           feedback = 32767;
                        } else if(feedback < -32767) {
                           feedback = -32767;
                        }

                        this.buffer[this.writeIndex++] = (short)feedback;
                        // The returned i counts only the samples before the current one, although
                        // the current one was already written to samples and the line.
                        if(this.stopAtBufferEnd && this.readIndex >= this.bufferSize) {
                           return i;
                        }

                        this.readIndex %= this.bufferSize;
                        this.writeIndex %= this.bufferSize;
                     }
                  } catch (ArrayIndexOutOfBoundsException ex) {
                     ex.printStackTrace();
                  }

                  return processed;
               }
            }
         } else {
            return this.parent.render(samples, length);
         }
      }
   }

   /**
    * Passes the parent's block through when the effect is active or not primary; otherwise runs
    * the same dry/wet/feedback loop with clamping to -32768..32767, and after the source ends
    * keeps emitting the stored echo.
    */
   private int processSynced(short[] samples, int length) {
      if(this.isActive()) {
         return this.parent.render(samples, length);
      } else if(!this.primary) {
         return this.parent.render(samples, length);
      } else {
         int processed = this.parent.render(samples, length);
         if(processed == -1) {
            // Source has ended: keep emitting the delay tail until it has run out
            if(this.delayedSamples >= this.delaySamples) {
               return -1;
            } else {
               // Example: delaySamples 22050 and length 1024 give 21 full blocks (21504 samples),
               // then one of 546, then -1.
               if(this.delaySamples - this.delayedSamples < length) {
                  length = this.delaySamples - this.delayedSamples;
               }

               this.delayedSamples += length;

               for(int i = 0; i < length; ++i) {
                  // The tail is only the wet part of the stored line; nothing is written back, so
                  // writeIndex stays put.
                  int tail = this.buffer[this.readIndex++] * this.wetLevel / 100;
                  if(tail > 32767) {
                     tail = 32767;
                  } else if(tail < -32768) {
                     tail = -32768;
                  }

                  samples[i] = (short)tail;
                  this.readIndex %= this.bufferSize;
                  this.writeIndex %= this.bufferSize;
               }

               return length;
            }
         } else {
            try {
               for(int i = 0; i < processed; ++i) {
                  short input = samples[i];
                  short delayed = this.buffer[this.readIndex++];
                  int mixed = this.dryLevel * input / 100 + this.wetLevel * delayed / 100;
                  if(mixed > 32767) {
                     mixed = 32767;
                  } else if(mixed < -32768) {
                     mixed = -32768;
                  }

                  samples[i] = (short)mixed;
                  int feedback = input + delayed * this.feedbackLevel / 100;
                  if(feedback > 32767) {
                     feedback = 32767;
                  } else if(feedback < -32768) {
                     feedback = -32768;
                  }

                  this.buffer[this.writeIndex++] = (short)feedback;
                  if(this.stopAtBufferEnd && this.readIndex >= this.bufferSize) {
                     return i;
                  }

                  this.readIndex %= this.bufferSize;
                  this.writeIndex %= this.bufferSize;
               }
            } catch (ArrayIndexOutOfBoundsException ex) {
               ex.printStackTrace();
            }

            return processed;
         }
      }
   }

   @Override
   public final boolean setFaderValue(int index, int value) {
      int synced;
      if(index == 4) {
         if(this.filter != null) {
            if(this.filter.onParamChange(index, value)) {
               if(value == 1) {
                  synced = 1;
               } else {
                  synced = 0;
               }

               this.tempoSynced = synced != 0;
               this.refreshDelayTime();
               return true;
            } else {
               return false;
            }
         } else {
            if(value == 1) {
               synced = 1;
            } else {
               synced = 0;
            }

            this.tempoSynced = synced != 0;
            this.refreshDelayTime();
            return false;
         }
      } else if(this.filter != null) {
         if(this.filter.onParamChange(index, value)) {
            this.faders[index].setValue(value);
            return true;
         } else {
            return false;
         }
      } else {
         this.faders[index].setValue(value);
         return true;
      }
   }

   @Override
   public final void setValue(int index, int value) {
      if(index == 4) {
         this.tempoSynced = value == 1;
         this.refreshDelayTime();
      } else {
         this.faders[index].setValue(value);
      }
   }

   @Override
   public final int getValue(int index) {
      int value;
      if(index < this.faders.length) {
         value = this.faders[index].value;
      } else if(this.tempoSynced) {
         value = 1;
      } else {
         value = 0;
      }

      return value;
   }

   @Override
   public final void onValueChanged(Fader fader) {
      // index stays 0 if the fader is not one of these, so an unknown fader is handled as the
      // delay fader.
      int index = 0;

      for(int i = 0; i < this.faders.length; ++i) {
         if(this.faders[i] == fader) {
            index = i;
            break;
         }
      }

      switch(index) {
      case 0:
         // Engine mode 0 applies the new delay at once, reallocating the line; any other mode only
         // flags it. Example: tempoSynced with value 50 gives max(4, 250) = 250 ms; value 0 gives
         // the 4 ms floor.
         if(this.getEngine().mode == 0) {
            if(this.tempoSynced) {
               this.setDelayTime(Math.max(4, fader.value * 5));
            } else {
               this.setTempoDelay(fader.value);
            }
            break;
         } else {
            this.delayChangePending = true;
            break;
         }
      case 1:
         this.dryLevel = fader.value;
         break;
      case 2:
         this.wetLevel = fader.value;
         break;
      case 3:
         if(this.getEngine().mode == 0) {
            this.feedbackLevel = fader.value;
         } else {
            this.feedbackChangePending = true;
         }
         break;
      default:
         break;
      }

   }

   private void setDelayTime(int delay) {
      this.delayMs = delay;
      this.rebuildBuffer();
   }

   // Delay as a power-of-two fraction of four beats at the current tempo
   private void setTempoDelay(int value) {
      // Value 0 is treated as 1. The divisor is 2^(steps / 20 + 1) with integer division, or 1
      // when steps is 0: value 50 gives steps 50 and divisor 8, value 0 gives divisor 32, value
      // 100 gives 1.
      int steps = 100 - (value == 0 ? 1 : value);
      int divisor = 1;
      if(steps > 0) {
         divisor = (int)Math.pow(2.0D, (double)(steps / 20 + 1));
      }

      float fraction = 1.0F / ((float)divisor);
      // At 120 BPM four beats last 60 / 120 * 1000 * 4 = 2000 ms, so divisor 8 gives 250 ms and
      // divisor 32 gives 62 ms after truncation.
      int delay = (int)(60.0F / this.tempo.getBpm() * 1000.0F * 4.0F * fraction);
      if(delay != this.delayMs) {
         this.delayMs = delay;
      }

      this.rebuildBuffer();
   }

   private void refreshDelayTime() {
      this.onValueChanged(this.faders[0]);
   }

   /**
    * A fresh zeroed array replaces the line, dropping every stored echo; whatever the old indices
    * were, reading restarts at headroom and writing at 0.
    */
   private void rebuildBuffer() {
      this.delaySamples = this.delayMs * this.config.sampleRate * this.channels / 1000;
      this.bufferSize = this.headroom + this.delaySamples;
      this.buffer = new short[this.bufferSize];
      this.readIndex %= this.bufferSize;
      this.writeIndex %= this.bufferSize;
      if(this.readIndex == this.writeIndex) {
         this.readIndex = this.headroom;
         this.writeIndex = 0;
      }

      this.readIndex = this.headroom;
      this.writeIndex = 0;
   }

   private void resetBuffers() {
      // Full reset used by onReset, refresh and onStart: re-reads the channel count, zeroes the
      // tail counter and allocates an empty line.
      this.channels = this.parent != null?this.parent.getRootId():1;
      this.delayedSamples = 0;
      this.delaySamples = this.delayMs * this.config.sampleRate * this.channels / 1000;
      this.bufferSize = this.headroom + this.delaySamples;
      this.buffer = new short[this.bufferSize];
      this.writeIndex = 0;
      this.readIndex = this.headroom;
   }

   @Override
   public final void refresh() {
      super.refresh();
      this.resetBuffers();
   }

   @Override
   public final void onStart() {
      this.resetBuffers();
   }
}
