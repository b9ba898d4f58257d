/*
 * Renders and plays one track's audio from raw 16-bit sample files, and draws its waveform as one
 * peak value per block of track.latency samples. tryPaste and trySelection read the track file
 * block by block into track.peakBuffer, and loadSelection does the same for a pasted file into a
 * separate array. onPause saves the peaks to a settings file and onResume refreshes that file's
 * timestamp, so that tryPaste can reuse the file while it is not older than the audio. For
 * playback, onSegment installs cacheStream over the cached range loopStart..loopEnd and sets
 * track.ready, and seekTo and readInternal then choose between that cache and track.audioFile.
 * Positions map to byte offsets as position * getRootId() * 2.
 */
package com.renvonix.multitracker.playback;

import com.renvonix.multitracker.edit.ClipEditor;
import com.renvonix.multitracker.edit.EditSession;
import com.renvonix.multitracker.file.BufferedRandomAccessFile;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.undo.SampleConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Keeps only the render counters, the block size and the open cache stream; all other state is
 * read from and written to the Track2 given to setTrack.
 */
public final class WaveformPlayback extends TrackWriter {

	/* Read offset, reset whenever a waveform is rendered.
	 */
	public int readOffset;
	
	/* Peak indices, reset whenever a waveform is rendered.
	 */
	int peakIndex, lastPeakIndex;
	
	/* The number of samples in each block that is reduced to one value
	 * of the peakBuffer[].
	 */
	int blockSize;
	
	/* A stream used to read from the cached loop segment.
	 */
	protected BufferedRandomAccessFile cacheStream;
	
	/* Use the byte-shift peak method instead of decoding the samples.
	 */
	private boolean useBitPeaks = true;
	
	
	public WaveformPlayback(int trackSampleRate) {
		super(trackSampleRate);
	}
	
	/**
	 * The superclass attaches the track first; locked3 is set only after that call.
	 */
	@Override
	public final void setTrack(Track2 track) {
		super.setTrack(track);
		track.locked3 = true;
	}
	
	@Override
	public final void setLoopStart(int start, boolean seekTo) {
		// Waits for loading to finish so that length, loopEnd and ready are current before they
		// are compared.
		track.waitForLoad();
		// The start moves only if it lies within the track length or the loop ends past engine3's
		// length; otherwise the seek below reuses the previous startPosition.
		if(start <= track.length || track.loopEnd > track.engine3.getLength()) {
			track.startPosition = start;
		}
		if(seekTo == true) {
			track.position = track.startPosition;
			try {
				// Positions inside the cached loop, bounds included, are read from cacheStream
				// relative to loopStart. Anything else, or a track that isn't ready, seeks the
				// audio file absolutely.
				if(track.ready) {
					if(track.position >= track.loopStart && track.position <= track.loopEnd) {
						if(cacheStream != null) {
							// Example: loopStart 1000, position 1500, getRootId() 2 gives (1500 -
							// 1000) * 4 = 2000 bytes into the cache.
							cacheStream.seekTo((track.position-track.loopStart) * (track.getRootId() * 2));
						} else {
							track.audioFile.seekTo(track.position * (track.getRootId() * 2));
						}
					} else {
						track.audioFile.seekTo(track.position * (track.getRootId() * 2));
					}
				} else {
					track.audioFile.seekTo(track.position * (track.getRootId() * 2));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Refreshes the saved peak file's modification time so that tryPaste's check that the track
	 * file is not newer than it keeps passing. Does nothing when no peak file exists.
	 */
	@Override
	public final void onResume() {
		String settingsPath = track.basePath + Track2.VOLUME_KEY;
		String peakFilePath = Track2.AMP_KEY + track.getLevel();
		File peakFile = FileUtils.existingFile(settingsPath + "/" + peakFilePath);
		if(peakFile == null) {
			return;
		}
		// touch the file by changing its length when the timestamp can't be set
		if(!peakFile.setLastModified(System.currentTimeMillis())) {
			// Fallback: grows the file by one byte and shrinks it back, which leaves its contents
			// unchanged.
			try {
				RandomAccessFile raf = new RandomAccessFile(peakFile, "rw");
				long length = raf.length();
				raf.setLength(length + 1);
				raf.setLength(length);
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
				// If even that fails, the peak file is removed, so tryPaste will render the peaks
				// again instead of reading this file.
				peakFile.delete();
			}
		}
	}
	
	/**
	 * Saves track.peakBuffer as shorts under basePath + VOLUME_KEY, in a file named AMP_KEY plus
	 * the track level. Returns early if the directory can't be made.
	 */
	@Override
	public final void onPause() {
		String settingsKey = track.basePath + Track2.VOLUME_KEY;
		if(!FileUtils.makeDirs(settingsKey)) {
			return;
		}
		String filePath = Track2.AMP_KEY + track.getLevel();
		(new File(settingsKey, filePath)).delete();
		// The old file has already been deleted above, so a null or empty buffer leaves no peak
		// file behind.
		if(track.peakBuffer == null || track.peakBuffer.length == 0) {
			return;
		}
		FileUtils.writeShorts(settingsKey, filePath, track.peakBuffer);
	}
	
	/**
	 * Cache track copy on edit - most likely lengthy operation.
	 */
	@Override
	public final void onEdit(EditSession session) {
		// Keeps a full copy of the track file under TEMP_SUFFIX, written first under PART_SUFFIX
		// and renamed only once the copy is complete.
		File cachedFile = FileUtils.existingFile(track.getPath() + Track2.TEMP_SUFFIX);
		if(cachedFile != null) {
			File trackFile = FileUtils.existingFile(track.getPath());
			long cacheModified = cachedFile.lastModified();
			//Track File hasn't been modified since caching it, so it is safe to edit without caching again.
			if((trackFile.lastModified() <= cacheModified)) {
				// The cached copy is at least as new as the track file, so it is reused and no
				// copy is made.
				return;
			}
			cachedFile.delete();
		}
		try {
			// If a leftover partial file still has content, it is deleted and created again, so
			// the copy starts from an empty file.
			File partialFile = FileUtils.createFile(track.getPath() + Track2.PART_SUFFIX);
				
			if(partialFile != null)	{
				if(partialFile.length() > 0)	{
					partialFile.delete();
					partialFile = FileUtils.createFile(track.getPath() + Track2.PART_SUFFIX);
				}
			}
			
			// copyFileCancellable receives the session, which lets the copy stop early. Its result
			// tells whether the copy finished.
			boolean finished = FileUtils.copyFileCancellable(new File(track.getPath()), partialFile, session);
			
			// if the session was interrupted, keep the partial file as is.
			// otherwise, if the copy finished, rename it to the cached file.
			if(finished && !session.stopRequested) {
				// The rename produces exactly the TEMP_SUFFIX file that the early-return check
				// looks for on the next edit. If the copy finished but a stop was requested, the
				// partial file is left in place.
				if(!partialFile.renameTo(new File(track.getPath() + Track2.TEMP_SUFFIX))) {
					//something failed, delete the file.
					partialFile.delete();
				}
			} else if(!finished) {
				//something failed, delete the file.
				partialFile.delete();
			}
		} catch(IOException e)	{
			e.printStackTrace();
		}
	}
	
	/** 
	 * Returns the peaks between two positions.
	 * @param startIndex - the first position to read from
	 * @param endIndex - the last position to read up until
	 */
	@Override
	public final short[] readAt(int startIndex, int endIndex) {
		// adjust the values to reflect read positions
		startIndex /= track.getRootId();
		// Requested positions are first divided by getRootId() and then by the block size to
		// become peak indices.
		endIndex /= track.getRootId();
		startIndex /= track.latency;
		endIndex /= track.latency;
		// Example: getRootId() 2, latency 22, range 4400..8800 gives indices 100..200, so 100
		// peaks are read.
		int readLength = endIndex - startIndex;
		// Clamps the read to the end of peakBuffer. A start beyond the buffer makes the length
		// negative, and the next check turns that into an empty result.
		if((startIndex + readLength >= track.peakBuffer.length)) {
			readLength = track.peakBuffer.length - startIndex;
		}
		if(readLength < 0) {
			readLength = 0;
		}
		// copy the requested peaks
		track.waveBuffer = new short[readLength];
		// track.waveBuffer is replaced on every call, and the same array is returned to the
		// caller.
		if(readLength > 0) {
			System.arraycopy(track.peakBuffer, startIndex, track.waveBuffer, 0, readLength);
		}
		return track.waveBuffer;
	}
	
	/**
	 * Releases the cache stream. A track whose engine3 length is zero also gets its id set to 1.
	 */
	@Override
	public final void onClose() {
		Track2.closeQuietly(cacheStream);
		cacheStream = null;
		if(track.engine3.getLength() == 0) {
			track.setId(1);
		}
	}
	
	/**
	 * Here the parameter track shadows the field. Every unqualified track below refers to the
	 * segment's track, and this.track is the one this object plays.
	 */
	@Override
	public final void onSegment(Track2 track, BufferedRandomAccessFile newStream, short[] newSamples, int start, int length, int rootId) {
		// Installing the stream and setting ready belong together, because the ready branches of
		// seekTo and readInternal seek or read cacheStream.
		cacheStream = newStream;
		track.ready = true;
		
		// if this is a loop, set the points
		track.loopStart = start;
		// length counts 16-bit values, so it is divided by getRootId() to get positions. Example:
		// start 1000, length 2000, getRootId() 2 gives loopEnd 2000 and bufferOffset 1000.
		track.loopEnd = track.loopStart + length / track.getRootId();
		// length of the cached segment
		track.bufferOffset = track.loopEnd - track.loopStart;
		blockSize = track.latency;
		
		if(newSamples != null) {
			// With a different getRootId() the new samples are copied into a fresh array. With the
			// same value but another track, only an empty array of the same size is allocated.
			if(this.track.getRootId() != rootId) {
				this.track.waveBuffer = new short[newSamples.length];
				System.arraycopy(newSamples, 0, this.track.waveBuffer, 0, newSamples.length);
			} else {
				if(track != this.track) {
					this.track.waveBuffer = new short[newSamples.length];
				}
			}
		}
		short[] sampleBuffer = this.track.waveBuffer;
		
		// without peaks, take over the segment's block size
		if(track.peakBuffer == null) {
			// The segment track's latency is copied only when it has no peaks, so existing peaks
			// keep the block size they were built with.
			this.track.latency = track.latency;
		}
		try {
			// Rewinds the cache, so the next read starts at loopStart until seekTo moves it.
			cacheStream.seekTo(0);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills track.peakBuffer with one peak per block. It first tries the saved peak file and
	 * otherwise reads the whole track file. Returns false only for an empty track.
	 */
	@Override
	public final boolean tryPaste(ClipEditor.ProgressListener listener, boolean allowFileRead) {
		
		// Clears the old peaks first, so a failed render leaves no stale waveform behind.
		track.peakBuffer = null;
		
		// an empty track gets a blank waveform
		if(track.length < 1) {
			updateBlockSize();
			// one second's worth of blank peaks
			int length = (int) (track.config.sampleRate / track.latency);
			// Example: when updateBlockSize sets latency to 1, a 44100 Hz track gets 44100 zero
			// peaks.
			track.peakBuffer = new short[length];
			return false;
		}
		
		// The saved peaks are used only when caching is on, the caller allows file reads, and the
		// track file is not newer than the peak file.
		if(MultiTrackerActivity.cacheWaveforms && allowFileRead) {
			long startTime = System.currentTimeMillis();
			
			boolean waveformReady = false;
			
			String settingsKey = track.basePath + Track2.VOLUME_KEY;
			if(FileUtils.dirExists(settingsKey)) {
				String file = Track2.AMP_KEY + track.getLevel();
				File peakFile = FileUtils.existingFile(settingsKey + "/" + file);
				
				if(peakFile != null) {
					File trackFile = FileUtils.existingFile(track.getPath());
					
					if(trackFile != null) {
						if((trackFile.lastModified() <= peakFile.lastModified())) {
							updateBlockSize();
							int expectedBuffer = 1;
							
							if(track.length > 0 && track.latency > 0 && track.getRootId() > 0) {
								// Example: track.length 441000 and latency 22 give 20045 expected
								// peaks, so the file must hold 40090 bytes.
								expectedBuffer = (int) (track.length / track.latency);
							}
							
							if(expectedBuffer > 1 && 
									(peakFile.length() > 0 && (peakFile.length()/2) != expectedBuffer)) {
								// the cached peak file doesn't match the track's length
								waveformReady = false;
							} else {
								// The file is read only if its size did not rule it out first, and
								// its contents count only if their length matches exactly.
								track.peakBuffer = FileUtils.readShorts(settingsKey, file);
								waveformReady = track.peakBuffer != null &&
										track.peakBuffer.length == expectedBuffer;
							}
						}
					}
				}
			}
			
			if(waveformReady) {
				return true;
			}
		}
		
		// start reading from the beginning
		peakIndex = 0;
		lastPeakIndex = 0;
		// reset the cancel flag
		track.dirty = false;
		// The block size is recomputed before anything is allocated, because peakMax and both
		// buffers depend on it.
		updateBlockSize();
		// track.length is divided by the block size with integer division, so a trailing partial
		// block gets no peak.
		int peakMax = (int) (track.length / track.latency);
		// a block of samples reduced to one peak
		short[] samples = new short[track.latency];
		// the raw bytes of one block
		byte[] buffer = new byte[samples.length * 2 * track.getRootId()];
		// The audio is read from basePath + fileName, as raw bytes with no header handling.
		String databasePath = track.basePath + track.fileName;
		int bytesRead = 0;
		// the peaks for display
		track.peakBuffer = new short[peakMax];
		// the audio file to read from
		File file = new File(databasePath);
		FileInputStream stream = null;
		int totalPeakIndex = 0;
		int htmlProgress = 0;
		int[] maxVols = new int[peakMax];
		try {
			stream = new FileInputStream(file);
			// Each read asks for one block of latency * 2 * getRootId() bytes. bytesRead may be
			// shorter on the last block.
			bytesRead = stream.read(buffer);
			readOffset = 0;
			long playbackTime = System.currentTimeMillis();
			// Rendering stops at end of file or when track.dirty becomes true. dirty was cleared
			// above, so only a change during the loop cancels it.
			while(bytesRead != -1 && !track.dirty) {
				int maxVol = -1;
				int currentVol = -1;
				// useBitPeaks starts as true and is never changed in this class.
				if(!useBitPeaks) {	// Classic Mode
					maxVol = 0;
					if(track.getRootId() == 1) {
						SampleConverter.bytesToShortLoop(buffer, samples, bytesRead);
					} else {
						samples = SampleConverter.bytesToShortMix(buffer, samples, bytesRead);
					}
					for(int i = 0; i < samples.length; i++) {
						int absValue = Math.abs(samples[i]);
						if(absValue > maxVol) {
							maxVol = Math.abs(samples[i]);
						}
					}
					track.peakBuffer[totalPeakIndex] = (short) (maxVol);
				} else {	// byte-shift peak method
					if(track.getRootId() == 2) { // Stereo
						for(int i = 0; i < buffer.length; i += 2) {
							// Java masks an int shift distance to its low five bits, so each
							// sign-extended byte is shifted by 0, 8, 16 or 24 bits according to
							// its index mod 4. The largest result is kept. The stereo loop scans
							// the whole buffer, not just bytesRead.
							currentVol = buffer[i] << i * 8;
							if(maxVol < currentVol) {
								maxVol = currentVol;
							}
							int next = i + 1;
							currentVol = buffer[next] << next * 8;
							if(maxVol < currentVol) {
								maxVol = currentVol;
							}
						}
					} else {	// Mono
						// The mono loop scans only the bytes actually read in this block.
						for(int i = 0; i < bytesRead; i += 2) {
							currentVol = buffer[i] << i * 8;
							if(maxVol < currentVol) {
								maxVol = currentVol;
							}
							int next = i + 1;
							currentVol = buffer[next] << next * 8;
							if(maxVol < currentVol) {
								maxVol = currentVol;
							}
						}
					}
					
					//totalPeakIndex keeps track of the progress we have made through the array.
					maxVols[totalPeakIndex] = maxVol;
				}
				
				if(listener != null) {
					// The progress percentage is reported only when it changes, so the listener
					// gets at most about one call per percent.
					int progress = (int) (((float) totalPeakIndex / track.peakBuffer.length) * 100);
					if(progress != htmlProgress) {
						listener.publishProgress2(progress);
						htmlProgress = progress;
					}
				}
				
				// Stops once every peak slot has been filled, even if the file has more data.
				totalPeakIndex++;
				if(totalPeakIndex >= track.peakBuffer.length) {
					break;
				}
				bytesRead = stream.read(buffer);
			}
			// Every peak becomes the square root of its block's maximum, capped at
			// Short.MAX_VALUE. A negative maximum gives NaN, and casting NaN to short yields 0.
			for(int i = 0; i < peakMax; i++) {
				track.peakBuffer[i] = (short) (Math.min(Math.sqrt(maxVols[i]), Short.MAX_VALUE));
			}
			FileUtils.closeStream(stream);
			// A cancelled render leaves peakBuffer null. A completed one is written to the peak
			// file through onPause.
			if(track.dirty == true) {
				track.peakBuffer = null;
			} else if(allowFileRead && MultiTrackerActivity.cacheWaveforms) {
				onPause();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Returns true even when an exception was printed during rendering.
		return true;
	}

	/**
	 *	Returns the farthest position that can be read.
	 */
	@Override
	public final long getLength() {
		// Once a segment is ready, positions up to the end of the cached loop are readable, even
		// past track.length.
		if(track.isReady()) {
			return Math.max(track.getLoopEnd(), track.length);
		} else {
			return track.length;
		}
	}
	
	/**
	 * Re-renders the peaks between the track's start and end positions.
	 */
	@Override
	public final boolean trySelection(ClipEditor.ProgressListener progressListener, boolean allowFileRead) {
		// Renders peaks again only for the blocks between startPosition and endPosition, keeping
		// the rest of peakBuffer.
		int latency = track.latency;
		updateBlockSize();
		// If the block size changed, every old index is invalid, so the whole waveform is rendered
		// again without reading or writing the peak file.
		if(latency != track.latency) {
			return tryPaste(progressListener, false);
		}
		
		//get the area of the peakBuffer array that should be redone
		int x = track.startPosition / track.latency;
		// Example: latency 22, startPosition 2200, endPosition 4400 give x = 100 and c = 201. With
		// 500 existing peaks, savedPos is 201.
		int c = track.endPosition / track.latency + 1;
		int cx = (int) (track.engine3.getLength() / track.latency);
		
		// don't go past the peaks that exist
		int savedPos = Math.min(track.peakBuffer.length, c);
		// When file reads are allowed, the range is also bounded by engine3's length in blocks.
		if(allowFileRead) {
			savedPos = Math.min(savedPos, cx);
		}
		// reset the cancel flag
		track.dirty = false;
		int peakMax = (int) (track.length / track.latency);
		// a block of samples reduced to one peak
		short[] samples = new short[track.latency];
		// the raw bytes of one block
		byte[] buffer = new byte[samples.length * 2 * track.getRootId()];
		String databasePath = track.basePath + track.fileName;
		int bytesRead = 0;
		// the audio file to read from
		File file = new File(databasePath);
		FileInputStream stream = null;
		int totalPeakIndex = 0;
		int htmlProgress = 0;
		int[] maxVols = new int[peakMax];
		try {
			stream = new FileInputStream(file);
			bytesRead = stream.read(buffer);
			while(bytesRead != -1 && !track.dirty) {
				// skip ahead until x
				if(totalPeakIndex < x) {
					// Blocks before x are still read, but only to advance the stream; their values
					// are discarded.
					totalPeakIndex++;
					bytesRead = stream.read(buffer);
					continue;
				}
				int maxVol = -1;
				int currentVol = -1;
				if(!useBitPeaks) {	// Classic Mode
					maxVol = 0;
					if(track.getRootId() == 1) {
						SampleConverter.bytesToShortLoop(buffer, samples, bytesRead);
					} else {
						samples = SampleConverter.bytesToShortMix(buffer, samples, bytesRead);
					}
					for(int i = 0; i < samples.length; i++) {
						int absValue = Math.abs(samples[i]);
						if(absValue > maxVol) {
							maxVol = Math.abs(samples[i]);
						}
					}
					track.peakBuffer[totalPeakIndex] = (short) (maxVol);
				} else {	// byte-shift peak method
					if(track.getRootId() == 2) { // Stereo
						for(int i = 0; i < buffer.length; i += 2) {
							currentVol = buffer[i] << i * 8;
							if(maxVol < currentVol) {
								maxVol = currentVol;
							}
							int next = i + 1;
							currentVol = buffer[next] << next * 8;
							if(maxVol < currentVol) {
								maxVol = currentVol;
							}
						}
					} else {	// Mono
						for(int i = 0; i < bytesRead; i += 2) {
							currentVol = buffer[i] << i*8;
							if (maxVol < currentVol) {
								maxVol = currentVol; 
							}
							
							int next = i + 1;
							
							currentVol = buffer[next] << next*8;
							if (maxVol < currentVol) {
								maxVol = currentVol; 
							}
						}
					}
					maxVols[totalPeakIndex] = maxVol;
				}
				
				if(progressListener != null) {
					int progress = (int) (((float)totalPeakIndex / track.peakBuffer.length) * 100);
					if(progress != htmlProgress) {
						progressListener.publishProgress2(progress);
						htmlProgress = progress;
					}
				}
				
				totalPeakIndex++;
				if(totalPeakIndex >= track.peakBuffer.length) {
					break;
				}
				// stop after the last peak that needs redoing
				if(totalPeakIndex > savedPos) {
					// Stops reading after block savedPos, one block past the last one written
					// below.
					break;
				}
				bytesRead = stream.read(buffer);
				
			}
			// x is reused as the loop counter, so only indices x up to min(peakMax, savedPos) are
			// replaced. The remaining entries keep their old values.
			for(;x < Math.min(maxVols.length, savedPos); x++) {
				track.peakBuffer[x] = (short) (Math.min(Math.sqrt(maxVols[x]), Short.MAX_VALUE));
			}
			//what ever values it didn't touch, just reuse as is
			//because were only doing a selection edit.
			FileUtils.closeStream(stream);
			if(track.dirty == true) {
				track.peakBuffer = null;
			} else if(allowFileRead && savedPos == cx) {
				// When the range reached engine3's length, peakBuffer is cut to exactly savedPos
				// entries.
				short[] shortStorage = new short[savedPos];
				System.arraycopy(track.peakBuffer, 0, shortStorage, 0, savedPos);
				track.peakBuffer = shortStorage;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Builds peaks for a pasted raw file into a new array and returns it, leaving track.peakBuffer
	 * untouched. Returns null when cancelled.
	 */
	@Override
	public final short[] loadSelection(ClipEditor.ProgressListener listener, File paste, int rootId) {
		
		// The file size in bytes divided by 2 * rootId, that is, its length in positions, despite
		// the variable's name.
		int pasteSeconds = (int) (((paste.length() / 2) / rootId));
		
		//if the track is empty, pick the block size from the pasted file
		if((track.length < 1)) {
			// Only an empty track takes its block size from the pasted file. Otherwise the track's
			// current latency is used so the peaks line up with it.
			if(pasteSeconds != 0 && track.config.sampleRate != 0) {
				// Same formula as updateBlockSize. Example: 882000 bytes with rootId 2 give
				// 220500; 220500 / 44100 * 1000 = 5000, clamped to 2000 blocks per second, so
				// latency is 22 and there are 10022 peaks.
				int renderCycles = (int) ((pasteSeconds / track.config.sampleRate) * 1000);
				if(renderCycles <= 0) {
					renderCycles = 2000;
				}
				float howFastLines = renderCycles / (float)22000;
				if(howFastLines < ((float)1 / 2)) {
					howFastLines = (float) ((float)1 / 2);
				}
				renderCycles = (int) (1000 / howFastLines);
				if(renderCycles <= 0) {
					renderCycles = 1;
				}
				int sps = track.config.sampleRate;
				track.latency = sps / renderCycles;
			} else {
				track.latency = 1;
			}
		} 
		
		// reset the cancel flag
		track.dirty = false;
		// start reading from the beginning (both waveform and file).
		peakIndex = 0;
		lastPeakIndex = 0;
		// the number of peaks in the pasted file
		int peakMax = pasteSeconds / track.latency;
		int bytesRead = 0;
		
		int htmlProgress = 0;
		short[] peaks = null;
		int totalPeakIndex = 0;
		// Sized to the number of whole blocks in the pasted file. Reading stops once all slots are
		// filled.
		int[] maxVols = new int[peakMax];
		// a block of samples reduced to one peak
		short[] samples = new short[track.latency];
		// the raw bytes of one block
		byte[] buffer = new byte[samples.length * 2 * rootId];
		// the peaks for display
		peaks = new short[peakMax];
		// The stream is closed only on the normal path. After an exception, whatever peaks holds
		// is returned.
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(paste);
			bytesRead = stream.read(buffer);
			readOffset = 0;
			while(bytesRead != -1 && !track.dirty) {
				int maxVol = -1;
				int currentVol = -1;
				if(!useBitPeaks) {	// Classic Mode
					maxVol = 0;
					if(rootId == 1) {
						SampleConverter.bytesToShortLoop(buffer, samples, bytesRead);
					} else {
						samples = SampleConverter.bytesToShortMix(buffer, samples, bytesRead);
					}
					for(int i = 0; i < samples.length; i++) {
						int absValue = Math.abs(samples[i]);
						if(absValue > maxVol) {
							maxVol = Math.abs(samples[i]);
						}
					}
					peaks[totalPeakIndex] = (short) (maxVol);
				} else {	// byte-shift peak method
					if(rootId == 2) { // Stereo
						for(int i = 0; i < buffer.length; i += 2) {
							currentVol = buffer[i] << i * 8;
							if(maxVol < currentVol) {
								maxVol = currentVol;
							}
							int next = i + 1;
							currentVol = buffer[next] << next * 8;
							if(maxVol < currentVol) {
								maxVol = currentVol;
							}
						}
					} else {	// Mono
						for(int i = 0; i < bytesRead; i += 2) {
							currentVol = buffer[i] << i*8;
							if(maxVol < currentVol) {
								maxVol = currentVol; 
							}
							
							int next = i + 1;
							
							currentVol = buffer[next] << next*8;
							if(maxVol < currentVol) {
								maxVol = currentVol; 
							}
						}
					}
					maxVols[totalPeakIndex] = maxVol;
				}
				
				if(listener != null) {
					int progress = (int) (((float)totalPeakIndex / peaks.length) * 100);
					if(progress != htmlProgress) {
						listener.publishProgress2(progress);
						htmlProgress = progress;
					}
				}
				
				totalPeakIndex++;
				if(totalPeakIndex >= peaks.length) {
					break;
				}
				bytesRead = stream.read(buffer);
			}
			// Converts each block maximum to a peak exactly as tryPaste does.
			for(int i = 0; i < maxVols.length; i++) {
				peaks[i] = (short) (Math.min(Math.sqrt(maxVols[i]), Short.MAX_VALUE));
			}
			FileUtils.closeStream(stream);
			// if the rendering was cancelled, make sure we return null
			if(track.dirty == true) {
				// track.dirty is shared with the other render methods, so a cancel there cancels
				// this one too.
				peaks = null;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return peaks;
	}
	
	/**
	 * Sets track.latency, the samples per peak, so that longer tracks get bigger blocks and the
	 * peak count stays moderate.
	 */
	private void updateBlockSize() {
		if (track.engine3.getLength() == 0 || track.config.sampleRate == 0) {
			track.latency = 1;
		}
		else {
			// the track's duration in milliseconds
			int renderCycles = (int) ((track.engine3.getLength() / track.config.sampleRate) * 1000);
			// The duration uses integer division in seconds, so a track shorter than one second
			// gives 0, which is replaced by 2000.
			if(renderCycles<=0)renderCycles=2000;

			// Below 11000 ms the ratio falls under one half and is clamped, which caps the rate at
			// 2000 blocks per second.
			float howFastLines = renderCycles / (float)22000;
			if(howFastLines < ((float)1 / 2)) {
				howFastLines = (float) ((float)1 / 2);
			}
			
			// blocks per second: shorter tracks get more of them, at most 2000
			renderCycles = (int) (1000 / howFastLines);
			// Guards against a zero rate before the division below.
			if(renderCycles<=0)renderCycles=1;
			
			//the current sps
			int sps = track.config.sampleRate;
			// Example: 60 s at 44100 Hz gives 60000 ms and a ratio of 2.727, so 366 blocks per
			// second and latency 120. Any track up to 11 s gets 44100 / 2000 = 22.
			track.latency = sps / renderCycles;
		}
	}

	/**
	 * Returns -1 while the track is active. Otherwise it converts the whole byteBuffer and returns
	 * dstOffset unchanged.
	 */
	@Override
	protected final int convertToSamples(short[] dst, int dstOffset) {
		if (track.isActive()) {
			return -1;
		} else {
			SampleConverter.bytesToShortAll(track.byteBuffer, dst);
			return dstOffset;
		}
	}

	/**
	 * Records the starting position and gives readInternal a buffer before listener3 is flushed.
	 */
	@Override
	public final void onPrepare() {
		track.basePosition = track.position;
		// The buffer is allocated before the listener is told, so playback can start at once.
		// readInternal resizes it as needed.
		track.byteBuffer = new byte[256];
		if (track.listener3 != null) {
			track.listener3.flush();
		}
	}

	/**
	 * Moves playback to position, clamping it to the readable range or wrapping it into the loop,
	 * and optionally moves the file streams. Sets track.wrapped whenever the position was clamped.
	 */
	@Override
	public final void seekTo(int position, boolean seekDisk) {
		track.wrapped = false;
		try {
			track.waitForLoad();
			track.position = position;
			// A seek to 0 restarts every insert.
			if(position == 0) {
				for(int i = 0; i < track.inserts.length; i++) {
					track.inserts[i].onStart();
				}
			}
			// Without a segment the limit is engine3's length; with one it is loopEnd.
			if(!track.isReady() && track.position > track.engine3.getLength()) {
				track.position = (int) track.engine3.getLength();
				track.wrapped = true;
			}
			if(track.isReady() && track.position > track.loopEnd) {
				track.position = track.loopEnd;
				track.wrapped = true;
			}
			if(track.looping == true) {
					// Looping measures position from startPosition and wraps it by the loop
					// length. Example: start 1000, end 3000, position 5000 gives 6000, which
					// exceeds 2000, so 1000 + 5000 % 2000 = 2000. This replaces any clamped value
					// from above.
					track.position = track.startPosition + position;
				if(track.position > track.endPosition - track.startPosition) {
					if((track.endPosition - track.startPosition) <= 0){
							track.position = track.startPosition + position;
					} else {
							track.position = (track.startPosition + (position % (track.endPosition - track.startPosition)));
					}
				}
				
			} else {
				// Only a position strictly inside the cached loop gets a matching cache offset;
				// any other position rewinds the cache to 0.
				if(track.ready == true && seekDisk) {
					if(track.position < track.loopEnd && track.position > track.loopStart) {
						if(cacheStream != null) {
							cacheStream.seekTo((track.position - track.loopStart) * (track.getRootId() * 2));
						}
					} else {
						if(cacheStream != null) {
							cacheStream.seekTo(0);
						}
					}
				}
			}
			track.basePosition = track.position;
			// readPosition is kept as a byte offset, position * getRootId() * 2.
			track.readPosition = track.position * (track.getRootId() * 2);
			if(seekDisk) {
				track.audioFile.seekTo(track.position * (track.getRootId() * 2));
			}
		} catch(IOException e) {
			e.printStackTrace();
		} catch(NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills dest with bytesWritten 16-bit values and advances track.position by bytesWritten /
	 * getRootId(). Returns the count it reports, or -1 at the end. A position of -1 marks the end
	 * for later calls.
	 */
	@Override
	protected final int readInternal(short[] dest, int bytesWritten) {
		// The end marker was set by an earlier read.
		if(track.position == -1) {
			return -1;
		}
		// At the end of the engine data, only a looping or ready track can keep reading.
		if(track.position == track.engine3.getLength()) {
			if(!track.looping) {
				if(!track.ready) {
					return -1;
				}
			}
		}
		// The byte buffer holds two bytes per requested value and is allocated again only when
		// that size changes.
		if(track.byteBuffer == null || track.byteBuffer.length != bytesWritten * 2) {
			track.byteBuffer = new byte[bytesWritten * 2];
		}
		try {
			if(track.ready) {
				// With a segment ready, each branch picks cacheStream or audioFile according to
				// where the block lies relative to loopStart, loopEnd and endPosition.
				if(track.looping) {
					//audio before the loop start and after the loop end
					//check for the end
					if(track.position < track.endPosition && track.position + (bytesWritten / track.getRootId()) > track.endPosition) {
						//track how many bytes for last read
						track.lastCount = track.endPosition - track.position;
						// read up to the end from the cache or the track
						if(track.position > track.loopStart && track.position < track.loopEnd) {
							// Example: position 2950, endPosition 3000, bytesWritten 256,
							// getRootId() 2: the block reaches 3078, so lastCount is 50 and 200
							// bytes are read here. The remaining 312 bytes come from
							// startPosition.
							cacheStream.read(track.byteBuffer, 0, ((int) (track.lastCount * 2 * track.getRootId())));
						} else {
							track.audioFile.read(track.byteBuffer, 0, ((int) (track.lastCount * 2 * track.getRootId())));
						}
						// then fill the rest from the start position
						if(track.startPosition < track.loopStart) {
							// The wrap seeks whichever source holds startPosition before filling
							// the rest of the buffer.
							track.audioFile.seekTo(track.startPosition * 2 * track.getRootId());
							track.audioFile.read(track.byteBuffer, (int) (track.lastCount * 2 * track.getRootId()), ((int) (bytesWritten * 2 - (track.lastCount * 2 * track.getRootId()))));
						} else {
							cacheStream.seekTo((track.startPosition - track.loopStart) * 2 * track.getRootId());
							cacheStream.read(track.byteBuffer, (int) (track.lastCount * 2 * track.getRootId()), ((int) (bytesWritten * 2 - (track.lastCount * 2 * track.getRootId()))));
						}
						// adjust read values to match complete read length
						track.readCount = bytesWritten;
						// After the wrap, the position is set back to startPosition rather than
						// advanced.
						track.position = track.startPosition;
						SampleConverter.bytesToShortAll(track.byteBuffer, dest);
						return track.readCount;
						//hit/passed by loop start
					} else if(track.position < track.loopStart && track.position > track.engine3.getLength()) {
						// dest is filled only when this block reaches loopStart. The bytes before
						// lastCount are left as the buffer already held them. Either way the full
						// block counts as read.
						if(track.position + (bytesWritten / track.getRootId()) > track.loopStart) {
							track.lastCount = track.loopStart - track.position;
							cacheStream.seekTo(0);
							cacheStream.read(track.byteBuffer, (int) (track.lastCount * 2 * track.getRootId()), ((int) (bytesWritten * 2 - (track.lastCount * 2 * track.getRootId()))));
							SampleConverter.bytesToShortAll(track.byteBuffer, dest);
						}
						track.readCount = bytesWritten;
						track.position += bytesWritten / track.getRootId();
						return track.readCount;
					} else if(track.position < track.loopStart && track.position + (bytesWritten / track.getRootId()) > track.loopStart) {
						// Example: position 900, loopStart 1000, bytesWritten 400, getRootId() 2:
						// 100 positions (400 bytes) come from the file and the remaining 400 bytes
						// from the start of the cache.
						track.lastCount = track.loopStart - track.position;
						track.audioFile.read(track.byteBuffer, 0, (int) (track.lastCount * 2 * track.getRootId()));
						cacheStream.seekTo(0);
						cacheStream.read(track.byteBuffer, (int) (track.lastCount * 2 * track.getRootId()), ((int) (bytesWritten * 2 - (track.lastCount * 2 * track.getRootId()))));
						// adjust read values to match complete read length
						track.readCount = bytesWritten;
						track.position += bytesWritten / track.getRootId();
						SampleConverter.bytesToShortAll(track.byteBuffer, dest);
						return track.readCount;
					} else if(track.position < track.loopStart && track.position + (bytesWritten / track.getRootId()) > track.engine3.getLength()) {
						// Reads only what remains before engine3's end and rewinds the cache for
						// the loop start to come.
						track.lastCount = (int) (track.engine3.getLength() - track.position);
						if(track.position < track.engine3.getLength()) {
							track.audioFile.read(track.byteBuffer, 0, (int) (track.lastCount * 2 * track.getRootId()));
						}
						cacheStream.seekTo(0);
						// adjust read values to match complete read length
						track.readCount = bytesWritten;
						track.position += bytesWritten / track.getRootId();
						SampleConverter.bytesToShortAll(track.byteBuffer, dest);
						return track.readCount;
					} else if(track.position < track.loopStart) {
						// The read count comes from the bytes actually returned, so a short read
						// advances the position less.
						track.readResult = track.audioFile.read(track.byteBuffer, 0, 2 * bytesWritten);
						track.position += (track.readResult / 2) / track.getRootId();
						track.readCount = track.readResult / 2;
						SampleConverter.bytesToShortAll(track.byteBuffer, dest);
						return track.readCount;
					} else if(track.position < track.loopEnd && track.position + (bytesWritten / track.getRootId()) > track.loopEnd) {
						// The rest of the cached loop is read first. If the block also reaches
						// engine3's length, playback ends after the lastCount positions.
						track.lastCount = track.loopEnd - track.position;
						cacheStream.read(track.byteBuffer, 0, (int) (track.lastCount * 2 * track.getRootId()));
						if(track.position + (bytesWritten / track.getRootId()) >= track.engine3.getLength()) {
							track.position = -1;
							track.readCount = track.lastCount;
						} else {
							track.audioFile.seekTo(track.loopEnd * 2 * track.getRootId());
							track.audioFile.read(track.byteBuffer, (int) (track.lastCount * 2 * track.getRootId()), ((int) (bytesWritten * 2 - (track.lastCount * 2 * track.getRootId()))));
							track.readCount = bytesWritten;
							track.position += bytesWritten / track.getRootId();
						}
						SampleConverter.bytesToShortAll(track.byteBuffer, dest);
						return track.readCount;
					} else if(track.position < track.loopEnd) {
						// Entirely inside the cache, the full block is counted whatever the read
						// returned.
						track.readResult = cacheStream.read(track.byteBuffer, 0, 2 * bytesWritten);
						track.position += bytesWritten / track.getRootId();
						track.readCount = bytesWritten;
						SampleConverter.bytesToShortAll(track.byteBuffer, dest);
						return track.readCount;
					} else {
						// Past loopEnd, reading continues from the audio file at its current
						// offset.
						track.readResult = track.audioFile.read(track.byteBuffer, 0, 2 * bytesWritten);
						track.position += bytesWritten / track.getRootId();
						track.readCount = bytesWritten;
						SampleConverter.bytesToShortAll(track.byteBuffer, dest);
						return track.readCount;
					}
					//past the track end but before the loop start, return 0 filled samples
				} else if(track.position < track.loopStart && track.position > track.length) {
						// Between the end of the track and loopStart there is no data, so a fresh
						// zeroed buffer produces silence.
						track.readCount = bytesWritten;
						track.position += bytesWritten / track.getRootId();
						track.byteBuffer = new byte[bytesWritten * 2];
						SampleConverter.bytesToShortAll(track.byteBuffer, dest);
						return track.readCount;
					} else if(track.position < track.loopStart && track.position + (bytesWritten / track.getRootId()) > track.loopStart) {
							// Same split as in the looping case: the file up to loopStart, then
							// the cache from offset 0.
							track.lastCount = track.loopStart - track.position;
							track.audioFile.read(track.byteBuffer, 0, (int) (track.lastCount * 2 * track.getRootId()));
							cacheStream.seekTo(0);
							cacheStream.read(track.byteBuffer, (int) (track.lastCount * 2 * track.getRootId()), ((int) (bytesWritten * 2 - (track.lastCount * 2 * track.getRootId()))));
							// adjust read values to match complete read length
							track.readCount = bytesWritten;
							track.position += bytesWritten / track.getRootId();
							SampleConverter.bytesToShortAll(track.byteBuffer, dest);
							return track.readCount;
						} else if(track.position < track.loopStart && track.position + (bytesWritten / track.getRootId()) > track.length) {
							// After converting, a zeroed buffer is left in place, so the bytes for
							// positions past the track length stay silent.
							track.lastCount = (int) (track.length - track.position);
							if(track.position < track.length) {
								track.audioFile.read(track.byteBuffer, 0, (int) (track.lastCount * 2 * track.getRootId()));
							}
							cacheStream.seekTo(0);
							// adjust read values to match complete read length
							track.readCount = bytesWritten;
							track.position += bytesWritten / track.getRootId();
							SampleConverter.bytesToShortAll(track.byteBuffer, dest);
							track.byteBuffer = new byte[bytesWritten * 2];
							
							return track.readCount;
						} else if(track.position < track.loopStart) {
							track.audioFile.read(track.byteBuffer, 0, 2 * bytesWritten);
							track.position += bytesWritten / track.getRootId();
							track.readCount = bytesWritten;
							SampleConverter.bytesToShortAll(track.byteBuffer, dest);
							return track.readCount;
						} else if(track.position < track.loopEnd && track.position + (bytesWritten / track.getRootId()) > track.loopEnd) {
							// Crossing loopEnd without looping: the cache supplies the rest of the
							// loop, then the audio file continues from loopEnd unless the engine
							// data ends within this block.
							track.lastCount = track.loopEnd - track.position;
							cacheStream.read(track.byteBuffer, 0, (int) (track.lastCount * 2 * track.getRootId()));
							if(track.position + (bytesWritten / track.getRootId()) >= track.engine3.getLength()) {
								track.position = -1;
								track.readCount = track.lastCount;
							} else {
								track.audioFile.seekTo(track.loopEnd * 2 * track.getRootId());
								track.audioFile.read(track.byteBuffer, (int) (track.lastCount * 2 * track.getRootId()), ((int) (bytesWritten * 2 - (track.lastCount * 2 * track.getRootId()))));
								track.readCount = bytesWritten;
								track.position += bytesWritten / track.getRootId();
							}
							SampleConverter.bytesToShortAll(track.byteBuffer, dest);
							return track.readCount;
						} else if(track.position < track.loopEnd) {
							track.readResult = cacheStream.read(track.byteBuffer, 0, 2 * bytesWritten);
							track.position += bytesWritten / track.getRootId();
							track.readCount = bytesWritten;
							SampleConverter.bytesToShortAll(track.byteBuffer, dest);
							return track.readCount;	
						} else if(track.position + (bytesWritten / track.getRootId()) > track.engine3.getLength()) {
							// The last block before engine3's end: only the positions that remain
							// are reported, and -1 marks the end.
							track.audioFile.read(track.byteBuffer, 0, 2 * bytesWritten);
							track.readCount = ((int) (track.engine3.getLength() - track.position));
							track.position = -1;
							SampleConverter.bytesToShortAll(track.byteBuffer, dest);
							return track.readCount;
						} else {
							track.readResult = track.audioFile.read(track.byteBuffer, 0, 2 * bytesWritten);
							track.position += (track.readResult / 2) / track.getRootId();
							track.readCount = track.readResult / 2;
							SampleConverter.bytesToShortAll(track.byteBuffer, dest);
							return track.readCount;
						}
					}

			// The paths below run without a ready segment.
			if(track.looping) {
				return track.readWrapped(dest, bytesWritten);
			}
			// A clipped track reads the file directly and lets fillFromEngine finish dest.
			if(track.clipped) { 
				// silence the buffer when this read goes past the end
				if(track.position + (bytesWritten / track.getRootId()) > track.engine3.getLength()) {
					// The block runs past engine3's length, so a zeroed buffer is used and the
					// bytes the read below doesn't fill stay silent.
					track.byteBuffer = new byte[bytesWritten * 2];
				}
				// toggle the inserts at the start and end offsets
				if(track.position <= track.getStartOffset() && track.position + bytesWritten > track.getStartOffset()) {
					track.getStartOffset();
					int currentPosition = track.position;
					for(int i = 0; i < track.inserts.length; i++) {
						track.inserts[i].primary = true;
					}
				} else if(track.position <= track.getEndIndex() && track.position + bytesWritten > track.getEndIndex()) {
					track.getEndIndex();
					int currentPosition = track.position;
					for(int i = 0; i < track.inserts.length; i++) {
						track.inserts[i].primary = false;
					}
				}
				// no audio file to read from
				if(track.audioFile == null) {
					// Without an audio file the read ends immediately.
					return -1;
				}
				// a position of -1 marks the end of the track
				track.readResult = track.audioFile.read(track.byteBuffer, 0, 2 * bytesWritten);
				// End of file, or a block reaching engine3's length, ends playback. The count is
				// clamped to 0 when the read returned -1.
				if(track.readResult == -1 || track.position + (bytesWritten / track.getRootId()) > track.engine3.getLength()) {
					track.position = -1;
					track.readCount = (track.readResult > 0) ? track.readResult / 2 : 0;
				} else {
					track.position += (track.readResult / 2) / track.getRootId();
					track.readCount = track.readResult / 2;
				}
				return track.fillFromEngine(dest, track.readCount);
			}
			// Neither looping nor clipped: reading is handed to the track's own readNext.
			return track.readNext(dest, bytesWritten);
		} catch(IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException, which ends the read.
		return -1;
	}
}
