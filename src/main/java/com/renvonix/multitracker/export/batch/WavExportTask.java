/*
 * Copies an existing source file into a WAV container through WavWriter, chunk by chunk.
 * doInBackground runs writeWav via runExport, and onPostExecute calls finishExport. writeWav
 * records errorCode 13 when the writer fails to open, and 15 when it fails to close or any
 * exception occurs. finishExport maps codes 13 to 17 to detail strings and adds partial, failure
 * or success text. It triggers a media scan only for a finished, error-free export, then refreshes
 * the project and shows the result.
 */
package com.renvonix.multitracker.export.batch;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog3.SessionCreator;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.secondscreen.LiveMixController;
import com.renvonix.multitracker.wave.WavWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public final class WavExportTask extends BaseExportTask {
    // Copies an existing source file into a .wav file.
    private File sourceFile;
    private LiveMixController project;

    /**
     * No track selection is passed; the output gets a .wav suffix, and the source and project are
     * kept for writeWav and finishExport.
     */
    public WavExportTask(MultiTrackerActivity activity, LiveMixController projectRef, String outName, int sampleRate, int channels, File sourceFile, String progressTitle, ProgressDialog progressDialog) {
        super(activity, outName, sampleRate, channels, progressTitle, null, progressDialog);
        this.outputPath += ".wav";
        this.sourceFile = sourceFile;
        this.project = projectRef;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return runExport();
    }

    @Override
    protected final void onPostExecute(Object result) {
        finishExport();
    }

    @Override
    protected final void onProgressUpdate(Object[] values) {
        // UI-thread only progress updates for the WAV export.
        int kind = ((Integer[]) values)[0];
        if (kind == -3) {
            this.progressDialog.setTitle(this.progressMessage);
        } else if (kind == -1) {
            Toast.makeText(this.activity, R.string.something_went_wrong_exporting, Toast.LENGTH_SHORT).show();
        } else if (kind == -2) {
            Toast.makeText(this.activity, R.string.exportstopped, Toast.LENGTH_SHORT).show();
        } else {
            this.progressDialog.setMessage(kind + " %");
            this.progressDialog.show();
        }
    }

    /**
     * Returns true only when the writer closes cleanly and the source was opened. If opening the
     * source fails, infile stays null and the first read throws, which the catch below records as
     * errorCode 15.
     */
    private boolean writeWav(String outputPath) {
        // Open the source and copy it into a WAV container buffer by buffer.
        boolean result = false;
        this.totalSamples = 0;
        FileInputStream infile;
        boolean completed;
        try {
            infile = new FileInputStream(this.sourceFile);
            completed = true;
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            infile = null;
            completed = false;
        }
        // The WAV header format comes from the engine's sample rate and channel count.
        WavWriter writer = new WavWriter(outputPath, this.engine.settings.sampleRate, this.engine.settings.channelCount);
        if (!writer.open()) {
            this.errorCode = 13;
        } else {
            // totalSamples holds the source length in bytes. The buffer is 4096 bytes, or half the
            // sample rate if that is smaller, and never more than that length: 44100 Hz keeps
            // 4096, while 8000 Hz gives 4000.
            this.totalSamples = (int) this.sourceFile.length();
            int bufferSize = 4096;
            if (4096 > this.engine.settings.sampleRate / 2) {
                bufferSize = this.engine.settings.sampleRate / 2;
            }
            byte[] buffer = new byte[bufferSize > this.totalSamples ? this.totalSamples : bufferSize];
            try {
                int read = infile.read(buffer);
                // limitReached marks the point where bytes so far are still under the source length,
                // but one more read of that size would pass it.
                this.limitReached = false;
                int copied = 0;
                while (read != -1 && !this.cancelled) {
                    writer.writeBytes(buffer, read);
                    copied += read;
                    // Percentage of bytes copied: 2048 of 409600 gives 0 and 8192 gives 2. Only
                    // changes are published.
                    int cents = (int) ((((float) copied) / this.totalSamples) * 100.0f);
                    if (cents != this.lastPercent) {
                        publishProgress(new Integer[]{Integer.valueOf(cents)});
                        this.lastPercent = cents;
                    }
                    if (copied < this.totalSamples && read + copied > this.totalSamples) {
                        this.limitReached = true;
                    }
                    read = infile.read(buffer);
                }
                infile.read(buffer);
                // The writer's close result decides success; a failed close is recorded as 15.
                if (!writer.close()) {
                    this.errorCode = 15;
                } else {
                    result = completed;
                }
            } catch (Exception err) {
                err.printStackTrace();
                this.errorCode = 15;
            }
        }
        return result;
    }

    @Override
    protected final Integer runExport() {
        this.success = writeWav(this.outputPath);
        return Integer.valueOf(0);
    }

    /**
     * Publishes -3 so that onProgressUpdate sets the dialog title on the UI thread.
     */
    @Override
    public final void showProgressTitle() {
        publishProgress(new Integer[]{-3});
    }

    /**
     * The dialog is dismissed before the message is built. The title is done only for errorCode 0;
     * otherwise it is the failure title.
     */
    @Override
    protected final void finishExport() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        String known = this.activity.getString(R.string.exportfailed);
        String pathtofile = "";
        File file = new File(this.outputPath);
        switch (this.errorCode) {
            case 13:
                pathtofile = this.activity.getString(R.string.something_went_wrong_exporting_wav_open);
                break;
            case 14:
                pathtofile = this.activity.getString(R.string.something_went_wrong_exporting_wav_flush);
                break;
            case 15:
                pathtofile = this.activity.getString(R.string.something_went_wrong_exporting_wav_end);
                break;
            case 16:
                pathtofile = this.activity.getString(R.string.something_went_wrong_exporting_wav_getsamples_1);
                break;
            case 17:
                pathtofile = this.activity.getString(R.string.something_went_wrong_exporting_wav_getsamples_2);
                break;
            default:
                break;
        }
        if (this.errorCode == 0) {
            known = this.activity.getString(R.string.done);
        }
        // Cancellation takes precedence over the error and success texts.
        if (this.cancelled) {
            pathtofile = pathtofile + this.activity.getString(R.string.export_partial) + "\n" + file.getName();
        } else if (this.errorCode != 0) {
            pathtofile = pathtofile + "\nFile: " + file.getName();
        } else {
            pathtofile = pathtofile + this.activity.getString(R.string.export_success) + "\n" + file.getName();
            SessionCreator.scanMediaFile(file, this.activity);
        }
        this.project.updateDisplay();
        showResult(known, pathtofile, this.errorCode, file);
    }
}
