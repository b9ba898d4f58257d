/*
 * Abstract factory for the output AudioTrack; LegacyTrackFactory and ModernTrackFactory build it
 * from a config, a buffer size in bytes and a channel value.
 */
package com.renvonix.multitracker.playback;

import android.media.AudioTrack;

public abstract class TrackFactory {
    public abstract AudioTrack createTrack(AudioConfig config, int bufferSize, int channelMask);
}
