/*
 * Writes the undo store's saved audio back into the track file over the loop region and records
 * this as a FUNCTION_PASTE edit segment. When the controller is active, doWork first gets a clip
 * file from openClipFile and stops if none is returned. It then calls controller.undoLast, copies
 * the undo file into the track file at the loop start, rebuilds the track and saves the segment's
 * clip state. An I/O failure sends message 0. busy is cleared on every return from doWork.
 */
package com.renvonix.multitracker.edit.task;

import com.renvonix.multitracker.edit.ClipEditor;
import com.renvonix.multitracker.edit.EditController;
import com.renvonix.multitracker.edit.EditSegment;
import com.renvonix.multitracker.edit.ui.EditHandler;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.playback.Track2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reloading audio from the main clip's undo file
 */
public final class ReloadAudioTask extends WaveformTask {

    public ReloadAudioTask(ClipEditor controller, EditController pro) {
        super(controller, pro);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return doWork();
    }

    @Override
    public final void requestCancel() {
        cancelled = true;
    }

    @Override
    protected final Integer doWork() {
        Track2 track = controller.session;
        EditHandler messageHandler = screen.messageHandler;

        File newFile = null;

        if (controller.active) {
            beginStep(10);
            newFile = controller.openClipFile(this);
        }

        int undoStart;
        int undoEnd;

        if (newFile == null && controller.active) {
            messageHandler.sendEmptyMessage(0);
            controller.busy = false;
            return 0;
        }

        // The bounds are in interleaved samples: loop start 500 with buffer offset 200 in stereo
        // gives 1000 and 1400.
        undoStart = track.getLoopStart() * track.getChannels();
        undoEnd = (track.getLoopStart() + track.getBufferOffset()) * track.getChannels();

        int newEnd;

        // newEnd is computed before undoLast runs and is 0 when engine3 reports no length.
        if (track.engine3.getLength() < 1) {
            newEnd = 0;
        } else {
            track.engine3.getLength();
            newEnd = undoEnd;
        }

        beginStep(10);

        controller.undoLast(screen);

        // When engine3 is empty after the undo, the track keeps its channel count as
        // previousChannels and takes its id from the undo store's gain.
        if (track.engine3.getLength() == 0) {
            track.previousChannels = track.getChannels();
            track.setId(controller.undoStore.gain);
        }

        RandomAccessFile overwriteFile;
        try {

            overwriteFile = new RandomAccessFile(track.basePath + track.getFileName(), "rw");

            // This is the track file's byte length before the copy, saved in the segment as
            // originalLength.
            int fileLength = (int) overwriteFile.length();

            // Samples are 2 bytes, so sample 1000 starts at byte 2000.
            overwriteFile.seek(undoStart * 2);

            beginStep(50);

            // The span passed to the copy is undoEnd - undoStart, 400 in the example above.
            FileUtils.copyPrefix(this, controller.undoStore.file, overwriteFile, (float) (undoEnd - undoStart));

            beginStep(30);

            FileUtils.syncAndClose(overwriteFile);

            // fileLength / channels / 2 gives frames, so 40000 bytes in stereo are 10000 frames.
            // When autoSave is on and the loop ends before that point, the action is applied over
            // the loop region with a temporary selection, and the previous start and end are put
            // back afterward.
            if (autoSave && track.getLoopEnd() < (fileLength / track.getChannels()) / 2) {
                short[] storeTemp = track.peakBuffer;
                track.prepareFile();
                track.peakBuffer = storeTemp;
                int silenceStart = track.getStartPosition();
                int silenceEnd = track.getEndPosition();
                track.setEffectEnabled(track.getLoopStart(), false);
                track.setEndPosition(track.getLoopEnd());
                track.applyAction(this);
                track.setEffectEnabled(silenceStart, false);
                track.setEndPosition(silenceEnd);

            } else {

                track.prepareFile();
                track.applyActionOpt(this, false);

            }

            EditSegment undoData;

            // When the controller is inactive, the segment is recorded without a file.
            if (controller.active) {
                undoData = new EditSegment(newFile, undoStart, newEnd, EditSegment.FUNCTION_PASTE);
            } else {
                undoData = new EditSegment(null, undoStart, newEnd, EditSegment.FUNCTION_PASTE);
            }
            undoData.originalLength = fileLength;

            track.edits.add(undoData);

            ClipEditor.saveClipState(undoData, controller.activity);

            setProgress(100);
            track.clearReady();

            messageHandler.sendEmptyMessage(EditHandler.zoomOutMessage);
            messageHandler.sendEmptyMessage(29);

        } catch (FileNotFoundException e) {
            messageHandler.sendEmptyMessage(0);
            e.printStackTrace();
        } catch (IOException e) {
            messageHandler.sendEmptyMessage(0);
            e.printStackTrace();
        }
        controller.busy = false;
        return 0;
    }
}
