/*
 * Renders the track's selected region through its effects and writes the result back into the
 * track file in place. writeSegment first copies the raw bytes of the selection to outputPath and
 * records that copy as a FUNCTION_RENDER_FX edit segment. It then pulls processed samples from
 * Mixer.renderFromQueue and overwrites the same region of the track file. A cancel during the copy
 * deletes the copy; a cancel during rendering writes the saved bytes back and drops the segment.
 * finishTask, called from onPostExecute, dismisses the dialog and reloads the display track into
 * the exporter.
 */
package com.renvonix.multitracker.edit.task;

import com.renvonix.multitracker.edit.ClipEditor;
import com.renvonix.multitracker.edit.EditController;
import com.renvonix.multitracker.edit.EditSegment;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Mixer;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.undo.SampleConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

public final class ExportRegionTask extends WaveformTask {
    /**
     * Captured from controller.session at construction and used for the whole export.
     */
    private Track2 track;
    private String outputPath;
    private File outputFile;
    /**
     * The audio engine that is stopped and seeked before export; its settings.channelCount sets
     * the rendered sample count.
     */
    private AudioEngine listener;

    public ExportRegionTask(ClipEditor controller, EditController pro, String outputFile, AudioEngine exportTrigger) {
        super(controller, pro);
        listener = exportTrigger;
        outputPath = outputFile;
        track = controller.session;
    }

    private boolean writeSegment() {


        // The saved loop flag is put back before the cancelled and completed returns.
        boolean activeLoop = track.isLooping();        // acquire current loop status (enabled)
        track.setLooping(false, 0);                                    // disable looping for export operation

        boolean result = true;

        try {
            outputFile = new File (outputPath);

            FileOutputStream out = new FileOutputStream(outputFile);

            listener.requestStop();

            int start = track.getStartPosition();
            int end = track.getEndPosition();

            listener.seekToTrack(track.getStartPosition(), track);

            for (int index = 0; index < track.inserts.length; index ++) {

                if (track.inserts[index].slot == 4 || track.inserts[index].slot == 0) {
                    track.inserts[index].onStart();
                }
            }

            // seconds is end minus start, a count of frames. totalBytes assumes 2-byte samples:
            // 1000 frames in stereo give 2 * 2 * 1000 = 4000 bytes.
            int seconds = end - start;

            int totalBytes = 2 * track.getChannels() * seconds;

            RandomAccessFile exportFile = new RandomAccessFile(track.basePath + track.getFileName(), "rw");

            // The byte offset of the selection is frame * 2 bytes * channels.
            exportFile.seek(start * 2 * track.getChannels());

            byte[] block = new byte[256];

            int bytesWritten = 0;

            beginStep(20);

            // The region is copied in 256-byte blocks, with the last read clipped so exactly
            // totalBytes are written. Progress is published only when the whole percentage rises.
            while (!cancelled && bytesWritten < totalBytes) {
                int bytesRead = exportFile.read(block, 0, block.length);
                if (bytesRead == -1) {
                    break;
                }
                if (bytesWritten + bytesRead > totalBytes) {
                    bytesRead = totalBytes - bytesWritten;
                }
                out.write(block, 0, bytesRead);
                bytesWritten += bytesRead;
                int progress = (int) ((bytesWritten / (float) totalBytes) * 100f);
                if (progress > controller.progress) {
                    controller.progress = progress;
                    this.publishProgress2(controller.progress);
                }
            }

            FileUtils.flushSyncAndClose(out);


            // A cancel during the raw copy deletes the partial file, and writeSegment still
            // returns true.
            if (cancelled) {
                outputFile.delete();
                if (activeLoop) {
                    track.setLooping(true, 0);
                }
                return result;
            }

            // Bounds are stored as frames times channels, the unit that the delete and trim tasks
            // divide back. The segment is saved before the region is overwritten, so the copy can
            // restore it.
            EditSegment processData = new EditSegment(outputFile, track.getStartPosition() * track.getChannels(), track.getEndPosition() * track.getChannels(), EditSegment.FUNCTION_RENDER_FX);

            controller.session.edits.add(processData);

            ClipEditor.saveClipState(processData, controller.activity);

            short[] processingBuffer = new short[128];

            int samplesRead = 0; // read from filtered render buffer

            bytesWritten = 0;  // written to file

            // The render length uses the engine's channel count, not the track's: 1000 frames with
            // a 2-channel engine give 2000 samples and 4000 bytes.
            int totalFrames = (listener.settings.channelCount * seconds);
            totalBytes = 2 * totalFrames;

            // The track file is rewound to the selection start, so rendered output replaces the
            // bytes just copied.
            exportFile.seek(start * track.getChannels() * 2);

            int currentLevel = track.getLevelControl().getValue(0);                                // store and restore level
            track.getLevelControl().setValue(0, 100);                                            // set level 100%

            // This first render primes the loop. Each later block is rendered after the previous
            // one is written, and -1 ends the loop, which is also forced when rendering throws.
            samplesRead = Mixer.renderFromQueue (processingBuffer, track);

            controller.progress = 0;

            beginStep(60);

            while (!cancelled && bytesWritten < totalBytes && samplesRead != -1) {

                // The final block is clamped so that no more than totalBytes are counted.
                if (bytesWritten + samplesRead * 2 > totalBytes) {
                    samplesRead = (totalBytes - bytesWritten) / 2;
                }

                byte[] output;
                // The converter depends on both counts. With a 2-channel engine, a mono track uses
                // mixToMono and a stereo track uses shortToBytes. With any other engine count, a
                // mono track uses shortToBytes and a stereo track uses shortToBytesStereo.
                if (listener.settings.channelCount == 2) {
                    if (track.getChannels() == 1) {
                        output = SampleConverter.mixToMono(processingBuffer, samplesRead);
                    } else {
                        output = SampleConverter.shortToBytes(processingBuffer, samplesRead);
                    }
                } else {
                    if (track.getChannels() == 1) {
                        output = SampleConverter.shortToBytes(processingBuffer, samplesRead);
                    } else {
                        output = SampleConverter.shortToBytesStereo(processingBuffer, samplesRead);
                    }
                }

                exportFile.write(output);

                // Progress counts samplesRead * 2, whatever the length of the converted array.
                bytesWritten = bytesWritten + (samplesRead * 2);

                int progress = (int) ( ((float) bytesWritten / totalBytes) * 100f);
                if (progress > controller.progress) {
                    controller.progress = progress;
                    this.publishProgress2(controller.progress);
                }

                try {
                    samplesRead = Mixer.renderFromQueue (processingBuffer, track);
                } catch (Exception e) {
                    e.printStackTrace();
                    samplesRead = -1;
                }
            }

            track.getLevelControl().setValue(0, currentLevel);                                    // restore saved level

            // A cancel during rendering copies originalLength samples (frames times track
            // channels) from the saved file back to the selection start, then deletes the copy and
            // removes its undo segment.
            if (cancelled) {
                this.setStatus("Cancelling ...");
                // copy the saved file to the original position
                int originalLength = seconds * track.getChannels();

                exportFile.seek(start * track.getChannels() * 2);

                ClipEditor.copyScaled(controller, this, outputFile, exportFile, originalLength);
                outputFile.delete();
                FileUtils.syncAndClose(exportFile);
                ClipEditor.clearClipState(processData, controller.activity);
                track.edits.remove(processData);
                if (activeLoop) track.setLooping(true, 0);

                return result;
            }

            setStatus(adjustMessage);

            FileUtils.syncAndClose(exportFile);
            if (activeLoop) track.setLooping(true, 0);

            // With autoSave, peakBuffer survives prepareFile and the full applyAction runs;
            // otherwise applyActionOpt runs with false.
            if (autoSave) {
                short[] storeTemp = track.peakBuffer;
                track.prepareFile();
                track.peakBuffer = storeTemp;
                this.beginStep(20);
                track.applyAction(this);

            } else {
                track.prepareFile();
                this.beginStep(20);
                track.applyActionOpt(this, false);
            }

        } catch (Exception e) {
            // Any exception makes writeSegment return false, but doWork ignores that value and
            // always returns 0.
            e.printStackTrace();
            result = false;
        }
        return result;
    }


    @Override
    protected final Object doInBackground(Object[] params) {
        return doWork();
    }

    @Override
    protected final void onPostExecute(Object result) {
        finishTask();
    }

    @Override
    protected final Integer doWork() {
        writeSegment();
        return 0;
    }

    @Override
    protected final void finishTask() {
        if (controller.progressDialog != null) controller.progressDialog.dismiss();
        controller.busy = false;

        track.getStartPosition();
        track.getEndPosition();
        EditController pro = controller.displayScreen;
        pro.track.resetEffects();
        pro.exporter.loadTrack(pro.track);
        controller.screen.showControls();
        controller.screen.zoomIn();
        controller.screen.messageHandler.sendEmptyMessage(0);
        controller.screen.messageHandler.sendEmptyMessage(30);

    }


}
