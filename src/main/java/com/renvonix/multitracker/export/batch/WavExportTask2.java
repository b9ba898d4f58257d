/*
 * Renders the selected tracks through the engine's mixer into a single WAV file. runExport calls
 * writeWav on the worker thread. writeWav sizes the output from track durations, renders block by
 * block, writes each block and publishes percent progress, recording a numeric error code on
 * failure. onProgressUpdate turns the published values into the dialog title, toasts or percent
 * text on the UI thread. finishExport restores the engine and turns the error code into the result
 * dialog.
 */
package com.renvonix.multitracker.export.batch;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog3.SessionCreator;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.wave.WavWriter;

import java.io.File;

public class WavExportTask2 extends BaseExportTask
{
    @Override
    protected Object doInBackground(Object... params)
    {
        return runExport();
    }

    @Override
    protected void onPostExecute(Object result)
    {
        finishExport();
    }

    @Override
    protected void onProgressUpdate(Object[] progress)
    {
        // -3 sets the title, -1 and -2 show toasts, and any other value is a percent shown as, for
        // example, "42 %".
        int prog = ((Integer[])progress)[0];
        if(prog == -3) progressDialog.setTitle(progressMessage);
        else if(prog == -1) Toast.makeText(activity, R.string.something_went_wrong_exporting, Toast.LENGTH_SHORT).show();
        else if(prog == -2) Toast.makeText(activity, R.string.exportstopped, Toast.LENGTH_SHORT).show();
        else
        {
            progressDialog.setMessage(prog + " %" );
            progressDialog.show();
        }
    }


    public WavExportTask2(MultiTrackerActivity activity, int sampleRate, int channels, String basename, String outputPath, boolean[] selectedTracks, ProgressDialog dialog)
    {
        super(activity, basename, sampleRate, channels, outputPath, selectedTracks, dialog);
        // The extension is added to the base path here, so outputPath is the full file path that
        // runExport writes to.
        this.outputPath += ".wav";
    }

    /**
     * Returns true when the first render succeeded and no later render or the close failed;
     * errorCode starts at 0 and keeps the last failure code set.
     */
    public final boolean writeWav(String path)
    {
        boolean success = false;

        errorCode = 0;

        showProgressTitle();

        Track2[] trackArray = engine.trackArray;
        totalSamples = 0;

        // The metronome is stopped and the track states are saved before the mixer is refreshed,
        // so finishExport can put the states back.
        engine.metronome.stop();
        engine.saveTrackStates();
        engine.updateSelectedIndex();

        WavWriter writer = new WavWriter(path, engine.settings.sampleRate, engine.settings.channelCount);

        int readFrame;

        // If the file cannot be opened nothing is rendered, and the engine's buffer size and
        // position are left unchanged.
        if(!writer.open())
        {
            errorCode = 13;
        }
        else
        {
            int numberOfTracks = 0;
            int selectedTrack = -1;

            for(int i = 0; i < trackArray.length; i++)
            {
                if(selectedTracks[i])
                {
                    numberOfTracks++;
                    selectedTrack = i;
                }
            }

            // A single selected track is rendered from its own channel for its own duration;
            // otherwise the length is the longest of all tracks, selected or not.
            if(numberOfTracks == 1)
            {
                trackArray[selectedTrack].setChecked(false);
                totalSamples = (int) trackArray[selectedTrack].getDuration(false);
            }
            else
            {
                for(int i = 0; i < trackArray.length; i++)
                {
                    Track2 track = trackArray[i];
                    if(track.getDuration(false) > totalSamples)
                    {
                        totalSamples = (int) track.getDuration(false);
                    }
                }
            }

            // Multiplying by the channel count gives interleaved samples, the unit the render loop
            // counts in; for example 44100 frames in stereo give 88200.
            totalSamples *= engine.settings.channelCount;

            mixer.refresh();

            // The block is capped at 4096, at half the sample rate and at the total: at 44100 Hz
            // it stays 4096, at 8000 Hz it becomes 4000, and a 1000-sample export uses 1000.
            int bufferSize = 4096;
            if (bufferSize > engine.settings.sampleRate / 2)
                bufferSize = engine.settings.sampleRate / 2;
            if (bufferSize > totalSamples)
                bufferSize = totalSamples;

            short[] samples = new short[bufferSize];

            // The engine renders in the same block size as the buffer, and the rewind makes the
            // export start at position 0.
            engine.setBufferSize(bufferSize);
            engine.rewindTo(0);

            try
            {
                if(numberOfTracks == 1)
                {
                    // The first block is rendered before the loop; if this throws, errorCode is 16
                    // and readFrame is 0, so the first write is empty.
                    readFrame = mixer.renderChannel(samples, bufferSize, selectedTrack);
                }
                else
                {
                    readFrame = mixer.renderLegacy(samples, bufferSize);
                }
                success = true;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                errorCode = 16;
                readFrame = 0;
                success = false;
            }

            limitReached = false;
            int totalFrames = 0;

            // The loop ends when the mixer returns -1, when the total is reached, or when cancel
            // is set; cancel is only checked between blocks.
            while(readFrame != -1 && !cancelled)
            {
                writer.writeSamples(samples,readFrame);

                totalFrames += readFrame;
                // Percent of interleaved samples written; for example 22050 of 88200 gives 25.
                int progress = (int)(((float)totalFrames / this.totalSamples)*100.0f);
                if(progress != lastPercent)
                {
                    publishProgress(new Integer[]{progress});
                    lastPercent = progress;
                }

                try
                {
                    if(numberOfTracks == 1)
                    {
                        readFrame = mixer.renderChannel(samples,bufferSize,selectedTrack);
                    }
                    else
                    {
                        readFrame = mixer.renderLegacy(samples, bufferSize);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    errorCode = 17;
                    success = false;
                }

                // Caps the output at totalSamples: with 10000 in total and 4096-sample blocks, the
                // next block is trimmed to 1808 after 8192 samples, and the pass after that stops
                // the loop.
                if(totalFrames >= this.totalSamples)
                {
                    readFrame = -1;
                }
                else if(totalFrames + readFrame > this.totalSamples)
                {
                    limitReached = true;
                    readFrame = totalSamples-totalFrames;
                }
            }

            // The writer is closed even after a cancel, so a partial file stays on disk; a close
            // failure sets 15.
            if(!writer.close())
            {
                errorCode = 15;
                success = false;
            }

            // Once the writer is closed, sets the engine block size to 128 and rewinds.
            engine.setBufferSize(128);
            engine.rewindTo(0);
        }

        return success;
    }

    @Override
    protected Integer runExport()
    {
        // The background result is always 0; the outcome is carried in success and errorCode,
        // which finishExport reads.
        success = writeWav(outputPath);
        return 0;
    }

    @Override
    public final void showProgressTitle()
    {
        publishProgress(new Integer[]{-3});
    }

    @Override
    protected void finishExport()
    {
        if(progressDialog != null)
        {
            progressDialog.dismiss();
        }

        // Undoes the engine changes made for rendering. setChannelsEnabled(true) pairs with
        // setChannelsEnabled(false) in the BaseExportTask constructor.
        engine.restoreSelection(-1);
        engine.restoreTrackStates();
        engine.updateViews();
        engine.setChannelsEnabled(true);

        String title = activity.getString(R.string.exportfailed);
        String result = "";
        // Here outputPath already ends in .wav, so the name shown is the exported file's own name.
        File exportedFile = new File(outputPath);

        // error codes set by writeWav
        switch (errorCode)
        {
            case 0:
                break;
            case 13:
                result = activity.getString(R.string.something_went_wrong_exporting_wav_open);
                break;
            case 14:
                result = activity.getString(R.string.something_went_wrong_exporting_wav_flush);
                break;
            case 15:
                result = activity.getString(R.string.something_went_wrong_exporting_wav_end);
                break;
            case 16:
                result = activity.getString(R.string.something_went_wrong_exporting_wav_getsamples_1);
                break;
            case 17:
                result = activity.getString(R.string.something_went_wrong_exporting_wav_getsamples_2);
                break;
        }

        if (errorCode == 0)
        {
            title = activity.getString(R.string.done);
        }

        // A cancelled export is reported as partial with the file name and a failure lists the
        // file; only a full success adds the success text and calls scanMediaFile.
        if (cancelled)
        {
            result = result + activity.getString(R.string.export_partial);
            result = result + "\n" + exportedFile.getName();
        }
        else if (errorCode != 0)
        {
            result = result + "\n" + "File: " + exportedFile.getName();
        }
        else
        {
            result = result + activity.getString(R.string.export_success);
            result = result + "\n" + exportedFile.getName();

            SessionCreator.scanMediaFile(exportedFile, activity);
        }

        showResult(title, result, errorCode, exportedFile);
    }
}
