/*
 * Base for file-backed decoders that makes the file set the channel count during negotiation.
 */
package com.renvonix.multitracker.decode;

import java.io.File;

public abstract class AudioFileDecoder extends AbstractAudio
{
	protected String path;
	protected int sampleRate2;
	public int channelCount;
	protected RandomAccessReader reader;	
	protected SampleReader sampleReader;
	protected File file;
	protected StreamSource source;
	
	public abstract boolean open();
	
	public AudioFileDecoder(File f, StreamSource s)
	{
		super("Audio File Decoder");
		
		this.file = f;
		this.source = s;
	}
	
	
	/**
	 * Open the file and fix the channel range
	 * to the file's channel count.
	 */
	@Override
	public final void negotiateRange(IntHolder from, IntHolder to, IntHolder use)
	{
		// Unlike the base version, this does not recurse to previous, and open()'s result is
		// ignored. All three holders take whatever channelCount holds afterwards.
		open(); // get channelCount
		from.value = channelCount;
		to.value = channelCount;
		use.value = channelCount;
	}
	
	/**
	 * Pack four bytes into a big endian
	 * four character code.
	 * 
	 * @return a four character ID 
	 */
	public static long makeFourCc(int a, int b, int c, int d)
	{
		// Masking keeps one byte per argument: 'R','I','F','F' gives 0x52494646. The value is
		// returned as a non-negative long so it compares directly with readUInt32BE.
		return ((a & 0xFFL) << 24) + ((b & 0xFFL) << 16) + ((c & 0xFFL) << 8) + ((d & 0xFFL) << 0);
	}
}
