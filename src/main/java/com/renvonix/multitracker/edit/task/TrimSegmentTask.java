/*
 * Reverses a trim. doWork writes the audio saved for segment back into the track file at
 * segment.originalStart and cuts the file just after it. It then removes both that segment and the
 * last remaining edit from the list, reapplies the edit that is now last through
 * ClipEditor.applyEdit and rebuilds the track. An IOException closes the file, sends zoomInMessage
 * and returns the result of finish(false).
 */
package com.renvonix.multitracker.edit.task;

import com.renvonix.multitracker.edit.ClipEditor;
import com.renvonix.multitracker.edit.EditController;
import com.renvonix.multitracker.edit.EditSegment;
import com.renvonix.multitracker.edit.ui.EditHandler;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.playback.Track2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Undo an edit that has trimmed
 */
public final class TrimSegmentTask extends WaveformTask {

    private EditSegment segment;

    public TrimSegmentTask(ClipEditor controller, EditController pro, EditSegment shift) {
        super(controller, pro);
        segment = shift;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return doWork();
    }

    @Override
    protected final Integer doWork() {
        Track2 track = controller.session;
        EditHandler messageHandler = screen.messageHandler;
        int selectionStart = segment.start;
        int selectionLength = segment.end - segment.start;

        try {
            beginStep(10);
            File copyFrom = controller.openUndoFile(this, segment.start, segment.end);
            file = new RandomAccessFile(track.basePath + track.getFileName(), "rw");
            // originalStart is in samples, so doubling it gives the byte offset.
            file.seek(segment.originalStart * 2);
            beginStep(20);
            // With no undo file or an empty segment, the copy is skipped but the file is still
            // truncated.
            if (copyFrom != null && selectionLength > 0) {
                ClipEditor.copyScaled(controller, this, copyFrom, file, selectionLength);
            }
            // With originalStart 1000 and a segment from 2000 to 6000, the file is cut at (1000 +
            // 4000) * 2 = 10000 bytes.
            file.getChannel().truncate((segment.originalStart + selectionLength) * 2);
            track.edits.remove(segment);
            ClipEditor.clearClipState(segment, controller.activity);

            // After segment is removed, the list must still hold at least two edits: this one is
            // removed, and the next one is reapplied below.
            EditSegment copyData1 = track.edits.get(track.edits.size() - 1);
            track.edits.remove(copyData1);
            ClipEditor.clearClipState(copyData1, controller.activity);

        } catch (IOException e1) {
            e1.printStackTrace();
            FileUtils.syncAndClose(file);
            messageHandler.sendEmptyMessage(EditHandler.zoomInMessage);
            return finish(false);
        }
        FileUtils.syncAndClose(file);

        beginStep(30);

        EditSegment copyData = track.edits.get(track.edits.size() - 1);
        ClipEditor.applyEdit(controller, this, copyData, controller.activity, track);

        track.prepareFile();

        // Playback is moved to the segment's start, converted from samples to frames.
        screen.project.seekToTrack((selectionStart / track.getChannels()), track);

        track.applyActionOpt(this, false);

        // The selection is restored from the reapplied edit under the same rule: only if it ends
        // within the duration and is non-empty.
        int start = copyData.start / track.getChannels();
        int end = copyData.end / track.getChannels();

        if (end <= controller.session.getDuration(true)) {

            if (start < end) {
                track.setEffectEnabled(start, false);
                track.setEndIndex(end);
            }
        }


        messageHandler.sendEmptyMessage(31);
        messageHandler.sendEmptyMessage(EditHandler.zoomOutMessage);
        messageHandler.sendEmptyMessage(34);
        messageHandler.sendEmptyMessage(27);
        messageHandler.sendEmptyMessage(1);
        controller.busy = false;
        return 0;
    }

}
