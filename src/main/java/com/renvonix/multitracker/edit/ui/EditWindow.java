/*
 * Coordinates the edit screen's EditView with an AudioEngine transport and a Track2. It holds the
 * zoom level, the pixel scale derived from it, and the scroll and playhead positions. Positions
 * convert to pixels by multiplying by editView.samplesPerPixel and back by dividing by it. Setup
 * runs as bindEditView, then attachTransport, then startEditing and resumeEditing; whichever of
 * the last two runs second applies the stored start position, and only once. Every zoom change
 * ends in applyZoom, which recomputes the scale, stores the zoom in track.peak, restores the
 * scroll from pendingBeat and redraws. As a progress listener it defers redraws while
 * pendingRedraw or syncMode is set.
 */
package com.renvonix.multitracker.edit.ui;

import android.preference.PreferenceManager;
import android.view.View;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.edit.EditController;
import com.renvonix.multitracker.playback.AudioConfig;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.ui.MainScreenLayout;

public class EditWindow implements AudioEngine.ProgressListener{
    protected MainScreenLayout activity;
    protected EditController editor;
    public boolean ready = false;
    public boolean started = false;

    protected EditView editView;
    /**
     * applyZoomToView fits zoom times the sample rate of samples into the view width, so this is
     * the span of audio the view shows at that rate.
     */
    protected float zoom = 1;
    protected AudioEngine transport;
    protected AudioConfig sequence;
    /**
     * Minimum gaps in milliseconds used by updateWhilePlaying; setRedrawInterval raises the first
     * one by screen mode.
     */
    protected int redrawIntervalMs = 20;
    protected int invalidateIntervalMs = 50;
    protected long lastRedrawTime;
    protected long lastInvalidateTime;
    protected float beatWidth;

    protected int playhead;
    protected int beatLength;
    protected int sampleRateKhz;
    Track2 track;
    protected long loopLength;

    protected long markerPosition;
    protected int maxPosition;
    protected boolean syncMode;
    public int fixedEnd;
    /**
     * Playback position captured before a zoom change; applyZoom scrolls back to it under the new
     * scale.
     */
    int pendingBeat;
    public boolean changed;
    protected boolean pendingRedraw;
    protected boolean busy;
    protected boolean positionApplied;
    /**
     * Scroll value stored by savePlayhead and restored by restoreSavedPlayhead.
     */
    float savedPlayhead;
    protected int savedStart = 0;
    /**
     * End index kept by refreshView while the track is expanded to its full length; -1 means
     * nothing is saved yet.
     */
    protected int savedPosition = -1;

    public boolean autoScroll = true;
    public float scrollStep = 0.1f;
    public boolean snapEnabled = true;

    public float minPixelStep = 0.01f;
    protected Track2[] tracks;

    public EditWindow(MainScreenLayout activity, EditController editor) {
        this.activity = activity;
        this.editor = editor;
        // Reads the saved start position from default preferences, 0 if absent; applyStartPosition
        // seeks to it later.
        markerPosition = PreferenceManager.getDefaultSharedPreferences(activity.context).getLong("markerPositionFromEdit", 0);
    }

    public void bindEditView(){
        this.editView = activity.getEditView();
        editView.setVisibility(View.VISIBLE);
    	editView.setEditWindow(this);
        editView.setId(R.id.editview);
    }

    public void attachTransport(AudioEngine m, Track2 t){
        transport = m;
        sequence = transport.settings;
        this.track = t;
    }

    /**
     * Applies the start position only if resumeEditing has already set started; otherwise
     * resumeEditing does it.
     */
    public final void startEditing(){
        ready = true;
        editView.waveformRenderer.ready = true;
        editView.waveformRenderer.reset();
        fitZoomToWidth();
        reloadLayout();
        if (ready && started) {
            applyStartPosition();
        }
    }

    public final boolean canPaste(){
        return editor.isPlaying();
    }

    public final boolean canCut(){
        return editor.isNotPressed();
    }

    public final boolean canDelete(){
        return editor.isRecording2();
    }

    public final int getStartPosition(){
        return transport.metronome.beatsPerBar;
    }

    /**
     * Toggles the track between its full length and the range saved on the previous call.
     */
    public void refreshView() {
        playhead = transport.metronome.beatsPerBar;
        beatWidth = transport.metronome.clicker.period;
        int len = (int) track.engine3.getLength();
        if (getEditMode() == 2) {
            // snap the length to the grid, stepping back one unit if it runs past the view
            float pxPerBeat = beatWidth / 8.0f;
            int beats = (int) (len / pxPerBeat);
            int snapped = (int) (beats * pxPerBeat);
            if(  ((int)(snapped/pxPerBeat) < beats) )
                snapped +=1;

            if((snapped * editView.samplesPerPixel) > maxPosition + 10){
                beats -= 1;
                len = (int) (beats*pxPerBeat);
                if(  ((int)(len/pxPerBeat) < beats) )
                    len +=1;
            }
        }
        // If the track already spans 0 to len, the saved start and end are restored; otherwise the
        // current range is saved and the track widened to len. On the first toggle, a
        // savedPosition of -1 becomes len.
        if (track.getStartOffset() == 0 && track.getEndIndex() == len){
            track.setEffectEnabled(savedStart, false);
            if(savedPosition == -1)savedPosition = len;
            track.setEndIndex(savedPosition);
        }else{
            savedStart = track.getStartOffset();
            track.setEffectEnabled(0, false);
            savedPosition = track.getEndIndex();
            track.setEndIndex((int) len);
        }
        clampPlayhead();

        editView.resetMarkers();
        editor.sendRefreshMessage();
    }

    /**
     * Turns the scroll pixel back into a position by dividing by samplesPerPixel; for example, 500
     * pixels at 0.01 gives 50000. It also seeks the transport there as a side effect.
     */
    protected int computePlayheadBeat(){
        int beat = (int)(this.editView.scrollPosition/ editView.samplesPerPixel);
        transport.seekTo(beat, true);
        return beat;
    }

    protected final int seekTo(int beat){
        transport.seekTo(beat, true);
        return beat;
    }

    public final void scrollToPlayhead(){
        seekAndRedraw(computePlayheadBeat());
    }

    /**
     * Two throttles: position updates run at most once per redrawIntervalMs, because
     * setPlayheadPosition stamps lastRedrawTime, and invalidation runs at most once per
     * invalidateIntervalMs.
     */
    public void updateWhilePlaying(int position){
        if (System.currentTimeMillis() > this.lastRedrawTime + this.redrawIntervalMs){
            setPlayheadPosition(position);
            if (System.currentTimeMillis() > this.lastInvalidateTime + this.invalidateIntervalMs){
                this.lastInvalidateTime = System.currentTimeMillis();
                this.editView.postInvalidate();
            }
        }
    }

    public final void setStartMarker(int beat){
        this.editView.leftMarker.position = beat* editView.samplesPerPixel;
    }

    public final void setEndMarker(int beat){
        this.editView.rightMarker.position = beat* editView.samplesPerPixel;
    }

    public void seekAndRedraw(int beat){
        setPlayheadPosition(beat);
        this.editView.postInvalidate();
    }

    public final void setPositionAndRedraw(int position){
        setPlayheadPosition(position);
        this.editView.postInvalidate();
    }

    protected void setPlayheadPosition(int beat){
        lastRedrawTime = System.currentTimeMillis();

        // When looping, the position wraps into the loop; for example, start 1000, end 5000 and
        // beat 9500 give a loop length of 4000, and 9500 % 4000 = 1500 becomes 2500. A
        // non-positive loop length leaves the scroll at the left marker.
        if (track.isLooping()){
            loopLength = track.getEndPosition() - track.getStartPosition();
            editView.scrollPosition = editView.leftMarker.position;
            if(loopLength > 0){
                beat = (int) (track.getStartPosition() + beat % loopLength);
                editView.scrollPosition = beat* editView.samplesPerPixel;
            }
            return;
        }else{
        	long tLength = getLoopEnd();
        	loopLength = tLength;
            if(beat > loopLength){
                // A position past the end is pulled back to the end, rounded down to a multiple of
                // latency by long division; for example, 10007 with latency 4 gives 10004. In
                // transport mode 1, play(1) is then called unless a stop was requested.
                beat = (int) (tLength / track.getLatency() * track.getLatency());
                if(transport.mode == 1){
                    if(!transport.stopRequested) transport.play(1);
                }
            }
            editView.scrollPosition = beat* editView.samplesPerPixel;
        }
    }

	/**
	 * End of playable content: the engine length, or the loop start plus buffer offset when the
	 * track is ready and that reaches further.
	 */
	public long getLoopEnd() {
		long tLength = track.engine3.getLength();
		if (track.isReady() && (track.getLoopStart() + track.getBufferOffset()) > track.engine3.getLength()){
			tLength = track.getLoopStart() + track.getBufferOffset();
		}
		return tLength;
	}

    public void resetPlayhead() {
        if (busy) {
            return;
        }
        // Seeks the transport to the scroll position first, so the redraw below uses the position
        // it reports back.
        computePlayheadBeat();
        seekAndRedraw(transport.playbackPosition);
        if (track.isReady()){
        	editView.playhead.update();
        }
        editView.rightMarker.update();
        this.editView.postInvalidate();
    }

	@Override
	public final void onProgress(int action) {
		// While syncing or while a redraw is already pending, progress only marks pendingRedraw;
		// scheduleRedraw clears it later.
		if (syncMode|| pendingRedraw) {
			pendingRedraw = true;
			return;
		}
		long len = getLoopEnd();
		// Action -2 scrolls to the content end, -1 just repaints, and any other value does
		// nothing.
		if (action == -2) {
		        this.editView.scrollPosition = editView.timeToX(len);
		        this.editView.postInvalidate();
		} else if (action == -1){
			this.editView.postInvalidate();
		}
	}

	public final void postRedraw(){
		this.editView.postInvalidate();
	}

	public final void invalidateView(){ 
		this.editView.invalidate();
	}

    public final void clampPlayhead(){
        // maxPosition is refreshed before clamping, so a zoom or length change takes effect; a NaN
        // scroll is reset to 0 first because a NaN would fail the comparison.
        maxPosition = computeMaxPosition();
        if(Double.isNaN( editView.scrollPosition ))
            this.editView.scrollPosition = 0.0f;
        if(editView.scrollPosition>maxPosition)
            this.editView.scrollPosition=maxPosition;
    }

    public int computeMaxPosition(){
    	// With no track, the last computed maxPosition is returned unchanged.
    	if(track != null){
    		int len = (int) track.engine3.getLength();
            int loopEnd = track.getLoopStart() + track.getBufferOffset();
            if (len <= loopEnd){
            	len = loopEnd;
            }
            maxPosition = (int) (len * editView.samplesPerPixel);
    	}
        return maxPosition;
    }

    public void updateScale() {
        // beatLength must be set before applyZoomToView, which divides by it.
        this.beatLength = track.getLatency();
        this.sampleRateKhz = sequence.sampleRate / 1000;
        applyZoomToView();
        editView.refreshRange();
        
    }

    /** Computes samplesPerPixel, maxSlopPx, nudgeStep from current zoom + width. */
    protected final void applyZoomToView() {
        // For example, width 1080, zoom 10 and 48000 Hz give 1080 / 480000 = 0.00225, and
        // nudgeStep becomes 0.00225 * 48 = 0.108 pixels per millisecond.
        editView.samplesPerPixel = editView.getWidth()
                / (zoom * sequence.sampleRate);
        // Algebraically equal to samplesPerPixel times beatLength, the pixel width of one
        // beatLength.
        editView.maxSlopPx = editView.getWidth()
                / ((zoom * sequence.sampleRate)
                 / beatLength);
        editView.nudgeStep = editView.samplesPerPixel
                * (sequence.sampleRate / 1000.0f);
        this.computeMaxPosition();
    }

    public final void reloadLayout() {
        playhead = transport.metronome.beatsPerBar;
        beatWidth = transport.metronome.clicker.period;
        updateScale();
        editView.resetMarkers();
        editView.postInvalidate();
        editor.sendRefreshMessage();
    }

    public final void syncMarkerStart(){ 
        editView.scrollPosition = editView.leftMarker.position;
        // Seeks the transport to the left marker's position as a side effect.
        computePlayheadBeat();
        
        if (track.engine3.getLength() < 1){
            editView.sliderHandle.position = 0.0F;
        } else{
            editView.sliderHandle.position = editView.leftMarker.position;
            if (editView.sliderHandle.position > fixedEnd){
                editView.sliderHandle.position = fixedEnd;
            }
        }

        editView.sliderHandle.position = fixedEnd;
        editView.rightMarker.update();
        editView.postInvalidate();
    }

    public final void syncMarkerEnd(){
    	editView.scrollPosition = editView.playhead.position;
        computePlayheadBeat();
        
        editView.sliderHandle.position = fixedEnd;
        editView.rightMarker.update();
        editView.postInvalidate();
    }

    public void applyStartPosition() {
        // positionApplied makes this run once, even though both startEditing and resumeEditing
        // call it.
        if (this.positionApplied) {
            return;
        }
        this.positionApplied = true;
        if (this.markerPosition > this.track.engine3.getLength())
        {
            // A saved position past the track end is pulled back to the length, rounded down to a
            // multiple of latency.
            this.markerPosition = (int)(this.track.engine3.getLength() / this.track.getLatency() * this.track.getLatency());
        }
        // Zeroing the stamp lets the next updateWhilePlaying invalidate without waiting out the
        // interval.
        this.lastInvalidateTime = 0L;
        this.transport.seekTo((int)this.markerPosition, true);
    }

    public void resetToStart() {
        changed = true;
        editView.leftMarker.update();
        editView.scrollPosition = 0;
        resetPlayhead();
    }

    public final void restartPlayback() {
        changed = true;
        seekToPlaybackStart();
    }
    
    protected void seekToPlaybackStart() {
        // Scrolls to the track length, or when looping to two units before the loop length,
        // floored at 0.
        long position = track.engine3.getLength();
        if(track.isLooping()){
            position = track.getEndPosition() - track.getStartPosition() - 2;
            if(position < 0)position = 0;
        }
        editView.scrollPosition = position * editView.samplesPerPixel;
        computePlayheadBeat();
        seekAndRedraw(transport.playbackPosition);
        if (track.isReady()){
        	editView.playhead.update();
        }
        editView.rightMarker.update();
    }

    public final void restoreSavedPlayhead() {
        reloadLayout();
        editView.scrollPosition = savedPlayhead;
        computePlayheadBeat();
    }

    public void rewind() {
        if(track.isLooping()){
            transport.seekTo(0, true);
        }else{
            int seekPos = track.getStartOffset();
            transport.seekTo(seekPos, true);
        }
    }

    public void forward() {
        if(track.isLooping()){
            // When looping, the target is the end index less two, taken relative to the start
            // offset.
            int position = -track.getStartOffset() + (track.getEndIndex() -2);
            transport.seekTo(position, true);
        }else{
            int position = track.getEndIndex();
            transport.seekTo(position, true);
        }
    }

	public boolean isPlaybackSettled() {
		// True only when looping with both markers at the same pixel, within 1e-9.
		return track.isLooping() && Math.abs(this.editView.leftMarker.position - this.editView.rightMarker.position) < 1.0E-9D;
	}

	public final boolean isPastThreshold() {
		long len = track.engine3.getLength();
		if (track.isReady() && (track.getLoopStart() + track.getBufferOffset()) > track.engine3.getLength()){
			len = track.getLoopStart() + track.getBufferOffset();
		}
		// sampleRate / 100 is 10 ms of samples, 480 at 48000 Hz; the result is also true whenever
		// the track loops.
		return track.isLooping() || len - track.getPosition() >= sequence.sampleRate / 100;
	}

	public final void clampLoopRange(){
        clampPlayhead();
        if (track.getEndPosition() > track.engine3.getLength()) {
            track.setEndPosition((int)track.engine3.getLength());
            editView.rightMarker.update();
            // Keeps the left marker at least ten density-scaled pixels before the right marker.
            if(editView.leftMarker.position > (editView.rightMarker.position-(editView.density*10))){
                editView.leftMarker.position=(editView.rightMarker.position-(editView.density*10));
            }
            float newStart = editView.leftMarker.position / editView.samplesPerPixel;
            // Starts within 2 ms of samples (96 at 48 kHz) snap to 0.
            if(newStart < sampleRateKhz *2) newStart = 0;
            track.setEffectEnabled((int)newStart, track.isLooping());
            if(track.getPosition() > track.engine3.getLength()){
               seekToPlaybackStart();
            }
        }
        if (track.engine3.getLength() < 1){
        	resetPlayhead();
        }
    }

	public void safeUpdatePlayhead() {
        try {
        	computePlayheadBeat();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void adjustScrollOffset() {
        try {
        	// Makes the scroll relative to the left marker, floored at 0, then seeks there.
        	editView.scrollPosition = editView.scrollPosition - editView.leftMarker.position;
	        if(editView.scrollPosition < 0) editView.scrollPosition = 0;
	        computePlayheadBeat();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void onTrackChanged(Track2 trackLoaded){
		// Rescales and resets the playhead only when the track has no peak buffer; the playhead
		// sync below runs in both cases.
		if (trackLoaded.peakBuffer == null) {
			updateScale();
	        resetPlayhead();
		}

        editView.playhead.update();
		editView.scrollPosition = editView.playhead.position;
        computePlayheadBeat();
        editView.postInvalidate();
	}

	public final void setRedrawInterval(){
		// The base is 20 ms: screen mode 1 raises it to 40 and mode 0 to 60.
		redrawIntervalMs = 20;
        if(MultiTrackerActivity.screenMode == 1) redrawIntervalMs = redrawIntervalMs + 20;
        if(MultiTrackerActivity.screenMode == 0) redrawIntervalMs = redrawIntervalMs + 40;
	}

	public final void requestStop() {
		// Pausing only applies in transport mode 1; pendingRedraw is set so onProgress holds off
		// until scheduleRedraw clears it.
		if (transport.mode == 1) {
			pendingRedraw = true;
			this.transport.pause(null);
		}
	}

	public final void requestStopIfIdle() {
		// Unlike requestStop, this does nothing if a pause is already pending.
		if (!pendingRedraw && transport.mode == 1) {
			pendingRedraw = true;
			this.transport.pause(null);
		}
	}

	public final void scheduleRedraw() {
		if (pendingRedraw) {
			// The flag clears 10 ms later on the view's thread, after the track counter is reset.
			editView.postDelayed(new Runnable() {
				@Override
				public final void run() {
					transport.resetTrackCounter();
					EditWindow.this.pendingRedraw = false;
				}
			}, 10L);
		}
	}

	public final void redrawIfPending() {
		if (pendingRedraw) {
			transport.resetTrackCounter();
		}
	}

    public final void zoomIn() {
           // Above 5, zoom jumps to the next fixed level up to a cap of 3840. From 1 to 5 it adds
           // 1, from 0.2 to 1 it adds 0.2, and from 0.05 to 0.2 it goes to 0.2. Below 0.05 it is
           // unchanged.
           if (zoom >=1920F){zoom  = 3840F;
           }else if (zoom >=960F){zoom  = 1920F;
           }else if (zoom >=480F){zoom  = 960F;
           }else if (zoom >=240F){zoom  = 480F;
           }else if (zoom >=120F){zoom  = 240F;
           }else if (zoom >=60F){zoom  = 120F;
           }else if (zoom >=30F){zoom  = 60F;
           }else if (zoom >=20F){zoom  = 30F;
           }else if (zoom >=10F){zoom  = 20F;
           }else if (zoom >=5F){zoom  = 10F;
    	   }else if (zoom >=1F){zoom += 1;
    	   }else if (zoom >=0.2F){zoom += 0.2F;
    	   }else if (zoom >=0.1F){zoom  = 0.2F;
           }else if (zoom >=0.05F){zoom  = 0.2F;
    	   }
       }

	/**
	 * Maps a length in seconds to the smallest level that holds it; for example, 45 gives 60,
	 * while 1 and 2 give 3 and 4, and 0 or less gives 5.
	 */
	public void zoomForLevel(int i) {
		
    	if(i == 1){zoom = 3F;
    	}else if(i == 2){zoom = 4F;
    	}else if(i < 5){zoom = 5F;
    	}else if(i < 10){zoom = 10F;
    	}else if(i < 20){zoom = 20F;
    	}else if(i < 30){zoom = 30F;
    	}else if(i < 60){zoom = 60F;
    	}else if(i < 120){zoom = 120F;
    	}else if(i < 240){zoom = 240F;
    	}else if(i < 480){zoom = 480F;
    	}else if(i < 960){zoom = 960F;
    	}else if(i < 1920){zoom = 1920F;
    	}else if(i >= 1920){zoom = 3840F;
    	}
	}

    protected void fitZoomToWidth() {
        // Dividing out the 1000 gives width / sampleRate / 5; for example, 1080 / 48000 / 5 =
        // 0.0045.
        minPixelStep = ((1000.0f / sequence.sampleRate)
                * editView.getWidth()) / 1000.0f;
        minPixelStep /= 5.0f;
        int len = (int) (track.engine3.getLength() / sequence.sampleRate);
        if(len <= 0)len = 1;
        // track.peak holds the zoom last stored by applyZoom, so a track reopens at its previous
        // zoom; 0 means none, and the zoom is then derived from the length in seconds.
        zoom = (float)track.peak;
        if(zoom == 0){
        	zoom = len;
        	zoomForLevel(len);
        }
        pendingBeat = transport.playbackPosition;
        applyZoom();
    }

    public boolean isZoomSufficient() {
        int len = (int) (track.engine3.getLength() / sequence.sampleRate);
        if(len <= 0)len = 1;
        // Compares zoom with the track length in whole seconds, with a floor of 1.
        return zoom >= len;
    }

    public void zoomOut() {
        pendingBeat = transport.playbackPosition;
       float origZoom = zoom;
	   // Above 5, zoom drops to the next fixed level and from 1 to 5 it subtracts 1. Below 1, it
	   // steps down only from the exact values listed, so any other value stays the same.
	   if (zoom >1920F){zoom  = 1920F;
       }else if (zoom >960F){zoom  = 960F;
       }else if (zoom >480F){zoom  = 480F;
       }else if (zoom >240F){zoom  = 240F;
       }else if (zoom >120F){zoom  = 120F;
       }else if (zoom >60F){zoom  = 60F;
       }else if (zoom >30F){zoom  = 30F;
       }else if (zoom >20F){zoom  = 20F;
       }else if (zoom >10F){zoom  = 10F;
       }else if (zoom >5F){zoom  = 5F;
	   }else if (zoom >1F){zoom = zoom - 1;
	   }else if (zoom == 1F){zoom = 0.8F;
	   }else if (zoom == 0.8F){zoom = 0.6F;
	   }else if (zoom == 0.6F){zoom = 0.4F;
	   }else if (zoom == 0.4F){zoom = 0.2F;	   
	   }else if (zoom == 0.2F){zoom  = 0.05F;	   
       }
       // An unchanged zoom returns early and skips the rescale and redraw.
       if (zoom == origZoom) {
           return;
       }
   	   applyZoom();
    }

    public void zoomToBeatFit() {
        pendingBeat = transport.playbackPosition;
        int len = (int) (track.engine3.getLength() / sequence.sampleRate);
        if(len <= 0)len = 1;
       float origZoom = zoom;
       // Stops zooming in once zoom reaches the length in seconds plus 2.
       if (zoom >= len + 2) {
           return;
       }
       zoomIn();
       if (zoom == origZoom) {
           return;
       }
       applyZoom();
    }

    void applyZoom() {
        // Scale must be recomputed before the scroll is rebuilt from pendingBeat, because the
        // scroll is pendingBeat times the new samplesPerPixel.
        this.beatLength = track.getLatency();
        this.sampleRateKhz = sequence.sampleRate / 1000;
        applyZoomToView();
        // Stored on the track so fitZoomToWidth can restore it later.
        track.peak = zoom;
        editView.refreshRange();
        editView.resetSnapping();
        editView.scrollPosition= pendingBeat* editView.samplesPerPixel;
        if (Double.isNaN(editView.scrollPosition))editView.scrollPosition = 0.0f;
        editView.sliderHandle.position = fixedEnd;
        if (track.isReady()) editView.playhead.update();
        editView.leftMarker.update();
        // Repositions through the normal clamping and loop rules; the playhead is refreshed before
        // and after.
        seekAndRedraw(pendingBeat);
        if (track.isReady()) editView.playhead.update();
        editView.rightMarker.update();
        if (this.editor.isNotPressed()) scheduleRedraw();
        editView.postInvalidate();
    }

    public final void notifyPosition(int delta){
        this.changed = true;
        editView.nudgeSelection(delta);
    }

	public final int getPlayheadPosition() {
        computePlayheadBeat();
		return track.getPosition();
	}

	public final void resumeEditing() {
        if(activity.getMetrics().enabled){
        	this.editView.layoutSizes();
        }
		if(ready){
			fitZoomToWidth();		
	        reloadLayout();
		}
		started = true;
		if(ready){
			applyStartPosition();
		}
	}

	public boolean isTrackPlaying() {
		return track.isReady();
	}

	public final void commitEdit() {
		editor.sendRefreshMessage();
	}

	public final void flushPending() {
		this.editor.updateEndMarker();
	}

	public final boolean isRecording() {
		return this.transport.mode == 1;
	}

	public final long getLength() {
		return track.engine3.getLength();
	}

	public int getCurrentPosition() {
		return track.getStartOffset();
	}

	public int getLoopLength() {
		return track.getEndPosition() - track.getStartPosition();
	}

	public int getCurrentBeat() {
		return track.getEndIndex();
	}

	public final boolean isSelectionActive() {
		return this.editor.isDualMode();
	}

	public final int getSelectionStart() {
		// Both selection bounds are expressed in beatLength units, truncated to int.
		return (int)(this.track.getLoopStart() / this.beatLength);
	}

	public final int getSelectionEnd() {
		return (int)((this.track.getLoopStart() + this.track.getBufferOffset()) / this.beatLength);
	}

	public final void refreshSelection() {
		this.editor.updateSelectionMarkers();
	}

	public boolean hasPendingClipboard() {
		return this.editor.track.isLooping();
	}

	public final void savePlayhead() {
		this.savedPlayhead = this.editView.scrollPosition;
	}

	public final void redrawView() {
		this.editView.refreshRange();
	}

	public final int getEditMode() { 
		return this.editor.session.mode;
	}

	public final void rebuildView() {
		this.editView.resetSnapping();
		this.editView.refreshRange();
	}

	public final int getViewStartBar() {
		return this.editView.getStartBar();
	}

	public final int getViewStartBeat() {
		return this.editView.getStartBeat();
	}

	public final int getPlayheadBeat() {
		return (int)(this.editView.leftMarker.position / this.editView.samplesPerPixel);
	}

	public final void resetViewport() {
		this.editView.leftMarker.update();
	}

	public void seekToFloat(float position) {
		seekToPosition((int) position, track.isLooping());
	}

	public void seekToPosition(float position, boolean loop) {

		track.setEffectEnabled((int)position, loop);
	}

	public final void dragTo(float position) {
		track.isLooping();
		// Moves the loop start, recomputes maxPosition for the new content end, then sends message
		// 13 to the editor.
		track.setLoopStart((int)position);
		this.computeMaxPosition();
		notifyEdit(13);
	}

	public void setPlayheadFloat(float position) {
		track.setEndIndex((int) position);
	}

	public int getPlaybackLength() {
		return track.getEndPosition()-track.getStartPosition();
	}

	public void setTrackPosition(int position) {
		track.setEndIndex(position);
	}

	public final void seekEdit(int position) {
		this.editor.setZoom(position);
	}

	public final void notifyEdit(int message) {
		this.editor.sendMessageWhat(message);
	}

	public boolean isOffsetAllowed(int offset) {
		return false;
	}

	public final void setPastingState(boolean pasting) {
		editView.setPastingActive(pasting);
	}
}
