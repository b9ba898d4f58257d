/*
 * A thread that resets the engine's audio output, runs AudioEngine.exportLoop until the export
 * ends, then clears running, mode and threadRunning.
 */
package com.renvonix.multitracker.playback;

/**
 * Runs playback with live export.
 */
public final class ResumeThread extends Thread {

	final AudioEngine ml;

	public ResumeThread(AudioEngine c) {
		super();
		this.ml = c;
	}

	@Override
	public final void run() {
		ml.threadRunning = true;
		ml.pauseAudio();
		AudioEngine.exportLoop(ml);
		ml.running = false;
		ml.mode = 0;
		ml.threadRunning = false;
	}
}
