/*
 * String helpers that recognise and strip wave and MP3 extensions in all-lower or all-upper case.
 * There is also a probe that fills an AudioFileInfo from its session's properties.txt instead of
 * reading the audio.
 */
package com.renvonix.multitracker.file;

import com.renvonix.multitracker.main.AppSettings;

import java.io.File;

/**
 * Helpers for interpreting audio filenames: extension detection, display-name
 * processing (strip extension for UI), and reading a session track's
 * sample rate and channel count from its properties.txt.
 */
public final class AudioFileNames {
	/**
	 * Mixed-case extensions such as ".Wav" are not matched, and the name comes back unchanged.
	 */
	public static String stripAudioExtension(String fileName) {
		if (fileName.endsWith(".wav")) {
			return fileName.substring(0, fileName.indexOf(".wav"));
		}
		if (fileName.endsWith(".WAV")) {
			return fileName.substring(0, fileName.indexOf(".WAV"));
		}
		if (fileName.endsWith(".wave")) {
			return fileName.substring(0, fileName.indexOf(".wave"));
		}
		if (fileName.endsWith(".WAVE")) {
			return fileName.substring(0, fileName.indexOf(".WAVE"));
		}
		if (fileName.endsWith(".mp3")) {
			return fileName.substring(0, fileName.indexOf(".mp3"));
		}
		if (fileName.endsWith(".MP3")) {
			return fileName.substring(0, fileName.indexOf(".MP3"));
		}
		return fileName;
	}

	public static boolean isWaveFile(String fileName) {
		return fileName.endsWith(".wav") || fileName.endsWith(".wave") || fileName.endsWith(".WAV") || fileName.endsWith(".WAVE");
	}

	public static boolean isMp3File(String fileName) {
		boolean isMp3 = fileName.endsWith(".mp3");
		return isMp3 | fileName.endsWith(".MP3");
	}

	// For a listed track inside a session folder, take sample rate and channel count from the session's properties.txt
	public static boolean loadInfoFromProperties(AudioFileInfo info, String[] fileList) {
		// Applies only to files under the app's sessions folder whose info.path appears exactly in
		// fileList; otherwise it returns false with info untouched.
		if (!info.filePath.contains(AppSettings.getAppName() + "/" + AppSettings.getSessionsName())) {
			return false;
		}

		boolean fileInList = false;
		for (String path : fileList) {
			if (info.path.equals(path)) {
				fileInList = true;
				break;
			}
		}

		if (!fileInList) {
			return false;
		}

		try {
			// The session folder is filePath up to the last occurrence of the track path, so
			// properties.txt is looked for in that folder.
			String sessionPath = info.filePath.substring(0, info.filePath.lastIndexOf(info.path));

			File propsFile = new File(sessionPath + "properties.txt");
			if (!propsFile.exists()) {
				return false;
			}

			// A zero value from readTrackCount, used here as the session sample rate, means there
			// is no usable rate.
			int sesSampleRate = FileUtils.readTrackCount(propsFile.getAbsolutePath());
			if (sesSampleRate == 0) {
				return false;
			}

			int[] trackCount = FileUtils.readIntHeader(propsFile.getAbsolutePath());
			if (trackCount == null) {
				return false;
			}

			String trackSuffix = info.path;
			int channelIndex = 0;
			// The last character of the track path picks the header entry: "2" to "4" give indexes
			// 1 to 3, and anything else gives 0. A header shorter than that throws and ends in the
			// catch, returning false.
			if (trackSuffix.endsWith("2")) {
				channelIndex = 1;
			} else if (trackSuffix.endsWith("3")) {
				channelIndex = 2;
			} else if (trackSuffix.endsWith("4")) {
				channelIndex = 3;
			}

			int sesChannelCount = trackCount[channelIndex];
			if (sesChannelCount <= 0) {
				return false;
			}

			info.sampleRate = sesSampleRate;
			info.channelCount = sesChannelCount;
			info.label = info.labelPrefix + ": " + AudioFileInfo.sampleRateLabel(info.sampleRate);
			try {
				// Assumes two bytes per sample: 882,000 bytes at 44,100 Hz mono is 441,000
				// samples, so 10 s.
				info.durationText = AudioFileInfo.formatTimeLabel(AudioFileInfo.computeDurationMs(info.sizeBytes / 2, info.sampleRate, info.channelCount),
						info.durationFormat);
			} catch (ArithmeticException arithmeticException) {
				info.durationText = info.fallbackDuration;
			}
			info.importSource = 2;
			return true;
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		return false;
	}
}
