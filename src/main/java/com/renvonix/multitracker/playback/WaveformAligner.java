package com.renvonix.multitracker.playback;

import android.content.Context;

import com.renvonix.multitracker.dialog3.SessionCreator;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.filter.MoogFilter;
import com.renvonix.multitracker.ui.views.AlignSampleDisplay;
import com.renvonix.multitracker.undo.SampleConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Plays a track shifted by alignOffset frames and builds peak arrays for the alignment view.
 * Positive alignOffset delays the file, negative starts reading further into it. Positions are in
 * frames and readPosition is in bytes (frames × channels × 2).
 */
public final class WaveformAligner extends TrackWriter {
    protected AlignSampleDisplay sampleDisplay;
    int pendingSkip;
    boolean peakMode;
    int readOffset;
    short[] peaks;
    int alignOffset;
    private int startOffset;

    public WaveformAligner(final int n) {
        super(n);
        this.peakMode = true;
    }

    @Override
    public final int read(final short[] array, final int n) {
        // Return values: -1 when the track is already finished, has position -1, or the read
        // throws. -2 when this block ends it. Otherwise the sample count or n.
        int n2 = -1;
        if (!this.track.isFinished()) {
            if (this.track.position != -1) {
                // The buffer is reallocated for every block, sized for n 16-bit samples.
                // onPrepare's 256-byte buffer therefore never limits a read.
                this.track.byteBuffer = new byte[n * 2];
                try {
                    // pendingSkip is the lead-in still owed before file data starts. A block fully
                    // covered by it returns n without touching the file.
                    if (this.pendingSkip > 0) {
                        if (this.pendingSkip >= n) {
                            this.pendingSkip -= n;
                            return n;
                        }
                        if (this.pendingSkip < n) {
                            final int n3 = n - this.pendingSkip;
                            this.track.readResult = this.track.audioFile.read(this.track.byteBuffer, this.pendingSkip * 2, n3 * 2);
                            if (this.track.readResult > 0) {
                                this.pendingSkip = 0;
                                return this.track.fillFromEngine(array, n);
                            }
                            this.pendingSkip = 0;
                            return n;
                        } else {
                            return n;
                        }
                    } else {
                        final int readOffset = this.readOffset;
                        this.readOffset = 0;
                        if (readOffset > 0) {
                            if (readOffset >= n) {
                                this.readOffset = readOffset - n;
                                return this.track.fillFromEngine(array, n);
                            }
                            if (readOffset < n && (this.track.readResult = this.track.audioFile.read(this.track.byteBuffer, readOffset * 2, (n - readOffset) * 2)) > 0) {
                                return this.track.fillFromEngine(array, n);
                            }
                            return n;
                        }
                        else if (readOffset < 0) {
                            // skip ahead in the file by the negative offset
                            final int n4 = -readOffset;
                            if (n4 <= n) {
                                this.track.audioFile.read(this.track.byteBuffer, 0, n4 * 2);
                            }
                            else {
                                // When the skip exceeds one block, the file is drained in
                                // block-sized reads. Bytes read are converted to samples (read /
                                // 2), and the final read takes only the remainder.
                                int n5 = n4;
                                while (n5 > 0) {
                                    final int read = this.track.audioFile.read(this.track.byteBuffer, 0, n * 2);
                                    if (read <= 0) {
                                        break;
                                    }
                                    if (read > 0) {
                                        n5 -= read / 2;
                                        if (n5 > n) {
                                            continue;
                                        }
                                        this.track.audioFile.read(this.track.byteBuffer, 0, n5 * 2);
                                        n5 = 0;
                                    }
                                }
                            }
                        }
                        // Blocks are compared in frames: n = 1024 stereo is 512 frames. The end
                        // flag is set only when a mark exists (basePosition + mark > 0) and this
                        // block would pass the earlier of the mark and the shifted range end.
                        if ((this.track.position + n / this.track.getChannelCount() > Math.min(this.track.basePosition + this.track.mark, this.getLength() + this.alignOffset)) && this.track.basePosition + this.track.mark > 0) {
                            n2 = 1;
                        }
                        else {
                            n2 = 0;
                        }
                        this.track.readResult = this.track.audioFile.read(this.track.byteBuffer, 0, n * 2);
                        // End of file, the mark, or the shifted range end all set position to -1.
                        // The samples already read are still counted.
                        if (this.track.readResult == -1 || n2 != 0 || this.track.position + n / this.track.getChannelCount() > this.getLength() + this.alignOffset) {
                            this.track.position = -1;
                            this.track.readCount = ((this.track.readResult > 0) ? (this.track.readResult / 2) : 0);
                        }
                        else {
                            // Example: 4096 bytes stereo is 2048 samples, so 1024 frames.
                            this.track.position += this.track.readResult / 2 / this.track.getChannelCount();
                            this.track.readCount = this.track.readResult / 2;
                        }
                        if (this.track.isFinished()) {
                            return -2;
                        }
                        SampleConverter.bytesToShortAll(this.track.byteBuffer, array);
                        return this.track.readCount;
                    }
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return -1;
    }

    @Override
    public final synchronized void setGain(final float n) {
        // The value is truncated to whole frames and added to both fields. readOffset shifts only
        // the next block, while alignOffset keeps the running total used by seeks and onAttach.
        this.readOffset += (int) n;
        this.alignOffset = (int) (this.alignOffset + n);
    }

    @Override
    public final void onSeek(final int n) {
        // Sets an absolute offset, then recomputes the file position from it.
        this.alignOffset = n;
        this.onPrepare();
        this.track.seekToReadOffset();
    }

    /**
     * Bakes alignOffset into the file itself. A positive offset pads it and a negative one drops
     * the leading part, both counted in samples (frames × channels). The offset is then cleared,
     * since the file now carries the shift.
     */
    @Override
    public final void onAttach(final Context context) {
        if (this.alignOffset > 0) {
            FileUtils.rewriteWithPadding(this.alignOffset * this.track.getChannelCount(), this.track, this.track.audioFile);
        }
        else if (this.alignOffset < 0) {
            FileUtils.rewriteFromReader(-this.alignOffset * this.track.getChannelCount(), this.track, this.track.audioFile);
        }
        final File file = FileUtils.toFile(this.track.getPath());
        // The media scan runs only when the file was rewritten.
        if (this.alignOffset != 0) {
            SessionCreator.scanMediaFile(file, context);
        }
        // The engine is recreated after the rewrite so that it reads the new file contents.
        this.track.createEngine(0);
        this.track.clearPeak();
        this.track.basePosition = 0;
        this.alignOffset = 0;
        this.pendingSkip = 0;
        this.sampleDisplay = null;
        this.onPrepare();
        this.track.seekToReadOffset();
    }

    @Override
    public final short[] getAlignedSamples(final AlignSampleDisplay sampleDisplay, final int n, final int n2) {
        // Kept so that onPrepare can reset the display handle.
        this.sampleDisplay = sampleDisplay;
        return this.getSamples(n, n2);
    }

    @Override
    public final short[] getSamples(final int elem, final int n) {
        System.currentTimeMillis();
        this.pendingSkip = 0;
        this.track.dirty = false;
        // The mark sits two seconds of frames before elem. At 44100 Hz that is elem - 88200.
        this.track.mark = elem - this.track.config.sampleRate * 2;
        if (this.track.length < 1L) {
            return null;
        }
        // n is windows per second, so peaks hold eight seconds. n3 is samples per window, e.g.
        // 44100 / 100 = 441.
        final int n2 = 8 * n;
        final int n3 = this.track.config.sampleRate / n;
        this.peaks = new short[n2];
        final short[] array = new short[n3];
        final byte[] array2 = new byte[array.length * 2];
        final byte[] array3 = new byte[n3 * 2 * 2];
        final int[] array4 = new int[n2];
        int n4 = 0;
        int n5;
        // Peak index n corresponds to startOffset, and reading begins up to one second earlier.
        // Example: sampleRate 44100, n 100, startOffset 22050 gives a seek to 0 and a first index
        // of 50. Slots 0–49 stay empty because they lie before the file start.
        if (this.startOffset > 0) {
            final int n6 = this.startOffset - this.track.config.sampleRate;
            int n7;
            if (n6 < 0) {
                n7 = 0;
            }
            else {
                n7 = n6;
            }
            try {
                this.track.audioFile.seekTo(n7 * 2 * this.track.getChannelCount());
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            n5 = (int) ((float) this.startOffset / this.track.config.sampleRate * n);
        }
        else {
            n5 = 0;
            try {
                this.track.audioFile.seekTo(this.startOffset * 2 * this.track.getChannelCount());
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
            }
        }
        int n8 = n - n5;
        try {
            // From startOffset ≥ one second onward, n5 ≥ n, so filling starts at index 0 after the
            // seek to startOffset - sampleRate.
            if (n8 < 0) {
                n8 = 0;
            }
            int read;
            if (this.track.getChannelCount() == 1) {
                read = this.track.audioFile.read(array2, 0, array2.length);
            }
            else {
                // Stereo reads twice the bytes per window, so each window still spans n3 frames.
                read = this.track.audioFile.read(array3, 0, array3.length);
            }
            // Setting track.dirty elsewhere stops the scan early, leaving the remaining peaks at
            // zero.
            while (read != -1 && !this.track.dirty) {
                if (!this.peakMode) {
                    if (this.track.getChannelCount() == 1) {
                        SampleConverter.bytesToShortLoop(array2, array, read);
                    }
                    else {
                        SampleConverter.bytesToShort(array3, array, read);
                    }
                    int i;
                    int n10;
                    for (i = 0, n10 = 0; i < array.length; ++i) {
                        if (Math.abs((int)array[i]) > n10) {
                            n10 = Math.abs((int)array[i]);
                        }
                    }
                    array4[n8] = (short)n10;
                }
                else {
                    // estimate the peak from the raw bytes
                    int n11;
                    if (this.track.getChannelCount() == 2) {
                        int n12 = -1;
                        for (int j = 0; j < array3.length; j += 2) {
                            final int n13 = array3[j] << j * 8;
                            if (n12 < n13) {
                                n12 = n13;
                            }
                            final int n14 = array3[j + 1] << (j + 1) * 8;
                            if (n12 < n14) {
                                n12 = n14;
                            }
                        }
                        n11 = n12;
                    }
                    else {
                        int n15 = -1;
                        for (int k = 0; k < read; k += 2) {
                            final int n16 = array2[k] << k * 8;
                            if (n15 < n16) {
                                n15 = n16;
                            }
                            final int n17 = array2[k + 1] << (k + 1) * 8;
                            if (n15 < n17) {
                                n15 = n17;
                            }
                        }
                        n11 = n15;
                    }
                    array4[n8] = n11;
                }
                ++n8;
                // Stops when the peak array is full, even if the file has more data.
                if (n8 >= this.peaks.length) {
                    read = -1;
                }
                else if (this.track.getChannelCount() == 1) {
                    read = this.track.audioFile.read(array2, 0, array2.length);
                }
                else {
                    read = this.track.audioFile.read(array3, 0, array3.length);
                }
            }
        }
        catch (Exception ex3) {
            ex3.printStackTrace();
        }
        if (this.peakMode) {
            while (n4 < array4.length) {
                // peakMode values are stored as their square root.
                this.peaks[n4] = (short)Math.min(Math.sqrt(array4[n4]), Short.MAX_VALUE);
                ++n4;
            }
        }
        System.currentTimeMillis();
        return this.peaks;
    }

    @Override
    public final short[] readSamples(int n) {
        // Scans the entire file first. This moves the file pointer, which the seeks below reset.
        final int maxAmplitude = this.findMaxAmplitude();
        // normalise quiet audio into a temporary file first
        if (maxAmplitude < 16383) {
            final File file = new File(this.track.basePath + "/" + this.track.fileName + "voltemp");
            final float n2 = 16383.0f / maxAmplitude;
            final byte[] array = new byte[2048];
            final byte[] array2 = new byte[2048];
            short[] shorts = new short[1024];
            try {
                // The track's reader is closed and cleared before the raw file is streamed.
                // prepareFile then opens the scaled copy in its place.
                this.track.audioFile.close();
                this.track.audioFile = null;
                final FileInputStream in = new FileInputStream(new File(this.track.getPath()));
                final FileOutputStream out = new FileOutputStream(file);
                for (int i = in.read(array); i != -1; i = in.read(array)) {
                    shorts = SampleConverter.bytesToShortAll(array, shorts);
                    if (this.track.getChannelCount() == 2) {
                        for (int j = 0; j < shorts.length - 1; j += 2) {
                            shorts[j] = (short) (int) (shorts[j] * n2);
                            final int n3 = j + 1;
                            shorts[n3] = (short) (int) (shorts[n3] * n2);
                        }
                    }
                    else {
                        for (int k = 0; k < shorts.length; ++k) {
                            shorts[k] = (short) (int) (shorts[k] * n2);
                        }
                    }
                    out.write(SampleConverter.shortToBytesLoop(shorts, array2, shorts.length), 0, i);
                }
                in.close();
                out.close();
                this.track.openFile(file);
            }
            catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
            }
        }
        this.pendingSkip = 0;
        this.track.dirty = false;
        if (this.track.length < 1L) {
            return null;
        }
        // Same layout as getSamples, but the array covers four seconds and index n corresponds to
        // startOffset.
        final int n4 = this.track.config.sampleRate / n;
        this.peaks = new short[4 * n];
        final short[] array3 = new short[n4];
        final byte[] array4 = new byte[array3.length * 2];
        final byte[] array5 = new byte[n4 * 2 * 2];
        if (this.startOffset > 0) {
            final int n5 = this.startOffset - this.track.config.sampleRate;
            int n8;
            if (n5 < 0) {
                n8 = 0;
            }
            else {
                n8 = n5;
            }
            try {
                this.track.audioFile.seekTo(n8 * 2 * this.track.getChannelCount());
            }
            catch (IOException ex3) {
                ex3.printStackTrace();
            }
        }
        else {
            try {
                this.track.audioFile.seekTo(this.startOffset * 2 * this.track.getChannelCount());
            }
            catch (IOException ex4) {
                ex4.printStackTrace();
            }
        }
        final MoogFilter create = MoogFilter.create(MoogFilter.FilterType.MOOG_1, this.track.getEngine().settings);
        create.setCutoffPosition(25.0f);
        try {
            int n6;
            // A negative n would make the array allocation above throw first, so here n6 is simply
            // n.
            if (n < 0) {
                n6 = 0;
            }
            else {
                n6 = n;
            }
            int read;
            if (this.track.getChannelCount() == 1) {
                read = this.track.audioFile.read(array4, 0, array4.length);
            }
            else {
                read = this.track.audioFile.read(array5, 0, array5.length);
            }
            while (read != -1 && !this.track.dirty) {
                if (this.track.getChannelCount() == 1) {
                    SampleConverter.bytesToShortLoop(array4, array3, read);
                }
                else {
                    SampleConverter.bytesToShort(array5, array3, read);
                }
                int l;
                int n7;
                for (l = 0, n7 = 0; l < array3.length; ++l) {
                    if (Math.abs((int)array3[l]) > n7) {
                        n7 = Math.abs((int)array3[l]);
                    }
                }
                this.peaks[n6] = (short)n7;
                ++n6;
                if (n6 >= this.peaks.length) {
                    read = -1;
                }
                else if (this.track.getChannelCount() == 1) {
                    read = this.track.audioFile.read(array4, 0, array4.length);
                }
                else {
                    read = this.track.audioFile.read(array5, 0, array5.length);
                }
            }
        }
        catch (Exception ex5) {
            ex5.printStackTrace();
        }
        return this.peaks;
    }

    /**
     * Returns the largest absolute sample value in the file, scanning from byte 0. Stereo uses an
     * 8192-byte buffer so that 2048 shorts are still produced per pass. It stops early if
     * track.dirty is set.
     */
    private int findMaxAmplitude() {
        final short[] array = new short[2048];
        byte[] array2 = new byte[4096];
        try {
            this.track.audioFile.seekTo(0L);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        int n = 0;
        if (this.track.getChannelCount() == 2) {
            array2 = new byte[8192];
        }
        try {
            int read = 0;
            while (read != -1 && !this.track.dirty) {
                if (this.track.getChannelCount() == 1) {
                    read = this.track.audioFile.read(array2, 0, array2.length);
                }
                else {
                    read = this.track.audioFile.read(array2, 0, array2.length);
                }
                if (this.track.getChannelCount() == 1) {
                    SampleConverter.bytesToShortLoop(array2, array, read);
                }
                else {
                    SampleConverter.bytesToShort(array2, array, read);
                }
                for (int i = 0; i < 2048; ++i) {
                    if (Math.abs((int)array[i]) > n) {
                        n = Math.abs((int)array[i]);
                    }
                }
            }
        }
        catch (IOException ex2) {
            ex2.printStackTrace();
        }
        return n;
    }
    @Override
    public final void seekTo(final int position, final boolean b) {
        this.track.wrapped = false;
        try {
            this.track.waitForLoad();
            this.track.position = position;
            // Effects of type 4 or 0 are reset only on a seek to the very start.
            if (position == 0) {
                for (int i = 0; i < this.track.inserts.length; ++i) {
                    if (this.track.inserts[i].slot == 4 || this.track.inserts[i].slot == 0) {
                        this.track.inserts[i].onStart();
                    }
                }
            }
            this.track.basePosition = this.track.position;
            this.track.readPosition = this.track.position * (this.track.getChannelCount() * 2);
            if (b) {
                this.startOffset = this.track.position;
                this.pendingSkip = 0;
                // The file position is the timeline position minus alignOffset. Example: position
                // 100 and alignOffset 300 gives a lead-in of 200 frames, pendingSkip 200 × channels
                // samples, and a read from byte 0.
                int max = (this.track.position - this.alignOffset) * 2 * this.track.getChannelCount();
                if (this.track.position - this.alignOffset <= 0) {
                    this.pendingSkip = (this.track.position - this.alignOffset) * -1 * this.track.getChannelCount();
                    this.track.position = 0;
                    max = 0;
                }
                int n;
                if (max < 0) {
                    n = 0;
                }
                else {
                    n = max;
                }
                this.track.readPosition = n;
                try {
                    this.track.audioFile.seekTo(this.track.readPosition);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
                this.readOffset = 0;
            }
        }
        catch (NullPointerException ex2) {
            ex2.printStackTrace();
        }
    }
    @Override
    public final void onPrepare() {
        if (this.track.length > 0L) {
            try {
                this.track.position = this.track.basePosition;
                int max;
                if (this.alignOffset <= 0) {
                    // A non-positive offset reads further in. Example: alignOffset -50, position
                    // 100, stereo gives (50 + 100) × 4 = 600 bytes.
                    max = (this.alignOffset * -1 + this.track.position) * 2 * this.track.getChannelCount();
                    this.pendingSkip = 0;
                }
                else if (this.track.position - this.alignOffset <= 0) {
                    // Here the lead-in is counted in samples (frames × channels), and reading
                    // starts at byte 0.
                    this.pendingSkip = (this.track.position - this.alignOffset) * -1 * this.track.getChannelCount();
                    this.track.position = 0;
                    max = 0;
                }
                else {
                    this.pendingSkip = 0;
                    max = (this.track.position - this.alignOffset) * 2 * this.track.getChannelCount();
                }
                int n2 = max;
                if (max < 0) {
                    n2 = 0;
                }
                this.track.readPosition = n2;
                this.track.audioFile.seekTo(this.track.readPosition);
                this.readOffset = 0;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (this.sampleDisplay != null) {
            this.sampleDisplay.handleX = 0.0f;
            this.sampleDisplay.postInvalidate();
        }
        // basePosition takes the possibly zeroed position, so later end checks use it.
        this.track.basePosition = this.track.position;
        this.track.byteBuffer = new byte[256];
        if (this.track.listener3 != null) {
            this.track.listener3.flush();
        }
    }
}
