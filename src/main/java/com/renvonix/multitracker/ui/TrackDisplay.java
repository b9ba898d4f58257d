/*
 * Drives the track timeline by mapping sample positions to pixels through zoom, the usable width
 * divided by the visible scale, and keeping the cursor in both units. It also rebuilds the loop,
 * selection and per-track segment rectangles and the grid bitmap that TrackLengthDisplayView
 * draws. Engine callbacks move the cursor and extend the recorded length, and the time label is
 * refreshed through a weakly held Handler on message 1. loadTrack or setTrack must run first,
 * because most methods read song and timebase; until then resize and applyZoom return early.
 */
package com.renvonix.multitracker.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.playback.AudioConfig;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.undo.TrackEditorCallback;
import com.renvonix.multitracker.edit.ui.TextViewTime;
import com.renvonix.multitracker.edit.ui.TimeRuler;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.ui.views.TrackLengthDisplayView;

import java.lang.ref.WeakReference;

public class TrackDisplay
{
	/**
	 * Time in ms of the last throttled invalidate in updateFromPlayhead.
	 */
	protected long lastUpdateTime;
	/**
	 * Time in ms of the last engine position callback; onPlaybackPosition drops callbacks that
	 * arrive within updateInterval of it.
	 */
	private long lastRefreshTime;
	public TrackLengthDisplayView display;
	public TextViewTime timeView;
	public TextView nameView;
	TextViewTime cursorView;
	RelativeLayout layout;
	public boolean enabledFlag;
	public float leftMargin;
	public float rightMargin;
	public float gap;
	public float markerSize;
	/**
	 * Cursor x in view pixels, without leftMargin; it is cursor * zoom when set from a sample
	 * index.
	 */
	public float position;
	public float dragStartX;
	public float density;
	public boolean dragging;
	/**
	 * Static, so the cursor pixel carries over to a new instance or a reload; loadTrack and resize
	 * restore position from it.
	 */
	static float lastPosition;
	public int scale;
	public int frameRate;
	/**
	 * Pixels per sample unit, recomputed by computeScale whenever the view has a size.
	 */
	public float zoom = 1.0F;
	public int seconds;
	/**
	 * Largest known time in whole seconds, written as the second time in the label.
	 */
	protected int maxPosition;
	float loopStartX;
	/**
	 * Second last written to the label; -1 forces the next updateTimeDisplay to rebuild it.
	 */
	protected int lastSeconds;
	public int cursor;
	public long duration;
	public int takeIndex;
	public boolean active;
	boolean loaded;
	public long lastTrackTime;
	/**
	 * Vertical center of each of the four track strips, set by resize and used as the y of each
	 * segment.
	 */
	public int[] trackOffsets = new int[4];
	/**
	 * Latest position per track; callbacks for index 4 or higher are not stored.
	 */
	public int[] trackTimes = new int[4];
	boolean firstLoad = true;
	boolean ready = false;
	/**
	 * Pixel delta applied once by resize to the restored position before the display counts as
	 * loaded, then cleared.
	 */
	public int pendingDelta = 0;
	/**
	 * Throttle in ms for redraws from engine callbacks; setUpdateInterval replaces it by screen
	 * mode.
	 */
	protected long updateInterval = 30;
	/**
	 * Longest recorded length in samples, raised by each position callback and reset from the
	 * longest track in updatePosition.
	 */
	int maxRecorded;
	public int maxBars = 500;
	public int tickWidth;
	public float minPixels = 4;
	int unitOffset = 0;
	public boolean showLoop;
	ScreenHost listener;
	public long timeOffset;
	public int darkTrackColor;
	public int orangeColor;
	public int loopColor;
	public Rect loopRect;
	public Rect selectionRect;
	/**
	 * Width in pixels of one grid step after updateSegments has chosen tickCount.
	 */
	public float pixelsPerTick;
	public int ticksPerBeat;
	public int tickCount;
	public float tempo;
	/**
	 * Horizontal extent of each looping track at its strip's y; tracks that are not looping keep
	 * their previous region.
	 */
	public Region[] segments;
	Rect[] segmentRects;
	public int selectedIndex;
	public int[] trackColors;
	protected AudioConfig timebase;
	protected boolean attached;
	protected AudioEngine song;
	private Handler uiHandler;
	public TrackEditorCallback host;
	
	/**
	 * Float rectangle for one track segment; updateRects sets top and bottom to the same strip
	 * center.
	 */
	public final class Region
	{
		public float left;
		public float top;
		public float right;
		public float bottom;

		Region(float l, float t, float r, float b) {
			left = l;
			top = t;
			right = r;
			bottom = b;
		}
	}

	/**
	 * Needs the listener to supply the context, the timeline view and the time layout; the label
	 * views are found by id, and the timeline view is bound to this instance through setWindow.
	 */
	public TrackDisplay(ScreenHost listener, TrackEditorCallback host) {
		this.host = host;
		this.listener = listener;
		Context context = listener.getContext();

		density = context.getResources().getDisplayMetrics().density;

		attached = true;
		
		trackColors = new int[4];
		for (int i = 0; i < trackColors.length; i++) {
			trackColors[i] = ContextCompat.getColor(context, new int[] {R.color.track1, R.color.track2, R.color.track3, R.color.track4}[i]);
		}
		
		darkTrackColor = ContextCompat.getColor(context, R.color.track1_dark);

		int[] colors = new int[4];
		for (int i = 0; i < 4; i++) {
			colors[i] = ContextCompat.getColor(context, new int[] {R.color.track1_dark, R.color.track2_dark, R.color.track3_dark, R.color.track4_dark}[i]);
		}


		orangeColor = ContextCompat.getColor(context, R.color.orange);
		loopColor = ContextCompat.getColor(context, R.color.loopcolortrackdisplay);

		loopRect = new Rect(0, 0, 0, 0);
		selectionRect = new Rect(0, 0, 0, 0);

		segments = new Region[4];
		for (int i = 0; i < 4; i++) {
			segments[i] = new Region(0, 0, 0, 0);
		}

		segmentRects = new Rect[4];
		for (int i = 0; i < 4; i++) {
			segmentRects[i] = new Rect(0, 0, 0, 0);
		}
		// The handler references this display weakly, so a queued message does not keep it
		// reachable.
		this.uiHandler = new TrackDisplay.WeakHandler(this);
		this.display = listener.getTrackLengthDisplay();
		this.display.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
		this.display.setWindow(this);
		this.layout = this.listener.getTimeLayout();
		this.timeView = (TextViewTime)this.layout.findViewById(R.id.time);
		this.timeView.setFormatFromTrackdisplay(5);
		this.nameView = (TextView)this.layout.findViewById(R.id.projectname);
		this.cursorView = (TextViewTime)this.layout.findViewById(R.id.cursortime);
		if(song != null)
		this.nameView.setText(song.recorder.folderName);
	}
	/**
	 * Moves the cursor by the finger's travel since the last event while dragging is set, clamps
	 * it to 0..view width, and derives the sample cursor by dividing by zoom. Example: position
	 * 250 at zoom 0.01 gives cursor 25000. The label is rewritten at most every 50 ms, but the
	 * views are invalidated on every move.
	 */
	public final void onDrag(MotionEvent event) {
		float x = event.getX();
		if(this.dragging) {
			int delta = (int)(x - this.dragStartX);
			// Travel under one pixel truncates to zero and leaves dragStartX in place, so small
			// moves add up until they reach a whole pixel.
			if(Math.abs(delta) > 0) {
				this.dragStartX = x;
				this.position += (float)delta;
				if(this.position < 0.0F) {
					this.position = 0.0F;
				}

				if(this.position > (float)this.display.getWidth()) {
					this.position = (float)this.display.getWidth();
				}

				lastPosition = this.position;
				this.moveSelection((int)this.position);
				this.cursor = (int)(this.position / this.zoom);
				if(System.currentTimeMillis() > lastMoveTime + 50) {
					lastMoveTime = System.currentTimeMillis();
					this.updateTimeDisplay();
				}
				this.display.getWidth();
				this.display.getHeight();
				this.notifyChanged();
			}
		}

	} 

	public final AudioEngine getSong() {
		return this.song;
	}

	/**
	 * Posted to the view's thread, so the text change runs on the UI thread whatever thread calls
	 * this.
	 */
	public final void setProjectName(final String name) {
		this.nameView.post(new Runnable() {
			@Override
			public final void run() {
				TrackDisplay.this.nameView.setText(name);
			}
		});
	}

	/**
	 * attached gates whether setPosition, setPositionSilently and updateFromPlayhead move the
	 * cursor pixel.
	 */
	public final void setEnabled(boolean enabled) {
		this.attached = enabled;
	}
	
	public void resize(int w, int h) {
		// A 0x0 size is skipped, and so is any size before a track has been loaded.
		if(w > 0 || h > 0) {
			if(this.timebase == null) {
				return;
			}

			// Four equal strips centered at half a strip: height 400 gives offsets 50, 150, 250,
			// 350. Density 2 gives margins 24, gap 6.5 and marker size 16.25.
			int wth = h / 4;
			this.trackOffsets[0] = wth / 2 + 0;
			this.trackOffsets[1] = this.trackOffsets[0] + wth;
			this.trackOffsets[2] = this.trackOffsets[1] + wth;
			this.trackOffsets[3] = this.trackOffsets[2] + wth;
			this.leftMargin = 12.0F * this.density;
			this.rightMargin = this.leftMargin;
			this.display.setXmargin(this.leftMargin);
			this.gap = (3.0F * this.density) + 0.5F;
			this.markerSize = this.gap * 2.5F;
			this.applyZoom(this.scale);

			try {
				// Only the first resize after loadTrack restores the stored pixel and adds
				// pendingDelta; later resizes keep the current position.
				if(!this.loaded) {
					this.position = lastPosition;
					this.position += (float)this.pendingDelta * (this.zoom / (float)this.timebase.channelCount);
					lastPosition = this.position;
					this.pendingDelta = 0;
				}

				this.loaded = true;
				// In loop view the selection covers six seconds of samples from the playback
				// position, e.g. 264600 samples at 44100 Hz, converted to pixels.
				if(this.showLoop) {
					int start = (int)this.song.playbackPosition;
					int len = this.timebase.sampleRate * 6;
					this.selectionRect = new Rect((int)((float)start * this.zoom), 0, (int)((float)(start + len) * this.zoom), this.display.getHeight());
				}
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			}

			this.applyZoom(this.scale);
			try {
			this.updateRects();
			} catch(NullPointerException npe) {
				npe.printStackTrace();
			}

		}
	}

	public final void notifyChanged() {
		this.listener.invalidateAll();
	}
	
	
	public final void notifyRedraw() {
		this.listener.invalidateAll();
	}
	
	/**
	 * Runs updateTimeDisplay on the time view's thread.
	 */
	public final void updateLater() {
		this.timeView.post(new Runnable() {
			@Override
			public final void run() {
				TrackDisplay.this.updateTimeDisplay();
			}
		});
	}

	/**
	 * Message 1 rewrites the time label; other codes, and messages that arrive after the display
	 * was collected, do nothing.
	 */
	static final class WeakHandler extends Handler {
		private final WeakReference<TrackDisplay> owner;

		WeakHandler(TrackDisplay owner) {
			this.owner = new WeakReference<TrackDisplay>(owner);
		}

		@Override
		public final void handleMessage(Message message) {
			TrackDisplay track = this.owner.get();
			if(track != null) {
				switch(message.what) {
				case 1:
					track.updateTimeDisplay();
				}
			}
		}
	}

	public void setTrack(AudioEngine song, int scale) {
		this.loadTrack(song, scale);
		// Also pulls maxPosition from the longest track; RecordTrackDisplay overrides setTrack
		// without this step.
		this.syncMaxPosition();
	}
	
	/**
	 * Binds the engine and its settings and clears loaded, so the next resize restores the stored
	 * pixel. Zoom is recomputed only if the view already has a size.
	 */
	public final void loadTrack(AudioEngine song, int scale) {
		this.loaded = false;
		this.song = song;
		this.timebase = song.settings;
		this.loopEnabled = song.playing;
		this.scale = scale;
		if(this.display != null && this.display.getWidth() > 0 && this.display.getHeight() > 0) {
			this.zoom = computeScale(this.scale, this.display.getWidth(), this.leftMargin, this.rightMargin);
		}

		this.position = lastPosition;
		this.lastTrackTime = 0;
		this.unitOffset = this.timebase.channelCount * (int)Track2.getLongestLength();
	}

	/**
	 * Example: width 1080, margins 24 each and scale 441000 give (1080 - 48) / 441000, about
	 * 0.00234 pixels per unit.
	 */
	private static float computeScale(int scale, int width, float left, float right) {return ((float)width - (left + right)) / (float)scale;}

	private void notifyPositionChanged() {
		this.listener.postInvalidateAll();
	}

	/**
	 * Rounds the longest track up to the next multiple of 30 * sampleRate and zooms to that if it
	 * differs from scale. Example: 44100 Hz and a longest track of 2,000,000 give a step of
	 * 1,323,000 and scale 2,646,000. applyZoom then replaces frameRate with scale / sampleRate.
	 */
	public final void updatePosition(boolean isRecording) {
		// While recording, maxPosition is not resynced from the longest track.
		if(!isRecording) {
			this.syncMaxPosition();
		}

		this.frameRate = 30;
		
		int longestTrack = (int)Track2.getLongestLength();
		this.maxRecorded = longestTrack;
		// With nothing recorded, the zoom stays as it is.
		if(longestTrack > 0) {
			int sr = this.timebase.sampleRate > 0? this.timebase.sampleRate : 1;
			int next = ((longestTrack / (this.frameRate * sr)) + 1) * (this.frameRate * sr);
			if(next != this.scale) {
				this.applyZoom(next);
			}
		}
	}
	public void notifyLevel(int num) {
		this.host.removeTrack(num);
	}
	/**
	 * Gives 140 ms for screen mode 0, 100 ms for mode 1 and 40 ms otherwise, with the mode read
	 * from the screen integer resource.
	 */
	public final void setUpdateInterval() {
		this.updateInterval = 40;
		int screenMode = this.listener.getContext().getResources().getInteger(R.integer.screen);
		if (screenMode == 0) {
			this.updateInterval += 100;
		}
		else if(screenMode == 1){
			this.updateInterval += 60;
		}
	}

	/**
	 * The sample cursor is always stored, but the pixel moves only when not dragging and attached,
	 * clamped to the longest track's end.
	 */
	public void setPosition(int pos) {
		this.cursor = pos;
		if(!this.dragging && this.attached) {
			if(this.cursor > Track2.getLongestLength()){
				this.cursor = (int)Track2.getLongestLength();
			}
			this.position = (float)this.cursor * this.zoom;
			lastPosition = this.position;
		}
		
		this.display.getWidth();
		this.display.getHeight();
		this.notifyPositionChanged();
	}

	/**
	 * Unlike setPosition, the pixel follows only while it is still inside the recorded length, and
	 * only the timeline view is invalidated.
	 */
	private void setPositionSilently(int pos) {
		this.cursor = pos;
		if(!this.dragging && this.attached) {
			if(this.position < this.maxRecorded * this.zoom){
		
				this.position = (float)this.cursor * this.zoom;
				lastPosition = this.position;
			}
		}
		
		this.display.postInvalidate();
	}

	/**
	 * Also passes the position to the host's selectTrack. With the loop enabled the pixel follows
	 * past the recorded end, and redraws are limited to one per updateInterval.
	 */
	public final void updateFromPlayhead(int pos) {
		this.cursor = pos;
		this.host.selectTrack(pos);
		if(!this.dragging && this.attached) {
			if (this.loopEnabled || this.position <= this.maxRecorded * this.zoom) {
				this.position = (float)this.cursor * this.zoom;
				lastPosition = this.position;
			}
	
			if(System.currentTimeMillis() > this.lastUpdateTime + this.updateInterval){
				this.lastUpdateTime = System.currentTimeMillis();
				this.listener.postInvalidateAll();
			}
		}
	}

	/**
	 * Copied from song.playing by loadTrack and updateRects; it lets the playhead pixel move past
	 * the recorded end.
	 */
	boolean loopEnabled;
	/**
	 * Time in ms of the last label rewrite during a drag.
	 */
	long lastMoveTime;

	public final void setLoopEnabled(boolean enabled) {
		this.loopEnabled = enabled;
		if(this.loopEnabled) {
			// Needs a loaded song; the loop start is stored in pixels without leftMargin.
			this.loopStartX = this.song.loopStart * this.zoom;
		} else {
			this.loopStartX = 0.0F;
		}
	}

	protected final void moveSelection(int pos) {
		if(this.showLoop) {
			// Moves the selection to start at pos and keeps its width and vertical extent.
			this.selectionRect.set(pos, this.selectionRect.top, pos + this.selectionRect.width(), this.selectionRect.bottom);
		}
	}

	
	
	/**
	 * Jumps the cursor and pixel to a sample index, then rewrites the label and invalidates the
	 * timeline view; before a track is loaded it does nothing.
	 */
	public final void setCursor(int newCursor) {
		if(this.timebase == null) return;
		
		this.pendingPosition = newCursor;
		this.lastSeconds = -1;
		this.cursor = this.pendingPosition;
		this.position = (float)newCursor * this.zoom;
		this.updateTimeDisplay();
		this.display.postInvalidate();
	}
	
	
	/**
	 * Performs the same steps as setCursor but can be overridden; RecordTrackDisplay adds dragging
	 * the selection and stopping playback.
	 */
	public void setCursorValue(int newCursor) {
		if(this.timebase == null) return;
		this.pendingPosition = newCursor;
		this.lastSeconds = -1;
		this.cursor = this.pendingPosition;
		this.position = (float)newCursor * this.zoom;
		this.updateTimeDisplay();
		this.display.postInvalidate();
	}

	// Fills the time view's digit buffer with the current and the maximum time
	public void updateTimeDisplay() {
		int sr = this.timebase.sampleRate > 0? this.timebase.sampleRate : 1;
		int pos = this.cursor;
		// At position 0 the label is always rebuilt, even if the previous second was also 0.
		if(pos == 0) this.lastSeconds = -1;
		
		
		this.seconds = pos / sr;
		// The buffer is rebuilt only when the whole second changes, so calls within one second
		// cost only the division.
		if(this.seconds != this.lastSeconds) {
			this.lastSeconds = this.seconds;
			// The maximum grows only while the cursor lies within the longest track.
			if(this.seconds > this.maxPosition && pos <= Track2.getLongestLength()) {
				this.maxPosition = this.seconds;
			}

			TextViewTime timeView = this.timeView;
			int maxPos = this.maxPosition;
			try {
			int off = 0;
			
			// Example: 125 seconds give t 2, hrs 0, rest 5, so the current time is written as
			// DIGITS 0, 2, entry 10, 0, 5.
			int t = this.seconds / 60;
			int hrs = t / 60;
			if(hrs > 0) {
				timeView.digits[0] = TimeRuler.DIGITS[hrs];
				timeView.digits[++off] = TimeRuler.DIGITS[10];
				++off;
			}

			int rest = this.seconds % 60;
			timeView.digits[off] = TimeRuler.DIGITS[t / 10];
			timeView.digits[++off] = TimeRuler.DIGITS[t % 10];
			timeView.digits[++off] = TimeRuler.DIGITS[10];
			timeView.digits[++off] = TimeRuler.DIGITS[rest / 10];
			timeView.digits[++off] = TimeRuler.DIGITS[rest % 10];
			// Three fixed entries separate the current time from the maximum time, which is
			// written after them in the same form.
			timeView.digits[++off] = TimeRuler.DIGITS[15];
			timeView.digits[++off] = TimeRuler.DIGITS[13];
			timeView.digits[++off] = TimeRuler.DIGITS[15];
			++off;
			t = maxPos / 60;
			hrs = t / 60;
			if(hrs > 0) {
				timeView.digits[off] = TimeRuler.DIGITS[hrs];
				++off;
				timeView.digits[off] = TimeRuler.DIGITS[10];
				++off;
			}

			rest = maxPos % 60;
			timeView.digits[off] = TimeRuler.DIGITS[t / 10];
			timeView.digits[++off] = TimeRuler.DIGITS[t % 10];
			timeView.digits[++off] = TimeRuler.DIGITS[10];
			timeView.digits[++off] = TimeRuler.DIGITS[rest / 10];
			timeView.digits[++off] = TimeRuler.DIGITS[rest % 10];
			timeView.startIndex = 0;
			// length counts the entries written; a write past the end of the buffer throws before
			// this line, is printed below, and leaves the previous length.
			timeView.length = off + 1;
			if(timeView.length > timeView.digits.length) {
				timeView.length = timeView.digits.length;
			}

			timeView.postInvalidate();
			} catch(ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
	}
		/**
		 * Reads beats per bar and click period from the metronome and picks a grid step. It then
		 * repaints the background bitmap, creating an RGB_565 bitmap the size of the view on first
		 * use.
		 */
		public final void updateSegments() {
			
		this.ticksPerBeat = this.song.metronome.beatsPerBar;
		this.tempo = this.song.metronome.clicker.period;
		this.pixelsPerTick = this.tempo * this.zoom;
		int DIVISIONS = 44;
		this.tickCount = 0;
		float pixelsPerTick = this.pixelsPerTick;

		// Widen the grid step while 44 steps still fit into the usable width
		int usableWidth = (int)((float)this.display.getWidth() - (this.leftMargin + this.rightMargin));
		// tickCount goes 2, 4, 8, 12 and so on, and the step is the base width times tickCount;
		// once 44 steps overrun the width, tickCount goes back one increment. Example: base 2 px
		// and width 1000 end at tickCount 8. A zero base leaves tickCount at 0.
		while(this.pixelsPerTick > 0.0F && this.pixelsPerTick * (float)DIVISIONS < (float)usableWidth) {
			if (this.tickCount != 0 && this.tickCount != 2) {
				this.tickCount += 4;
			}
			else this.tickCount += 2;
			this.pixelsPerTick = pixelsPerTick * (float)this.tickCount;

			if(this.pixelsPerTick * (float)DIVISIONS > (float)this.display.getWidth() - (this.leftMargin + this.rightMargin)) {
				if(this.tickCount <= 4){
					this.tickCount -= 2;
				}
				else this.tickCount -= 4;

				break;
			}
		}

		// Click period in whole units, multiplied by tickCount and beats per bar once a step is
		// chosen; period 100, tickCount 8 and 4 beats give 3200.
		this.tickWidth = (int)this.tempo;
		if(this.tickCount > 0){this.tickWidth *= this.tickCount * this.ticksPerBeat;}
		TrackLengthDisplayView disp = this.display;
		if(disp.getWidth() > 0 && disp.getHeight() > 0) {
			if(disp.backgroundBitmap == null) {
				disp.backgroundBitmap = Bitmap.createBitmap(disp.getWidth(), disp.getHeight(), Bitmap.Config.RGB_565);
				disp.canvas = new Canvas(disp.backgroundBitmap);
			}

			disp.drawContents(disp.canvas);
		}
	}

	public final void refreshLoop() {updateRects();}

	/**
	 * Rebuilds the loop rectangle and the looping segments in pixels including leftMargin, then
	 * redraws; the segment y values come from trackOffsets, which resize sets.
	 */
	private void updateRects() {
		if (song == null) {
			return;
		
		}
		this.loopEnabled = this.song.playing;
		// The loop rectangle is replaced only while the song plays; otherwise the previous one is
		// kept.
		if(this.song.playing) {
			this.loopStartX = this.song.loopStart * this.zoom;
			this.loopRect = new Rect((int)(this.leftMargin + this.song.loopStart * this.zoom), 0, (int)(this.leftMargin + this.song.loopEnd * this.zoom), this.display.getHeight());
			
		}

		for(int i = 0; i < this.song.trackArray.length; ++i) {
			if(this.song.trackArray[i].isLooping()) {
				this.segments[i] = new Region(this.leftMargin + this.song.trackArray[i].getStartPosition() * this.zoom, (float)this.trackOffsets[i], this.leftMargin + this.song.trackArray[i].getEndPosition() * this.zoom, (float)this.trackOffsets[i]);
			}
		}

		this.redrawSegments();
	}

	private void syncMaxPosition(){
		// Recomputes only when the longest track length changed; 441000 samples at 44100 Hz give
		// maxPosition 10.
		if (Track2.getLongestLength() != this.lastTrackTime ) {
			this.lastTrackTime = Track2.getLongestLength();
			int sr = this.timebase.sampleRate > 0? this.timebase.sampleRate : 1;
			this.maxPosition = (int)((this.lastTrackTime / sr));
		}
	}
	
	private int pendingPosition;

	/**
	 * Recomputes unitOffset from the longest track, then asks the host to save the project.
	 */
	public final void resetCounter() {
		
		this.unitOffset = this.timebase.channelCount * (int)Track2.getLongestLength();
		this.host.saveProject();
	}
	/**
	 * Ignored until resize has marked the display loaded. Resyncs zoom and maximum, records this
	 * track's position, raises maxRecorded, and moves the cursor with only a timeline redraw. A
	 * label refresh is then queued on the handler's thread.
	 */
	public final void onTrackPosition(Track2 track, int num, long trackPos, int songPos) 
	{
		if(!this.loaded) {
			return;
		}
		lastRefreshTime = System.currentTimeMillis();
		this.updatePosition(false);
		if(num < this.trackTimes.length)
		this.trackTimes[num] = (int)track.getPosition();

		if(this.maxRecorded < trackPos) {
			this.maxRecorded = (int)trackPos;
		}

		this.setPositionSilently(songPos);
		this.uiHandler.sendEmptyMessage(1);
	}

	/**
	 * Unlike the playback callbacks, this runs before loaded and without throttling, and it
	 * invalidates every view.
	 */
	public final void onRecordPosition(int num, long trackPos) {
		this.updatePosition(true);
		// The punch-in track (index 4) has no strip of its own, as in onPlaybackPosition.
		if(num < this.trackTimes.length)
		this.trackTimes[num] = (int)trackPos;
		if(this.maxRecorded < trackPos) {
			this.maxRecorded = (int)trackPos;
		}

		this.display.getWidth();
		this.display.getHeight();
		this.notifyPositionChanged();
	}
	
	/**
	 * Handled at most once per updateInterval. A track's stored time only grows, and a position of
	 * 0 neither moves the cursor nor queues a label refresh.
	 */
	public final void onPlaybackPosition(int track, long trackPos) {
		if(!this.loaded){return;}
		if (System.currentTimeMillis() > lastRefreshTime + updateInterval) {
			lastRefreshTime = System.currentTimeMillis();
			this.updatePosition(true);
			if(track < this.trackTimes.length) {
			if(trackPos > (long)this.trackTimes[track]) {
				this.trackTimes[track] = (int)trackPos;
				}
				if(this.maxRecorded < trackPos) {
				
					this.maxRecorded = (int)trackPos;
				}
			}
			if(trackPos > 0){
			this.setPositionSilently((int)trackPos);
			this.uiHandler.sendEmptyMessage(1);
			}
			
		}
	}
	public final void redrawSegments() {
		// Repaints the background bitmap at once, then invalidates the view.
		this.updateSegments();
		this.display.postInvalidate();
	}
	public final void invalidateTime() {this.lastSeconds = -1;}

	public final void setTakeIndex(Track2 track) {
		if(track != null) {
			this.takeIndex = track.getLevel();
		} else {
			// -1 marks that no take is selected.
			this.takeIndex = -1;
		}

		this.redrawSegments();
	}
	
	/**
	 * Changes scale while keeping the cursor on the same sample: the pixel is turned back into
	 * units with the old zoom divided by channelCount, then forward with the new one. Example: 2
	 * channels, zoom 0.004 becoming 0.002 and position 200 give oldpos 100000 and a new position
	 * of 100.
	 */
	private void applyZoom(int value) {
		
		if(this.timebase == null) return;
		try {
		this.scale = value;
		this.frameRate = this.scale / this.timebase.sampleRate;
		int oldpos = (int)(this.position / (this.zoom  / (float)this.timebase.channelCount));
		if(this.display.getWidth() > 0 && this.display.getHeight() > 0) {
			this.zoom = computeScale(this.scale, this.display.getWidth(), this.leftMargin, this.rightMargin);
		}

		this.position = (float)oldpos * (this.zoom  / (float)this.timebase.channelCount);
		lastPosition = this.position;
		this.updateSegments();
		this.display.getWidth();
		this.display.getHeight();
		this.notifyPositionChanged();
		} catch(NullPointerException npe) {
			npe.printStackTrace();
		}
		
	}

	/**
	 * Touch state of the timeline view (TrackLengthDisplayView): time of the last accepted touch,
	 * the minimum time between two accepted touches, and the time of the last down away from the
	 * cursor, which the up judges as a tap.
	 */
	public long lastTouchTime;
	public long touchInterval;
	public long touchDownTime;
	/**
	 * Lowest loop start the timeline view has drawn a loop marker for.
	 */
	public int earliestLoopStart = Integer.MAX_VALUE;

	/**
	 * Moves the cursor to the point of the last touch (dragStartX, in view pixels).
	 */
	public final void jumpToTouch() {
		// Example: dragStartX 124, leftMargin 24 and zoom 0.002 give sample 50000.
		this.setCursorValue((int)((this.dragStartX - this.leftMargin) / this.zoom));
	}
}
