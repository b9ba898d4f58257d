/*
 * Exports the selected range through the undo store's exportEdited, using 90 percent of the
 * progress, then zooms the screen in and closes the file. Unlike the reset task, it neither marks
 * the undo store clipped nor disables a track. finishTask runs from onPostExecute, clears busy and
 * calls the undo hook when a cancel was marked for undo.
 */
package com.renvonix.multitracker.edit.task;

import com.renvonix.multitracker.edit.ClipEditor;
import com.renvonix.multitracker.edit.EditController;
import com.renvonix.multitracker.edit.ui.EditHandler;
import com.renvonix.multitracker.file.FileUtils;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public final class SaveEditTask extends WaveformTask {

    @Override
    protected final Object doInBackground(Object[] params) {
        return this.doWork();
    }

    @Override
    protected final void onPostExecute(Object result) {
        this.finishTask();
    }

    public SaveEditTask(ClipEditor editor, EditController screen) {
        super(editor, screen);
    }

    @Override
    protected final Integer doWork() {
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
        // exportEdited takes no clip path, unlike exportRange in the other tasks.
        this.controller.undoStore.exportEdited(this, this.controller.session, this.controller.session.getSamples(start, end), this.file, start, end, this.controller.session.getChannels());
        this.progressBase = this.lastProgress;
        this.screen.zoomIn();
        this.screen.messageHandler.sendEmptyMessage(0);
        FileUtils.closeQuietly(this.file);
        this.file = null;
        this.controller.busy = false;
        return 0;
    }

    @Override
    protected final void finishTask() {
        this.controller.busy = false;
        if (this.cancelled && this.undoOnCancel) {
            // undoLastEdit is not overridden here, so this call does nothing.
            this.undoLastEdit();
        }
    }

}
