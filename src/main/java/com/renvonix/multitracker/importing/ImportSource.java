package com.renvonix.multitracker.importing;

import com.renvonix.multitracker.decode.StreamSource;
import com.renvonix.multitracker.decode.WavDecoder;

import java.io.File;

public final class ImportSource extends WavDecoder {
	public ImportSource(File file, StreamSource source) {
		super(file, source);
	}

	/**
	 * Taken from the inherited source field, not worked out here.
	 */
	public final long getDuration() {
		return source.getDuration();
	}
}
