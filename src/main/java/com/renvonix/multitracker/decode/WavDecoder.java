/*
 * Parses a RIFF/WAVE header, picks a SampleReader by format code and bit depth, and hands out
 * 16-bit sample blocks. open() reads chunks until it has seen both fmt and data, turns the data
 * length into a sample count, builds the reader and seeks to the data start. readSamples opens
 * lazily, and at the end it closes and clears sampleReader, so the next call reopens from the
 * first sample.
 */
package com.renvonix.multitracker.decode;

import android.util.Log;

import java.io.File;
import java.io.IOException;

public class WavDecoder extends AudioFileDecoder
{
	private int audioFormat;
	private int byteRate;
	public int bitsPerSample;
	private int blockAlign;
	private long sampleCount;
	protected long dataPos;

	public WavDecoder(File f, StreamSource s)
	{
		super(f, s);
		this.reader = null;
		this.sampleReader = null;
	}




	/**
	 * buffer must hold at least MAX_DECODE_FRAMES shorts, because that count is passed as the
	 * block size.
	 */
	public final int readSamples(short[] buffer)
	{
		if (sampleReader == null)
		{
			if (!open())
				return -1;
		}

		int samples_read = this.sampleReader.read(buffer, AbstractAudio.MAX_DECODE_FRAMES);
		if (samples_read <= 0)
		{
			reader.close();
			sampleReader = null;
			return samples_read;
		}
		return samples_read;
	}


	@Override
	public final boolean open()
	{

		// Returning early stops a second open(), such as the one from negotiateRange, from
		// reopening the file.
		if (sampleReader != null)
			return true;

		dataPos = 0;

		try
		{
			// Open the file
			if(path!=null)
				reader = new RandomAccessReader(path);
			else
				reader = new RandomAccessReader(file);

			// Read the RIFF Chunk ID, then skip the RIFF chunk size
			long riffChunkID = reader.readUInt32BE();
			reader.readLittleEndian(4);
			if (riffChunkID != makeFourCc('R', 'I', 'F', 'F'))
			{
				reader.close();
				return false;
			}

			// Read the WAVE Chunk ID
			long wavChunkID = reader.readUInt32BE();
			if (wavChunkID != makeFourCc('W', 'A', 'V', 'E'))
			{
				reader.close();
				return false;
			}

			// Loop until flags indicate we have both the
			// format and data chunks
			int requiredChunks = 0x00;
			// Bit 0x01 marks fmt and bit 0x02 marks data. Reaching end of file first throws
			// EOFException, which open() turns into false.
			while (requiredChunks != 0x03)
			{

				// read chunk ID and chunk size
				long chunkID = reader.readUInt32BE();
				long chunkSize = reader.readLittleEndian(4);

				if (chunkSize < 0)
				{
					reader.close();
					return false;
				}

				// Work on formatChunk
				if (chunkID == makeFourCc('f', 'm', 't', ' '))
				{
					requiredChunks |= 0x01;
					// read format data
					audioFormat = (int) reader.readLittleEndian(2);
					channelCount = (int) reader.readLittleEndian(2);
					sampleRate2 = (int) reader.readLittleEndian(4);
					byteRate = (int) reader.readLittleEndian(4);
					blockAlign = (int) reader.readLittleEndian(2);
					bitsPerSample = (int) reader.readLittleEndian(2);

					// The fields read above take 16 bytes; any extension beyond that is skipped so
					// the next chunk header lines up.
					if (chunkSize > 16)
						reader.skip(((int) (chunkSize - 16)));
				}
				// Work on dataChunk
				else if (chunkID == makeFourCc('d', 'a', 't', 'a'))
				{
					requiredChunks |= 0x02;
					dataPos = reader.position();
					sampleCount = chunkSize;

					// convert the byte length to a sample count for the chosen reader
					if (bitsPerSample == 16)
					{
						// 16-bit stereo is divided by 4 only when blockAlign is 4, giving frames
						// for StereoMixReader. 8-bit data keeps its byte length, which already
						// equals its sample count.
						if (channelCount == 2)
						{
							if (blockAlign == 4)
								sampleCount /= 4L;
						}
						else // mono
						{
							// For example, a 40000-byte mono chunk gives 20000 samples.
							sampleCount /= 2L;
						}
					}
					if (bitsPerSample == 24)
						sampleCount /= 3L;
					if (bitsPerSample == 32)
						sampleCount /= 4L;
				}

				else
				{
					reader.skip((int) chunkSize);
				}
			}

			// reader for multiple file formats
			switch (audioFormat)
			{
				// Format code 1 is integer PCM, chosen by bit depth. 16-bit audio with a channel
				// count other than 1 or 2 leaves sampleReader null.
				case 1:
					// 8 bit samples
					if (bitsPerSample <= 8)
					{
						sampleReader = new Pcm8Reader(reader, sampleCount);
					}
					// 16 bit samples
					else if (bitsPerSample <= 16)
					{
						if (channelCount == 2)
							sampleReader = new StereoMixReader(reader, sampleCount);
						else if (channelCount == 1)
							sampleReader = new Pcm16Reader(reader, sampleCount);
					}
					// 24 bit samples
					else if (bitsPerSample <= 24)
					{
						sampleReader = new Pcm24Reader(reader, sampleCount);
					}
					// 32 bit samples
					else if (bitsPerSample <= 32)
					{
						sampleReader = new Pcm32Reader(reader, sampleCount);
					}
					else
					{
						return false;
					}
					break;

				// Code 7 is mu-law; MuLawReader reads one byte per sample whatever bitsPerSample
				// says.
				case 7:
					sampleReader = new MuLawReader(reader, sampleCount);
					break;

				default:
					Log.v("WavReader","Don't support WAV format: " + audioFormat);
					reader.close();
					return false;
			}

			if (sampleReader == null)
			{
				reader.close();
				return false;
			}

			// position at dataPos
			try
			{
				// The header loop may have read past the data start, so the pointer is moved back
				// before the first sample read.
				reader.file.seek(dataPos);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

		}
		catch (IOException e)
		{
			return false;
		}

		return true;
	}

	/**
	 * Returns the sample rate
	 * @return rate
	 */

	public final int getSampleRate()
	{
		return sampleRate2;
	}
}
