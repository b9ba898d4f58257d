/*
 * Applies an edit mode with a parameter to the selected range of the session's audio file in
 * place, first keeping a copy of the original range so it can be put back. doWork turns the
 * selection into interleaved sample indexes and exports that range through the undo store.
 * ClipEditor.writeProcessed then writes the processed samples into the file at the range's byte
 * offset, reading from the segment's file. Progress is split by beginStep into steps weighted 10,
 * 70 and 20. On cancel the copy is written back and deleted; otherwise the segment is appended to
 * the session's edits and the session is prepared again.
 */
package com.renvonix.multitracker.edit.task;

import com.renvonix.multitracker.edit.ClipEditor;
import com.renvonix.multitracker.edit.EditController;
import com.renvonix.multitracker.edit.EditSegment;
import com.renvonix.multitracker.edit.ui.EditHandler;
import com.renvonix.multitracker.file.FileUtils;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public final class ApplyEditTask extends WaveformTask {
    private int editParam;
    private int editMode;

    @Override
    protected final Object doInBackground(Object[] params) {
        return this.doWork();
    }

    public ApplyEditTask(ClipEditor editor, EditController screen, int editMode, int editParam) {
        super(editor, screen);
        this.editMode = editMode;
        this.editParam = editParam;
    }

    @Override
    protected final Integer doWork() {
        this.controller.busy = true;
        // Positions are frames, so multiplying by the channel count gives interleaved sample
        // indexes: frames 100 to 300 in stereo become samples 200 to 600.
        int start = this.controller.session.getStartPosition() * this.controller.session.getChannels();
        int end = this.controller.session.getEndPosition() * this.controller.session.getChannels();
        try {
            this.file = new RandomAccessFile(this.controller.session.basePath + this.controller.session.getFileName(), "rw");
            this.beginStep(10);
            // The name ends with the current number of edits, so with three edits stored the clip
            // gets the suffix "_3" and does not clash with earlier clips.
            String clipPath = this.controller.undoStore.clipDir + "/" + this.controller.session.getFileName() + "_" + this.controller.session.edits.size();
            this.controller.undoStore.exportRange(this, clipPath, this.controller.session, this.controller.session.getSamples(start, end), this.file, start, end, this.controller.session.getChannels());
            this.file.seek(0L);
            // Each sample takes two bytes, so sample 200 starts at byte 400; the pointer must sit
            // here before writeProcessed writes.
            long offset = start * 2;
            this.file.seek(offset);
            EditSegment segment = new EditSegment(this.controller.undoStore.file, start, end, this.editMode);
            this.beginStep(70);
            // Reads from the segment's file, which is the copy just exported, and writes into
            // this.file from the current pointer onward.
            ClipEditor.writeProcessed(this.controller, this, this.file, segment.file, this.editMode, this.editParam);
            if (this.cancelled) {
                // restore the original audio from the undo copy
                this.beginStep(20);
                this.file.seek(offset);
                // Copies end - start samples from the undo copy back over the range, starting from
                // the same byte offset, replacing whatever processing had already written.
                ClipEditor.copyScaled(this.controller, this, this.controller.undoStore.file, this.file, end - start);
                this.controller.undoStore.file.delete();
                // The reference is cleared after the delete so the undo store no longer points at
                // the removed copy.
                this.controller.undoStore.file = null;
                this.screen.messageHandler.sendEmptyMessage(27);
                this.screen.messageHandler.sendEmptyMessage(0);
            } else {
                this.setStatus(WaveformTask.adjustMessage);
                this.controller.session.edits.add(segment);
                ClipEditor.saveClipState(segment, this.controller.activity);
                this.controller.undoStore.file = null;
                if (this.autoSave) {
                    // prepareFile runs between these lines, and the peak buffer held before it is
                    // put back afterwards, so prepareFile's effect on peakBuffer is undone on this
                    // path.
                    short[] peaks = this.controller.session.peakBuffer;
                    this.controller.session.prepareFile();
                    this.controller.session.peakBuffer = peaks;
                    this.beginStep(20);
                    this.controller.session.applyAction(this);
                } else {
                    this.controller.session.prepareFile();
                    this.beginStep(20);
                    this.controller.session.applyActionOpt(this, false);
                }
                this.screen.messageHandler.sendEmptyMessage(31);
                this.screen.messageHandler.sendEmptyMessage(27);
                this.screen.messageHandler.sendEmptyMessage(0);
            }
        }
        catch (FileNotFoundException e) {
            this.screen.messageHandler.sendEmptyMessage(EditHandler.zoomInMessage);
            this.screen.messageHandler.sendEmptyMessage(0);
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
            this.screen.messageHandler.sendEmptyMessage(5);
        }
        this.controller.busy = false;
        // Reached after success, cancel or a caught exception, so the file is closed on every path
        // that does not throw past the catch blocks.
        FileUtils.syncAndClose(this.file);
        return 0;
    }

}
