/*
 * Exports each selected track as its own MP3 file, using the inherited encodeToFile. The
 * constructor lists the names already in the output folder once; runExport then narrows
 * selectedTracks to one track at a time, builds a unique name, encodes it and counts the files
 * made. finishExport runs on the UI thread afterwards: it restores the engine's selection and
 * track states, turns the channel meters back on, maps the encoder error code to a message and
 * opens the result dialog, whose show-file button goes to the last file written.
 */
package com.renvonix.multitracker.export.batch;

import android.app.ProgressDialog;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.OptionDialog;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.undo.FileNameUtils;

import java.io.File;
import java.util.ArrayList;

public final class Mp3ExportTask extends Mp3MixdownExportTask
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

    public Mp3ExportTask(MultiTrackerActivity activity, int sampleRate, int channels, String basename, String outputPath, boolean[] selectedTracks, ProgressDialog dialog)
    {
        super(activity, sampleRate, channels, basename, outputPath, selectedTracks, dialog);
        this.exportedCount = 0;

        // Reassigned after super so that outputPath is the folder prefix each track's file name is
        // appended to.
        this.outputPath = outputPath;
        // Snapshot of the existing names, taken once and used by uniqueFileName for every track.
        this.fileNames = FileNameUtils.listFileNames(this.outputPath);
    }

    @Override
    protected final Integer runExport()
    {
        engine.saveTrackStates();
        engine.updateSelectedIndex();

        // Copies only the first four flags, so selectedTracks must hold at least four entries.
        boolean[] tempSelection = new boolean[4];
        for(int i = 0; i < 4; i++)
        {
            if(this.selectedTracks[i])
            {
                tempSelection[i] = true;
            }
        }

        // From here selectedTracks holds at most one true flag, so each encode sees just that one
        // track.
        this.selectedTracks = new boolean[4];

        // export each selected track on its own, one selection at a time
        for(int i = 3; i >= 0; i--)
        {
            if(tempSelection[i])
            {
                this.selectedTracks[i] = true;

                // For example baseName "Song" and i = 2 give "Song_Track_3.mp3", which
                // uniqueFileName checks against fileNames.
                String name = FileNameUtils.uniqueFileName(baseName + "_Track_" + (i+1) + ".mp3", "", fileNames, 1);
                String path = outputPath+name;
                progressMessage = activity.getString(R.string.progress_exporting2);
                progressMessage = progressMessage + " " + name;

                // Tracks of zero length are skipped: no file is written, nothing is counted and
                // the progress title is not updated.
                if(engine.trackArray[i].engine3.getLength() > 0)
                {
                    showProgressTitle();
                    // success ends up holding only the result of the last track encoded.
                    this.success = encodeToFile(path);

                    try
                    {
                        // The loop runs from track 4 down to 1, so outputFile ends at the
                        // lowest-numbered exported track, the one the show-file button opens.
                        outputFile = new File(path);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    exportedCount++;
                }
            }

            // Cleared after every index so the next selected track is encoded alone.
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

        // Undoes the render changes; restoreTrackStates pairs with saveTrackStates at the start of
        // runExport.
        engine.restoreSelection(-1);
        engine.restoreTrackStates();
        engine.updateViews();
        engine.setChannelsEnabled(true);

        String title = activity.getString(R.string.exportfailed);
        String result = "";
        File exportedFile = new File(outputPath);

        // mp3 encoder error codes
        switch (errorCode)
        {
            case 0:
                break;
            // Codes -7, -5, -4 and -3 get the MP3 failure title and a specific message; any other
            // nonzero code keeps the generic failed title and an empty message.
            case -7:
                title = activity.getString(R.string.exportmp3failed);
                result = activity.getString(R.string.something_went_wrong_importingmp3_init);
                break;
            case -5:
                title = activity.getString(R.string.exportmp3failed);
                result = activity.getString(R.string.something_went_wrong_importingmp3_encode_io);
                break;
            case -4:
                title = activity.getString(R.string.exportmp3failed);
                result = activity.getString(R.string.something_went_wrong_importingmp3_file_type);
                break;
            case -3:
                title = activity.getString(R.string.exportmp3failed);
                result = activity.getString(R.string.something_went_wrong_importingmp3_file_create);
                break;
        }

        if (errorCode == 0)
        {
            title = activity.getString(R.string.done);
        }

        // A cancel appends the partial notice even when errorCode is 0, and in that case the title
        // still reads done.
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
        // Unlike the base version, this always offers the show-file button and leaves outputFile
        // and the fileExported preference as runExport left them.
        this.resultDialog = new OptionDialog(activity);

        String showFile = activity.getString(R.string.showfile);
        // Adds "S" to the button label when more than one file was exported, for example when
        // three tracks had content.
        if(exportedCount > 1) showFile = showFile + "S";

        this.resultDialog.showTextRow(requestCode, title, message, activity.getString(R.string.okbutton), null, showFile, this);
        this.resultDialog.show();
    }
}
