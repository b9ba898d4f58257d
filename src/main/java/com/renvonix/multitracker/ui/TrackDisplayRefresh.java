/*
 * Runnable that resyncs the display's zoom and maximum, rewrites the time label and invalidates
 * it; the invalidate call requires running it on the UI thread.
 */
package com.renvonix.multitracker.ui;

public final class TrackDisplayRefresh implements Runnable
{
	final TrackDisplay display;
	public TrackDisplayRefresh(TrackDisplay display) {
		this.display = display;
	}
	@Override
	public final void run() {
		this.display.updatePosition(false);
		this.display.updateTimeDisplay();
		if(this.display.timeView != null) {
			this.display.timeView.invalidate();
		}

	}
}
