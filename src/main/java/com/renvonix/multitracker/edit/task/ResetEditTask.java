/*
 * Exports the selected range through the undo store with no clip path, using 90 percent of the
 * progress, then zooms the screen in and marks the undo store clipped. No edit segment is
 * recorded. onPostExecute calls finishTask on the UI thread, which clears busy, runs the undo hook
 * after a cancel marked for undo and then disables the display screen's session track.
 */
package com.renvonix.multitracker.edit.task;

import com.renvonix.multitracker.edit.ClipEditor;
import com.renvonix.multitracker.edit.EditController;
import com.renvonix.multitracker.edit.ui.EditHandler;
import com.renvonix.multitracker.file.FileUtils;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public final class ResetEditTask extends WaveformTask {
    @Override
    protected final Object doInBackground(Object[] params) {
        return this.doWork();
    }

    @Override
    protected final void onPostExecute(Object result) {
        this.finishTask();
    }

    public ResetEditTask(ClipEditor editor, EditController screen) {
        super(editor, screen);
    }

    @Override
    protected final Integer doWork() {
        // The undo store's file reference is dropped only when isFileMissing reports false.
        if (!this.controller.undoStore.isFileMissing()) {
            this.controller.undoStore.file = null;
        }
        this.file = null;
        this.controller.busy = true;
        try {
            this.file = new RandomAccessFile(this.controller.session.basePath + this.controller.session.getFileName(), "rw");
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            this.screen.messageHandler.sendEmptyMessage(EditHandler.zoomInMessage);
            // Opening failed before any change, so finish(false) asks for no undo.
            return this.finish(false);
        }
        int start = this.controller.session.getStartPosition() * this.controller.session.getChannels();
        int end = this.controller.session.getEndPosition() * this.controller.session.getChannels();
        this.beginStep(90);
        this.controller.undoStore.exportRange(this, (String) null, this.controller.session, this.controller.session.getSamples(start, end), this.file, start, end, this.controller.session.getChannels());
        this.progressBase = this.lastProgress;
        // zoomIn is called directly from the background thread here.
        this.screen.zoomIn();
        this.screen.messageHandler.sendEmptyMessage(0);
        FileUtils.closeQuietly(this.file);
        this.file = null;
        this.controller.busy = false;
        this.controller.undoStore.clipped = true;
        return 0;
    }

    @Override
    protected final void finishTask() {
        this.controller.busy = false;
        if (this.cancelled && this.undoOnCancel) {
            // This class keeps the base undoLastEdit, which does nothing.
            this.undoLastEdit();
        }
        // Runs after every completion, cancelled or not.
        this.controller.displayScreen.session.track.disable();
    }

}
