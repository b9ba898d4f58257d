/*
 * Filename filter that passes only wave and MP3 names, as AudioFileNames detects them, and rejects
 * any name starting with "._".
 */
package com.renvonix.multitracker.file;

import java.io.File;
import java.io.FilenameFilter;

public final class AudioFileFilter implements FilenameFilter {
	public final boolean accept(File dir, String name) {
		if(name.startsWith("._")) {
			return false;
		}

		return AudioFileNames.isWaveFile(name) || AudioFileNames.isMp3File(name) ? true : false;
	}
}
