/*
 * Cuts the selected range out of the session's audio file in three stages, recording one edit
 * segment per stage. Stage one exports the selected samples as an undo clip; stage two exports the
 * tail from the selection end to the file end. Stage three copies that tail back over the
 * selection start, truncates the file, records a cut-all segment and adjusts the session's end
 * index and effects. The stage field tells undoLastEdit how many segments to remove after a
 * cancel, and finish(true) makes finishTask run that undo. On a full run without cancel, the undo
 * store is finally loaded from the first stage's clip.
 */
package com.renvonix.multitracker.edit.task;

import com.renvonix.multitracker.edit.AudioClip;
import com.renvonix.multitracker.edit.ClipEditor;
import com.renvonix.multitracker.edit.EditController;
import com.renvonix.multitracker.edit.EditSegment;
import com.renvonix.multitracker.edit.ui.EditHandler;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.playback.Track2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class CutEditTask extends WaveformTask {
    /**
     * Cleared by any caught exception; once false, the remaining stages are skipped.
     */
    boolean succeeded = true;
    /**
     * 0 before any segment is recorded, 1 after the selection clip, 2 after the tail clip, 3 when
     * the cut is complete.
     */
    int stage;

    @Override
    protected final Object doInBackground(Object[] params) {
        return this.doWork();
    }

    public CutEditTask(ClipEditor editor, EditController screen) {
        super(editor, screen);
    }

    /**
     * Removes the edits stored so far: one at stage 1, two at stage 2.
     */
    @Override
    public final void undoLastEdit() {
        // Stages 0 and 3 return here, so no segment is removed at those stages.
        if (this.stage != 1) {
            if (this.stage != 2) return;
        }
        // Removes the newest segment and drops to stage 1 so the code below removes the one before
        // it. Both removals take the last element, so no other edit may be appended in between.
        if (this.stage == 2) {
            EditSegment segment = this.controller.session.edits.get(this.controller.session.edits.size() - 1);
            ClipEditor.clearClipState(segment, this.controller.activity);
            this.controller.undoStore.file = null;
            this.controller.session.edits.remove(segment);
            this.stage = 1;
        }
        EditSegment segment = this.controller.session.edits.get(this.controller.session.edits.size() - 1);
        ClipEditor.clearClipState(segment, this.controller.activity);
        this.controller.undoStore.file = null;
        this.controller.session.edits.remove(segment);
    }

    @Override
    protected final Integer doWork() {
        // Reset first so an early undo sees no recorded segment.
        this.stage = 0;
        Track2 session = this.controller.session;
        EditHandler handler = this.screen.messageHandler;
        AudioClip undoStore = this.controller.undoStore;
        int start = session.getStartPosition() * session.getChannels();
        int end = session.getEndPosition() * session.getChannels();

        // save the selected range so the cut can be undone
        try {
            String path = session.basePath + session.getFileName();
            this.file = new RandomAccessFile(path, "rw");
            if (this.cancelled) {
                // Nothing has been recorded yet, so finish(false) asks for no undo.
                this.finish(false);
                return 0;
            }
            this.beginStep(20);
            // Publishes the step's starting value directly, without going through
            // publishProgress2.
            this.setProgress(this.progressBase);
            String clipPath = undoStore.clipDir + "/" + session.getFileName() + "_" + session.edits.size();
            undoStore.exportRange(this, clipPath, session, session.getSamples(start, end), this.file, start, end, session.getChannels());
            this.file.seek(0L);
            // Unlike the later segments, this one also keeps the undo store's samples, which the
            // last step copies back into the undo store.
            EditSegment segment = new EditSegment(undoStore.file, undoStore.getSamples(), start, end, EditSegment.FUNCTION_CUT);
            session.edits.add(segment);
            // Remembered so the end of doWork can rebuild the undo store from this clip.
            this.controller.clip = segment;
            ClipEditor.saveClipState(segment, this.controller.activity);
            this.stage = 1;
            if (this.cancelled) {
                // One segment is recorded, so finish(true) lets finishTask remove it.
                this.finish(true);
                return 0;
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(EditHandler.zoomInMessage);
            this.succeeded = false;
        }
        catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(EditHandler.zoomInMessage);
            this.succeeded = false;
        }
        // The file is set to null so the next stage's null check opens it again.
        FileUtils.closeQuietly(this.file);
        this.file = null;
        this.controller.busy = false;
        if (!this.succeeded) {
            handler.sendEmptyMessage(EditHandler.zoomInMessage);
            this.controller.busy = false;
            handler.sendEmptyMessage(0);
            return 0;
        }
        if (!undoStore.isFileMissing()) {
            undoStore.file = null;
        }
        int cutEnd = session.getEndPosition() * session.getChannels();
        // The file end is raised to the cut end when shorter, so the tail length below is never
        // negative: cut end 600 and file end 500 give a file end of 600 and an empty tail.
        int fileEnd = (int) session.getDuration(true) * session.getChannels();
        if (fileEnd < cutEnd) {
            fileEnd = cutEnd;
        }

        // save the audio after the selection, which is moved forward
        try {
            if (this.file == null) {
                String path = session.basePath + session.getFileName();
                this.file = new RandomAccessFile(path, "rw");
            }
            this.beginStep(40);
            String clipPath = undoStore.clipDir + "/" + session.getFileName() + "_" + session.edits.size();
            // The tail is exported with null samples, unlike the selection export above.
            undoStore.exportRange(this, clipPath, session, null, this.file, cutEnd, fileEnd, session.getChannels());
            this.setProgress(this.progressBase);
            this.file.seek(0L);
            EditSegment segment = new EditSegment(undoStore.file, cutEnd, fileEnd, EditSegment.FUNCTION_CUT);
            session.edits.add(segment);
            ClipEditor.saveClipState(segment, this.controller.activity);
            // Two segments are now recorded; a cancel here makes undoLastEdit remove both.
            this.stage = 2;
            if (this.cancelled) {
                this.finish(true);
                return 0;
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(EditHandler.zoomInMessage);
            this.succeeded = false;
        }
        catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(EditHandler.zoomInMessage);
            this.succeeded = false;
        }
        FileUtils.syncAndClose(this.file);
        this.file = null;
        if (!this.succeeded) {
            handler.sendEmptyMessage(EditHandler.zoomInMessage);
            this.controller.busy = false;
            handler.sendEmptyMessage(0);
            return 0;
        }
        this.controller.busy = true;
        // Selection length in frames, used later to move the effect position back by the removed
        // amount.
        int removedLength = session.getEndPosition() - session.getStartPosition();
        int cutStart = session.getStartPosition() * session.getChannels();
        int tailLength = fileEnd - cutEnd;
        // Example: stereo selection frames 100 to 300 gives cutStart 200 and cutEnd 600; a
        // 1000-frame file gives fileEnd 2000, tail 1400 and newEnd 1600 samples.
        int newEnd = cutStart + tailLength;
        if (session.engine3.getLength() < 1L) {
            // When the engine reports a length below 1, writing starts at the file start; newEnd
            // is not recomputed.
            cutStart = 0;
        }

        // move the tail over the selection and shorten the file
        try {
            this.beginStep(20);
            String path = session.basePath + session.getFileName();
            this.file = new RandomAccessFile(path, "rw");
            this.file.seek(cutStart * 2);
            if (newEnd > cutStart) {
                // Copies tailLength samples from the tail clip exported in stage two, starting at
                // the seek position; an empty tail skips the copy.
                FileUtils.copyPrefix(this, undoStore.file, this.file, (float) tailLength);
            }
            this.setProgress(this.progressBase);
            // Truncates to newEnd samples at two bytes each; in the example above the file becomes
            // 3200 bytes.
            this.file.getChannel().truncate(newEnd * 2);
            FileUtils.syncAndClose(this.file);
            ViewUtils.sleepQuietly(50L);
            this.beginStep(20);
            session.prepareFile();
            if (!this.cancelled) {
                // Skipped on cancel, but the cut-all segment below is still recorded.
                session.applyActionOpt(this, false);
            }
            int function = EditSegment.FUNCTION_CUT_ALL;
            int endSample = session.getEndPosition() * session.getChannels();
            EditSegment segment = new EditSegment(cutStart, newEnd, function, endSample);
            // Takes its name from the tail clip's file name with "b" appended.
            segment.fallbackName = undoStore.file.getName() + "b";
            session.edits.add(segment);
            ClipEditor.saveClipState(segment, this.controller.activity);
            // When the end index reaches or passes the new duration, it is clamped to the engine's
            // length.
            if (session.getEndIndex() >= session.getDuration(true)) {
                session.setEndIndex((int) session.engine3.getLength());
            }
            // The effect position is moved back by the number of removed frames.
            session.setEffectEnabled(session.getEndIndex() - removedLength, false);
            if (session.getStartOffset() < 0) {
                session.setEffectEnabled(0, false);
            }
            handler.sendEmptyMessage(25);
            handler.sendEmptyMessage(0);
        }
        catch (FileNotFoundException e) {
            handler.sendEmptyMessage(0);
            e.printStackTrace();
            this.succeeded = false;
        }
        catch (IOException e) {
            handler.sendEmptyMessage(0);
            e.printStackTrace();
            this.succeeded = false;
        }
        if (!this.succeeded) {
            this.file = null;
            // finishTask only undoes if a cancel was also requested, so a failure alone leaves the
            // recorded segments in place.
            return this.finish(true);
        }
        if (!this.cancelled) {
            ClipEditor editor = this.controller;
            if (!editor.undoStore.isFileMissing()) {
                editor.undoStore.file = null;
            }
            AudioClip store = editor.undoStore;
            Track2 editedSession = editor.session;
            EditSegment clip = editor.clip;
            store.project = editedSession;
            store.samples = new short[clip.samples.length];
            // The clip's samples are copied into a new array, and the session's waveBuffer then
            // shares the undo store's array.
            System.arraycopy(clip.samples, 0, store.samples, 0, clip.samples.length);
            store.gain = editedSession.getChannels();
            store.currentGain = editedSession.getChannels();
            editedSession.waveBuffer = store.samples;
            store.file = clip.file;
        }
        handler.sendEmptyMessage(0);
        this.file = null;
        this.controller.busy = false;
        if (!this.cancelled) {
            undoStore.clipped = true;
        }
        // At stage 3 undoLastEdit removes nothing, so the cancel branch below leaves all segments
        // in place.
        this.stage = 3;
        if (this.cancelled) {
            this.finish(true);
            return 0;
        }
        return 0;
    }

}
