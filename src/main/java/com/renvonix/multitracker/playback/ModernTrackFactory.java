/*
 * Builds a streaming 16-bit PCM AudioTrack, tagged as media music, through the API 21 attribute
 * and format builders, at the config's sample rate and with the third argument as the channel
 * mask.
 */
package com.renvonix.multitracker.playback;

import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

public final class ModernTrackFactory extends TrackFactory {
    @Override
    @TargetApi(21)
    public final AudioTrack createTrack(AudioConfig config, int bufferSize, int bufferMultiplier) {
        AudioAttributes.Builder attrs = new AudioAttributes.Builder();
        attrs.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        attrs.setUsage(AudioAttributes.USAGE_MEDIA);
        AudioFormat.Builder format = new AudioFormat.Builder();
        format.setChannelMask(bufferMultiplier);
        format.setEncoding(AudioFormat.ENCODING_PCM_16BIT);
        format.setSampleRate(config.sampleRate);
        // Session id 0 is AudioManager.AUDIO_SESSION_ID_GENERATE, so the platform assigns a new
        // session.
        return new AudioTrack(attrs.build(), format.build(), bufferSize, AudioTrack.MODE_STREAM, 0);
    }
}
