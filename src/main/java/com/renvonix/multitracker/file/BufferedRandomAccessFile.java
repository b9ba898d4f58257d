package com.renvonix.multitracker.file;

import com.renvonix.multitracker.playback.AudioConfig;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

// RandomAccessFile that reads ahead into two buffers, so that many small reads
// are served from memory instead of each going to the file.
public final class BufferedRandomAccessFile extends RandomAccessFile {

	private byte[] currentBuffer;
	private byte[] nextBuffer;
	private int bufferLength = 0;
	private int bufferPosition = 0;
	private int nextBufferLength = 0;
	// how many bytes the underlying file has read into the buffers
	private long fileOffset = 0;

	/** opens the file read-write, with two buffers of half the config's sample rate in bytes */
	public BufferedRandomAccessFile(AudioConfig audioConfig, File inputfile) throws IOException {
		super(inputfile, "rw");
		this.bufferLength = 0;
		this.bufferPosition = 0;
		this.nextBufferLength = 0;
		this.fileOffset = super.getFilePointer(); // new file position
		// Each of the two buffers holds half the sample rate in bytes, e.g. 44100 Hz gives 22050
		// bytes per buffer.
		this.chunkSize = audioConfig.sampleRate / 2;
		this.currentBuffer = new byte[this.chunkSize];
		this.nextBuffer = new byte[this.chunkSize];
	}

	private int chunkSize;

	public final void rewind() throws IOException {
		seekTo(0);
	}

	/**
	 * Moves the file, discards both buffers and reads up to two chunks ahead, so fileOffset ends
	 * up to two chunks past newPos.
	 */
	public final void seekTo(long newPos) throws IOException {

		super.seek(newPos);

		this.bufferLength = 0;
		this.bufferPosition = 0;
		this.nextBufferLength = 0;
		// fileOffset must match the file position before filling, since both fill methods add the
		// bytes they read to it.
		this.fileOffset = super.getFilePointer(); // new file position

		// Order matters: the current buffer must get the bytes at newPos and the next buffer the
		// chunk after them.
		fillCurrentBuffer();
		fillNextBuffer();
	}

	private int fillCurrentBuffer() throws IOException {
		int bytesRead = super.read(this.currentBuffer, 0, this.chunkSize);
		if (bytesRead >= 0) {
			this.fileOffset += bytesRead;
			this.bufferLength = bytesRead;
			this.bufferPosition = 0;
		}
			return bytesRead;
	}

	private int fillNextBuffer() throws IOException {
		int bytesRead = super.read(this.nextBuffer, 0, this.chunkSize);
		if (bytesRead >= 0) {
			this.fileOffset += bytesRead;
			this.nextBufferLength = bytesRead;

		}
		else
		{
			this.nextBufferLength = 0;
		}
		return bytesRead;
	}

	public final int read(byte targetBuffer[], final int offset, final int length) throws IOException {
		// A bufferLength of 0 means no data is held (empty file or end already reached).
		if (this.bufferLength == 0)
			return -1;

		int xferred = 0;
		int remaining = (this.bufferLength - this.bufferPosition);
		byte[] localBuffer = this.currentBuffer;

		if (length <= remaining) {
			System.arraycopy(localBuffer, this.bufferPosition, targetBuffer, offset, length);
			this.bufferPosition += length;
			xferred = length;
		} else {
			// Example: 10 bytes left and 100 asked gives 10 from the current buffer and up to 90
			// from the next.
			int getMore = length - remaining;

			/* read remaining from current buffer */
			System.arraycopy(localBuffer, this.bufferPosition, targetBuffer, offset, remaining);

			if (this.nextBufferLength > 0) {

				localBuffer = this.nextBuffer;
				this.bufferLength = this.nextBufferLength;

				// take no more than the next buffer holds
				if (getMore >= this.bufferLength)
					getMore = this.bufferLength;

				System.arraycopy(localBuffer, 0, targetBuffer, offset + remaining, getMore);

				xferred = remaining + getMore;

				this.bufferPosition = getMore;

				// The next buffer becomes current with getMore bytes already used, and a new chunk
				// is read ahead after it.
				this.currentBuffer = this.nextBuffer;
				this.nextBuffer = new byte[this.chunkSize];
				fillNextBuffer();
			}
			else {
				// no more data after the current buffer
				this.bufferLength = 0;
				// Only the leftover bytes are returned; the next call then returns -1.
				xferred = remaining;
			}
		}

		return xferred;
	}

	// like regular RandomAccesFile.getFilePointer() but takes the read-ahead buffers into account !
	public final long getFilePointer() {

		// Example: fileOffset 1000, buffers holding 300 and 400, position 50 gives 1000 - 700 + 50
		// = 350.
		long trueFilePointer = (this.fileOffset - (this.bufferLength + this.nextBufferLength)) +
				this.bufferPosition;
		return trueFilePointer;
	}

	public final int read() throws IOException {

		//read the next byte
		if (this.bufferPosition >= this.bufferLength) {

			if (this.nextBufferLength > 0) {
				// the read-ahead buffer becomes current and a new chunk is read ahead after it
				byte[] usedBuffer = this.currentBuffer;
				this.currentBuffer = this.nextBuffer;
				this.nextBuffer = usedBuffer;
				this.bufferLength = this.nextBufferLength;
				this.bufferPosition = 0;
				fillNextBuffer();
			} else {
				int bytesRead = fillCurrentBuffer();

				// at EOF
				if (bytesRead < 0) {
					return -1;
				}
			}
		}

		// A refill that reads 0 bytes also leaves bufferLength 0 and is reported as end of file.
		if (this.bufferLength == 0) {
			return -1; //EOF
		} else {
			int byteReadFromCurrentBuffer = this.currentBuffer[this.bufferPosition] & 0xFF;
			this.bufferPosition++;
			return byteReadFromCurrentBuffer;
		}
	}

	public final void finalize() {
		try {
			super.finalize();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Writes go straight to the file and do not touch the buffers or fileOffset.
	 */
	public final void write(byte[] b, int off, int len) throws IOException {
		super.write(b, off, len);
	}

}
