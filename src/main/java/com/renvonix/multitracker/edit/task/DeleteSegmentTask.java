/*
 * Removes one edit segment from the session. The segment's file is moved back over the track file,
 * the segment is dropped from the track's edit list and its clip state is cleared. The track is
 * then rebuilt, the selection is restored from the segment's bounds, and the screen is sent its
 * refresh messages.
 */
package com.renvonix.multitracker.edit.task;

import com.renvonix.multitracker.edit.ClipEditor;
import com.renvonix.multitracker.edit.EditController;
import com.renvonix.multitracker.edit.EditSegment;
import com.renvonix.multitracker.edit.ui.EditHandler;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.playback.Track2;

/**
 * Delete segment
 */
public final class DeleteSegmentTask extends WaveformTask {

    private EditSegment segment;


    public DeleteSegmentTask(ClipEditor controller, EditController pro, EditSegment shift) {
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

        try {
            beginStep(10);
            beginStep(20);

            // Moving the segment's file onto the track path puts back the audio it held. If this
            // or the list removal throws, the exception is only printed and the rebuild below
            // still runs.
            FileUtils.moveFile(this.segment.file, FileUtils.toFile(track.getPath()));

            track.edits.remove(segment);
            ClipEditor.clearClipState(segment, controller.activity);

        } catch (Exception e) {
            e.printStackTrace();
        }

        track.prepareFile();

        track.applyActionOpt(this, false);

        // Segment bounds are stored in interleaved samples, so dividing by the channel count gives
        // frames; for example, start 2000 on a stereo track becomes frame 1000.
        int start = segment.start / track.getChannels();
        int end = segment.end / track.getChannels();

        // The selection is set only when it ends within the track's duration and is non-empty.
        if (end <= controller.session.getDuration(true)) {
            if (start < end) {
                track.setEffectEnabled(start, false);
                track.setEndIndex(end);
            }
        }

        messageHandler.sendEmptyMessage(0);
        messageHandler.sendEmptyMessage(EditHandler.zoomOutMessage);
        messageHandler.sendEmptyMessage(31);
        messageHandler.sendEmptyMessage(25);

        // The busy flag is cleared only after all refresh messages have been queued.
        controller.busy = false;
        return 0;
    }

}
