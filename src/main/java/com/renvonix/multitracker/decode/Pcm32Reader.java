/*
 * Reads four-byte samples and keeps 16 bits of each, stopping at a sample budget set at
 * construction or at end of file, when it returns -1.
 */
package com.renvonix.multitracker.decode;

import java.io.IOException;

/**
 * PCM decoder for the 32 bit sample format.
 *
 */
public final class Pcm32Reader implements SampleReader
{
	private RandomAccessReader reader;
	private long remaining;
	
	public Pcm32Reader(RandomAccessReader r, long numSamples)
	{
		this.reader = r;
		this.remaining = numSamples;
	}
	
	@Override
	public final int read(short[] sample, int maxChannels)
	{
		if (this.remaining == 0)
			return -1;
		
		if (AbstractAudio.MAX_DECODE_FRAMES > this.remaining)
		{
			maxChannels = (int) this.remaining;
			this.remaining = 0;
		}
		else
			this.remaining -= AbstractAudio.MAX_DECODE_FRAMES;
		
		byte[] bytes = new byte[maxChannels*4];
		try
		{
			maxChannels = reader.readBytes(bytes, maxChannels*4);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return -1;
		}
		
		if (maxChannels == -1)
			return -1;
		
		for (int i = 0, o = 0; i < (maxChannels / 4); i++)
		{
			// Only the low 16 bits survive the short cast: the third and fourth bytes as a
			// little-endian value. The first two bytes land at bit 16 or above and drop out.
			int s = (bytes[o++] << 24) | ((bytes[o++] << 16) + (bytes[o++] & 0xFF) + (bytes[o++] << 8));
			sample[i] = (short) s;
		}
		
		return maxChannels / 4;
	}
}
