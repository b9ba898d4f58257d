/*
 * Records a punch-in over an existing track into a scratch file named punchrec under a base path,
 * then splices it into the destination track's file. startPunch resets the counters, works out how
 * many samples lie before the punch point, opens the scratch file and starts recording. MicCapture
 * then feeds each captured chunk to recordChunk. Until punching begins, recordChunk only advances
 * position; after that it counts pre-roll bytes without writing them and then writes data that is
 * gain-scaled and, for root id 2, widened. Any false return from recordChunk stops capture. onCopy
 * moves the scratch data into the destination file and resumes that track at its new length, or,
 * when punchDone is set, only discards the scratch file.
 */
package com.renvonix.multitracker.playback;

import android.content.Context;

import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.undo.SampleConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class PunchTrack extends Track2 {
    boolean punching;
    Track2 source;
    boolean punchDone;
    boolean waitingForPunch;

    public PunchTrack(AudioConfig cfg) {
        super(cfg);
        this.waitingForPunch = false;
        this.punching = false;
    }

    public final boolean startPunch(int positionSamples, float durationMs, String basePath) {
        boolean success = true;

        this.waitingForPunch = false;
        this.position = positionSamples;
        this.basePosition = positionSamples;
        this.punching = false;
        this.punchDone = false;
        this.suspended = false;
        this.bufferBytes = 0;
        this.pendingCount = 0;
        // This is the number of samples before the punch point: 500 ms at 44100 Hz with readOffset
        // 0 gives 22050, which is then multiplied by the root id below.
        this.pendingCount = ((int) (durationMs / 1000.0F * this.config.sampleRate) + this.readOffset);
        this.pendingCount = (getRootId() * this.pendingCount);
        this.overflowed = false;
        this.bytesPending = 0;
        setRecording(true);

        try {
            File file = new File(basePath + "punchrec");
            if (!file.exists()) {
                file.createNewFile();
            }
            this.randomFile = new RandomAccessFile(file, "rw");
            // Positions are kept in samples, so the byte offset is 2 bytes per sample times the
            // root id.
            this.randomFile.seek(2 * this.basePosition * getRootId());
            this.pendingTime = this.randomFile.getFilePointer();
            this.scratchBuffer = null;
            this.failed = false;
        } catch (FileNotFoundException ex) {
            success = false;
            this.errorCode = 5;
            ex.printStackTrace();
        } catch (NullPointerException ex) {
            success = false;
            this.errorCode = 7;
            ex.printStackTrace();
        } catch (Exception ex) {
            success = false;
            this.errorCode = 8;
            ex.printStackTrace();
        }
        return success;
    }

    @Override
    public final boolean recordChunk(byte[] data, int length) {
        // Once waitingForPunch has been set, the next chunk starts the source recording and moves
        // the file pointer to the source's current sample, where writing begins.
        if (this.waitingForPunch) {
            this.loaded = true;
            this.waitingForPunch = false;
            this.source.setRecording(true);
            this.pendingTime = this.source.position;

            try {
                this.randomFile.seek(this.pendingTime * 2L * getRootId());
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }

            this.punching = true;
        }

        // Before punching, chunks are only counted: length / 2 turns bytes into 16-bit samples,
        // the view gets the position from before the advance once past readOffset, and returning
        // true keeps capture running.
        if (!this.punching) {
            this.loaded = true;
            this.bytesPending += length / 2;

            if (this.position > longestLength) {
                longestLength = this.position;
            }

            int relativePending = this.bytesPending - this.readOffset;
            int relativeNewPos = this.position - this.readOffset;
            if ((this.view != null) && (relativePending >= 0)) {
                this.view.onPlaybackPosition(getLevel(), relativeNewPos);
            }
            this.position += length / 2;
            return true;
        }

        if (this.failed) {
            // After a failed write every later chunk returns false, which ends capture in
            // MicCapture.
            return false;
        }

        if (length > 0) {
            // Audio before the punch-in point is only counted, not written
            writeChunk:
            {
                byte[] chunk;
                int chunkLength;

                if (!this.suspended) {
                    if (this.pendingCount > 0) {
                        // threshold is in bytes, and bufferBytes grows by length times the root
                        // id; for root id 1, pendingCount 1000 and bufferBytes 1800, a 512-byte
                        // chunk passes 2000, so only its last 312 bytes are written.
                        int threshold = 2 * this.pendingCount;

                        if (this.bufferBytes + getRootId() * length <= threshold) {
                            this.bufferBytes += getRootId() * length;
                            this.bytesPending += length / 2;
                            // break leaves only the labelled block, so the listener call, stop
                            // checks and position update below still run for pre-roll chunks.
                            break writeChunk;
                        }

                        // Dividing by the root id turns the excess back into input bytes, which
                        // are taken from the end of the chunk.
                        int overflow = (this.bufferBytes + getRootId() * length - threshold) / getRootId();
                        chunk = new byte[overflow];
                        System.arraycopy(data, length - overflow, chunk, 0, (chunk.length));
                        chunkLength = overflow;
                        // Once suspended is set, later chunks are written whole.
                        this.suspended = true;
                    } else {
                        this.suspended = true;
                        chunk = data;
                        chunkLength = length;
                    }
                } else {
                    chunk = data;
                    chunkLength = length;
                }

                // Gains within about 0.1 percent of 1.0 skip scaling.
                if ((this.gain < 0.999F) || (this.gain > 1.001D)) {
                    chunk = SampleConverter.scaleBytes(chunk, chunkLength, this.gain);
                }

                try {
                    this.bytesPending += chunkLength / 2;

                    if (getRootId() == 2) {
                        // For root id 2 the chunk goes through upsampleBytes, and its byte length
                        // doubles before writing.
                        chunk = SampleConverter.upsampleBytes(chunk, chunkLength);
                        chunkLength *= 2;
                    }

                    this.randomFile.write(chunk, 0, chunkLength);
                } catch (IOException ioEx) {
                    this.failed = true;
                    ioEx.printStackTrace();
                }

                this.loaded = true;
            }

            // The source's frame listener gets every non-empty raw chunk, pre-roll included,
            // before any gain or conversion.
            this.source.frameListener.onFrame(length, data);

            // During looped playback a take may not run longer than the loop; otherwise the limit
            // applies only when limited is set. Either case ends capture by returning false.
            if (((this.engine.playing) && (this.engine.loopEnd - this.engine.loopStart > 0))) {
                if (this.bytesPending - this.readOffset > this.engine.loopEnd - this.engine.loopStart) {
                    this.overflowed = true;
                    return false;
                }
            } else if ((this.limited) && (this.bytesPending >= this.limit)) {
                return false;
            }

            if (this.position > longestLength) {
                longestLength = this.position;
            }

            int relativePending = this.bytesPending - this.readOffset;
            int relativeNewPos = this.position - this.readOffset;
            if ((this.source.view != null) && (relativePending >= 0)) {
                this.source.view.onPlaybackPosition(getLevel(), relativeNewPos);
            }
            this.position += length / 2;

            // bufferLimit ends capture in every mode.
            if (this.bytesPending >= this.bufferLimit) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final void onCopy(Track2 destTrack, Context context) {
        // A finished punch only waits for loading, then closes and deletes the scratch file.
        if (this.punchDone) {
            waitForLoad();
            FileUtils.syncAndClose(this.randomFile);
            FileUtils.deleteFile(new File(destTrack.basePath + "punchrec"));
            return;
        }

        this.readOffset = 0;
        getEngine().finishing = true;

        if (destTrack.view != null) {
            destTrack.view.active = false;
        }

        if (destTrack.recordListener != null) {
            destTrack.recordListener.onRecordingStopped();
        }

        try {
            // pendingTime is in samples here, so this is its byte offset in the scratch file.
            long punchStartBytes = this.pendingTime * 2L * getRootId();
            this.randomFile.length();
            File outFile = new File(destTrack.basePath + destTrack.getFileName());
            RandomAccessFile outRaf = new RandomAccessFile(outFile, "rw");
            // The destination track's own handle is closed before its file contents are replaced.
            destTrack.closeFile();
            FileUtils.shiftData(this.randomFile, outRaf, this.pendingCount, punchStartBytes);
            // Bytes written divided by 2 bytes times the root id gives the new length in samples;
            // 882000 bytes at root id 2 is 220500.
            int newCount = (int) outRaf.getFilePointer() / (getRootId() * 2);
            FileUtils.syncAndClose(outRaf);
            // The scratch path is built from destTrack.basePath, so it names the file startPunch
            // opened only when both base paths are the same.
            FileUtils.deleteFile(new File(destTrack.basePath + "punchrec"));
            destTrack.prepareFile();
            destTrack.setRecording(false);
            // The destination reopens its file and resumes at its new length.
            destTrack.resumeAt(newCount, context, true);
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        }
    }
}
