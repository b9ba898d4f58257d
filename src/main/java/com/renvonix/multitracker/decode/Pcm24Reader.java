/*
 * Reads three-byte samples and keeps 16 bits of each, in blocks limited by a sample budget set at
 * construction. Returns -1 when the budget or the file runs out.
 */
package com.renvonix.multitracker.decode;

import java.io.IOException;

/**
 * PCM decoder for the 24 bit sample format.
 *
 */
public final class Pcm24Reader implements SampleReader
{
	String label = "";
	private RandomAccessReader reader;
	private long remaining;
	
	public Pcm24Reader(RandomAccessReader r, long numSamples)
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
		
		byte[] tempSamples24 = new byte[max_channels*3];
		try
		{
			max_channels = reader.readBytes(tempSamples24, max_channels*3);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return -1;
		}
		
		if (max_channels == -1)
			return -1;
		
		// The short cast keeps only the low 16 bits. These come from the second and third bytes as
		// a little-endian value; the first byte, shifted to bit 24, falls away.
		for (int i = 0, o = 0; i < (max_channels / 3); i++)
		{
			int v = (tempSamples24[o++] << 24) | ((tempSamples24[o++] & 0xFF) + (tempSamples24[o++] << 8));
			buffer[i] = (short) v;
		}
		
		return max_channels / 3;
	}
}
