/*
 * Builds a streaming 16-bit PCM AudioTrack on the music stream with the constructor that predates
 * API 21, at the config's sample rate.
 */
package com.renvonix.multitracker.playback;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public final class LegacyTrackFactory extends TrackFactory {
    @Override
    public final AudioTrack createTrack(AudioConfig config, int bufferSize, int bufferMultiplier) {
        // The third argument fills the constructor's channel configuration slot, and bufferSize is
        // in bytes.
        return new AudioTrack(AudioManager.STREAM_MUSIC, config.sampleRate, bufferMultiplier, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
    }
}
