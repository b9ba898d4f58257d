/*
 * Reads 16-bit little-endian mono samples in blocks, counting down a sample budget set at
 * construction. Returns -1 once the budget is spent or the file ends.
 */
package com.renvonix.multitracker.decode;

import java.io.IOException;

/**
 * PCM decoder-reader for the 16 bit sample format.
 *
 */
public final class Pcm16Reader implements SampleReader
{
	private RandomAccessReader reader;
	private long remaining;
	
	public Pcm16Reader(RandomAccessReader r, long numSamples)
	{
		this.reader = r;
		this.remaining = numSamples;
	}
	
	@Override
	public final int read(short[] buffer, int max_channels)
	{
		if (this.remaining == 0)
			return -1;
		
		// The budget counts samples. With the 1024 that WavDecoder passes, a budget of 2500 yields
		// blocks of 1024, 1024 and 452, then -1.
		if (AbstractAudio.MAX_DECODE_FRAMES > this.remaining)
		{
			max_channels = (int) this.remaining;
			this.remaining = 0;
		}
		else
			this.remaining -= AbstractAudio.MAX_DECODE_FRAMES;
		
		byte[] tempSamples16 = new byte[max_channels*2];
		try
		{
			max_channels = reader.readBytes(tempSamples16, max_channels*2);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return -1;
		}
		
		if (max_channels == -1)
			return -1;
		
		for (int i = 0, o = 0; i < (max_channels / 2); i++)
		{
			// The low byte is masked to unsigned while the high byte keeps its sign, so 0xFF 0x7F
			// gives 32767.
			int v = (tempSamples16[o++] & 0xFF) + (tempSamples16[o++] << 8);
			buffer[i] = (short) v;
		}
		
		return max_channels / 2;
	}
}
