/*
 * Records a take into a track's file, starting at frame zero. openForWriting resets the track's
 * counters, closes its playback file and opens the same path read-write. processAndWrite then
 * applies gain to each block and either appends it to the writer's buffer, when the track is
 * synced, or writes it straight to the file. finishWriting flushes what is left in the buffer,
 * syncs and closes the file, and reopens the track for playback at frame zero. processAndWrite
 * writes through the RandomAccessFile that openForWriting creates, so openForWriting has to run
 * first.
 */
package com.renvonix.multitracker.playback;

import android.content.Context;

import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.undo.SampleConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class RecordingWriter extends TrackWriter {
    public RecordingWriter(int n) {
        super(n);
    }

    @Override
    public final boolean openForWriting() {
        boolean b = false;
        // In synced mode a fresh buffer of bufferSize bytes is allocated, and bufferOffset starts
        // at zero, so that appendToBuffer begins with an empty buffer.
        if (this.track.synced) {
            this.buffer = new byte[this.bufferSize];
            this.bufferOffset = 0;
        }
        this.track.suspended = true;
        this.track.bufferBytes = 0;
        try {
            // The playback handle on the file is closed before the same path is reopened
            // read-write below. A failure here is only printed, and setup continues.
            this.track.audioFile.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.track.pendingCount = 0;
        this.track.overflowed = false;
        this.track.bytesPending = 0;
        this.track.setRecording(true);
        if (this.track.view != null) {
            this.track.view.active = true;
        }
        this.track.position = 0;
        // Recording always starts at frame 0, so basePosition is 0 and the seek below goes to byte
        // 0.
        this.track.basePosition = this.track.position;
        try {
            final File file = new File(this.track.basePath + this.track.fileName);
            this.track.randomFile = new RandomAccessFile(file, "rw");
            // The byte offset is frames × 2 bytes per sample × channels. For example, frame 100 in
            // stereo is byte 400.
            this.track.randomFile.seek(this.track.basePosition * 2 * this.track.getChannelCount());
            this.track.pendingTime = this.track.randomFile.getFilePointer();
            this.track.scratchBuffer = null;
            this.track.failed = false;
            b = true;
        }
        catch (FileNotFoundException ex2) {
            this.track.errorCode = 5;
            ex2.printStackTrace();
        }
        catch (NullPointerException ex3) {
            this.track.errorCode = 7;
            ex3.printStackTrace();
        }
        catch (Exception ex4) {
            this.track.errorCode = 8;
            ex4.printStackTrace();
        }
        // On failure the buffer allocated above is released and false is returned.
        if (!b) {
            this.buffer = null;
        }
        return b;
    }

    @Override
    public final void updateTrackState() {
        this.track.position = 0;
        this.track.getEngine().storedPosition = this.track.position;
    }

    @Override
    protected final void processAndWrite(byte[] scaleBytes, final int n) {
        // loaded is false while a block is being written. It is set back to true at the end even
        // when the write throws, because the IOException is caught.
        this.track.loaded = false;
        // A gain between 0.999 and 1.001 is treated as unity and the bytes pass through unscaled.
        // Otherwise the array returned by scaleBytes is written instead.
        if (this.track.gain < 0.999f || this.track.gain > 1.001) {
            scaleBytes = SampleConverter.scaleBytes(scaleBytes, n, this.track.gain);
        }
        try {
            // bytesPending counts 16-bit samples, so a 4096-byte block adds 2048.
            this.track.bytesPending += n / 2;
            if (this.track.synced) {
                this.appendToBuffer(scaleBytes, n);
            }
            else {
                this.track.randomFile.write(scaleBytes, 0, n);
            }
        }
        catch (IOException ex) {
            // A write error only sets failed. The method still returns normally, and later blocks
            // are still attempted.
            this.track.failed = true;
            ex.printStackTrace();
        }
        this.track.loaded = true;
    }

    @Override
    public final void finishWriting(final Context context) {
        this.track.readOffset = 0;
        if (this.track.synced) {
            final long n = System.currentTimeMillis();
            // wait at most 600 ms for a pending write to finish
            while (this.writing) {
                ViewUtils.sleepQuietly(20L);
                if (System.currentTimeMillis() > n + 600L) {
                    break;
                }
            }
            // Bytes still held in the buffer after the wait are written directly so the end of the
            // take reaches the file before it is closed.
            if (this.bufferOffset > 0) {
                this.writeDirect(this.buffer, this.bufferOffset);
            }
            this.pendingBuffer = null;
            this.buffer = null;
        }
        try {
            // Errors from syncing or closing are printed, and the track is reopened regardless.
            FileUtils.syncAndClose(this.track.randomFile);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // prepareFile reopens the track's file, and playback is then resumed from frame 0 with
        // stopping set.
        this.track.prepareFile();
        this.track.stopping = true;
        this.track.position = 0;
        this.track.resumeAt(this.track.position, context, false);
    }
}
