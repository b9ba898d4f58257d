/*
 * Runs a track import as an AsyncTask, reporting to a ProgressDialog and finishing on the UI
 * thread. The constructor ties the dialog's cancel listener to the cancelled flag, which
 * convertFile checks between chunks. doInBackground delegates to doImport, which returns 0 here
 * and can be overridden. Subclasses report percentages through publishPercent and negative codes
 * through publishProgress, and onProgressUpdate turns both into toasts or dialog messages.
 * onPostExecute removes the temporary import file, and on a 0 result it resets and prepares the
 * track, restores the editor's marker and applies any sample-rate change recorded in the shared
 * ImportState.
 */
package com.renvonix.multitracker.importing;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.undo.SampleConverter;
import com.renvonix.multitracker.MultiTrackerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImportTask2 extends AsyncTask {

    protected int position;
    protected Track2 track;
    protected MultiTrackerActivity activity;
    protected AudioEngine tracks;
    protected ProgressDialog progressDialog;
    protected String path;
    protected long offset;
    protected long length;  
    /**
     * Used by onPostExecute to reset a replaced track; the short constructor passes 0.
     */
    protected int channelCount;
    protected int bitsPerSample;    
    /**
     * When false, onPostExecute resets the track to channelCount before preparing it.
     */
    protected boolean atPosition;
    /**
     * Set on the UI thread by the dialog's cancel listener and polled by convertFile's loop before
     * each chunk.
     */
    protected boolean cancelled;

    private ImportState importState;

    /**
     * When true, a successful import selects track position in the main panel; it is false unless
     * set.
     */
    protected boolean showProgress = false;

    public ImportTask2(ImportState importState, MultiTrackerActivity activity, AudioEngine tracks,
                       ProgressDialog progressDialog, Track2 track, boolean atPosition,
                       long length, int position, String path, int channelCount, long offset,
                       int bitsPerSample) {
        this.activity = activity;
        this.tracks = tracks;
        this.importState = importState;
        this.progressDialog = progressDialog;
        this.position = position;
        this.track = track;
        this.path = path;
        this.channelCount = channelCount;
        this.offset = offset;
        this.bitsPerSample = bitsPerSample;
        this.atPosition = atPosition;
        this.length = length;

        // Cancelling the dialog, for example through ImportState.CancelButtonListener, only sets
        // the flag and shows a toast; background work stops at its next check of cancelled.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                cancelled = true;
                Toast.makeText(ImportTask2.this.activity, R.string.importtrack_cancelled,
                        Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Here channelCount, offset and bitsPerSample are all 0.
     */
    public ImportTask2(ImportState importState, MultiTrackerActivity activity, AudioEngine tracks,
                       ProgressDialog progressDialog, Track2 track, boolean atPosition, long length,
                       int position, String path) {
        this(importState, activity, tracks, progressDialog, track, atPosition, length, position, path, 0,
                0, 0);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The result is the Integer error code that onPostExecute unboxes, where 0 means success.
        return doImport();
    }

    protected Integer doImport() {
        int errorCode = 0;
        return errorCode;
    }

    @Override
    protected void onPostExecute(Object result) {

        Integer res = (Integer)result;
        
        // delete the temporary import file
        try {
            String fileNameOnly = track.getFileName();
            // The path joins basePath, "import_" and the file name with no separator, as
            // convertFile does for its own files; the delete runs for every result, and a missing
            // file only makes delete return false.
            File tempConvertedFile = new File(track.basePath + "import_" + fileNameOnly);
            
            tempConvertedFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (res == 0) {

            // A replaced track takes the imported file's own channel count.
            if (!atPosition) {
                track.resetTo(channelCount);
            }

            tracks.recorder.saveSettingsChecked(tracks, activity, false);

            track.prepareFile();

            // Restore the marker position stored by the editor
            SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // Defaults to 0 when the editor never stored a marker, so the seek below then goes to
            // position 0.
            long markerPosition = getPrefs.getLong("markerPositionFromEdit", 0);

            // Remove the setting again until next time
            SharedPreferences.Editor editor = getPrefs.edit();
            editor.putLong("markerPositionFromEdit", 0);
            editor.commit();

            // The long is cast to int, so a stored value above Integer.MAX_VALUE would wrap.
            tracks.seekTo((int) markerPosition, true);

            track.armed2 = true;

            // Make sure the new track is visible
            if (showProgress) {
                activity.mainPanel.selectTrackIndex(position);
            }

        } else {
            Toast.makeText(activity, R.string.something_went_wrong_importing,
                    Toast.LENGTH_SHORT).show();
        }

        // Always close dialogs
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // we should catch the exception here, avoid crash if the
                // progressDialog does not exist or was killed by some event
            }
        }

        ImportState importState = this.importState;

        // The rate changes only after success and only when the rates differ; for example, old
        // 44100 and new 48000 switches the engine to 48000 and shows the changedsamplerate text
        // followed by 48000.
        if (res == 0 && importState.newSampleRate != importState.oldSampleRate) {

            int newSampleRate = importState.newSampleRate;
            importState.tracks.setSampleRate(newSampleRate, true);
            Toast.makeText(
                    importState.activity,
                    importState.activity.getString(R.string.changedsamplerate) + newSampleRate,
                    Toast.LENGTH_SHORT).show();
        }

        // Runs for both results, so the selected track is reattached and the timer refreshed even
        // after a failed import.
        importState.activity.attachTrack(importState.tracks.getSelectedTrack());

        importState.tracks.updateTimer();
    }

    @Override
    protected void onProgressUpdate(Object[] result) {

        // -1 shows an error toast, -2 a stopped toast and -3 the stereo-conversion message; any
        // other value is shown as a percentage, so 42 gives the progress_importing text followed
        // by "42 %".
        Integer progress = ((Integer[]) result)[0];
        if (progress == -1) {
            Toast.makeText(activity, R.string.something_went_wrong_importing,
                    Toast.LENGTH_SHORT).show();
        } else if (progress == -2) {
            Toast.makeText(activity, R.string.importstopped, Toast.LENGTH_SHORT).show();
        } else if (progress == -3) {
            progressDialog.setMessage("Converting track to stereo because imported file is stereo.");
            progressDialog.show();
        } else {
            String importProgressText = activity.getString(R.string.progress_importing);
            progressDialog.setMessage(importProgressText + progress + " %");
            progressDialog.show();
        }
    }

    /**
     * Reads path in 2048-byte chunks, upsamples each chunk, and writes it to basePath + "convert_"
     * + fileName. That file then replaces the track's own file. Returns 0 on success. Returns -1
     * after any exception (having published -1), when cancelled, or when the move fails.
     */
    protected final int convertFile(Track2 track, String path) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        byte[] buffer = new byte[2048];
        String cPath = track.getFileName();


        File srcFile = new File(path);
        // The output goes to a separate "convert_" file, so the track's own file stays untouched
        // until conversion has finished.
        File dstFile = new File(track.basePath + "convert_" + cPath);

        try {
            fos = new FileOutputStream(dstFile);
            fis = new FileInputStream(srcFile);

            // Convert chunk by chunk until the source ends or the import is cancelled
            int read;
            // The loop ends at end of stream, where read returns -1, and also on a 0-byte read
            // because of the > 0 test.
            while (!cancelled && (read = fis.read(buffer, 0, 2048)) > 0) {
                // upsampleBytes gets the real count, so a short last chunk of 500 bytes converts
                // only those 500 and none of the bytes left in the buffer from the previous read.
                fos.write(SampleConverter.upsampleBytes(buffer, read));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            publishProgress(new Integer[]{-1});
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            publishProgress(new Integer[]{-1});
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            publishProgress(new Integer[]{-1});
            return -1;
        } finally {
            // Runs on early returns too: the output goes through FileUtils.flushSyncAndClose and
            // the input is closed directly.
            if (fos != null) {
                FileUtils.flushSyncAndClose(fos);
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // A cancelled conversion leaves the track's files untouched
        if (cancelled) {
            // No progress code is published here; only the partial output file is removed.
            dstFile.delete();
            return -1;
        }

        // Replace the track's files with the converted one
        track.deleteFiles();
        File moveFile = new File(track.basePath + cPath);
        if (FileUtils.moveFile(dstFile, moveFile)) {
            return 0;
        }
        return -1;
    }

    public final void publishPercent(final int percent) {
        // Wraps the value in the Integer array that onProgressUpdate casts to; a non-negative
        // value shows as a percentage, while -1, -2 and -3 trigger their special messages.
        publishProgress(new Integer[]{percent});
    }

}
