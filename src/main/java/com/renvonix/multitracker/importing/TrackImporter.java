package com.renvonix.multitracker.importing;

import a.a.a.b;
import a.a.a.c;
import a.a.a.e;
import a.a.a.f;
import a.a.a.i;
import a.a.a.p;

import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.undo.SampleConverter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the file with the frame reader: isSupported probes the format and createFile writes the
 * decoded samples to an output file.
 */
public final class TrackImporter extends FileImporter {
	public int channelCount;
	public int sampleRate;
	private int mode;
	private boolean cancelled = false;
	public int frameCount;

	@Override
	public final boolean isSupported(String path) {
		// Open and close the file to make sure it's OK.
		InputStream is = null;
		b m4a = null;
		boolean ok = false;
		// Cleared first so a failed probe leaves 0 in both fields.
		channelCount = 0;
		sampleRate = 0;
		
		File file = new File(path);
		try {
			is = new BufferedInputStream(new FileInputStream(file), 8192);
			m4a = new b(is);
			e frameProcessor = new e();
			i frame = m4a.b();
			if (frame != null) {
				frameProcessor.a(frame, m4a);
				channelCount = frameProcessor.a_5;
				sampleRate = frameProcessor.b;
				mode = e.a();
				
				// The file length goes in as an int, so a file over 2 GB overflows it.
				float duration = frame.a((int)file.length());
				// The fraction is dropped by the cast, e.g. 812.7 becomes 812.
				frameCount = (int)(duration);
				ok = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// If opening failed, m4a and is are still null; the catch-all also takes that
			// exception, so the finally block never throws.
			try { m4a.a(); } catch (c e) { e.printStackTrace(); } catch (Exception e) { e.printStackTrace(); }
			try { is.close(); } catch (IOException e) { e.printStackTrace(); } catch (Exception e) { e.printStackTrace(); }
		}
		return ok;
	}

	@Override
	public final void reset() {
		// Only sets a flag; the loop in createFile checks it before each frame, so a cancel takes
		// effect between frames.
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
		i frame;
		
		// Cleared here, so a reset that happens before createFile starts has no effect.
		cancelled = false;
		long length = file.length();
		InputStream is = null;
		b audioReader = null;
		FileOutputStream os = null;
		try {
			System.gc();
			// -1 marks "no frame decoded yet"; getStatus returns it, so callers see -1 when
			// nothing was read.
			sampleRate = -1;
			is = new BufferedInputStream(new FileInputStream(file), 8192);
			audioReader = new b(is);
			e frameProcessor = new e();
			os = new FileOutputStream(output);
			e.a();
			finished = 0;
			progressSamples = 0;
			maxSamples = 0;
			// Also stops once the published percentage reaches 110, even if frames remain. This
			// caps the output when the length estimate is far too low.
			while (finished == 0 && !cancelled && lastSent < 110) {
				frame = audioReader.b();
				if (frame == null) {
					finished = 1;
				} else {
					// Guess maximum number of samples.
					float duration = frame.d();
					// With 1000 from a() and 2.0 from d(), the estimate is 1000 / 2.0 * 2304 =
					// 1,152,000 samples.
					int totalSamples = (int)(frame.a((int)length) / duration * FRAME_SAMPLES);
					// Keeps the largest estimate, so the percentage never jumps upward when a
					// later frame gives a smaller estimate.
					if (totalSamples > maxSamples) maxSamples = totalSamples;
					p encodedFrame = (p)frameProcessor.a(frame, audioReader);
					read = encodedFrame.b[0];
					progressSamples += read;
					// Float division, so a zero maxSamples does not throw. Example: 576,000 of
					// 1,152,000 gives 50.
					progress = (int)((float) progressSamples / maxSamples * 100f);
					if (progress > lastSent) {
						task.publishPercent(progress);
						lastSent = progress;
					}
					
					// Save the sample rate from the first frame.
					if (sampleRate == -1) sampleRate = frameProcessor.b;
					
					// Save converted samples.
					os.write(SampleConverter.shortToBytes(encodedFrame.a, read));
				}
				// Runs after every read, including the one that returned null.
				audioReader.d();
			}
		} catch (c e) {
			e.printStackTrace();
		} catch (f e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { audioReader.a(); } catch (c e) { e.printStackTrace(); } catch (Exception e) { e.printStackTrace(); }
			try { is.close(); } catch (IOException e) { e.printStackTrace(); } catch (Exception e) { e.printStackTrace(); }
			FileUtils.flushSyncAndClose(os);
		}
		// Returned even when decoding failed; getStatus tells the two cases apart.
		return output;
	}

	@Override
	public final int getStatus() {
		return sampleRate;
	}
}
