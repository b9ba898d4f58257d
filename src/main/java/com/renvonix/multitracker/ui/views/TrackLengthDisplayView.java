/*
 * Draws a song's timeline and handles seeking on it, reading nearly all layout and playback state
 * from the TrackDisplay set through setWindow. drawContents paints the grid, guide lines, track
 * lengths, loop area and loop segments onto a given canvas. onDraw copies backgroundBitmap and
 * adds recording progress, the playhead line and per-track loop markers on top. Touches near the
 * playhead drag it, and on release the view seeks by pausing the song with a
 * TrackPlaybackListener; quick taps elsewhere jump to the touched spot. setWindow must be called
 * before touch events arrive, since onTouchEvent uses window without a null check.
 */
package com.renvonix.multitracker.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.ui.TrackDisplay;
import com.renvonix.multitracker.ui.TrackPlaybackListener;

public class TrackLengthDisplayView extends ImageView {
	boolean showGuides;
	boolean showMarkers=true;
	/**
	 * Pixels per timeline unit, copied from window.zoom on each drawContents call and used by
	 * onDraw and both marker methods.
	 */
	protected float scale=1.0f;

	private TrackDisplay window;
	protected Paint gridPaint = new Paint();
	protected Paint linePaint;
	public Bitmap backgroundBitmap;
	public Canvas canvas;
	protected float xMargin;
	protected float rightMargin;
	
	
	public TrackLengthDisplayView(Context context) {
		super(context);
		gridPaint.setAntiAlias(true);
		linePaint = new Paint();
		linePaint.setAntiAlias(true);		
	}

	public TrackLengthDisplayView(Context context, AttributeSet set) {
		super(context, set);
		gridPaint.setAntiAlias(true);
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Passes the new size on to the display; before setWindow, a size change is ignored.
		if(window != null) window.resize(w, h);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the host records, touches are consumed and ignored.
		if(window.host != null && window.host.isRecording()) {
			return true;
		}
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			float x = event.getX();
			boolean accepted;
			// touches following the previous one too quickly are ignored
			if(System.currentTimeMillis() - window.lastTouchTime < window.touchInterval) {
				accepted = false;
			}
			else {
				window.lastTouchTime = System.currentTimeMillis();
				// A touch within 60 dp of the playhead (120 px at density 2.0) grabs the playhead.
				// A touch anywhere else keeps its time, so the release can tell whether it was a
				// tap.
				if(Math.abs(x - window.position) < window.density * 60.0F) {
					window.dragging = true;
				}
				else {
					window.touchDownTime = System.currentTimeMillis();
				}
				window.dragStartX = x;
				accepted = true;
			}
			// Returning false for a down means the view gets no more events of that gesture.
			if(!accepted) return false;
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		else if(event.getAction() == MotionEvent.ACTION_MOVE) {
			window.onDrag(event);
		}
		else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			if(window.dragging) {
				// The zoom check avoids dividing by zero. The cursor's pixel position is converted
				// back to timeline units, so position 300 at zoom 0.5 seeks to 600.
				if(window.zoom > 0.0F) {
					final TrackDisplay display = window;
					final int position = (int)(display.position / display.zoom);
					if(display.host != null) {
						display.display.post(new Runnable() {
							@Override
							public void run() {
								display.getSong().pause(new TrackPlaybackListener(display, position));
							}
						});
					}
				}
			}
			else if(System.currentTimeMillis() - window.touchDownTime < 500L
					&& event.getX() < window.display.getWidth() - window.density * 70.0F) {
				// A release within 500 ms of the down counts as a tap, except in the rightmost 70
				// dp of the display.
				window.jumpToTouch();
				window.setEnabled(false);
				if(window.host != null) {
					window.host.resumePlayback();
				}
			}
			// dragging is cleared only after the branch above has read it.
			window.redrawSegments();
			window.dragging = false;
		}

		return true;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if (window == null || backgroundBitmap == null)
			return;
		canvas.drawBitmap(backgroundBitmap, 0f,0f,null);
		
		AudioEngine song = window.getSong();
		if(song != null) {
			int[] trackTimes = window.trackTimes;
			int[] trackOffsets = window.trackOffsets;
			// Indexes song.trackArray by trackTimes, so the song needs at least as many tracks as
			// trackTimes has entries.
			for(int i = 0; i < trackTimes.length; ++i) {
				// Recording tracks get their full length drawn in the current colour, then a red
				// segment from their start position to the playhead.
				if(song.trackArray[i].recording) {
					linePaint.setStrokeWidth(window.minPixels);
					canvas.drawLine(xMargin, trackOffsets[i], xMargin + trackTimes[i] * scale, trackOffsets[i], linePaint);
					int t = (int)(song.trackArray[i].getStartPosition() * scale);
					linePaint.setColor(0xffff0000);
					canvas.drawLine(xMargin + t, trackOffsets[i], xMargin + window.position, trackOffsets[i], linePaint);
				}
			}			
		}
		
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2);
		linePaint.setColor(window.orangeColor);
		linePaint.setAlpha(200);
		// The playhead is a translucent orange vertical line over the full height.
		canvas.drawLine(xMargin + window.position, 0, xMargin + window.position, getHeight(), linePaint);
		
		if(showMarkers)
		{
			AudioEngine song2 = window.getSong();
			if(song2 != null){
				for(int i = 0 ; i < song2.trackArray.length ; i++)
				{
					// Looping tracks that are synced get their marker from drawLoopMarker; the
					// others get it from drawLoopMarker2.
					if(song2.trackArray[i].isLooping() && showMarkers)
					{
						if(song2.trackArray[i].synced)
						{
							drawLoopMarker(song2.trackArray[i], canvas);
						}else
						{
							drawLoopMarker2(song2.trackArray[i], canvas);
						}
					}
				}
			}
		}
	}
	
	
	
	
	public final void drawContents(Canvas canvas) {
		if (window == null) {
			return;
		}
		canvas.drawColor(Color.BLACK);
		canvas.save();
		this.scale = window.zoom;
		// The grid is skipped when a tick is under one pixel or when zoom is not positive.
		if (!(window.pixelsPerTick < 1.0f)
				&& !(this.scale <= 0.0f)) {
			// Example: width 800, tickWidth 20 and scale 0.5 give 80 lines, each 10 px apart.
			int lineCount = (int) (getWidth() / (window.tickWidth * scale));

			int height = getHeight();

			this.gridPaint.setStyle(Paint.Style.STROKE);
			this.gridPaint.setStrokeWidth(2);
			this.gridPaint.setColor(Color.LTGRAY);
			int tickCount = window.tickCount;
			int tickWidth = window.tickWidth;
			int tempo = (int) window.tempo;
			int ticksPerBeat = window.ticksPerBeat;
			for (int line = 0; line <= lineCount; line++) {
				float tickPosition = line * tickWidth;
				int x = (int) (tickPosition * scale);
				// With tickCount at 0 or below, only lines on a multiple of tempo times
				// ticksPerBeat are drawn; with tickWidth 20 and a product of 80, that is every
				// fourth line.
				if (x >= -1 && (tickCount > 0 || line * tickWidth % (tempo * ticksPerBeat) == 0)) {
					this.gridPaint.setColor(Color.LTGRAY);
					this.gridPaint.setAlpha(80);
					canvas.drawLine(x, 0.0f, x, height, this.gridPaint);
				}

				if (x > getWidth()) {
					break;
				}
			}

		}

		canvas.restore();
		this.linePaint.setStrokeWidth(window.minPixels);
		int[] trackTimes = window.trackTimes;
		int[] trackOffsets = window.trackOffsets;

		// Guides span the width inside both margins, at each track's offset.
		if (this.showGuides) {
			this.linePaint.setColor(Color.DKGRAY);
			this.linePaint.setAlpha(85);
			int i = 0;
			while (i < trackTimes.length) {
				float y = trackOffsets[i];
				canvas.drawLine(this.xMargin, y, getWidth()
						- this.rightMargin, y,
						this.linePaint);
				i += 1;
			}

		}
		this.linePaint.setAlpha(255);
		AudioEngine song = window.getSong();
		if (song != null) {
			int i = 0;
			while (i < trackTimes.length) {
				this.linePaint.setColor(window.trackColors[i]);

				// Bypassed tracks are drawn grey instead of in their own colour.
				if (song.trackArray[i].bypassed) {
					this.linePaint.setColor(Color.GRAY);
				}
				canvas.drawLine(this.xMargin, trackOffsets[i], this.xMargin
						+ trackTimes[i] * this.scale, trackOffsets[i],
						this.linePaint);

				i += 1;
			}

			// When a loop selection is shown, the selection rectangle is drawn shifted by xMargin
			// and the method returns, so the loop area and the segments are skipped.
			if (window.showLoop) {
				canvas.save();
				canvas.translate(this.xMargin, 0.0f);
				this.linePaint.setStyle(Paint.Style.STROKE);
				this.linePaint.setStrokeWidth(2);
				this.linePaint.setColor(window.loopColor);
				this.linePaint.setStyle(Paint.Style.FILL);
				canvas.drawRect(window.selectionRect, this.linePaint);
				canvas.restore();
				return;
			}

			this.linePaint.setColor(window.loopColor);
			this.linePaint.setStyle(Paint.Style.FILL);

			// The loop area appears only while the song plays.
			if (song.playing) {
				canvas.drawRect(window.loopRect, this.linePaint);
			}

			this.linePaint.setStrokeWidth(window.minPixels);
			int j = 0;
			while (j < song.trackArray.length) {
				if (song.trackArray[j].isLooping()) {
					// Bypassed tracks and tracks after the first get translucent white; track 0
					// gets the dark track colour.
					if (song.trackArray[j].bypassed) {
						this.linePaint.setColor(Color.DKGRAY);
						this.linePaint.setColor(Color.WHITE);
						this.linePaint.setAlpha(150);
					} else if (j == 0) {
						this.linePaint.setColor(window.darkTrackColor);
					} else {
						this.linePaint.setColor(Color.WHITE);
						this.linePaint.setAlpha(150);
					}

					canvas.drawLine(window.segments[j].left,
							window.segments[j].top,
							window.segments[j].right,
							window.segments[j].bottom,
							this.linePaint);

				}
				j += 1;
			}
		}
	}

	public void setWindow(TrackDisplay w) {
		window = w;
	}
	public void setXmargin(float xmarg) {
		// The same value is used for both margins.
		xMargin = xmarg;
		rightMargin = xmarg;
	}	

	private void drawLoopMarker(Track2 t, Canvas c){
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(window.minPixels);
		linePaint.setColor(0xffff0000);
		if(t.bypassed)
		{
			linePaint.setAlpha(50);
		}else
		{
			linePaint.setAlpha(200);
		}
		int loopStartX = (int)(t.getLoopStart() * scale);

		try
		{
			// Side effect: lowers the display's earliestLoopStart to the smallest loop start drawn
			// so far.
			if(window.earliestLoopStart > t.getLoopStart()) {
				window.earliestLoopStart = t.getLoopStart();
			}
			int loopLength = t.getLoopEnd() - t.getLoopStart();
			// Example: a loop from 100 to 400, cursor 950 and scale 0.5 give 950 % 300 = 50, so
			// lastX is 50 + 25 = 75 before xMargin is added. A loop length of 0 or less puts the
			// marker at the loop start.
			float lastX = loopStartX + (loopLength > 0 ? window.cursor % loopLength : 0) * scale;
			c.drawLine(this.xMargin + lastX, window.segments[t.index].top - window.minPixels / 2.0F,
					this.xMargin + lastX, window.segments[t.index].top + window.minPixels / 2.0F, linePaint);
		}catch(ArithmeticException e)
		{
		}
	}
	
	private void drawLoopMarker2(Track2 t, Canvas c){
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(window.minPixels);
		linePaint.setColor(0xffff0000);
		if(t.bypassed)
		{
			linePaint.setAlpha(180);
		}else
		{
			linePaint.setAlpha(255);
		}
		int loopStartX = (int)(t.getLoopStart() * scale);

		
		int columnToDraw;
		try
		{
			// A zero-length loop throws ArithmeticException and falls back to 0. A negative
			// remainder, which Java gives for a negative cursor, is also clamped to 0.
			columnToDraw = window.cursor %  (t.getLoopEnd() - t.getLoopStart());
			if(columnToDraw < 0) columnToDraw = 0;
		}catch(ArithmeticException e)
		{
			columnToDraw = 0;
		
		}
		// xMargin is included here, whereas drawLoopMarker adds it inside drawLine.
		float lastX = this.xMargin + columnToDraw * scale + loopStartX;
		c.drawLine(lastX, window.segments[t.index].top - window.minPixels / 2.0F,
				lastX, window.segments[t.index].top + window.minPixels / 2.0F, linePaint);
	}

	
}
