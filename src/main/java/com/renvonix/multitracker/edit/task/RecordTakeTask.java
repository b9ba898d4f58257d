/*
 * Cuts the track file down to its selected region and keeps a full copy of the previous file for
 * undo. doWork first copies the track's peakBuffer into the controller's undo store and backs up
 * the track file to a clip path numbered by the edit count, and stops if that fails. It then reads
 * the selection's bytes from the backup, rewrites the track file with them, rebuilds the track and
 * records a FUNCTION_TRIM edit segment. If the second stage fails, the backup is copied back over
 * the track file. undoLastEdit removes edit segments according to state.
 */
package com.renvonix.multitracker.edit.task;

import com.renvonix.multitracker.edit.AudioClip;
import com.renvonix.multitracker.edit.AudioClipProgressAdapter;
import com.renvonix.multitracker.edit.ClipEditor;
import com.renvonix.multitracker.edit.EditController;
import com.renvonix.multitracker.edit.EditSegment;
import com.renvonix.multitracker.edit.ui.EditHandler;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.playback.Track2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * Trim the track to the selected region, storing the previous audio for undo
 */
public final class RecordTakeTask extends WaveformTask {
    /**
     * Cleared when the backup or the trim fails. That aborts the task.
     */
    boolean running = true;
    /**
     * This selects how many edits undoLastEdit removes: 2 removes the last two, 1 removes the last
     * one, and any other value removes none. doWork sets it to 0.
     */
    int state;

    @Override
    protected final Object doInBackground(Object[] params) {
        return doWork();
    }

    public RecordTakeTask(ClipEditor controller, EditController pro) {
        super(controller, pro);
    }

    @Override
    public final void undoLastEdit() {
        // Each removal takes the last edit in the list, clears its saved clip state and the undo
        // store's file.
        switch (state) {
            case 2:
                EditSegment copyData1 = controller.session.edits.get(controller.session.edits.size() - 1);
                ClipEditor.clearClipState(copyData1, controller.activity);
                controller.undoStore.file = null;
                controller.session.edits.remove(copyData1);
                state = 1;
                // falls through: one more edit is removed
            case 1:
                copyData1 = controller.session.edits.get(controller.session.edits.size() - 1);
                ClipEditor.clearClipState(copyData1, controller.activity);
                controller.undoStore.file = null;
                controller.session.edits.remove(copyData1);
                break;
        }
    }


    @Override
    protected final Integer doWork() {
        state = 0;
        Track2 track = controller.session;
        EditHandler messageHandler = screen.messageHandler;


        AudioClip store = controller.undoStore;

        track.getStartPosition();
        track.getEndPosition();

        try {
            File original;
            // A cancel before the backup ends the task through finish(false) without touching any
            // file.
            if (cancelled) {
                finish(false);
                return 0;
            } else {
                beginStep(20);

                setProgress(progressBase);

                // The backup name includes the edit count, so each edit gets its own file; for
                // example, track take with 3 edits gives clipDir/take_3.
                String path = store.clipDir + "/" + track.getFileName() + "_" + track.edits.size();
                original = FileUtils.createFile(track.getPath());

                short[] storeTemp = track.peakBuffer;

                int recGain = track.getChannels();
                store.project = track;
                store.progress = 0;
                // The undo store gets its own copy of peakBuffer, and its gain fields hold the
                // track's channel count.
                store.samples = new short[storeTemp.length];
                System.arraycopy(storeTemp, 0, store.samples, 0, storeTemp.length);
                store.gain = recGain;
                store.currentGain = recGain;

                if (path == null) {
                    store.file = new File(store.clipPath);
                } else {
                    store.file = new File(path);
                }

                // The copy reports its progress through the store's adapter to this task.
                running = FileUtils.copyFile(original, store.file, new AudioClipProgressAdapter(store, this));
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            messageHandler.sendEmptyMessage(EditHandler.zoomInMessage);
            running = false;
        } catch (Exception e) {
            e.printStackTrace();
            messageHandler.sendEmptyMessage(EditHandler.zoomInMessage);
            running = false;
        }
        controller.busy = false;


        // A failed backup stops here, before the track file is opened for writing.
        if (!running) {
            messageHandler.sendEmptyMessage(EditHandler.zoomInMessage);
            controller.busy = false;
            messageHandler.sendEmptyMessage(0);
            return 0;
        }

        // busy was cleared above and is set again only when the backup succeeded.
        controller.busy = true;

        // These are byte offsets: frames 1000 to 3000 in stereo give 4000 and 12000, so 8000 bytes
        // are kept. A reversed selection is clamped to zero length.
        int undoStart = track.getStartPosition() * 2 * track.getChannels();
        int undoEnd = track.getEndPosition() * 2 * track.getChannels();
        if (undoEnd < undoStart) {
            undoEnd = undoStart;
        }

        int maxSeconds = undoEnd - undoStart;

        try {


            if (this.file == null) {
                // edits.size() has not changed since the backup, so this opens the same backup
                // file.
                this.file = new RandomAccessFile(store.clipDir + "/" + track.getFileName() + "_" + track.edits.size(), "rw");
            }

            this.file.seek(undoStart);

            beginStep(40);

            File newFile = FileUtils.toFile(track.getPath());

            // Opening the stream empties the track file, so every byte written after this comes
            // from the backup.
            FileOutputStream fout = new FileOutputStream(newFile);

            int BUFFER_MIN = FileUtils.bufferSizeFor(maxSeconds);

            byte[] fileBuffer = new byte[BUFFER_MIN];

            int remaining = maxSeconds;

            int flen = 0;

            float lastProgress = 0.0f;

            while (remaining > 0 && !cancelled) {
                // The buffer shrinks once fewer bytes remain than it holds.
                if (remaining < fileBuffer.length) {
                    fileBuffer = new byte[FileUtils.computeBufferSize(remaining, 3, 1)];
                }

                int bytesRead = this.file.read(fileBuffer);

                if (bytesRead <= 0) {
                    break;
                }

                fout.write(fileBuffer, 0, bytesRead);
                flen = flen + bytesRead;
                remaining = maxSeconds - flen;
                // With maxSeconds 8000 and 2000 bytes copied, prog is 0.25. Progress is published
                // only after it advances more than 0.05.
                float prog = 1f - (remaining / (float) maxSeconds);
                if (prog > lastProgress + 0.05) {
                    publishProgress2((int) (100f * prog));
                    lastProgress = prog;
                }
            }

            FileUtils.closeQuietly(this.file);

            setProgress(progressBase);

            FileChannel channelOut = fout.getChannel();

            channelOut.truncate(undoEnd);
            FileUtils.flushSyncAndClose(fout);

            beginStep(20);

            track.prepareFile();

            track.applyActionOpt(this, false);

            // Byte offsets are halved into samples: 4000 and 12000 become 2000 and 6000.
            EditSegment shiftRegionData = new EditSegment(store.file, store.getSamples(), (undoStart / 2), (undoEnd / 2), EditSegment.FUNCTION_TRIM);

            track.edits.add(shiftRegionData);

            controller.clip = shiftRegionData;

            ClipEditor.saveClipState(shiftRegionData, controller.activity);

            track.setEffectEnabled(0, false);
            // The trimmed file starts at the old selection, so the selection now runs from 0 to
            // the segment length in frames: (6000 - 2000) / 2 = 2000.
            track.setEndIndex((shiftRegionData.end - shiftRegionData.start) / track.getChannels());

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            running = false;
        } catch (IOException e) {
            e.printStackTrace();
            running = false;
        }

        if (!running) {
            // The track file may be emptied already; the backup holds all of it.
            FileUtils.copyFile(store.file, FileUtils.toFile(track.getPath()), null);
            messageHandler.sendEmptyMessage(EditHandler.zoomInMessage);
            this.file = null;
            controller.busy = false;
            messageHandler.sendEmptyMessage(0);
            return 0;
        }

        messageHandler.sendEmptyMessage(25);
        messageHandler.sendEmptyMessage(0);
        if (!store.isFileMissing()) {
            store.file = null;
        }
        this.file = null;
        controller.busy = false;

        // A cancel that stopped the copy loop early has still been truncated, rebuilt and recorded
        // before finish(true).
        if (cancelled) {
            finish(true);
            return 0;
        }

        return 0;
    }
}
