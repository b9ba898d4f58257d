package com.renvonix.multitracker.playback;

import com.renvonix.multitracker.metronome.Metronome;
import com.renvonix.multitracker.undo.SampleConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Renders the metronome into the track's file and then reloads the track from it.
 */
public final class SourceImporter extends TrackWriter {
    public SourceImporter(final int n) {
        super(n);
    }
    @Override
    public final void onSource(final Metronome metronome) {
        this.track.setRecording(true);
        if (this.track.audioFile == null) {
            this.track.prepareFile();
        }
        final File file = new File(this.track.basePath + this.track.fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        try {
            this.track.outStream = new FileOutputStream(file);
        }
        catch (FileNotFoundException ex2) {
            ex2.printStackTrace();
        }
        this.track.failed = false;
        this.track.scratchBuffer = null;
        final short[] array = new short[128];
        int n2 = 0;
        int n = metronome.fillBuffer(array);
        final float gain = this.track.gain;
        // Gain is forced to 10 for the render and restored afterwards, so the track setting
        // survives.
        this.track.gain = 10.0f;
        // write at most eight seconds of the source
        while (!metronome.stopping && n != -1) {
            // Writing stops once the next block would pass eight seconds of samples (352800 at
            // 44100 Hz).
            if (n2 >= this.track.config.sampleRate * 8 - n) {
                n = -1;
            }
            else {
                this.track.loaded = false;
                SampleConverter.scaleShort(array, n, this.track.gain);
                if (this.track.scratchBuffer == null || this.track.scratchBuffer.length < n * 2) {
                    this.track.scratchBuffer = new byte[n * 2];
                }
                SampleConverter.shortToBytesLoop(array, this.track.scratchBuffer, n);
                try {
                    // bytesPending is counted in frames: bytes / (channels × 2).
                    this.track.bytesPending += (n * 2) / (this.track.getChannelCount() * 2);
                    this.track.outStream.write(this.track.scratchBuffer, 0, n * 2);
                }
                catch (IOException ex3) {
                    this.track.failed = true;
                    ex3.printStackTrace();
                }
                this.track.loaded = true;
                n2 += n;
                Arrays.fill(array, (short)0);
                n = metronome.fillBuffer(array);
            }
        }
        this.track.gain = gain;
        try {
            this.track.outStream.close();
        }
        catch (IOException ex4) {
            ex4.printStackTrace();
        }
        this.track.prepareFile();
        try {
            // The length is converted from bytes to frames, and the global longest length is
            // raised if needed.
            this.track.length = this.track.audioFile.length();
            this.track.length /= this.track.getChannelCount() * 2;
            if (this.track.length > Track2.getLongestLength()) {
                Track2.setLongestLength(this.track.length);
            }
        }
        catch (IOException ex5) {
            ex5.printStackTrace();
        }
        catch (NullPointerException ex6) {
            ex6.printStackTrace();
            this.track.prepareFile();
        }
        // An existing endPosition is kept, and it is set only when still 0.
        if (this.track.endPosition == 0) {
            this.track.endPosition = (int)this.track.length;
        }
        try {
            this.track.audioFile.rewind();
        }
        catch (IOException ex7) {
            ex7.printStackTrace();
        }
        catch (NullPointerException ex8) {
            ex8.printStackTrace();
        }
        this.track.position = 0;
        this.track.basePosition = this.track.position;
        this.track.setRecording(false);
        this.track.getEngine().finishing = false;
    }
}
