/*
 * Runs an offline mixdown on a background thread. The selected tracks are rendered in two channels
 * into a temporary file beside the target track, and that file then replaces the target track's
 * file. The constructor ties the progress dialog's cancel listener to a flag that the render loop
 * checks. doInBackground runs renderMix; onProgressUpdate turns each published percentage into
 * dialog text; onPostExecute puts back the looping flags, selection and track states saved before
 * the render. mode 0 shows the copy messages and any other value shows the bounce messages.
 */
package com.renvonix.multitracker.export.batch;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog3.SessionCreator;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Mixer;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.undo.SampleConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class MixdownTask extends AsyncTask
{
   private AudioEngine project;
   private ProgressDialog progressDialog;
   private Context context;
   /**
    * Last percentage published, so progress is sent only when the whole-number percent changes;
    * because it starts at 0, a first value of 0 is never published.
    */
   private int lastPercent;
   private int mode;
   /**
    * Indexed like project.trackArray; a true entry on a track with non-empty audio gets the same
    * disable() and setChecked(false) treatment as the target track.
    */
   private boolean[] selectedTracks;
   private int trackIndex;
   /**
    * Written on the background thread by doInBackground and read in onPostExecute once rendering
    * has returned.
    */
   private boolean success;
   /**
    * Set only by the dialog's cancel listener; the render loop checks it before each block, and a
    * set flag keeps the temporary file from being renamed.
    */
   private boolean cancelled;

   @Override
   protected final void onProgressUpdate(Object[] values)
   {
      // values[0] is either a percentage from renderMix or a negative code; -1 and -2 both show
      // the error toast for the current mode.
      int update = (Integer)values[0];
      if (update == -1)
      {
         if (mode == 0)
            Toast.makeText(context, R.string.toast_somethingwentwrong_copying, 0).show();
         else
            Toast.makeText(context, R.string.toast_somethingwentwrong_bouncing, 0).show();
      }
      else
      {
         if (update == -2)
         {
            if (mode == 0)
               Toast.makeText(context, R.string.toast_somethingwentwrong_copying, 0).show();
            else
               Toast.makeText(context, R.string.toast_somethingwentwrong_bouncing, 0).show();
         }
         else
         {
            // Any other value is a percentage: in bounce mode, 42 gives the bouncing title, a
            // space, then "42 %", while the copy text gets no added space.
            if (mode == 0)
               progressDialog.setMessage(context.getString(R.string.progress_copying) + update + " %");
            else
               progressDialog.setMessage(context.getString(R.string.progress_bouncing_title) + " " + update + " %");
            // show() runs on every update, so the dialog appears at the first published
            // percentage.
            progressDialog.show();
         }
      }
   }

   public MixdownTask(Context context, AudioEngine project, ProgressDialog progressDialog, boolean[] track, int index, int mode)
   {
      this.context = context;
      this.progressDialog = progressDialog;
      this.mode = mode;
      this.project = project;
      // Runs on the constructing thread before the task executes; doInBackground switches channels
      // back on after the render.
      this.project.setChannelsEnabled(false);
      selectedTracks = track;
      trackIndex = index;
      progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  cancelled = true;
                  if (MixdownTask.this.mode == 0)
                     Toast.makeText(MixdownTask.this.context, R.string.copytrack_stopped, 0).show();
                  else
                     Toast.makeText(MixdownTask.this.context, R.string.bouncetrack_stopped, 0).show();
               }
            }
      );
   }

   // Mixes the selected tracks into a temporary file which then replaces the target track's file.
   private boolean renderMix()
   {
      File output = null;
      boolean rendered = false;
      Track2[] tracks = this.project.trackArray;
      Mixer mixapi = this.project.mixer;
      // Saved before the loops below change each track's enabled, checked, frozen and looping
      // state; onPostExecute calls restoreSelection and restoreTrackStates to put them back.
      this.project.saveTrackStates();
      this.project.updateSelectedIndex();
      AudioEngine project = this.project;
      // trackBusy is created on first use and then receives each track's isLooping() value;
      // onPostExecute hands these values back through setLooping.
      if (project.trackBusy == null)
         project.trackBusy = new boolean[project.trackCount];
      AudioEngine renderSize = this.project;
      for (int index = 0; index < renderSize.trackArray.length; index++)
         renderSize.trackBusy[index] = renderSize.trackArray[index].isLooping();
      // If playback is running, looping is switched off for the render and switched back on by
      // setLooping(true) after the file is replaced.
      boolean renderPlaying = this.project.playing;
      if (renderPlaying)
         this.project.setLooping(false, false);
      AudioEngine outChannels = this.project;
      for (int index = 0; index < outChannels.trackArray.length; index++)
         outChannels.trackArray[index].clearLooping();
      AudioEngine outBuffer = this.project;
      for (int index = 0; index < outBuffer.trackArray.length; index++)
         outBuffer.trackArray[index].setChecked(true);
      int totalLength = 0;
      AudioEngine outBufferSize = this.project;
      for (int index = 0; index < outBufferSize.trackArray.length; index++)
         outBufferSize.trackArray[index].setFrozen(false);

      // The target track is enabled when it is empty and otherwise disabled and unchecked; any
      // other track is disabled and unchecked only if it is selected and non-empty, and enabled
      // otherwise.
      for (int index = 0; index < tracks.length; index++)
      {
         if (index == trackIndex)
         {
            if (tracks[index].engine3.getLength() == 0L)
               tracks[index].enable();
            else
            {
               tracks[index].disable();
               tracks[index].setChecked(false);
            }
         }
         else
         {
            if (selectedTracks[index] && tracks[index].engine3.getLength() != 0L)
            {
               tracks[index].disable();
               tracks[index].setChecked(false);
            }
            else
               tracks[index].enable();
         }
         // totalLength becomes the longest engine3 length among tracks whose isActive() is false
         // after the switch; for example, lengths 1000 and 2500 give 2500.
         if (!tracks[index].isActive())
            if (tracks[index].engine3.getLength() > (long)totalLength)
               totalLength = (int)tracks[index].engine3.getLength();
      }
      this.project.metronome.enable();
      int origChannel = this.project.settings.channelCount;
      this.project.settings.setChannelCount(2);
      // Doubled because the channel count has just been forced to 2; for example, 2500 becomes
      // 5000 samples. The original count is put back after rendering.
      int totalSamples = totalLength * 2;
      try
      {
         output = new File(tracks[trackIndex].basePath + "tempmixfile");
         FileOutputStream outStream = new FileOutputStream(output);
         mixapi.refresh();
         // The block size starts at 4096 and is capped at half the sample rate and at
         // totalSamples: 44100 Hz keeps 4096, 8000 Hz gives 4000, and totalSamples 3000 gives
         // 3000.
         int maxMixLength = this.project.settings.sampleRate / 2;
         int renderBuffLength = 4096;
         if (4096 > maxMixLength)
            renderBuffLength = this.project.settings.sampleRate / 2;
         if (renderBuffLength > totalSamples)
            renderBuffLength = totalSamples;
         short[] buffer = new short[renderBuffLength];
         // The engine renders in blocks of the same size; it is reset to 128 once rendering ends.
         this.project.setBufferSize(renderBuffLength);
         this.project.rewindTo(0);
         int n = mixapi.renderLegacy(buffer, renderBuffLength);
         boolean mixOk = true;
         int totalMixWritten;
         int totalSamplesRead = 0;
         // renderLegacy returning -1 ends the loop; any other return is taken as the number of
         // samples now in buffer.
         while (n != -1 && !this.cancelled)
         {
            byte[] outBuff = SampleConverter.shortToBytes(buffer, n);
            outStream.write(outBuff);
            int samplesRead = n;
            totalMixWritten = samplesRead + totalSamplesRead;
            // For example, 2048 of 5000 samples gives 40.96, which truncates to 40.
            int oldPercent = (int)((float)totalMixWritten / (float)totalSamples * 100.0F);
            if (oldPercent != lastPercent)
            {
               Integer[] progressTicks = new Integer[1];
               progressTicks[0] = oldPercent;
               this.publishProgress(progressTicks);
               lastPercent = oldPercent;
            }
            try
            {
               // The next block is rendered before the length check, so once the written count
               // reaches totalSamples that block is discarded and the loop ends.
               n = mixapi.renderLegacy(buffer, renderBuffLength);
               if (totalMixWritten >= totalSamples)
                  n = -1;
               totalSamplesRead = totalMixWritten;
            }
            catch (Exception renderError)
            {
               renderError.printStackTrace();
               totalSamplesRead = totalMixWritten;
               n = -1;
               mixOk = false;
            }
         }
         // The stream is flushed and closed before any rename; an IOException from writing skips
         // this step and leaves rendered false.
         FileUtils.flushSyncAndClose(outStream);
         rendered = mixOk && !this.cancelled;
      }
      catch (FileNotFoundException ex)
      {
         ex.printStackTrace();
      }
      catch (IOException ex)
      {
         ex.printStackTrace();
      }
      if (rendered)
      {
         // When project.exporting is set, an undo entry is saved with 3 for copy mode or 1
         // otherwise; when it is not set, the target's existing files are deleted first.
         if (this.project.exporting)
         {
            if (mode == 0)
               tracks[trackIndex].saveUndo(3);
            else
               tracks[trackIndex].saveUndo(1);
         }
         else
            tracks[trackIndex].deleteFiles();
         File newTrackFile = new File(tracks[trackIndex].basePath + tracks[trackIndex].getFileName());
         // A failed rename only skips the media scan; rendered stays true.
         if (output.renameTo(newTrackFile))
            SessionCreator.scanMediaFile(newTrackFile, this.context);
      }
      // These restore steps run whether or not rendering succeeded, and they reload the target
      // track's file.
      this.project.settings.setChannelCount(origChannel);
      this.project.setBufferSize(128);
      tracks[trackIndex].setId(2);
      tracks[trackIndex].prepareFile();
      if (renderPlaying)
         this.project.setLooping(true);
      return rendered;
   }

   @Override
   protected final void onPostExecute(Object result)
   {
      if (progressDialog != null)
         progressDialog.dismiss();
      AudioEngine restoreLooping = this.project;
      // Relies on trackBusy having been filled by renderMix on the background thread.
      for (int index = 0; index < restoreLooping.trackArray.length; index++)
         restoreLooping.trackArray[index].setLooping(restoreLooping.trackBusy[index], 0);
      this.project.restoreSelection(trackIndex);
      this.project.restoreTrackStates();
      this.project.updateViews();
      this.project.setBufferSize(128);
      this.project.recorder.saveSettingsChecked(this.project, this.context, false);
      this.project.rewindTo(0);
      // Failure in mode 0 shows the pasting message, not the copying one used during progress.
      if (!success)
      {
         if (mode == 0)
            Toast.makeText(this.context, R.string.toast_somethingwentwrong_pasteing, 0).show();
         else
            Toast.makeText(this.context, R.string.toast_somethingwentwrong_bouncing, 0).show();
      }
   }

   @Override
   protected final Object doInBackground(Object[] params)
   {
      success = this.renderMix();
      // Mirrors the constructor's setChannelsEnabled(false) and runs whether or not the render succeeded.
      this.project.setChannelsEnabled(true);
      // The return value is not used; onPostExecute reads the outcome from success.
      return 0;
   }
}
