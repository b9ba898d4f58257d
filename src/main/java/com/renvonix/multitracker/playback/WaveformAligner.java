/*
 * Shifts a track in time against the timeline and builds peak arrays for lining it up by eye.
 * alignOffset holds the shift in frames, and setGain adds to it and to readOffset. seekTo and
 * onPrepare turn the timeline position into a file position minus the shift. read then returns
 * lead-in blocks counted by pendingSkip or file data, stopping at the mark or at the shifted
 * length. getSamples and readSamples scan windows around startOffset, which seekTo sets;
 * readSamples first normalises quiet audio into a temporary file. onAttach makes the shift
 * permanent by rewriting the file through FileUtils, then clears every offset.
 */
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

public final class WaveformAligner extends TrackWriter {
    /**
     * Set by getAlignedSamples and cleared by onAttach. When present, onPrepare moves its handle
     * back to 0 and redraws it.
     */
    protected AlignSampleDisplay sampleDisplay;
    /**
     * Lead-in still owed, counted in samples (frames × channels), before file data begins. seekTo
     * and onPrepare set it when the timeline position lies before the shift.
     */
    int pendingSkip;
    /**
     * True from the constructor. It selects the raw-byte estimate rather than decoded sample
     * maxima in getSamples.
     */
    boolean peakMode;
    /**
     * One-off adjustment, in samples, applied to the next read and then zeroed. A positive value
     * is served before the file data and a negative value skips file data.
     */
    int readOffset;
    /**
     * Peak array from the latest getSamples or readSamples call, replaced on each call.
     */
    short[] peaks;
    int alignOffset;
    /**
     * Timeline frame recorded by seekTo when seekRandom is true. Both peak scans place their
     * windows relative to it.
     */
    private int startOffset;

    public WaveformAligner(final int kind) {
        super(kind);
        this.peakMode = true;
    }

    /**
     * Fills buffer with one block at the aligned position, serving owed lead-in and one-off
     * offsets before plain file reads.
     */
    @Override
    public final int read(final short[] buffer, final int amountToRead) {
        // Return values: -1 when the track is already finished, has position -1, or the read
        // throws. -2 when this block ends it. Otherwise the sample count or amountToRead.
        int endFlag = -1;
        if (!this.track.isFinished()) {
            if (this.track.position != -1) {
                // The buffer is reallocated for every block, sized for amountToRead 16-bit
                // samples. onPrepare's 256-byte buffer therefore never limits a read.
                this.track.byteBuffer = new byte[amountToRead * 2];
                try {
                    // pendingSkip is the lead-in still owed before file data starts. A block fully
                    // covered by it returns amountToRead without touching the file.
                    if (this.pendingSkip > 0) {
                        if (this.pendingSkip >= amountToRead) {
                            this.pendingSkip -= amountToRead;
                            return amountToRead;
                        }
                        // When the lead-in ends inside this block, file data goes into byteBuffer
                        // after it. With pendingSkip 200 and amountToRead 1024, 824 samples land
                        // at byte 400, and fillFromEngine then produces the caller's block.
                        if (this.pendingSkip < amountToRead) {
                            final int afterSkip = amountToRead - this.pendingSkip;
                            this.track.readResult = this.track.audioFile.read(this.track.byteBuffer, this.pendingSkip * 2, afterSkip * 2);
                            if (this.track.readResult > 0) {
                                this.pendingSkip = 0;
                                return this.track.fillFromEngine(buffer, amountToRead);
                            }
                            // pendingSkip is cleared even if nothing was read, and the block still
                            // counts as a full amountToRead.
                            this.pendingSkip = 0;
                            return amountToRead;
                        } else {
                            return amountToRead;
                        }
                    } else {
                        // The offset is taken and zeroed at once, so a shift from setGain affects
                        // only this one block.
                        final int readOffset = this.readOffset;
                        this.readOffset = 0;
                        if (readOffset > 0) {
                            // An offset covering the whole block carries its remainder to the next
                            // read, and fillFromEngine supplies the block without the file being
                            // read.
                            if (readOffset >= amountToRead) {
                                this.readOffset = readOffset - amountToRead;
                                return this.track.fillFromEngine(buffer, amountToRead);
                            }
                            // A partial offset fills byteBuffer from readOffset samples onward
                            // with file data.
                            if (readOffset < amountToRead && (this.track.readResult = this.track.audioFile.read(this.track.byteBuffer, readOffset * 2, (amountToRead - readOffset) * 2)) > 0) {
                                return this.track.fillFromEngine(buffer, amountToRead);
                            }
                            return amountToRead;
                        }
                        else if (readOffset < 0) {
                            // skip ahead in the file by the negative offset
                            final int skip = -readOffset;
                            // Discards skip samples before the normal read. A larger skip reads
                            // whole blocks until what remains fits in one block. For example, a
                            // skip of 3000 with blocks of 1024 reads 1024, then 1024, leaving 952,
                            // which the last read consumes.
                            if (skip <= amountToRead) {
                                this.track.audioFile.read(this.track.byteBuffer, 0, skip * 2);
                            }
                            else {
                                int remaining = skip;
                                while (remaining > 0) {
                                    final int read = this.track.audioFile.read(this.track.byteBuffer, 0, amountToRead * 2);
                                    // End of file or an empty read stops the skipping early.
                                    if (read <= 0) {
                                        break;
                                    }
                                    remaining -= read / 2;
                                    if (remaining > amountToRead) {
                                        continue;
                                    }
                                    this.track.audioFile.read(this.track.byteBuffer, 0, remaining * 2);
                                    remaining = 0;
                                }
                            }
                        }
                        // Blocks are compared in frames: amountToRead = 1024 stereo is 512 frames.
                        // The end flag is set only when a mark exists (basePosition + mark > 0) and
                        // this block would pass the earlier of the mark and the shifted range end.
                        if ((this.track.position + amountToRead / this.track.getChannelCount() > Math.min(this.track.basePosition + this.track.mark, this.getLength() + this.alignOffset)) && this.track.basePosition + this.track.mark > 0) {
                            endFlag = 1;
                        }
                        else {
                            endFlag = 0;
                        }
                        // The normal case reads one full block of amountToRead samples into
                        // byteBuffer.
                        this.track.readResult = this.track.audioFile.read(this.track.byteBuffer, 0, amountToRead * 2);
                        // The track is marked finished with position -1 at end of file, at the end
                        // flag, or once the block passes the shifted length. readCount keeps the
                        // samples actually read, or 0 at end of file.
                        if (this.track.readResult == -1 || endFlag != 0 || this.track.position + amountToRead / this.track.getChannelCount() > this.getLength() + this.alignOffset) {
                            this.track.position = -1;
                            this.track.readCount = ((this.track.readResult > 0) ? (this.track.readResult / 2) : 0);
                        }
                        else {
                            // Position advances in frames, readResult / 2 / channels. For example,
                            // 4096 bytes of stereo is 1024 frames.
                            this.track.position += this.track.readResult / 2 / this.track.getChannelCount();
                            this.track.readCount = this.track.readResult / 2;
                        }
                        if (this.track.isFinished()) {
                            return -2;
                        }
                        // byteBuffer is converted into the caller's shorts, and the number of
                        // samples read is returned.
                        SampleConverter.bytesToShortAll(this.track.byteBuffer, buffer);
                        return this.track.readCount;
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return -1;
    }

    /**
     * Adds the shift, truncated toward zero, to readOffset for the next read and to the stored
     * alignOffset. For example, 50.7 from an alignOffset of 0 adds 50 to each. The method is
     * synchronized on this writer.
     */
    @Override
    public final synchronized void setGain(final float shift) {
        this.readOffset += (int) shift;
        this.alignOffset = (int) (this.alignOffset + shift);
    }

    /**
     * Sets the shift outright, then recomputes the file position through onPrepare and
     * seekToReadOffset.
     */
    @Override
    public final void onSeek(final int offset) {
        this.alignOffset = offset;
        this.onPrepare();
        this.track.seekToReadOffset();
    }

    /**
     * A positive shift is passed to rewriteWithPadding as alignOffset × channels, and a negative
     * one to rewriteFromReader as its magnitude × channels. The media scan runs only when the file
     * was rewritten. Afterwards the engine is recreated, the peak is cleared and every offset is
     * zeroed, so the track plays its new file unshifted from frame 0.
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
        if (this.alignOffset != 0) {
            SessionCreator.scanMediaFile(file, context);
        }
        this.track.createEngine(0);
        this.track.clearPeak();
        this.track.basePosition = 0;
        this.alignOffset = 0;
        this.pendingSkip = 0;
        this.sampleDisplay = null;
        this.onPrepare();
        this.track.seekToReadOffset();
    }

    /**
     * Keeps the display so onPrepare can reset its handle, then builds peaks as getSamples does.
     */
    @Override
    public final short[] getAlignedSamples(final AlignSampleDisplay sampleDisplay, final int sampleCount, final int windowsPerSecond) {
        this.sampleDisplay = sampleDisplay;
        return this.getSamples(sampleCount, windowsPerSecond);
    }

    /**
     * Builds 8 × windowsPerSecond peak windows from the file, starting up to one second before
     * startOffset. The loop ends early once dirty becomes true during the scan.
     */
    @Override
    public final short[] getSamples(final int sampleCount, final int windowsPerSecond) {
        System.currentTimeMillis();
        this.pendingSkip = 0;
        this.track.dirty = false;
        // The mark sits two seconds of frames before sampleCount. At 44100 Hz that is
        // sampleCount - 88200.
        this.track.mark = sampleCount - this.track.config.sampleRate * 2;
        // An empty track returns null, but only after mark has already been moved.
        if (this.track.length < 1L) {
            return null;
        }
        // Peaks hold eight seconds of windows. samplesPerWindow is samples per window, e.g.
        // 44100 / 100 = 441.
        final int peakCount = 8 * windowsPerSecond;
        final int samplesPerWindow = this.track.config.sampleRate / windowsPerSecond;
        this.peaks = new short[peakCount];
        final short[] samples = new short[samplesPerWindow];
        final byte[] monoBytes = new byte[samples.length * 2];
        // Stereo windows hold samplesPerWindow frames × 2 channels × 2 bytes, so 441 frames is
        // 1764 bytes.
        final byte[] stereoBytes = new byte[samplesPerWindow * 2 * 2];
        final int[] windowPeaks = new int[peakCount];
        int peakIndex = 0;
        int firstSlot;
        // Peak index windowsPerSecond corresponds to startOffset, and reading begins up to one
        // second earlier. Example: sampleRate 44100, windowsPerSecond 100, startOffset 22050 gives
        // a seek to 0 and a first index of 50. Slots 0–49 stay empty because they lie before the
        // file start.
        if (this.startOffset > 0) {
            final int seekStart = this.startOffset - this.track.config.sampleRate;
            int seekFrame;
            if (seekStart < 0) {
                seekFrame = 0;
            }
            else {
                seekFrame = seekStart;
            }
            try {
                this.track.audioFile.seekTo(seekFrame * 2 * this.track.getChannelCount());
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            // startOffset in seconds × windowsPerSecond, truncated toward zero.
            firstSlot = (int) ((float) this.startOffset / this.track.config.sampleRate * windowsPerSecond);
        }
        else {
            firstSlot = 0;
            try {
                this.track.audioFile.seekTo(this.startOffset * 2 * this.track.getChannelCount());
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        int slot = windowsPerSecond - firstSlot;
        try {
            // From startOffset ≥ one second onward, firstSlot ≥ windowsPerSecond, so filling starts
            // at index 0 after the seek to startOffset - sampleRate.
            if (slot < 0) {
                slot = 0;
            }
            int read;
            if (this.track.getChannelCount() == 1) {
                read = this.track.audioFile.read(monoBytes, 0, monoBytes.length);
            }
            else {
                // Stereo reads twice the bytes per window, so each window still spans
                // samplesPerWindow frames.
                read = this.track.audioFile.read(stereoBytes, 0, stereoBytes.length);
            }
            while (read != -1 && !this.track.dirty) {
                // The decoded path takes the largest absolute sample in the window.
                if (!this.peakMode) {
                    if (this.track.getChannelCount() == 1) {
                        SampleConverter.bytesToShortLoop(monoBytes, samples, read);
                    }
                    else {
                        SampleConverter.bytesToShort(stereoBytes, samples, read);
                    }
                    int i;
                    int peak;
                    for (i = 0, peak = 0; i < samples.length; ++i) {
                        if (Math.abs(samples[i]) > peak) {
                            peak = Math.abs(samples[i]);
                        }
                    }
                    windowPeaks[slot] = (short)peak;
                }
                else {
                    // estimate the peak from the raw bytes
                    int peak;
                    // The stereo scan covers the whole stereoBytes array, while the mono scan
                    // covers only the bytes actually read.
                    if (this.track.getChannelCount() == 2) {
                        int max = -1;
                        for (int j = 0; j < stereoBytes.length; j += 2) {
                            final int low = stereoBytes[j] << j * 8;
                            if (max < low) {
                                max = low;
                            }
                            final int high = stereoBytes[j + 1] << (j + 1) * 8;
                            if (max < high) {
                                max = high;
                            }
                        }
                        peak = max;
                    }
                    else {
                        int max = -1;
                        for (int k = 0; k < read; k += 2) {
                            final int low = monoBytes[k] << k * 8;
                            if (max < low) {
                                max = low;
                            }
                            final int high = monoBytes[k + 1] << (k + 1) * 8;
                            if (max < high) {
                                max = high;
                            }
                        }
                        peak = max;
                    }
                    // The raw estimate is stored as an int, and the square root is taken after the
                    // loop.
                    windowPeaks[slot] = peak;
                }
                ++slot;
                // Scanning stops once the last slot is filled, even if the file holds more.
                if (slot >= this.peaks.length) {
                    read = -1;
                }
                else if (this.track.getChannelCount() == 1) {
                    read = this.track.audioFile.read(monoBytes, 0, monoBytes.length);
                }
                else {
                    read = this.track.audioFile.read(stereoBytes, 0, stereoBytes.length);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // In peak mode each window value becomes its square root, capped at Short.MAX_VALUE. For
        // example, 1000000 becomes 1000.
        if (this.peakMode) {
            while (peakIndex < windowPeaks.length) {
                this.peaks[peakIndex] = (short)Math.min(Math.sqrt(windowPeaks[peakIndex]), Short.MAX_VALUE);
                ++peakIndex;
            }
        }
        System.currentTimeMillis();
        return this.peaks;
    }

    /**
     * Builds 4 × windowsPerSecond peak windows of decoded absolute maxima. When the file is quiet,
     * it is first rewritten at a higher volume and the track switches to the new file.
     */
    @Override
    public final short[] readSamples(int windowsPerSecond) {
        final int maxAmplitude = this.findMaxAmplitude();
        // normalise quiet audio into a temporary file first
        if (maxAmplitude < 16383) {
            final File file = new File(this.track.basePath + "/" + this.track.fileName + "voltemp");
            // The scale brings the loudest sample up to 16383. For example, a maximum of 8000
            // gives about 2.05.
            final float scale = 16383.0f / maxAmplitude;
            final byte[] inBytes = new byte[2048];
            final byte[] outBytes = new byte[2048];
            short[] shorts = new short[1024];
            try {
                // The playback handle is closed and dropped before the copy, and the source is
                // reread through getPath.
                this.track.audioFile.close();
                this.track.audioFile = null;
                final FileInputStream in = new FileInputStream(new File(this.track.getPath()));
                final FileOutputStream out = new FileOutputStream(file);
                for (int i = in.read(inBytes); i != -1; i = in.read(inBytes)) {
                    shorts = SampleConverter.bytesToShortAll(inBytes, shorts);
                    if (this.track.getChannelCount() == 2) {
                        for (int j = 0; j < shorts.length - 1; j += 2) {
                            shorts[j] = (short) (shorts[j] * scale);
                            shorts[j + 1] = (short) (shorts[j + 1] * scale);
                        }
                    }
                    else {
                        for (int k = 0; k < shorts.length; ++k) {
                            shorts[k] = (short) (shorts[k] * scale);
                        }
                    }
                    // Exactly i bytes are written, the same count just read, so the copy keeps the
                    // source's size.
                    out.write(SampleConverter.shortToBytesLoop(shorts, outBytes, shorts.length), 0, i);
                }
                in.close();
                out.close();
                // The track now plays from the normalised temporary file.
                this.track.openFile(file);
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.pendingSkip = 0;
        this.track.dirty = false;
        if (this.track.length < 1L) {
            return null;
        }
        // Same layout as getSamples, but the array covers four seconds and index windowsPerSecond
        // corresponds to startOffset.
        final int samplesPerWindow = this.track.config.sampleRate / windowsPerSecond;
        // Three of the four seconds are filled, from index windowsPerSecond onward. At 100 windows
        // per second, slots 100 to 399 are filled.
        this.peaks = new short[4 * windowsPerSecond];
        final short[] samples = new short[samplesPerWindow];
        final byte[] monoBytes = new byte[samples.length * 2];
        final byte[] stereoBytes = new byte[samplesPerWindow * 2 * 2];
        if (this.startOffset > 0) {
            final int seekStart = this.startOffset - this.track.config.sampleRate;
            int seekFrame;
            if (seekStart < 0) {
                seekFrame = 0;
            }
            else {
                seekFrame = seekStart;
            }
            try {
                this.track.audioFile.seekTo(seekFrame * 2 * this.track.getChannelCount());
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                this.track.audioFile.seekTo(this.startOffset * 2 * this.track.getChannelCount());
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        final MoogFilter filter = MoogFilter.create(MoogFilter.FilterType.MOOG_1, this.track.getEngine().settings);
        filter.setCutoffPosition(25.0f);
        try {
            int slot;
            // A negative windowsPerSecond would make the array allocation above throw first, so here
            // slot is simply windowsPerSecond.
            if (windowsPerSecond < 0) {
                slot = 0;
            }
            else {
                slot = windowsPerSecond;
            }
            int read;
            if (this.track.getChannelCount() == 1) {
                read = this.track.audioFile.read(monoBytes, 0, monoBytes.length);
            }
            else {
                read = this.track.audioFile.read(stereoBytes, 0, stereoBytes.length);
            }
            while (read != -1 && !this.track.dirty) {
                if (this.track.getChannelCount() == 1) {
                    SampleConverter.bytesToShortLoop(monoBytes, samples, read);
                }
                else {
                    SampleConverter.bytesToShort(stereoBytes, samples, read);
                }
                int l;
                int peak;
                for (l = 0, peak = 0; l < samples.length; ++l) {
                    if (Math.abs(samples[l]) > peak) {
                        peak = Math.abs(samples[l]);
                    }
                }
                // Each window's largest absolute sample goes straight into peaks, with no square
                // root applied.
                this.peaks[slot] = (short)peak;
                ++slot;
                if (slot >= this.peaks.length) {
                    read = -1;
                }
                else if (this.track.getChannelCount() == 1) {
                    read = this.track.audioFile.read(monoBytes, 0, monoBytes.length);
                }
                else {
                    read = this.track.audioFile.read(stereoBytes, 0, stereoBytes.length);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return this.peaks;
    }

    /**
     * Scans the whole file from byte 0 in blocks of 2048 samples (4096 bytes mono, 8192 stereo)
     * and returns the largest absolute sample. The scan stops early if dirty is set. It leaves the
     * file pointer at the end, so readSamples seeks again before its scan.
     */
    private int findMaxAmplitude() {
        final short[] samples = new short[2048];
        byte[] bytes = new byte[4096];
        try {
            this.track.audioFile.seekTo(0L);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        int max = 0;
        if (this.track.getChannelCount() == 2) {
            bytes = new byte[8192];
        }
        try {
            int read = 0;
            while (read != -1 && !this.track.dirty) {
                if (this.track.getChannelCount() == 1) {
                    read = this.track.audioFile.read(bytes, 0, bytes.length);
                }
                else {
                    read = this.track.audioFile.read(bytes, 0, bytes.length);
                }
                if (this.track.getChannelCount() == 1) {
                    SampleConverter.bytesToShortLoop(bytes, samples, read);
                }
                else {
                    SampleConverter.bytesToShort(bytes, samples, read);
                }
                // All 2048 entries are checked in every block.
                for (int i = 0; i < 2048; ++i) {
                    if (Math.abs(samples[i]) > max) {
                        max = Math.abs(samples[i]);
                    }
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return max;
    }
    /**
     * Moves the timeline position, after waitForLoad returns. Seeking to 0 calls onStart on
     * inserts in slot 0 or 4. With seekRandom it also records startOffset and seeks the file to
     * the aligned byte, and it clears readOffset.
     */
    @Override
    public final void seekTo(final int position, final boolean seekRandom) {
        this.track.wrapped = false;
        try {
            this.track.waitForLoad();
            this.track.position = position;
            if (position == 0) {
                for (int i = 0; i < this.track.inserts.length; ++i) {
                    if (this.track.inserts[i].slot == 4 || this.track.inserts[i].slot == 0) {
                        this.track.inserts[i].onStart();
                    }
                }
            }
            this.track.basePosition = this.track.position;
            // This unshifted read position is replaced below when seekRandom is true.
            this.track.readPosition = this.track.position * (this.track.getChannelCount() * 2);
            if (seekRandom) {
                this.startOffset = this.track.position;
                this.pendingSkip = 0;
                // The file position is the timeline position minus alignOffset. Example: position
                // 100 and alignOffset 300 gives a lead-in of 200 frames, pendingSkip 200 × channels
                // samples, and a read from byte 0.
                int bytePosition = (this.track.position - this.alignOffset) * 2 * this.track.getChannelCount();
                // A timeline position at or before the shift reads from byte 0 and owes the gap as
                // lead-in. The track position is reset to 0.
                if (this.track.position - this.alignOffset <= 0) {
                    this.pendingSkip = (this.track.position - this.alignOffset) * -1 * this.track.getChannelCount();
                    this.track.position = 0;
                    bytePosition = 0;
                }
                int readPosition;
                if (bytePosition < 0) {
                    readPosition = 0;
                }
                else {
                    readPosition = bytePosition;
                }
                this.track.readPosition = readPosition;
                try {
                    this.track.audioFile.seekTo(this.track.readPosition);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                this.readOffset = 0;
            }
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
    /**
     * Derives the file read position from basePosition and alignOffset. A shift of zero or less
     * reads ahead by its magnitude: position 100 with alignOffset -50 reads from frame 150, which
     * is byte 600 in stereo. A positive shift past the position sets pendingSkip instead.
     */
    @Override
    public final void onPrepare() {
        if (this.track.length > 0L) {
            try {
                this.track.position = this.track.basePosition;
                int bytePosition;
                if (this.alignOffset <= 0) {
                    bytePosition = (this.alignOffset * -1 + this.track.position) * 2 * this.track.getChannelCount();
                    this.pendingSkip = 0;
                }
                else if (this.track.position - this.alignOffset <= 0) {
                    this.pendingSkip = (this.track.position - this.alignOffset) * -1 * this.track.getChannelCount();
                    this.track.position = 0;
                    bytePosition = 0;
                }
                else {
                    this.pendingSkip = 0;
                    bytePosition = (this.track.position - this.alignOffset) * 2 * this.track.getChannelCount();
                }
                int readPosition = bytePosition;
                if (bytePosition < 0) {
                    readPosition = 0;
                }
                this.track.readPosition = readPosition;
                this.track.audioFile.seekTo(this.track.readPosition);
                this.readOffset = 0;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Moves the display handle back to 0 and requests a redraw from any thread.
        if (this.sampleDisplay != null) {
            this.sampleDisplay.handleX = 0.0f;
            this.sampleDisplay.postInvalidate();
        }
        // basePosition takes the position just used, which is 0 when the lead-in branch ran.
        this.track.basePosition = this.track.position;
        this.track.byteBuffer = new byte[256];
        if (this.track.listener3 != null) {
            this.track.listener3.flush();
        }
    }
}
