/*
 * Decodes an audio file with the JLayer Bitstream and Decoder, either probing only its first frame
 * or converting the whole stream to raw samples. isSupported reads one frame to fill sampleRate,
 * channelCount and durationMs, and reports whether any frame exists. createFile decodes frame by
 * frame into the output file and publishes a rising percentage to the task. reset() sets the flag
 * that makes that decode loop stop early. getStatus exposes channelCount, which createFile takes
 * from the first decoded frame.
 */
package com.renvonix.multitracker.importing;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.undo.SampleConverter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TrackImporter extends FileImporter {
	public int channelCount;
	public int sampleRate;
	private int mode;
	private boolean cancelled = false;
	public int durationMs;

	@Override
	public final boolean isSupported(String path) {
		// Open and close the file to make sure it's OK.
		InputStream is = null;
		Bitstream m4a = null;
		boolean ok = false;
		// Both values are cleared first, so a file that yields no frame or throws leaves zero in
		// each.
		channelCount = 0;
		sampleRate = 0;
		
		File file = new File(path);
		try {
			is = new BufferedInputStream(new FileInputStream(file), 8192);
			m4a = new Bitstream(is);
			Decoder frameProcessor = new Decoder();
			Header frame = m4a.readFrame();
			// A null header means no frame was found, so ok stays false and the file is reported
			// as unsupported.
			if (frame != null) {
				frameProcessor.decodeFrame(frame, m4a);
				sampleRate = frameProcessor.getOutputFrequency();
				channelCount = frameProcessor.getOutputChannels();
				mode = frameProcessor.getOutputBlockSize();
				
				// total_ms estimates the whole file's playing time from its byte length and this
				// first frame's parameters.
				float duration = frame.total_ms((int)file.length());
				durationMs = (int)(duration);
				ok = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The generic catch also absorbs the NullPointerException raised when opening failed
			// and m4a or is is still null.
			try { m4a.close(); } catch (BitstreamException e) { e.printStackTrace(); } catch (Exception e) { e.printStackTrace(); }
			try { is.close(); } catch (IOException e) { e.printStackTrace(); } catch (Exception e) { e.printStackTrace(); }
		}
		return ok;
	}

	@Override
	public final void reset() {
		// This only sets the flag checked by the createFile loop, so a running decode ends after
		// its current frame.
		cancelled = true;
	}

	@Override
	public final File createFile(String path, File output, TrackImportTask task) {
		final int FRAME_SAMPLES = 2304;
		int progress = 0;
		int lastSent = 0;
		int finished;
		int read, progressSamples;
		int maxSamples;
		File file = new File(path);
		Header frame;
		
		cancelled = false;
		long length = file.length();
		InputStream is = null;
		Bitstream audioReader = null;
		FileOutputStream os = null;
		try {
			System.gc();
			// -1 marks that no frame has been decoded yet, so getStatus returns -1 after a file
			// that held no frame.
			channelCount = -1;
			is = new BufferedInputStream(new FileInputStream(file), 8192);
			audioReader = new Bitstream(is);
			Decoder frameProcessor = new Decoder();
			os = new FileOutputStream(output);
			frameProcessor.getOutputBlockSize();
			finished = 0;
			progressSamples = 0;
			maxSamples = 0;
			// Decoding ends at the end of the stream, after reset(), or once the published
			// percentage has reached 110.
			while (finished == 0 && !cancelled && lastSent < 110) {
				frame = audioReader.readFrame();
				if (frame == null) {
					finished = 1;
				} else {
					// Guess maximum number of samples.
					float duration = frame.ms_per_frame();
					// With 1000 from total_ms() and 2.0 from ms_per_frame(), the estimate is 1000 / 2.0 * 2304 =
					// 1,152,000 samples.
					int totalSamples = (int)(frame.total_ms((int)length) / duration * FRAME_SAMPLES);
					// The estimate is recomputed for each frame and kept only when larger, so the
					// percentage denominator never shrinks.
					if (totalSamples > maxSamples) maxSamples = totalSamples;
					SampleBuffer encodedFrame = (SampleBuffer)frameProcessor.decodeFrame(frame, audioReader);
					read = encodedFrame.getBufferLength();
					progressSamples += read;
					// read counts shorts across all channels, so 576,000 decoded against a
					// 1,152,000 estimate gives 50.
					progress = (int)((float) progressSamples / maxSamples * 100f);
					// Only a higher whole percentage is sent, so the task gets at most one update
					// per point.
					if (progress > lastSent) {
						task.publishPercent(progress);
						lastSent = progress;
					}
					
					// Save the channel count from the first frame.
					if (channelCount == -1) channelCount = frameProcessor.getOutputChannels();
					
					// Save converted samples.
					os.write(SampleConverter.shortToBytes(encodedFrame.getBuffer(), read));
				}
				// closeFrame releases the current frame so that the next readFrame can advance.
				audioReader.closeFrame();
			}
		} catch (BitstreamException e) {
			e.printStackTrace();
			// Each failure nulls the result, while the finally block still closes all three
			// streams.
			output = null;
		} catch (DecoderException e) {
			e.printStackTrace();
			output = null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			output = null;
		} catch (IOException e) {
			e.printStackTrace();
			output = null;
		} finally {
			try { audioReader.close(); } catch (BitstreamException e) { e.printStackTrace(); } catch (Exception e) { e.printStackTrace(); }
			try { is.close(); } catch (IOException e) { e.printStackTrace(); } catch (Exception e) { e.printStackTrace(); }
			FileUtils.flushSyncAndClose(os);
		}
		// null when decoding failed, so the import fails instead of keeping a truncated file.
		return output;
	}

	@Override
	public final int getStatus() {
		return channelCount;
	}
}
