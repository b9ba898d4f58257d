/*
 * Measures microphone level. start opens a record through MicCapture.createRecord, and a
 * background thread reads blocks of 16-bit samples and stores each block's peak absolute value in
 * level. stop clears recording, which ends the thread's loop, and stops and releases the record.
 * Samples are not kept; only the latest peak is.
 */
package com.renvonix.multitracker.playback;

import android.content.Context;
import android.media.AudioRecord;

public final class Recorder {
    Context context;
    AudioRecord audioRecord;
    short[] buffer;
    public int bufferSize;
    public int level;
    boolean recording;
    public AudioConfig config;

    public Recorder(Context context, AudioConfig config) {
        this.bufferSize = 128;
        this.config = config;
        this.context = context;
        // 4096 shorts holds the largest block, 1024 per channel, for up to four channels.
        this.buffer = new short[4096];
    }

    public final void stop() {
        this.recording = false;

        // Only a record that is recording is stopped, but release runs regardless; a null record
        // throws inside the try, where the exception is only printed.
        if ((this.audioRecord != null) && (this.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING))
            this.audioRecord.stop();

        try {
            this.audioRecord.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void start() {
        this.audioRecord = MicCapture.createRecord(this.config);

        if ((this.audioRecord != null) && (this.audioRecord.getState() == AudioRecord.STATE_INITIALIZED)) {
            // Block size follows the rate that was actually opened, not the one requested: 1024
            // samples at 44100 or more, 512 at 22050 and 256 otherwise, then multiplied by
            // channelCount.
            if (this.audioRecord.getSampleRate() >= 44100) {
                this.bufferSize = 1024;
            } else if (this.audioRecord.getSampleRate() == 22050) {
                this.bufferSize = 512;
            } else {
                this.bufferSize = 256;
            }

            this.bufferSize *= this.config.channelCount;

            try {
                this.audioRecord.startRecording();
                this.recording = true;
                new Thread() {
                    @Override
                    public final void run() {
                        int peak;

                        while (Recorder.this.recording) {
                            try {
                                int read = Recorder.this.audioRecord.read(Recorder.this.buffer, 0, Recorder.this.bufferSize);
                                short[] buffer = Recorder.this.buffer;
                                peak = 0;
                                // Only the samples actually read are scanned, so a negative read
                                // result leaves peak at 0.
                                for (int i = 0; i < read; ++i) {
                                    if (Math.abs(buffer[i]) > peak) {
                                        peak = Math.abs(buffer[i]);
                                    }
                                }
                                Recorder.this.level = peak;
                            } catch (Exception e) {
                                e.printStackTrace();
                                // stop clears recording, so an error also ends this loop.
                                Recorder.this.stop();
                            }
                        }
                    }
                }.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
