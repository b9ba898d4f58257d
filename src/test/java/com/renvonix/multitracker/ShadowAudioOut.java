package com.renvonix.multitracker;

import android.media.AudioTrack;

import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/** Robolectric's AudioTrack takes no short[] writes: this one keeps them, in the order written, and takes as long as they play. */
@Implements(AudioTrack.class)
public class ShadowAudioOut extends ShadowAudioTrack
{
	private static short[] out = new short[0];
	public static volatile int count;
	static int channels = 1;
	@RealObject AudioTrack track;

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking)
	{
		synchronized (ShadowAudioOut.class)
		{
			channels = track.getChannelCount();
			if (count + size > out.length)
				out = Arrays.copyOf(out, 2 * (count + size));
			System.arraycopy(data, offset, out, count, size);
			count += size;
		}
		LockSupport.parkNanos(size * 1000000000L / ((long) track.getSampleRate() * channels));
		return size;
	}

	/** The samples written since the last call. */
	public static synchronized short[] take()
	{
		short[] written = Arrays.copyOf(out, count);
		count = 0;
		return written;
	}

	public static int loudest(short[] samples)
	{
		int max = 0;
		for (short s : samples)
			max = Math.max(max, Math.abs(s));
		return max;
	}

	/** The frame where the output written since the last take() first gets louder than level, or -1. */
	public static synchronized int firstLoudFrame(int level)
	{
		short[] written = take();
		for (int i = 0; i < written.length; i++)
			if (Math.abs(written[i]) > level)
				return i / channels;
		return -1;
	}
}
