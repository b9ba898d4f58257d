package com.renvonix.multitracker.importing;

import com.renvonix.multitracker.decode.StreamSource;
import com.renvonix.multitracker.decode.WavDecoder;

import java.io.File;

public final class ImportSource extends WavDecoder {
	/** Set by probe: the header was read and a sample reader chosen. */
	public boolean opened;

	public ImportSource(File file, StreamSource source) {
		super(file, source);
	}

	public final boolean probe() {
		opened = open();
		return opened;
	}

	/**
	 * The byte offset of the data chunk, found by open(); the import passes it on as "dataPosition".
	 */
	public final long getDuration() {
		return dataPos;
	}
}
