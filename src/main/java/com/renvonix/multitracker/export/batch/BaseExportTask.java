/*
 * Shared base for the export background tasks. The constructor takes the engine's mixer and
 * session, switches the engine's channel meters off, builds the progress title and ties the
 * progress dialog's cancel to a flag. doInBackground forwards to runExport on the worker thread
 * and onPostExecute forwards to finishExport on the UI thread; both are no-ops here, so subclasses
 * supply the rendering and the cleanup. showResult opens an OptionDialog whose button clicks come
 * back through onResult, which can open the exported file's folder.
 */
package com.renvonix.multitracker.export.batch;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.OptionDialog;
import com.renvonix.multitracker.dialog3.Session;
import com.renvonix.multitracker.file.ShowFileActivity;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Mixer;

import java.io.File;

public class BaseExportTask extends AsyncTask implements OptionDialog.ResultListener
{
    protected AudioEngine engine;
    protected MultiTrackerActivity activity;

    protected Mixer mixer;
    protected Session session;

    protected String outputPath;
    protected String baseName;
    protected String progressMessage;

    protected ProgressDialog progressDialog;
    /**
     * Static, so every task shares it; it is passed to showTextRow and checked in onResult so that
     * only this result dialog's clicks are handled.
     */
    protected static int requestCode = 1;

    protected int totalSamples;
    protected boolean[] selectedTracks;
    protected boolean hasMp3Tags = false;
    protected int first;
    protected int second;

    protected OptionDialog resultDialog;
    protected int errorCode;
    protected File outputFile;
    protected boolean success;
    /**
     * Set on the UI thread by the dialog's cancel listener and polled by the subclasses' render
     * loop, which stops only between blocks.
     */
    protected boolean cancelled;
    protected boolean limitReached;
    /**
     * Last percent sent through publishProgress; sending only on change keeps UI updates to about
     * one per percent.
     */
    protected int lastPercent;

    @Override
    protected Object doInBackground(Object[] params)
    {
        return runExport();
    }

    @Override
    protected void onPostExecute(Object result)
    {
        finishExport();
    }

    public BaseExportTask(MultiTrackerActivity activity, String basename, int sampleRate, int channels, String outputPath, boolean[] selectedTracks, ProgressDialog dialog)
    {
        this.activity = activity;
        this.progressDialog = dialog;
        this.engine = activity.audioEngine;
        // The channel meters are off while rendering. The subclasses' finishExport turns them on again.
        this.engine.setChannelsEnabled(false);
        this.session = engine.recorder;
        this.mixer = engine.mixer;
        this.outputPath = outputPath;
        this.baseName = basename;
        // Title used by showProgressTitle: the exporting string, a space, then the base name,
        // later replaced per file by the per-track subclasses.
        this.progressMessage = activity.getString(R.string.progress_exporting2);
        this.progressMessage = progressMessage + " " + basename;

        // Keeps the requested sample rate and channel count; the WAV writer in WavExportTask2
        // reads rate and count from the engine settings instead.
        this.first = sampleRate;
        this.second = channels;
        this.selectedTracks = selectedTracks;
        this.hasMp3Tags = activity.getResources().getBoolean(R.bool.hasMp3Tags);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
             @Override
             public final void onCancel(DialogInterface dialog)
             {
                 cancelled = true;
                 Toast.makeText(BaseExportTask.this.activity, R.string.exportstopped, Toast.LENGTH_SHORT).show();
             }
        });
    }

    public void showProgressTitle()
    {
        // -3 is the marker that onProgressUpdate turns into setting the dialog title to
        // progressMessage; publishProgress delivers it on the UI thread.
        publishProgress(new Integer[]{-3});
    }

    protected Integer runExport()
    {
        return 0;
    }

    @Override
    public final void onResult(int button, int id)
    {
        if(id == BaseExportTask.requestCode)
        {
            if(resultDialog != null)
            {
                resultDialog.dismiss();
            }

            // second button: show the exported file
            if(button == 2)
            {
                // Resets the stored media folder position to 0 before the file screen opens.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                editor.putInt("selectedPositionMediaFolder", 0);
                editor.commit();

                Intent showImport = new Intent(activity, ShowFileActivity.class);
                // In this class outputFile is set by showResult only when the code is 0, which is
                // also the only case where the show-file button label is passed.
                showImport.putExtra("root", outputFile.getParent());
                showImport.putExtra("file", outputFile.getName());
                showImport.putExtra("fromExport", true);
                activity.startActivity(showImport);
            }
        }
    }

    public void showResult(String title, String message, int code, File file)
    {
        String showFile = null;

        // Only a zero code counts as success: it records fileExported in the default preferences,
        // offers the show-file button and remembers the file for onResult.
        if(code == 0)
        {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            editor.putBoolean("fileExported", true);
            editor.commit();
            showFile = activity.getString(R.string.showfile);
            outputFile = file;
        }

        this.resultDialog = new OptionDialog(activity);
        this.resultDialog.showTextRow(requestCode, title, message, activity.getString(R.string.okbutton), null, showFile, this);
        this.resultDialog.show();
    }

    protected void finishExport()
    {
    }

    @Override
    protected void onPreExecute()
    {
    }
}
