/*
 * Widens one-byte samples to 16 bits in blocks, limited by a sample budget set at construction.
 * Returns -1 once the budget is used up or the file ends.
 */
package com.renvonix.multitracker.decode;

import java.io.IOException;

/**
 * PCM sample reader for the 8 bit raw sample format.
 *
 */
public final class Pcm8Reader implements SampleReader
{
	private RandomAccessReader reader;
	private long remaining;
	
	public Pcm8Reader(RandomAccessReader r, long numSamples)
	{
		this.reader = r;
		this.remaining = numSamples;
	}
	
	@Override
	public final int read(short[] buffer, int maxChannels)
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
		
		byte[] tempSamples8 = new byte[maxChannels];
		try
		{
			maxChannels = reader.readBytes(tempSamples8, maxChannels);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return -1;
		}
		
		if (maxChannels == -1)
			return -1;
		
		for (int i = 0; i < maxChannels; i++)
			buffer[i] = (short) ((tempSamples8[i] - 128) << 8);
		
		return maxChannels;
	}
}
