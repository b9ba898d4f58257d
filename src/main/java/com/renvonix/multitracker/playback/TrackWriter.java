package com.renvonix.multitracker.playback;

import android.content.Context;

import com.renvonix.multitracker.edit.ClipEditor.ProgressListener;
import com.renvonix.multitracker.edit.EditSession;
import com.renvonix.multitracker.file.BufferedRandomAccessFile;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.metronome.Metronome;
import com.renvonix.multitracker.ui.views.AlignSampleDisplay;
import com.renvonix.multitracker.undo.SampleConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Base writer for a Track2. It holds the recording and seek logic shared by all kinds, with no-op
 * hooks and null-returning reads that the kind-specific subclasses override.
 */
public class TrackWriter {
	// Cleared by the background writer thread while appendToBuffer and finishWriting wait on it.
	protected volatile boolean writing = false;
	protected boolean overflowed = false;
	protected Track2 track;
	protected int kind;

	public TrackWriter(int kind) {
		this.kind = kind;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public boolean trySelection(ProgressListener listener, boolean landscape) {
		return false;
	}

	public void setTrack(Track2 track) {
		this.track = track;
		track.locked3 = false;
	}

	/** Create the writer matching the given kind. */
	public static TrackWriter create(int kind) {
		// Kinds 1, 2, 3, 5 and 6 have their own subclass. Any other value, including 0 and 4, gets
		// this base class.
		if (kind == 2) {
			return new WaveformAligner(kind);
		}
		if (kind == 1) {
			return new WaveformPlayback(kind);
		}
		if (kind == 3) {
			return new RewindPlayback(kind);
		}
		if (kind == 5) {
			return new SourceImporter(kind);
		}
		if (kind == 6) {
			return new RecordingWriter(kind);
		}
		return new TrackWriter(kind);
	}

	public void onPrepare() {
	}

	public void onClose() {
	}

	public short[] readSamples(int length) {
		return null;
	}

	public short[] readAt(int position, int endIndex) {
		return null;
	}

	/**
	 * Convert the bytes last read into samples. Returns -2 while the track is
	 * busy.
	 */
	protected int convertToSamples(short[] buffer, int amount) {
		// Leaves buffer untouched while busy. byteBuffer holds two bytes per 16-bit sample.
		if (track.busy) {
			return -2;
		}
		// A muted or solo-muted track (active) adds nothing, as in WaveformPlayback.
		if (track.isActive()) {
			return -1;
		}
		SampleConverter.bytesToShortAll(track.byteBuffer, buffer);
		return amount;
	}

	public int read(short[] buffer, int amountToRead) {
		return readInternal(buffer, amountToRead);
	}

	/**
	 * Read the next samples from the file into a buffer. A return value of -2
	 * indicates the track is in between files.
	 *
	 * @param buffer
	 *            Buffer to store the samples read from file.
	 * @param amountToRead
	 *            Amount of samples to read.
	 * @return The amount of samples read or -1 indicating EOF &/or error.
	 */
	protected int readInternal(short[] buffer, int amountToRead) {
		// && binds tighter than ||. Position -1 always ends the read, while reaching the engine
		// length ends it only when neither looping nor monitoring.
		if (track.position == -1 || track.position == track.engine3.getLength()
				&& !track.looping && !track.monitoring) {
			return -1;
		}
		// Reallocated only when the request size changes. At 2 bytes per sample, 1024 samples need
		// 2048 bytes.
		if (track.byteBuffer == null || track.byteBuffer.length != amountToRead * 2) {
			track.byteBuffer = new byte[amountToRead * 2];
		}
		try {
			// Order matters: a pending readOffset wins over looping, and looping wins over
			// monitoring.
			if (track.readOffset > 0) {
				return track.readFromFile(buffer, amountToRead);
			} else if (track.looping) {
				return track.readWrapped(buffer, amountToRead);
			} else if (track.monitoring) {
				return track.readLooped(buffer, amountToRead);
			} else {
				return track.readNext(buffer, amountToRead);
			}

		} catch (IOException ie) {
			ie.printStackTrace();
			return -1;
		}
	}

	public void onEdit(EditSession session) {
	}

	public void onSource(Metronome source) {
	}

	public short[] getSamples(int offset, int length) {
		return null;
	}

	public void onSegment(Track2 track2, BufferedRandomAccessFile randomFile2,
			short[] buffer, int position, int sampleRate, int kind) {
	}

	public synchronized void setGain(float gain) {
	}

	public long getLength() {
		return track.length;
	}

	public void seekTo(int seekTo, boolean seekRandom) {
		track.wrapped = false;
		try {
			track.waitForLoad();
			track.position = seekTo;
			if (seekTo == 0) {
				// Inserts are restarted only on a seek to the very start.
				for (int i = 0; i < track.inserts.length; i++) {
					track.inserts[i].onStart();
				}
			}
			// Seeking past the end clamps to the end and marks the track wrapped.
			if (track.position > track.engine3.getLength()) {
				track.position = (int) track.engine3.getLength();
				track.wrapped = true;
			}
			if (track.looping) {
				track.position = track.startPosition + seekTo;
				if (track.position > track.endPosition - track.startPosition) {
					// A zero or negative loop span would make the modulo below divide by zero, so
					// the raw offset is kept.
					if (track.endPosition - track.startPosition <= 0) {
						track.position = track.startPosition + seekTo;
					} else {
						// Example: start 100, end 600 and seekTo 1200 give 100 + 1200 % 500 = 300.
						track.position = track.startPosition + seekTo
								% (track.endPosition - track.startPosition);
					}
				}
			}
			track.basePosition = track.position;
			// Byte offset of the frame at 2 bytes per sample per channel. Frame 1000 in stereo is
			// byte 4000.
			track.readPosition = track.position
					* (track.getChannelCount() * 2);
			// Without seekRandom the file pointer stays where it was.
			if (seekRandom) {
				track.audioFile.seekTo(track.position * (track.getChannelCount() * 2));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException ne) {
			ne.printStackTrace();
		}
	}
	
	/**
	 * Size in bytes of each of the two buffers swapped in appendToBuffer.
	 */
	public static int bufferSize = 65536;
	byte[] buffer;
	int bufferOffset;
	protected byte[] pendingBuffer;
	
	public boolean openForWriting() {
		boolean writeMode = false;
		// A stereo microphone ("micNrOfChannels" 2) makes an empty track a stereo one.
		if (track.config.bufferMultiplier == 2 && track.length == 0) {
			track.setId(2);
		}
		if (track.synced) {
			buffer = new byte[bufferSize];
			bufferOffset = 0;
		}
		track.suspended = false;
		track.bufferBytes = 0;
		track.pendingCount = 0;
		// rate / 1000 × sampleRate, so 50 and 44100 give 2205. processAndWrite drops the first
		// pendingCount × 2 input bytes.
		int readAhead = (int) (track.rate / 1000f * track.config.sampleRate);
		track.pendingCount = readAhead + track.readOffset;
		track.pendingCount *= track.getChannelCount();
		track.overflowed = false;
		track.bytesPending = 0;
		track.setRecording(true);
		if (track.view != null) {
			track.view.active = true;
			track.position = track.view.cursor;
		}
		if (track.position < 0) {
			track.position = 0;
		}
		track.basePosition = track.position;
		try {
			// The playback handle is closed before the same file is reopened read-write at the
			// start position.
			track.audioFile.close();
			File file = new File(track.basePath + track.fileName);
			track.randomFile = new RandomAccessFile(file, "rw");
			track.randomFile.seek(track.basePosition * 2 * track.getChannelCount());
			track.pendingTime = track.randomFile.getFilePointer();
			if (track.getEngine().undoEnabled) {
				String undoPrefix = track.fileName + UndoFiles.makeFileName("undo", 0, 1);
				File undoDir = Track2.getFilesDir(track);
				String fileName = "_temp"
						+ UndoFiles.buildFileName(undoPrefix, track.position, track.getChannelCount(), file.length());
				track.backupFile = new File(undoDir, fileName);
				track.tempOutStream = new FileOutputStream(track.backupFile);
			}

			track.scratchBuffer = null;
			track.failed = false;
			writeMode = true;
		} catch (FileNotFoundException fe) {
			track.errorCode = 5;
			fe.printStackTrace();
		} catch (NullPointerException ne) {
			track.errorCode = 7;
			ne.printStackTrace();
		} catch (Exception e) {
			track.errorCode = 8;
			e.printStackTrace();
		}
		if (!writeMode) {
			buffer = null;
		}
		return writeMode;
	}
	
	public void finishWriting(Context context) {
		track.readOffset = 0;
		if (track.synced) {
			long concurrentWriteMilis = System.currentTimeMillis();
			// Waits up to about 600 ms, polling every 20 ms, for a background writeDirect to end
			// before flushing the rest of the current buffer.
			while (writing) {
				ViewUtils.sleepQuietly(20);
				if (System.currentTimeMillis() > concurrentWriteMilis + 600) {
					break;
				}
			}
			if (0 < bufferOffset) {
				writeDirect(buffer, this.bufferOffset);
			}
			pendingBuffer = null;
			buffer = null;
		}
		int restart = 0;
		try {
			// The frame after the last byte written. A pointer of 88200 in stereo gives 22050.
			restart = (int) track.randomFile.getFilePointer()
					/ (track.getChannelCount() * 2);
			FileUtils.syncAndClose(track.randomFile);
			if (track.getEngine().undoEnabled && track.tempOutStream != null) {
				FileUtils.flushSyncAndClose(track.tempOutStream);
				if (track.backupFile != null) {
					// Old undo and redo files go first so only this backup remains. Its "_temp"
					// name keeps it from being deleted here.
					UndoFiles.deleteUndoFiles(track);
					String backupFileName = track.backupFile.getName();
					File undoDir = track.backupFile.getParentFile();
					// Drops the five characters of "_temp".
					backupFileName = backupFileName.substring(5);
					File newBackupFile = new File(undoDir, backupFileName);
					track.backupFile.renameTo(newBackupFile);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Nothing was written past the skipped lead-in, so resume where recording began.
		if (track.bytesPending == 0) {
			restart = track.basePosition;
		}
		track.prepareFile();
		track.stopping = true;
		track.position = restart;
		track.resumeAt(track.position, context, true);
	}

	/**
	 * Process the given input buffer and write or queue to be written when buffer
	 * is ready.
	 *
	 * @param inputBytes
	 *            Byte(s) to scale and write to the output file.
	 * @param offset
	 *            number of bytes in inputBytes to process.
	 */
	protected void processAndWrite(byte[] inputBytes, int offset) {
		if (!track.suspended) {
			if (track.pendingCount <= 0) {
				track.suspended = true;
			} else {
				// Bytes up to writeLimit are counted and discarded. The chunk that crosses the
				// limit is split.
				int writeLimit = track.pendingCount * 2;
				if (track.bufferBytes + offset <= writeLimit) {
					track.bufferBytes += offset;
					return;
				}
				// Equals writeLimit - bufferBytes, the bytes still to drop. Example: with a limit
				// of 1000, 800 already counted and 512 incoming, drop 200 and keep the last 312.
				int remaining = offset - (track.bufferBytes + offset - writeLimit);
				offset -= remaining;
				try {
					byte[] splitBuffer = new byte[offset];
					System.arraycopy(inputBytes, remaining, splitBuffer, 0, offset);
					inputBytes = splitBuffer;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// bufferBytes is not updated again; suspended alone stops further skipping.
				track.suspended = true;
			}
		}
		track.loaded = false;
		// Make adjustments only if needed.
		if (track.gain < 0.999f || track.gain > 1.001) {
			inputBytes = SampleConverter.scaleBytes(inputBytes, offset, track.gain);
		}
		// - Prepare output data.
		try {
			// Count the 16-bit samples written.
			track.bytesPending += offset / 2 / track.config.bufferMultiplier;
			// Convert to two channels if needed before writing to destination file.
			if (track.getChannelCount() == 2 && track.config.bufferMultiplier != 2) {
				inputBytes = SampleConverter.upsampleBytes(inputBytes, offset);
				// Mono input becomes two channels, doubling the byte count. bytesPending was
				// counted before this.
				offset *= 2;
			} else if (track.getChannelCount() == 1 && track.config.bufferMultiplier == 2) {
				// A mono track keeps the stereo microphone's left channel.
				inputBytes = SampleConverter.decimateBytes(inputBytes, new byte[offset / 2], offset);
				offset /= 2;
			}
			if (track.synced) {
				appendToBuffer(inputBytes, offset);
			} else {
				// Backup File if needed:
				if (track.getEngine().undoEnabled) {
					byte[] tempBuffer = new byte[offset];
					// Saves the bytes about to be overwritten into the backup, then seeks back so
					// the write lands at the same place.
					long savedFilePosition = track.randomFile.getFilePointer();
					track.randomFile.read(tempBuffer, 0, offset);
					track.tempOutStream.write(tempBuffer);
					track.randomFile.seek(savedFilePosition);
				}
				track.randomFile.write(inputBytes, 0, offset);
			}
		} catch (IOException ie) {
			track.failed = true;
			ie.printStackTrace();
		}
		track.loaded = true;
	}

	/**
	 * Append/add bytes to the buffer.
	 *
	 * @param input
	 *            Bytes to add to the buffer.
	 * @param amount
	 *            Number of bytes to add.
	 * @throws IOException
	 *             On error writing to the file.
	 */
	final protected void appendToBuffer(byte[] input, int amount) throws IOException {

		// Also swaps when the data would exactly fill the buffer. amount must not exceed the
		// buffer length or the arraycopy below throws.
		if (bufferOffset + amount >= buffer.length) {
			// The previous buffer is still being written, so once it is done the current buffer
			// and this chunk are written synchronously and buffered mode is left for the rest of
			// the recording.
			if (writing) {
				overflowed = true;
				if (track.synced) {
					track.requestUpdate();
				}
				track.synced = false;
				while (writing) {
					Thread.yield();
				}
				writeDirect(buffer, bufferOffset);
				bufferOffset = 0;
				track.randomFile.write(input, 0, amount);
				return;
			}
			// Swap output buffers
			pendingBuffer = buffer;
			buffer = new byte[pendingBuffer.length];
			writing = true;
			// Copied into locals so the thread keeps its buffer and length after the fields
			// change.
			int amountToWrite = this.bufferOffset;
			byte[] writeBuffer = this.pendingBuffer;
			new Thread() {
				@Override
				public final void run() {
					writeDirect(writeBuffer, amountToWrite);
				}
			}.start();
			bufferOffset = 0;
		}
		// - Add data to buffer.
		System.arraycopy(input, 0, buffer, this.bufferOffset, amount);
		bufferOffset += amount;
	}

	/**
	 * Write without using the buffer.
	 *
	 * @param bytes
	 *            Bytes to write.
	 * @param amount
	 *            Number of bytes to write.
	 */
	final protected void writeDirect(byte[] bytes, int amount) {
		try {
			// RecordingWriter (the sync test) opens no backup stream.
			if (track.getEngine().undoEnabled && track.tempOutStream != null) {
				byte[] tempBuffer = new byte[amount];
				long savedFilePosition = track.randomFile.getFilePointer();
				track.randomFile.read(tempBuffer, 0, amount);
				track.tempOutStream.write(tempBuffer);
				track.randomFile.seek(savedFilePosition);
			}
			track.randomFile.write(bytes, 0, amount);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Cleared even after an IOException, so finishWriting and appendToBuffer stop waiting.
		writing = false;
	}

	public void onSeek(int offset) {
	}

	public boolean tryPaste(ProgressListener listener, boolean allowFileRead) {
		return false;
	}

	public void setLoopStart(int position, boolean erase) {
		track.waitForLoad();
		if (position < track.length || track.loopEnd > track.engine3.getLength()) {
			track.startPosition = position;
		}
	}

	public void updateTrackState() {
		// An end position of 0 is treated as unset and becomes the full track length.
		if (track.endPosition == 0) {
			track.endPosition = (int) track.length;
		}
		if (track.monitoring) {
			track.wrapped = false;
		}
		track.getEngine().storedPosition = track.position;

	}

	public short[] loadSelection(ProgressListener listener, File file, int selectLength) {
		return null;
	}

	public short[] getAlignedSamples(AlignSampleDisplay sampleView, int selectLength, int windowsPerSecond) {
		return null;
	}

	public void onAttach(Context context) {
	}
}
