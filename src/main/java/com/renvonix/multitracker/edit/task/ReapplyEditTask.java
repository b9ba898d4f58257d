/*
 * Exports the selected range through the undo store without a clip path, then reopens the file and
 * writes the processed range back with a fixed parameter of 100. The new segment is appended to
 * the session's edits and saved, and the session is prepared again, keeping its peak buffer when
 * autoSave is set. Progress steps are weighted 20, 0, 50 and 20, and undoStore.clipped is set
 * between the export and the write.
 */
package com.renvonix.multitracker.edit.task;

import com.renvonix.multitracker.edit.AudioClip;
import com.renvonix.multitracker.edit.ClipEditor;
import com.renvonix.multitracker.edit.EditController;
import com.renvonix.multitracker.edit.EditSegment;
import com.renvonix.multitracker.edit.ui.EditHandler;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.playback.Track2;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public final class ReapplyEditTask extends WaveformTask {
    private int editMode;
    private int editParam;

    @Override
    protected final Object doInBackground(Object[] params) {
        return this.doWork();
    }

    public ReapplyEditTask(int editMode, ClipEditor editor, EditController screen) {
        super(editor, screen);
        this.editMode = editMode;
        // The parameter is always 100; the constructor takes no value for it.
        this.editParam = 100;
    }

    @Override
    protected final Integer doWork() {
        Track2 session = this.controller.session;
        EditHandler handler = this.screen.messageHandler;
        AudioClip undoStore = this.controller.undoStore;
        this.file = null;
        this.controller.busy = true;
        try {
            this.file = new RandomAccessFile(session.basePath + session.getFileName(), "rw");
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(EditHandler.zoomInMessage);
            // Opening failed before anything changed, so finish(false) asks for no undo.
            return this.finish(false);
        }
        int start = session.getStartPosition() * session.getChannels();
        int end = session.getEndPosition() * session.getChannels();
        this.beginStep(20);
        undoStore.exportRange(this, null, session, session.getSamples(start, end), this.file, start, end, session.getChannels());
        // Holds the export's last progress only until beginStep below recomputes progressBase from
        // remainingPercent.
        this.progressBase = this.lastProgress;
        this.screen.zoomIn();
        FileUtils.closeQuietly(this.file);
        this.file = null;
        this.controller.busy = false;
        undoStore.clipped = true;
        this.controller.busy = true;
        // A zero-weight step: progress stays at 20 percent until the next step begins.
        this.beginStep(0);
        try {
            this.file = new RandomAccessFile(session.basePath + session.getFileName(), "rw");
            this.file.seek(0L);
            // Sample index times two bytes gives the byte offset where writeProcessed starts
            // writing.
            this.file.seek(start * 2);
            EditSegment segment = new EditSegment(undoStore.file, start, end, this.editMode);
            this.beginStep(50);
            // Reads the exported copy from the segment's file and writes the processed samples
            // over the range in this.file.
            ClipEditor.writeProcessed(this.controller, this, this.file, segment.file, this.editMode, this.editParam);
            session.edits.add(segment);
            ClipEditor.saveClipState(segment, this.controller.activity);
            if (!this.autoSave) {
                session.prepareFile();
                this.beginStep(20);
                session.applyActionOpt(this, false);
            } else {
                // peakBuffer is saved before prepareFile and restored after it, unlike the branch
                // above.
                short[] peaks = session.peakBuffer;
                session.prepareFile();
                session.peakBuffer = peaks;
                this.beginStep(20);
                session.applyAction(this);
            }
            handler.sendEmptyMessage(31);
            handler.sendEmptyMessage(27);
            handler.sendEmptyMessage(0);
        }
        catch (FileNotFoundException e) {
            handler.sendEmptyMessage(EditHandler.zoomInMessage);
            handler.sendEmptyMessage(0);
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(5);
        }
        this.controller.busy = false;
        // Also reached after the second open fails, closing whatever this.file holds then.
        FileUtils.syncAndClose(this.file);
        return 0;
    }
}
