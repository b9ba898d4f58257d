package com.renvonix.multitracker.playback;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

/** Robolectric's AudioTrack takes no short[] writes: this one keeps them, in the order written. */
@Implements(AudioTrack.class)
public class ShadowAudioOut extends ShadowAudioTrack
{
	public static final List<Short> written = new ArrayList<>();

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking)
	{
		synchronized (written)
		{
			for (int i = offset; i < offset + size; i++)
				written.add(data[i]);
		}
		try { Thread.sleep(1); } catch (InterruptedException e) { }
		return size;
	}

	public static short[] take()
	{
		synchronized (written)
		{
			short[] out = new short[written.size()];
			for (int i = 0; i < out.length; i++)
				out[i] = written.get(i);
			written.clear();
			return out;
		}
	}
}
