/*
 * Downmixes 16-bit little-endian stereo to mono by summing each left and right pair. Works in
 * blocks limited by a frame budget set at construction.
 */
package com.renvonix.multitracker.decode;

import java.io.IOException;

/**
 * PCM decoder that converts stereo channels to mono.
 *
 */
public final class StereoMixReader implements SampleReader
{
	private RandomAccessReader reader;
	private long remaining;
	
	public StereoMixReader(RandomAccessReader r, long numSamples)
	{
		this.reader = r;
		this.remaining = numSamples;
	}
	
	@Override
	public final int read(short[] buffer, int max_channels)
	{
		if (this.remaining == 0)
			return -1;
		
		if (AbstractAudio.MAX_DECODE_FRAMES > this.remaining)
		{
			max_channels = (int) this.remaining;
			this.remaining = 0;
		}
		else
			this.remaining -= AbstractAudio.MAX_DECODE_FRAMES;
		
		byte[] tempSamples32 = new byte[max_channels*4];
		try
		{
			max_channels = reader.readBytes(tempSamples32, max_channels*4);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return -1;
		}
		
		if (max_channels == -1)
			return -1;
		
		// Each 4-byte frame yields one sample. The sum is clamped, so 20000 + 20000 gives 32767
		// instead of wrapping in the short cast.
		for (int i = 0, o = 0; i < (max_channels / 4); i++)
		{
			int v = (tempSamples32[o++] & 0xFF) + (tempSamples32[o++] << 8);
			v += (tempSamples32[o++] & 0xFF) + (tempSamples32[o++] << 8);
			if (v > 32767)
				v = 32767;
			else if (v < -32767)
				v = -32767;
			buffer[i] = (short) v;
		}
		
		// The count is in frames, not bytes; a trailing partial frame is dropped.
		return max_channels / 4;
	}
}
