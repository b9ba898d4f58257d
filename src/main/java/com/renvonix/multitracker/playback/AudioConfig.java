/*
 * Carries the audio settings that playback and capture read: sample rate, buffer size, channel
 * count with its matching output mask, and the microphone source and flags used when opening an
 * AudioRecord.
 */
package com.renvonix.multitracker.playback;

import android.media.AudioFormat;

public final class AudioConfig {
    public int micSource;
    public int bufferMultiplier;
    public int sampleRate;
    public int bufferSize;
    public int channelCount;

    public AudioConfig(int sampleRate, int bufferSize) {
        this.micSource = 1;
        this.bufferMultiplier = 1;
        this.sampleRate = sampleRate;
        this.bufferSize = bufferSize;

        // channelCount is still 0 here, so every new config starts mono with the mono output mask.
        if (this.channelCount <= 0) {
            this.channelCount = 1;
            this.channelMask = AudioFormat.CHANNEL_OUT_MONO;
        }
    }

    public int channelMask;
    public boolean highQuality;
    /** Set on the Motorola models whose microphone needs special handling. */
    public boolean needsWorkaround;

    public final void setChannelCount(int channels) {
        this.channelCount = channels;

        // Any count other than 1, including 0, selects the stereo mask.
        if (channels == 1)
            this.channelMask = AudioFormat.CHANNEL_OUT_MONO;
        else
            this.channelMask = AudioFormat.CHANNEL_OUT_STEREO;
    }
}
