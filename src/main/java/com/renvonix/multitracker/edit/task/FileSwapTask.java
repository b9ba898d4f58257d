/*
 * Makes a clip match the track's channel count and mixes it into the track. doWork reads
 * sampleLength and a channel count from the text of clipFiles.fileOne. If the counts differ, it
 * converts the clip between mono and stereo, reusing a converted file that clipFiles already
 * holds. It then loads the clip, copies the loaded samples into the controller's undo store and
 * calls mixInto. If the track file cannot be opened or mixing fails, zoomInMessage is sent to the
 * screen.
 */
package com.renvonix.multitracker.edit.task;

import com.renvonix.multitracker.edit.AudioClip;
import com.renvonix.multitracker.edit.ClipEditor;
import com.renvonix.multitracker.edit.ClipFiles;
import com.renvonix.multitracker.edit.ClipListDialog;
import com.renvonix.multitracker.edit.EditController;
import com.renvonix.multitracker.edit.EditSession;
import com.renvonix.multitracker.edit.ui.EditHandler;
import com.renvonix.multitracker.file.BufferedRandomAccessFile;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.playback.Track2;

import java.io.File;

/**
 * Swap between mono and stereo versions of a loaded clip
 */
public final class FileSwapTask extends WaveformTask {

    ClipFiles clipFiles;
    boolean useFullLength;

    public FileSwapTask(ClipEditor controller, EditController pro, ClipFiles cf, boolean full) {
        super(controller, pro);
        clipFiles = cf;
        useFullLength = full;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return doWork();

    }

    @Override
    protected final Integer doWork() {
        Track2 track = controller.session;


        String jsonString = FileUtils.readTextFile(clipFiles.fileOne.getAbsolutePath());
        // The text is read as one skipped leading character, a number up to the first C, then a
        // single digit. For example, a first character followed by 4410C2 gives sampleLength 4410
        // and channels 2.
        long sampleLength = Long.parseLong(jsonString.substring(1, jsonString.indexOf("C")));
        String chanString = jsonString.substring(jsonString.indexOf("C") + 1, jsonString.indexOf("C") + 2);
        int channels;
        try {
            channels = Integer.parseInt(chanString);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // A non-numeric character after C is treated as mono.
            channels = 1;
        }

        // Unless the clip's own position is asked for, the cursor replaces the stored clip position.
        if (!useFullLength) {
            sampleLength = screen.getPlayPosition();
        }

        beginStep(10);

        // The cast keeps only the low 32 bits of sampleLength.
        int tempSampleLength = (int) sampleLength;
        // A converted copy is made once and kept in clipFiles: fileThree for the stereoSuffix file
        // and fileFour for the monoSuffix file, with the other slot holding the source. A later
        // swap only points mainFile and firstFile at the stored copy.
        if (channels != track.getChannels()) {
            if (channels == 1) {
                if (clipFiles.fileThree == null) {
                    clipFiles.fileThree = new File(clipFiles.firstFile.getPath() + ClipListDialog.stereoSuffix);
                    clipFiles.fileFour = clipFiles.mainFile;
                    AudioClip.convertFile(clipFiles.fileFour, clipFiles.fileThree, false);
                    clipFiles.firstFile = clipFiles.fileThree;
                    clipFiles.mainFile = clipFiles.firstFile;
                } else {
                    clipFiles.mainFile = clipFiles.fileThree;
                    clipFiles.firstFile = clipFiles.mainFile;
                }
            } else {
                if (clipFiles.fileFour == null) {
                    clipFiles.fileFour = new File(clipFiles.firstFile.getPath() + ClipListDialog.monoSuffix);
                    clipFiles.fileThree = clipFiles.mainFile;
                    AudioClip.convertFile(clipFiles.fileThree, clipFiles.fileFour, true);
                    clipFiles.firstFile = clipFiles.fileFour;
                    clipFiles.mainFile = clipFiles.firstFile;
                } else {
                    clipFiles.mainFile = clipFiles.fileFour;
                    clipFiles.firstFile = clipFiles.mainFile;
                }
            }
        }

        BufferedRandomAccessFile paddingFile = EditSession.openTrackFile(clipFiles.firstFile, track);

        // If the track file does not open, nothing is loaded or mixed.
        if (paddingFile == null) {
            screen.sendMessageWhat(EditHandler.zoomInMessage);
            return 0;
        }

        beginStep(87);

        File newFile = clipFiles.mainFile;
        int newChannels = track.getChannels();
        // The selection is loaded with the track's channel count, so it matches the track after
        // any conversion above.
        short[] masterBuffer = track.engine3.loadSelection(this, newFile, newChannels);

        screen.pauseTimeline();

        track.waveBuffer = masterBuffer;
        AudioClip store = controller.undoStore;
        String txt = clipFiles.mainFile.getAbsolutePath();
        int gain = track.getChannels();
        store.project = track;
        store.progress = 0;
        // The undo store gets its own copy of the loaded samples, with gain and currentGain set to
        // the track's channel count.
        store.samples = new short[masterBuffer.length];
        System.arraycopy(masterBuffer, 0, store.samples, 0, masterBuffer.length);
        store.gain = gain;
        store.currentGain = gain;
        store.file = new File(txt);
        controller.undoStore.clipped = true;
        beginStep(3);

        try {
            // The clip is mixed starting at tempSampleLength, using the channel count parsed from
            // the text. Only if mixing succeeds are playback stopped and the track reattached to
            // the screen and controller.
            track.mixInto(track, paddingFile, masterBuffer, tempSampleLength, controller.getLength(), channels);
            screen.stopPlayback3();
            screen.attachTrack(track);
            controller.attachSession(track);
            screen.sendMessageWhat(0);
            screen.sendMessageWhat(12);
            screen.refreshTimeline();
        } catch (Exception e) {
            e.printStackTrace();
            screen.sendMessageWhat(EditHandler.zoomInMessage);
        }

        return 0;
    }


    @Override
    public final void requestCancel() {
        // Marks the session dirty before flagging the cancel.
        if (controller.session != null) {
            controller.session.dirty = true;
        }
        cancelled = true;
    }
}
