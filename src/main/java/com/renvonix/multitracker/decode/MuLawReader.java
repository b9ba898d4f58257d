/*
 * Expands 8-bit mu-law bytes to 16-bit samples through a 256-entry lookup table, in blocks capped
 * by a running sample budget.
 */
package com.renvonix.multitracker.decode;

import java.io.IOException;

/**
 * 
 * Mu-Law decoder for the 8 bit raw sample format.
 *
 */
public final class MuLawReader implements SampleReader
{
	private RandomAccessReader reader;
	private static short[] muLawTable;
	private long remaining;
	
	public MuLawReader(RandomAccessReader r, long numSamples)
	{
		this.reader = r;
		this.remaining = numSamples;
		
		// The table is static, so the first constructor call builds it and later readers share it.
		if (muLawTable == null)
		{
			muLawTable = new short[256];
			for (int i = 0; i < 256; i++)
			{
				// Each index is bit-inverted, then split into a sign, a 3-bit exponent and a 4-bit
				// mantissa; 132 is added before the shift and removed after. Index 0 gives 32124
				// and index 255 gives 0.
				int sign = (~i & 0x80);
				int exponent = (~i >> 4) & 0x07;
				int mantissa = ~i & 0x0F;
				int sample = ((mantissa << 3) + 128 + 4) << exponent;
				sample -= 128 + 4;
				muLawTable[i] = (short) ((sign == 0) ? -sample : sample);
			}
		}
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
		{
			// Adding 128 to the signed byte maps -128..127 onto table indices 0..255.
			int index = tempSamples8[i] + 128;
			buffer[i] = muLawTable[index];
		}
		
		return maxChannels;
	}
}
