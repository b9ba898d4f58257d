/*
 * Base background task for waveform edits: doInBackground runs doWork on a worker thread and
 * onPostExecute calls finishTask. Progress is kept in steps: beginStep reserves a weight from the
 * percent still free, and publishProgress2 maps a step's own percent onto the overall bar.
 * onProgressUpdate then pushes the value to the screen's progress dialog. Dialog clicks and
 * cancels call requestCancel, which sets cancelled for doWork to poll. finish(undo) records
 * whether finishTask should call undoLastEdit.
 */
package com.renvonix.multitracker.edit.task;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.renvonix.multitracker.edit.ClipEditor;
import com.renvonix.multitracker.edit.EditController;

import java.io.RandomAccessFile;

public class WaveformTask
extends AsyncTask implements DialogInterface.OnCancelListener,
DialogInterface.OnClickListener, ClipEditor.ProgressListener {
    /**
     * Shown as the dialog message while the waveform is rebuilt after an edit.
     */
    public static String adjustMessage = "ADJUSTING WAVEFORM";
    public RandomAccessFile file;
    protected EditController screen;
    /**
     * Overall percent at which the current step starts.
     */
    public int progressBase;
    protected int stepWeight;
    public int lastProgress;
    /**
     * Percent not yet given to any step; starts at 100.
     */
    public int remainingPercent;
    public boolean cancelled = false;
    /**
     * Set by finish; finishTask runs undoLastEdit only when this and cancelled are both true.
     */
    public boolean undoOnCancel = false;
    public boolean autoSave = true;
    protected ClipEditor controller;

    @Override
    protected Object doInBackground(Object[] params) {
        return this.doWork();
    }

    @Override
    protected void onPostExecute(Object result) {
        this.finishTask();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        int progress = ((Integer[]) values)[0];
        // -99 refreshes the dialog message instead of the progress bar
        if (progress == -99) {
            if (this.screen.progressDialog != null && this.screen.progressMessage != null) {
                this.screen.setProgressMessage(this.screen.progressMessage);
                return;
            }
        } else if (this.screen.progressDialog != null && this.screen.progressDialog.getProgress() != progress && progress >= 0) {
            this.screen.progressDialog.setProgress(progress);
        }
    }

    public WaveformTask(ClipEditor clipEditor, EditController screen) {
        this.controller = clipEditor;
        this.screen = screen;
        // Marks the editor busy as soon as a task is created, before it runs.
        clipEditor.busy = true;
        clipEditor.progress = 0;
        this.progressBase = 0;
        this.lastProgress = 0;
        this.remainingPercent = 100;
    }

    public final void setStatus(String message) {
        this.screen.progressMessage = message;
    }

    /**
     * Example: with 100 remaining, beginStep(10) gives base 0 and leaves 90; beginStep(70) gives
     * base 10 and leaves 20; beginStep(20) gives base 80 and leaves 0.
     */
    public final void beginStep(int weight) {
        this.lastProgress = 0;
        this.progressBase = 100 - this.remainingPercent;
        this.stepWeight = weight;
        this.remainingPercent -= this.stepWeight;
    }

    /**
     * No-op default; subclasses that record edits override it to remove them.
     */
    public void undoLastEdit() {
    }

    protected Integer doWork() {
        return 0;
    }

    /**
     * Maps a percentage of the current step onto the overall progress.
     */
    @Override
    public final void publishProgress2(int percent) {
        // Input is clamped to the range 0 to 100 before scaling.
        if (percent < 0) {
            percent = 0;
        }
        int clamped = percent > 100 ? 100 : percent;
        // Example: base 10, weight 70 and 50 percent give 10 + 35 = 45.
        int progress = this.progressBase + (int) (clamped / 100.0f * this.stepWeight);
        // Publishes only when the value changes, which avoids repeated updates for the same
        // percent.
        if (progress != this.lastProgress) {
            this.lastProgress = progress;
            this.publishProgress(new Integer[]{this.lastProgress});
        }
    }

    @Override
    public final void setProgress(int progress) {
        // Publishes the raw value and leaves lastProgress unchanged.
        this.publishProgress(new Integer[]{progress});
    }

    /**
     * Always returns 0, so doWork can end with return finish(...).
     */
    public final int finish(boolean undo) {
        this.controller.busy = false;
        this.undoOnCancel = undo;
        return 0;
    }

    public void requestCancel() {
        // The cancelling message is shown only while the editor is busy, but the flag is set in
        // either case.
        if (this.controller.busy) {
            this.screen.setProgressMessage("Cancelling...");
        }
        this.cancelled = true;
    }

    @Override
    public final boolean isCancelRequested() {
        return this.cancelled;
    }

    protected void finishTask() {
        this.controller.busy = false;
        if (this.cancelled && this.undoOnCancel) {
            this.undoLastEdit();
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.requestCancel();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        this.requestCancel();
    }

}
