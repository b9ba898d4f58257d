/*
 * Copies a session folder into a destination folder on a background thread while a progress dialog
 * shows a percentage, then reports the outcome in a message dialog. The constructor builds and
 * shows the dialog, so it must run on the UI thread before execute(). copySession runs in
 * doInBackground and sends copy progress from FileUtils.copyTree through publishProgress to
 * onProgressUpdate. It then scans the copied files for media and returns a status code, which
 * onPostExecute turns into a title and message.
 */
package com.renvonix.multitracker.dialog3;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.Dialogs;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.secondscreen.LiveMixController;

import java.io.File;

/**
 * AsyncTask that copies a session folder to a destination folder,
 * showing a progress dialog along the way.
 */
public final class CopySessionTask extends AsyncTask {
    protected MultiTrackerActivity activity;
    /**
     * Created and shown in the constructor, updated on each progress report and dismissed in
     * onPostExecute.
     */
    protected ProgressDialog progressDialog;

    /** The {@link LiveMixController} that owns the session being copied. */
    private LiveMixController session;

    /** Folder that contains the session being copied. */
    private String sourceFolder;

    /** Name of the current session, shown in the result message. */
    private String currentPath;

    /** Name of the session folder being copied. */
    private String sourceName;

    /** Name the copy is saved as. */
    private String savedName;

    /** Folder the copy is written to. */
    private File destination;

    /** Set when the progress dialog is cancelled. */
    protected boolean cancelled;

    /**
     * Empty because the progress dialog is already set up and shown by the constructor.
     */
    @Override
    protected final void onPreExecute() {
    }

    public CopySessionTask(MultiTrackerActivity activity, LiveMixController session,
                        String sourceFolder, String currentPath,
                        String sourceName, String savedName, File destination) {
        this.activity = activity;
        this.progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getString(R.string.progress_savingas_title) + "  " + savedName);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        this.session = session;
        this.sourceName = sourceName;
        this.sourceFolder = sourceFolder;
        this.currentPath = currentPath;
        this.destination = destination;
        this.savedName = savedName;

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled = true;
            }
        });
    }

    @Override
    protected final Object doInBackground(Object[] unused) {
        return copySession();
    }

    @Override
    protected final void onPostExecute(Object result) {
        // The cast holds because copySession only returns the Integer values 0, 2 or 3.
        Integer status = (Integer) result;

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // --- 0 = failed, 2 = ok, 3 = copy failed
        String title = "COPY SAVED";
        String message = "Saved as: " + savedName + "\n\n" + "Current: " + currentPath;

        // Status 2 keeps the default success text, 3 means copyTree reported a write failure, and
        // 0 means a missing source folder or an exception.
        if (status == 3) {
            title = "FAILED";
            message = "Something went wrong trying to save a copy of " + currentPath;
        } else if (status == 0) {
            title = "SAVE FAILEDd";
            message = "Something went wrong trying to save a copy of " + currentPath;
        }

        Dialogs.showMessage(session.getContext(), title, message);
    }

    @Override
    protected final void onProgressUpdate(Object[] progress) {

        // The raw AsyncTask passes on the Integer[] built in copySession's listener as it is, so
        // element 0 is the percentage; as a float it prints as, for example, "50.0 %".
        float completed = (float) ((Integer[]) progress)[0].intValue();

        // gui code
        progressDialog.setMessage("Copying: " + completed + " %");
        progressDialog.show();
    }


    private int progressBase;
    private int progressSteps;

    private Integer copySession() {
        // Reset on every run. With base 0 and 5 steps, a reported progress of 2.5 becomes
        // (int)(0*25 + 2.5*100/5) = 50.
        progressBase = 0;
        progressSteps = 5;

        // result: 0 == source missing or error, 2 == ok, 3 == copy failed
        FileUtils.ProgressListener copyProgressListener =
                new FileUtils.ProgressListener() {
                    @Override
                    public void onProgress(float progress) {
                        // copy progress scaled to a percentage
                        int progressInt = (int) (
                                progressBase * 25
                                        + progress * 100 / progressSteps
                        );

                        // publishProgress may be called from the copying thread; AsyncTask
                        // delivers the value to onProgressUpdate on the UI thread.
                        publishProgress(new Integer[]{progressInt});
                    }
                };

        try {
            // A null from existingFile is treated as a missing source and gives status 0.
            File sourceF = FileUtils.existingFile(sourceFolder + "/" + sourceName);
            if (sourceF != null) {

                // progressSteps is also handed to copyTree, which matches the divisor used in the
                // listener.
                if (!FileUtils.copyTree(sourceF, destination, copyProgressListener, progressSteps)) {
                    return 3; // stop if writing has failed
                }
                try {
                    // Only the top-level entries of the destination are scanned, and listFiles
                    // returns null when destination can't be listed as a directory, which skips
                    // the scan.
                    File[] files = destination.listFiles();
                    if (files != null) {
                        for (int i = 0; i < files.length; i++) {
                            SessionCreator.scanMediaFile(files[i], activity);
                        }
                    }
                } catch (Exception ex) {
                    // A failed media scan is only logged, so the copy still counts as successful.
                    ex.printStackTrace();
                }


                return 2;

            } else {
                return 0;
            }

        } catch (Exception ex) {
            // Any exception from the lookup or the copy gives status 0, the same as a missing
            // source.
            ex.printStackTrace();
            return 0;
        }
    }

}
