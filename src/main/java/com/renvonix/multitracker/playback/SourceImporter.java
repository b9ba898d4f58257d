/*
 * Renders up to eight seconds of audio from a Metronome into a track's file and then reloads the
 * track from it. onSource opens a FileOutputStream on the track's path and pulls 128-sample blocks
 * from fillBuffer. Each block is scaled by a fixed gain of 10, converted to bytes and written,
 * until the metronome stops, fillBuffer returns -1 or the eight-second limit is reached.
 * Afterwards the track's own gain is restored, the file is reopened, and the frame length is
 * derived from the file size. The shared longest length, the end position and the play position
 * are then updated from it.
 */
package com.renvonix.multitracker.playback;

import com.renvonix.multitracker.metronome.Metronome;
import com.renvonix.multitracker.undo.SampleConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class SourceImporter extends TrackWriter {
    public SourceImporter(final int kind) {
        super(kind);
    }
    @Override
    public final void onSource(final Metronome metronome) {
        this.track.setRecording(true);
        if (this.track.audioFile == null) {
            this.track.prepareFile();
        }
        final File file = new File(this.track.basePath + this.track.fileName);
        // A missing file is created first. Errors from creating it or opening the stream are only
        // printed, and the method carries on.
        if (!file.exists()) {
            try {
                file.createNewFile();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            this.track.outStream = new FileOutputStream(file);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        this.track.failed = false;
        this.track.scratchBuffer = null;
        final short[] samples = new short[128];
        int written = 0;
        int count = metronome.fillBuffer(samples);
        // The track's gain is saved and replaced by 10 so every rendered block is scaled by 10. It
        // is restored after the loop.
        final float gain = this.track.gain;
        this.track.gain = 10.0f;
        // write at most eight seconds of the source
        while (!metronome.stopping && count != -1) {
            // Writing stops once the next block would pass eight seconds of samples (352800 at
            // 44100 Hz).
            if (written >= this.track.config.sampleRate * 8 - count) {
                count = -1;
            }
            else {
                this.track.loaded = false;
                SampleConverter.scaleShort(samples, count, this.track.gain);
                // scratchBuffer grows only when a block needs more room than it has, since count
                // samples take count × 2 bytes.
                if (this.track.scratchBuffer == null || this.track.scratchBuffer.length < count * 2) {
                    this.track.scratchBuffer = new byte[count * 2];
                }
                SampleConverter.shortToBytesLoop(samples, this.track.scratchBuffer, count);
                try {
                    // bytesPending advances in frames: count × 2 bytes divided by channels × 2. A
                    // 128-sample block in stereo adds 64.
                    this.track.bytesPending += (count * 2) / (this.track.getChannelCount() * 2);
                    this.track.outStream.write(this.track.scratchBuffer, 0, count * 2);
                }
                catch (IOException e) {
                    this.track.failed = true;
                    e.printStackTrace();
                }
                this.track.loaded = true;
                written += count;
                // samples is zeroed before the next fill, so any part that fillBuffer leaves
                // unwritten reads as silence rather than the previous block.
                Arrays.fill(samples, (short)0);
                count = metronome.fillBuffer(samples);
            }
        }
        this.track.gain = gain;
        try {
            this.track.outStream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        this.track.prepareFile();
        try {
            this.track.length = this.track.audioFile.length();
            // Length in frames is bytes / (channels × 2). For example, 352800 bytes of mono audio
            // is 176400 frames.
            this.track.length /= this.track.getChannelCount() * 2;
            // The shared longest length is only ever raised here, never lowered.
            if (this.track.length > Track2.getLongestLength()) {
                Track2.setLongestLength(this.track.length);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (NullPointerException e) {
            e.printStackTrace();
            this.track.prepareFile();
        }
        // An endPosition of 0 counts as unset and takes the full new length.
        if (this.track.endPosition == 0) {
            this.track.endPosition = (int)this.track.length;
        }
        try {
            this.track.audioFile.rewind();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
        this.track.position = 0;
        this.track.basePosition = this.track.position;
        this.track.setRecording(false);
        this.track.getEngine().finishing = false;
    }
}
