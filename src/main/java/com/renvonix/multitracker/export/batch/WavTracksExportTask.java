/*
 * Exports each selected track as its own WAV file by calling the inherited writeWav once per track
 * with a one-track selection. The constructor resets outputPath to the folder prefix and lists the
 * names already there. runExport walks the tracks from last to first, building unique names and
 * counting the files written. finishExport restores the engine, maps writeWav's error code to a
 * message and opens a result dialog whose show-file button refers to the last file written.
 */
package com.renvonix.multitracker.export.batch;

import android.app.ProgressDialog;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.OptionDialog;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.undo.FileNameUtils;

import java.io.File;
import java.util.ArrayList;

public final class WavTracksExportTask extends WavExportTask2
{
    public ArrayList<String> fileNames;
    private int exportedCount;

    @Override
    protected final Object doInBackground(Object[] params)
    {
        return runExport();
    }

    @Override
    protected final void onPreExecute()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        finishExport();
    }

    public WavTracksExportTask(MultiTrackerActivity activity, int sampleRate, int channels, String basename, String outputPath, boolean[] selectedTracks, ProgressDialog dialog)
    {
        super(activity, sampleRate, channels, basename, outputPath, selectedTracks, dialog);
        this.exportedCount = 0;

        // The parent constructor appended ".wav"; reassigning drops it so outputPath works as the
        // prefix each track's file name is joined to.
        this.outputPath = outputPath;
        this.fileNames = FileNameUtils.listFileNames(this.outputPath);
    }

    @Override
    protected final Integer runExport()
    {
        engine.saveTrackStates();
        engine.updateSelectedIndex();

        // Only the first four flags are copied, so selectedTracks must have at least four entries.
        boolean[] tempSelection = new boolean[4];
        for(int i = 0; i < 4; i++)
        {
            if(this.selectedTracks[i])
            {
                tempSelection[i] = true;
            }
        }

        // From here selectedTracks holds at most one true flag, so writeWav takes its single-track
        // path and renders only that channel.
        this.selectedTracks = new boolean[4];

        // export each selected track on its own, one selection at a time
        for(int i = 3; i >= 0; i--)
        {
            if(tempSelection[i])
            {
                this.selectedTracks[i] = true;

                // For example baseName "Take" and i = 0 give "Take_Track_1.wav", made unique
                // against the names listed at construction.
                String name = FileNameUtils.uniqueFileName(baseName + "_Track_" + (i+1) + ".wav", "", fileNames, 0);
                String path = outputPath+name;
                progressMessage = activity.getString(R.string.progress_exporting2);
                progressMessage = progressMessage + " " + name;

                // Empty tracks are skipped: no file is written and nothing is counted.
                if(engine.trackArray[i].engine3.getLength() > 0)
                {
                    showProgressTitle();
                    // Each writeWav call resets errorCode to 0, so after the loop errorCode and
                    // success reflect only the last track written.
                    this.success = writeWav(path);

                    try
                    {
                        // Tracks are visited from 4 down to 1, so outputFile ends at the
                        // lowest-numbered exported track.
                        outputFile = new File(path);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    exportedCount++;
                }
            }

            // Cleared after every index so the next selected track is written alone.
            this.selectedTracks = new boolean[4];
        }

        return 0;
    }

    @Override
    protected final void finishExport()
    {
        if(progressDialog != null)
        {
            progressDialog.dismiss();
        }

        engine.restoreSelection(-1);
        engine.restoreTrackStates();
        engine.updateViews();
        engine.setChannelsEnabled(true);

        String title = activity.getString(R.string.exportfailed);
        String result = "";
        // This showResult ignores its file argument; the show-file button uses the outputFile set
        // in runExport.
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

        // A cancel gives the partial notice and a full success gives the success notice; a failure
        // shows only the error message.
        if (cancelled)
        {
            result = result + activity.getString(R.string.export_partial);
        }
        else if (errorCode == 0)
        {
            result = result + activity.getString(R.string.export_success);
        }

        showResult(title, result, errorCode, exportedFile);
    }

    @Override
    public final void showResult(String title, String message, int code, File file)
    {
        this.resultDialog = new OptionDialog(activity);

        String showFile = activity.getString(R.string.showfile);
        // Adds "S" to the label when more than one file was written.
        if(exportedCount > 1) showFile = showFile + "S";

        this.resultDialog.showTextRow(requestCode, title, message, activity.getString(R.string.okbutton), null, showFile, this);
        this.resultDialog.show();
    }
}
