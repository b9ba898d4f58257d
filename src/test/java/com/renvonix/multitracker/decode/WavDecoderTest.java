/*
 * Exercises WavDecoder on files built in a temporary folder: writeWav wraps PCM bytes from
 * TestTools.wav in a RIFF file that ends with a LIST chunk, and readAll drains the decoder block
 * by block. Each reading test calls open first, checks the header fields it parsed, then compares
 * decoded 16-bit samples with values worked out from the input bytes. The last two tests expect
 * open to return false.
 */
package com.renvonix.multitracker.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvonix.multitracker.TestTools;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WavDecoderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A RIFF/WAVE file with a fmt and data chunk, followed by a LIST chunk as many editors write. */
	static File writeWav(File f, int format, int channels, int rate, int bits, byte[] data) throws IOException
	{
		byte[] list = "INFOISFT\4\0\0\0test".getBytes("ISO-8859-1"), wav = TestTools.wav(format, channels, rate, bits, data);
		ByteBuffer b = ByteBuffer.allocate(wav.length + 8 + list.length).order(ByteOrder.LITTLE_ENDIAN);
		// The LIST chunk goes after the fmt and data chunks, and the RIFF size at byte offset 4 is
		// then rewritten as total length minus the 8-byte RIFF header, so the file stays
		// consistent and the decoder must skip the unknown chunk.
		b.put(wav).put("LIST".getBytes()).putInt(list.length).put(list).putInt(4, b.capacity() - 8);
		return TestTools.write(f, b.array());
	}

	static int readAll(WavDecoder d, short[] into)
	{
		short[] buf = new short[AbstractAudio.MAX_DECODE_FRAMES];
		int total = 0, n;
		while ((n = d.readSamples(buf)) > 0)
		{
			// into may be null to only count; the copy is clamped to the room left, while total
			// still counts every sample returned.
			if (into != null)
				System.arraycopy(buf, 0, into, total, Math.min(n, into.length - total));
			total += n;
		}
		return total;
	}

	@Test
	public void stereo16BitIsMixedToOneSamplePerFrame() throws IOException
	{
		int frames = 3000;
		ByteBuffer pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < frames; i++)
			pcm.putShort((short) 1000).putShort((short) -400);
		WavDecoder d = new WavDecoder(writeWav(tmp.newFile("s.wav"), 1, 2, 44100, 16, pcm.array()), null);

		assertTrue(d.open());
		assertEquals(2, d.channelCount);
		assertEquals(16, d.bitsPerSample);
		assertEquals(44100, d.getSampleRate());
		short[] out = new short[frames];
		assertEquals(frames, readAll(d, out));
		// Each frame is the sum of its two channels rather than their average: 1000 + (-400) =
		// 600.
		assertEquals(600, out[0]);
		assertEquals(600, out[frames - 1]);
	}

	@Test
	public void mono8BitIsCenteredAndScaled() throws IOException
	{
		byte[] pcm = new byte[1500];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (byte) (i % 2 == 0 ? 0xFF : 0x80);
		WavDecoder d = new WavDecoder(writeWav(tmp.newFile("m.wav"), 1, 1, 22050, 8, pcm), null);

		assertTrue(d.open());
		assertEquals(1, d.channelCount);
		assertEquals(8, d.bitsPerSample);
		assertEquals(22050, d.getSampleRate());
		short[] out = new short[pcm.length];
		assertEquals(pcm.length, readAll(d, out));
		// 8-bit samples are unsigned around 128: 0xFF gives 255 - 128 = 127, shifted up 8 bits to
		// 32512, and 0x80 gives 0.
		assertEquals(127 << 8, out[0]);
		assertEquals(0, out[1]);
	}

	@Test
	public void fileWithoutRiffHeaderIsRefused() throws IOException
	{
		// 64 zero bytes carry no RIFF tag.
		WavDecoder d = new WavDecoder(TestTools.write(tmp.newFile("x.wav"), new byte[64]), null);
		assertTrue(!d.open());
	}

	@Test
	public void missingFileIsRefused()
	{
		WavDecoder d = new WavDecoder(new File(tmp.getRoot(), "gone.wav"), null);
		assertTrue(!d.open());
	}
}
