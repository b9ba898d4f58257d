package com.renvonix.multitracker.sync;

import android.media.AudioTrack;

import java.util.concurrent.locks.LockSupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/** Robolectric's AudioTrack takes no short[] writes: this one keeps them and takes as long as they play. */
@Implements(AudioTrack.class)
public class RealTimeOut extends ShadowAudioTrack
{
	static short[] out = new short[0];
	static int count, channels = 1;
	@RealObject AudioTrack track;

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking)
	{
		synchronized (RealTimeOut.class)
		{
			channels = track.getChannelCount();
			if (count + size > out.length)
				out = java.util.Arrays.copyOf(out, 2 * (count + size));
			System.arraycopy(data, offset, out, count, size);
			count += size;
		}
		LockSupport.parkNanos(size * 1000000000L / ((long) track.getSampleRate() * channels));
		return size;
	}

	/** The frame where the output written since the last call first gets louder than level, or -1. */
	static synchronized int firstLoudFrame(int level)
	{
		int n = count;
		count = 0;
		for (int i = 0; i < n; i++)
			if (Math.abs(out[i]) > level)
				return i / channels;
		return -1;
	}
}
