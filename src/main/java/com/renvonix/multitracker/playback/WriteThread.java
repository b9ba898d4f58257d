/*
 * Writes one filled export buffer to the engine's export stream off the audio thread; writeSamples
 * clears writeInProgress when done.
 */
package com.renvonix.multitracker.playback;

final class WriteThread extends Thread {

	final AudioEngine engine;
	final short[] samples;
	final int count;

	WriteThread(final AudioEngine engine, final short[] samples, final int count) {
		super();
		this.engine = engine;
		this.samples = samples;
		this.count = count;
	}

	@Override
	public final void run() {
		this.engine.writeSamples(this.samples, this.count);
	}
}
