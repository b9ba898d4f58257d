/*
 * Acts as a metronome track whose clicks come from a MetronomeClicker, with its single fader
 * holding the tempo in beats per minute. setValue turns that tempo into the clicker's period in
 * samples. render and fillBuffer produce clicks only while isActive() is false and stopping is
 * clear; disable, stop and start change these flags. enterCountIn copies the current click,
 * playback, mute and bar settings into the saved fields and then switches to a fixed 4-beat, 120
 * bpm setup.
 */
package com.renvonix.multitracker.metronome;

import android.content.Context;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.playback.AudioConfig;
import com.renvonix.multitracker.playback.Fader;
import com.renvonix.multitracker.playback.Track;

public final class Metronome extends Track implements
      Fader.FaderListener
{
   public static int count;
   public static int subdivision = 1;
   public static int tickCount;
   public static int volume = 1;
   /**
    * getTimeSignature reads this array by timeSignatureIndex, so only indexes 0 and 1 are valid.
    */
   public static int[] timeSignatures = new int[] {4, 3};
   public boolean active3;
   public boolean accent;
   public int beatsPerBar;
   public int beatIndex;
   public int barIndex;
   public int level3;
   public Listener listener4;
   public MetronomeClicker clicker;
   public boolean clickEnabled = true;
   public boolean muted;
   public boolean playing;
   public int timeSignatureIndex;
   public boolean suspended;
   public boolean running;
   public boolean stopping;
   /**
    * The saved fields are written by enterCountIn before it overwrites their live counterparts.
    */
   public boolean savedPlaying;
   public boolean savedAudible;
   public boolean savedTicking;
   public boolean savedMuted;
   public int savedBeat;
   public int savedBeatsPerBar;
   public boolean wasRunning;


   public Metronome(AudioConfig config3, Context context7)
   {
      this.config  = config3;

      this.deviceLabel = "MetroNome";
      this.slot = 1;

      this.faderCount   = 1;
      this.faders = new Fader[1];

      this.faders[0] = new Fader(this);
      // If the first MetronomeClicker construction throws, a toast is shown and construction is
      // tried once more; a second exception propagates out of the constructor.
      try
      {
         this.clicker = new MetronomeClicker(this);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         Toast.makeText(context7, R.string.metronome_error_initializing, 0).show();
         this.clicker = new MetronomeClicker(this);
      }
      this.active3 = true;
   }

   @Override
   public final String serialize(String buff)
   {
      // With separator "," this gives tempo, time-signature index, click flag and beats per bar,
      // each preceded by the separator: 120 bpm, index 0, clicks on and 4 beats give ",120,0,1,4".
      String saveInfo = buff + this.getValue(0);
      saveInfo = saveInfo + buff + timeSignatureIndex;

      String clickEnabledInt;
      if (this.clickEnabled)
         clickEnabledInt = "1";
      else
         clickEnabledInt = "0";

      return saveInfo + buff + clickEnabledInt + buff + this.beatsPerBar;
   }

   @Override
   public final void disable()
   {
      super.disable();
      this.suspended = true;
   }

   public final void stop()
   {
      // stopping is set before enable(), so render and fillBuffer stay silent even though the
      // track is active again.
      this.stopping = true;
      this.enable();
      this.suspended = false;
   }

   @Override
   public final int render(short[] samples, int index)
   {
      // The clicker writes at position index, and index is returned unchanged.
      if (!this.isActive() && !this.stopping)
         this.clicker.fillBuffer(samples, index);
      return index;
   }

   public final int fillBuffer(short[] samples)
   {
      if (!this.isActive() && !this.stopping)
         this.clicker.fillBlock(samples);
      // Returns -1 after stop(); otherwise it always returns 128, whatever fillBlock wrote.
      return this.stopping ? -1 : 128;
   }

   @Override
   public final void refresh() {}

   @Override
   public final int getValue(int index)
   {
      return this.faders[0].value;
   }

   public final float getBpm()
   {
      // The int cast drops any fraction of the fader value.
      return (float)((int)(float)this.faders[0].value);
   }

   @Override
   public final void onValueChanged(Fader fader)
   {
   }

   @Override
   public final void setValue(int index, int value)
   {
      this.faders[index].setValue(value);
      // The period is 60 / bpm seconds expressed in samples: 120 bpm at 44100 Hz gives 22050.
      float period = (60.0F / (float)value) * ((float) this.config.sampleRate);
      this.clicker.setPeriod(period);
      // The listener is notified only after the new period has been applied.
      if (this.listener4 != null)
         this.listener4.onChanged(this);
   }

   public final void enterCountIn()
   {
      // running is captured before being forced true for the count-in.
      this.wasRunning = this.running;
      this.disable();
      this.running = true;
      this.setLevel(0);
      this.savedTicking = this.clickEnabled;
      this.clickEnabled = false;
      this.savedAudible = this.active3;
      this.active3 = false;
      this.savedPlaying = this.playing;
      this.playing = true;
      this.savedMuted = this.muted;
      this.muted = false;
      this.savedBeatsPerBar = this.beatsPerBar;
      this.beatsPerBar = 4;
      this.savedBeat = this.faders[0].value;
      this.stopping = false;
      MetronomeClicker clicker = this.clicker;
      clicker.playing = true;
      int sampleRate = clicker.metronome.config.sampleRate;
      // Sample rates below 44100 use sample set 1; any higher rate uses set 3.
      if (sampleRate < 44100)
         clicker.samples = MetronomeClicker.selectSamples(1);
      else
         clicker.samples = MetronomeClicker.selectSamples(3);
      if (clicker.samples != null)
         clicker.sampleCount = clicker.samples.length;
      // The tempo is set on the fader directly rather than through setValue, so the listener is
      // not notified and the period is computed separately below.
      this.faders[0].setValue(120);
      // half a second between clicks, matching 120 bpm
      int period = (int) (this.config.sampleRate * 0.5F);
      this.clicker.setPeriod((float) period);
      this.setLevel(0);
      this.clicker.sampleOffset = 3;
   }

   public final float getBeatPosition()
   {
      MetronomeClicker clicker = this.clicker;
      int beats = this.beatsPerBar;
      int beat = this.beatIndex;
      float elapsed = clicker.elapsed;
      float result = 0.0F;
      // Works only when the clicker's elapsed count is 0, otherwise returning 0. For example,
      // beatIndex 2, 4 beats per bar and clicker.beatIndex 1 give offset 7; since 7 % 4 is 3,
      // pendingStart is set, and loopEnd is 7 periods, which is then multiplied by the channel
      // count.
      if (elapsed == 0.0F)
      {
         clicker.sampleOffset = beat * beats;
         clicker.sampleOffset -= clicker.beatIndex;
         if (clicker.sampleOffset % beats == beats - 1)
            clicker.pendingStart = true;
         clicker.loopEnd = clicker.elapsed + clicker.period * clicker.sampleOffset;
         result = clicker.loopEnd;
      }
      return result * (float) this.config.channelCount;
   }

   public final void setLevel(int value)
   {
      this.level3 = value;
      // The level is stored and also passed to the clicker as a seek position.
      this.clicker.seek(value);
   }

   public final int getTimeSignature()
   {
      return timeSignatures[timeSignatureIndex];
   }

   public interface Listener
   {
      void onChanged(Metronome metronome);
   }

   /** Index into timeSignatures a new install starts with (4 beats). */
   public static int defaultAccent = 0;
   /** Snap interval, in beats, the editor starts with. */
   public static int defaultSnapInterval = 1;
   public boolean playingSolo;
   public boolean snapToInterval;
   public int snapInterval;
   /** Count-in mode: 0 plays the intro bars before recording. */
   public int introMode;
   /** An intro is due before this recording; savedIntroPending keeps it over a preview. */
   public boolean introPending;
   public boolean savedIntroPending;
   public boolean introDone;

   /**
    * Undoes stop(): clicks are rendered again.
    */
   public final void start()
   {
      // Clears stopping and sets the track inactive, which are the two conditions render and
      // fillBuffer check.
      this.stopping = false;
      this.setActive(false);
   }

}
