/*
 * Holds one importable audio file's details and fills in its channel count, sample rate, label and
 * duration text through one of three probes. The probe used is recorded in importSource: 1 for a
 * TrackImporter, 0 for an ImportSource that gets this object as its StreamSource, and 2 for
 * AudioFileNames.loadInfoFromProperties. Each probe returns false on failure and builds the label
 * from labelPrefix and sampleRateLabel.
 */
package com.renvonix.multitracker.file;

import com.renvonix.multitracker.decode.StreamSource;
import com.renvonix.multitracker.importing.ImportSource;
import com.renvonix.multitracker.importing.TrackImporter;

import java.io.File;

/**
 * Metadata describing an audio file that's available to import,
 * with pre-formatted label and duration strings.
 */
public final class AudioFileInfo implements StreamSource {
	/**
	 * Parallel to sampleRates: index i names rate i, so both arrays must keep the same order and
	 * length.
	 */
	public static String[] sampleRateNames = new String[] { "48kHz", "44kHz", "22kHz", "11kHz", "8kHz" };
	public static final int[] sampleRates = new int[] { 48000, 44100, 22050, 11025, 8000 };

	public String path;
	public String filePath;
	public String label;
	public String durationText;
	public long sizeBytes;
	public int channelCount;
	public long durationMs;
	public int sampleRate;
	public boolean loaded;
	public int importSource;
	public boolean looping;
	public int startOffset;
	public int endOffset;
	public boolean selected;
	public int bitsPerSample;
	public int channelHint;
	public boolean enabled;
	public int defaultSampleRate;
	public int sourceIndex;
	public String durationFormat;
	public String labelPrefix;
	public String fallbackDuration;

	public AudioFileInfo(String path, String filePath, long sizeBytes, String durationFormat, String labelPrefix, String fallbackDuration) {
		this.enabled = true;
		this.path = path;
		this.filePath = filePath;
		this.sizeBytes = sizeBytes;
		this.channelCount = 1;
		this.durationMs = 0;
		this.sampleRate = this.defaultSampleRate;
		this.loaded = false;
		this.startOffset = 0;
		this.endOffset = 0;
		this.selected = false;
		this.durationFormat = durationFormat;
		this.labelPrefix = labelPrefix;
		this.fallbackDuration = fallbackDuration;
	}

	/**
	 * Returns the matching short name, e.g. 44100 gives "44kHz", and any rate not in the table as
	 * its plain number, e.g. 32000 gives "32000".
	 */
	public static String sampleRateLabel(int sampleRate) {
		try {
			for (int i = 0; i < sampleRates.length; i++) {
				if (sampleRate == sampleRates[i]) {
					return sampleRateNames[i];
				}
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return String.valueOf(sampleRate);
	}

	public final boolean readWavInfo() {
		TrackImporter importer = new TrackImporter();
		if (!importer.isSupported(this.filePath)) {
			return false;
		}
		this.importSource = 1;
		this.channelCount = importer.channelCount;
		this.sampleRate = importer.sampleRate;
		this.label = this.labelPrefix + ": " + sampleRateLabel(this.sampleRate);
		try {
			this.durationText = formatTimeLabel(importer.durationMs, this.durationFormat);
		} catch (ArithmeticException arithmeticException) {
			this.durationText = this.fallbackDuration;
		}
		return true;
	}

	public final boolean readFileInfo() {
		File sourceFile = new File(this.filePath);
		ImportSource importSource = new ImportSource(sourceFile, this);
		if (!importSource.probe()) {
			return false;
		}
		try {
			this.importSource = 0;
			if (!importSource.opened) {
				importSource.open();
			}
			this.channelCount = importSource.channelCount;
			this.sampleRate = importSource.getSampleRate();
			this.durationMs = importSource.getDuration();
			this.bitsPerSample = Integer.valueOf(importSource.bitsPerSample);
			this.label = this.labelPrefix + ": " + sampleRateLabel(this.sampleRate);
			// Sample count is the whole file length over bytes per sample, e.g. 1,764,000 bytes at
			// 16 bits gives 882,000. Fewer than 8 bits per sample divides by zero here, which the
			// outer catch turns into false.
			long sampleCount = (int) (sourceFile.length() / (importSource.bitsPerSample / 8));
			try {
				this.durationText = formatTimeLabel(computeDurationMs(sampleCount, this.sampleRate, this.channelCount), this.durationFormat);
			} catch (ArithmeticException arithmeticException) {
				this.durationText = this.fallbackDuration;
			}
			return true;
		} catch (Exception exc) {
			exc.printStackTrace();
			return false;
		}
	}

	/**
	 * Integer division truncates to whole seconds before scaling: 882,000 samples, 2 channels and
	 * 44,100 Hz give 441,000 / 44,100 = 10, so 10,000 ms. A zero channel count or rate throws
	 * ArithmeticException, which callers turn into fallbackDuration.
	 */
	static int computeDurationMs(long sampleCount, int sampleRate, int channelCount) {
		return (int) (1000L * (sampleCount / channelCount / sampleRate));
	}

	/**
	 * Pads minutes and seconds to two digits by keeping the last two characters of "00" plus the
	 * number. For example, 65,000 ms gives 65 s, then "01" and "05", so the result is
	 * durationFormat + ":      00:01:05" with a fixed zero hour. Zero or negative input yields the
	 * short ":     0" form.
	 */
	static String formatTimeLabel(int durationMs, String durationFormat) {
		int seconds = durationMs / 1000;
		int minutes = seconds / 60;
		int remainingSeconds = seconds % 60;

		String minuteDigits = "00" + minutes;
		minuteDigits = minuteDigits.substring(minuteDigits.length() - 2, minuteDigits.length());
		String secondDigits = "00" + remainingSeconds;
		secondDigits = secondDigits.substring(secondDigits.length() - 2, secondDigits.length());

		if (durationMs > 0) {
			return durationFormat + ":      00:" + minuteDigits + ":" + secondDigits;
		}
		return durationFormat + ":     0";
	}
}
