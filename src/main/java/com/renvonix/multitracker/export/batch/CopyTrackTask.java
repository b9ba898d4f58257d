/*
 * Copies one track's audio file over another track in the background and then refreshes the engine
 * on the UI thread. The constructor turns channels off and hooks the progress dialog's cancel.
 * doInBackground runs copyTrack once and stores its result. onPostExecute restores selection and
 * track states, saves settings, redraws and rewinds to 0, and shows an error toast only when the
 * copy failed without being cancelled.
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
import com.renvonix.multitracker.playback.Track2;

import java.io.File;
import java.io.IOException;

public final class CopyTrackTask extends AsyncTask {
    private volatile boolean cancelled;
    private Context context;
    private boolean copyResult;
    private int destTrack;
    private ProgressDialog progressDialog;
    private boolean[] selectedTracks;
    private AudioEngine session;

    @Override
    protected final void onProgressUpdate(Object[] progress) {
        // -1 and -2 both mean a copy error and show the same toast; any other value is a
        // percentage.
        int value = ((Integer[]) progress)[0];
        if (value == -1) {
            Toast.makeText(this.context, R.string.toast_somethingwentwrong_copying, Toast.LENGTH_SHORT).show();
        } else if (value == -2) {
            Toast.makeText(this.context, R.string.toast_somethingwentwrong_copying, Toast.LENGTH_SHORT).show();
        } else {
            this.progressDialog.setMessage(this.context.getString(R.string.progress_copying) + value + " %");
            this.progressDialog.show();
        }
    }

    public CopyTrackTask(Context context, AudioEngine project, ProgressDialog dialog, boolean[] tracks, int destinationTrack) {
        this.progressDialog = dialog;
        this.context = context;
        this.session = project;
        this.session.setChannelsEnabled(false);
        this.selectedTracks = tracks;
        this.destTrack = destinationTrack;
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dlg) {
                CopyTrackTask.this.cancelled = true;
                Toast.makeText(CopyTrackTask.this.context, R.string.copytrack_stopped, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The source is the highest index marked in selectedTracks, or 0 when none is; for example
     * {true, false, true, false} picks index 2. selectedTracks must be at least as long as
     * trackArray. Cancellation is checked only once, before any file is touched.
     */
    private boolean copyTrack() {
        boolean success = false;
        this.session.saveTrackStates();
        this.session.updateSelectedIndex();
        Track2[] tracks = this.session.trackArray;
        int sourceIndex = 0;
        for (int i = 0; i < tracks.length; i++) {
            if (this.selectedTracks[i]) {
                sourceIndex = i;
            }
        }
        if (this.cancelled) {
            return false;
        }
        try {
            if (this.session.undoEnabled) {
                // The undo snapshot is taken before the destination file is closed and deleted.
                tracks[this.destTrack].saveUndo(3);
            }
            tracks[this.destTrack].closeFile();
            String destPath = tracks[this.destTrack].basePath + tracks[this.destTrack].getFileName();
            // The destination is deleted and recreated empty so the copy starts from zero length.
            new File(destPath).delete();
            File destFile = new File(destPath);
            if (!destFile.exists()) {
                destFile.createNewFile();
            }
            String srcPath = tracks[sourceIndex].basePath + tracks[sourceIndex].getFileName();
            File srcFile = new File(srcPath);
            try {
                // Any exception leaves success false; otherwise the result is the copy's own
                // return value, once every step after it has also completed.
                boolean copied = FileUtils.copyFileChannel(srcFile, destFile);
                tracks[this.destTrack].copyFrom(tracks[sourceIndex]);
                SessionCreator.scanMediaFile(destFile, this.context);
                tracks[this.destTrack].prepareFile();
                success = copied;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return success;
    }
    
    @Override
    protected final Object doInBackground(Object[] params) {
        this.copyResult = copyTrack();
        return 0;
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (this.progressDialog != null) {
        this.progressDialog.dismiss();
        }
        // These steps run whether or not the copy worked, so the engine gets its selection and
        // track states back after either outcome.
        this.session.restoreSelection(this.destTrack);
        this.session.restoreTrackStates();
        this.session.updateViews();
        this.session.recorder.saveSettingsChecked(this.session, this.context, false);
        this.session.refreshState();
        this.session.updateTimer();
        this.session.rewindTo(0);
        if (!this.copyResult && !this.cancelled) {
            Toast.makeText(this.context, R.string.toast_somethingwentwrong_pasteing, Toast.LENGTH_SHORT).show();
        }
    }
}
