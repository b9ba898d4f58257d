/*
 * Opens the microphone with createRecord and, on a thread at urgent-audio priority, reads byte
 * chunks into a shared buffer and passes each one to the target Track2's recordChunk. The loop
 * runs while the target is recording and running is true, and capture ends when recordChunk
 * returns false or a read throws. stop is guarded by the stopping flag, so the record is stopped
 * and released once per start, and it asks the owner engine to stop. When owner.waitingForSync is
 * set at start, gated starts true, and chunks are read but not passed on until gated is cleared.
 * If no record can be opened, the target's recording flag is cleared and message 0 is sent to the
 * handler.
 */
package com.renvonix.multitracker.playback;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Process;

public final class MicCapture {
    private Handler handler;
    byte[] buffer;
    private AudioConfig config;
    private int sampleMultiplier;
    Track2 target;
    AudioRecord record;
    AudioEngine owner;
    int fill;
    public boolean gated;
    boolean wasGated;
    public int bufferCount;
    public boolean running;
    private boolean stopping;
    boolean paused;

    public MicCapture(AudioConfig config, Handler handler, AudioEngine owner) {
        this.sampleMultiplier = 1;
        this.owner = owner;
        this.handler = handler;
        this.config = config;
        // Integer ratio to 11025 Hz: 44100 and 48000 both give 4, while 8000 gives 0 and is raised
        // to 1 below.
        this.sampleMultiplier = (this.config.sampleRate / 11025);
        if (this.sampleMultiplier <= 0) {
            this.sampleMultiplier = 1;
        }
        allocateBuffer();
    }

    private void allocateBuffer() {
        // minRecording uses a fixed 512 bytes; otherwise the size is 1024 bytes per multiplier
        // step, so 44100 Hz gives 512 * 4 * 2 = 4096 bytes.
        if (this.owner.minRecording)
            this.buffer = new byte[512];
        else
            this.buffer = new byte[512 * this.sampleMultiplier * 2];
    }

    public final void stop() {
        // A second call before the next start returns here, so the record is released once per
        // capture session.
        if (this.stopping)
            return;
        this.stopping = true;
        this.owner.requestStop();

        if (this.record != null) {
            // Stop and release sit in separate try blocks, so a failing stop still lets the record
            // be released.
            try {
                this.record.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                this.record.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public final void start(Track2 target) {
        this.gated = this.owner.waitingForSync;
        this.wasGated = this.gated;
        this.stopping = false;
        this.paused = false;
        this.running = true;
        this.bufferCount = 0;
        // Reallocating on every start lets a change to owner.minRecording since the last start
        // take effect.
        allocateBuffer();
        this.record = createRecord(this.config);
        this.fill = 0;

        if ((this.record != null) && (this.record.getState() == AudioRecord.STATE_INITIALIZED)) {
            try {
                this.target = target;
                this.record.startRecording();
                this.owner.inputReady = true;
                new Thread() {
                    @Override
                    public final void run() {
                        // -19 is the platform's urgent-audio thread priority.
                        Process.setThreadPriority(Process.myTid(), -19);

                        while ((MicCapture.this.target.recording) && (MicCapture.this.running)) {
                            try {
                                // fill is zeroed after every pass, so each read starts at offset 0
                                // and fill then holds just this read's byte count, or 0 when the
                                // read returned nothing or an error code.
                                int read = MicCapture.this.record.read(MicCapture.this.buffer, MicCapture.this.fill, MicCapture.this.buffer.length);

                                if (read > 0)
                                    MicCapture.this.fill += read;

                                if (MicCapture.this.wasGated != MicCapture.this.gated) {
                                    MicCapture.this.wasGated = MicCapture.this.gated;
                                }

                                // A false return from recordChunk, as PunchTrack gives after a
                                // failed write or a reached limit, ends capture.
                                if ((!MicCapture.this.gated) && (!MicCapture.this.target.recordChunk(MicCapture.this.buffer, MicCapture.this.fill))) {
                                    MicCapture.this.stop();
                                }

                                MicCapture.this.fill = 0;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                MicCapture.this.stop();
                            }

                        }

                        // stop may already have returned early, so requestStop is called again to
                        // reach the owner on every exit from the loop.
                        MicCapture.this.stop();
                        MicCapture.this.owner.requestStop();
                    }
                }.start();
            } catch (Exception e) {
                if (target != null)
                    target.setRecording(false);
                handler.sendEmptyMessage(0);
                e.printStackTrace();
            }

        } else {
            if (target != null)
                target.setRecording(false);
            handler.sendEmptyMessage(0);
        }
    }

    public static AudioRecord createRecord(AudioConfig cfg) {
        // The configured rate is tried first and then common rates, so it is tried twice when it
        // is one of them.
        int[] rates = {cfg.sampleRate, 44100, 48000, 11025, 22050, 8000};

        // "micNrOfChannels" (bufferMultiplier) 2 opens the microphone in stereo.
        int channels = cfg.bufferMultiplier == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        // For each rate a record is first tried with bufferSizeFor's size and then with the
        // platform minimum; the first one that initializes is returned, and any that does not is
        // released.
        for (int rate : rates) {
            try {
                int size = bufferSizeFor(rate, AudioFormat.ENCODING_PCM_16BIT, cfg);
                AudioRecord recorder = new AudioRecord(cfg.micSource, rate, channels, AudioFormat.ENCODING_PCM_16BIT, size);

                if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                    return recorder;

                recorder.release();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }

            try {
                int size = AudioRecord.getMinBufferSize(rate, channels, AudioFormat.ENCODING_PCM_16BIT);
                AudioRecord recorder = new AudioRecord(cfg.micSource, rate, channels, AudioFormat.ENCODING_PCM_16BIT, size);

                if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                    return recorder;

                recorder.release();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }

        // Null means no rate and buffer combination initialized, and callers test for it.
        return null;
    }

    protected static int bufferSizeFor(int sampleRate, int encoding, AudioConfig cfg) {
        int min = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, encoding);
        // With highQuality the platform minimum is used; otherwise the size is at least 8192
        // bytes, so a minimum of 3584 becomes 8192, and a null config always gives 8192.
        return (cfg != null) && (cfg.highQuality || (min >= 8192)) ? min : 8192;
    }
}
