/*
 * Draws a four-track timeline strip with a beat grid, per-track level lines, loop and selection
 * shading, track region lines, loop position ticks, an orange playhead and a dot beside the
 * selected track. The user can drag the playhead to seek, or tap to open the loop editor. bind or
 * bindWithLength must run first: they attach the view to a TrackMixer and take its audio settings
 * and loop info. setSize, reached through onSizeChanged, then lays out rows and zoom and sets
 * ready; onTrackProgress and onTrackUpdate are ignored until then, are throttled by wall-clock
 * time, rezoom through updateZoomFor and move the playhead. The playhead x is kept in pixels from
 * the left margin and mirrored in a static field, so a newly bound instance resumes at the same
 * spot.
 */
package com.renvonix.multitracker.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.audio.AudioSettings;
import com.renvonix.multitracker.audio.PlaybackListener;
import com.renvonix.multitracker.audio.Track;
import com.renvonix.multitracker.audio.TrackMixer;
import com.renvonix.multitracker.control.TrackPanelHost;
import com.renvonix.multitracker.edit.LoopActivity;
import com.renvonix.multitracker.session.LoopInfo;

public class TrackLengthDisplay extends ImageView implements PlaybackListener {
   public TextView      timeView;
   TextView             lengthView;
   private AudioSettings timeline;
   private TrackMixer   trackSet;
   public TrackPanelHost host;

   boolean              ready;
   boolean              recording;
   public  boolean      showSelection;
   private boolean      draggingHandle;

   /**
    * Resource ids for the four track colours; the constructor resolves them by index into
    * trackColors and trackColorsDark, so track i always uses entry i.
    */
   private int[]        trackColorIds = {  R.color.track1, R.color.track2, R.color.track3, R.color.track4 };
   private int[]        trackColorDarkIds = {  R.color.track1_dark, R.color.track2_dark, R.color.track3_dark, R.color.track4_dark };
   protected int[]      trackColors;
   private int          firstTrackColor;
   private int[]        trackColorsDark;
   int                  playheadColor;
   private int          loopColor, loopColorDark, loopBackgroundColor;
   protected Paint      gridPaint, trackPaint;
   /**
    * Vertical centre of each of the four track rows in pixels, filled by setSize.
    */
   protected int[]      trackY = new int[4];
   /**
    * Per-track length in samples, drawn as each row's solid line; onTrackProgress only raises it,
    * while onTrackSample and onTrackUpdate overwrite it.
    */
   protected int[]      trackLevel = new int[4];
   protected float      leftMargin, rightMargin;
   /**
    * handleX is the playhead position in pixels measured from leftMargin, not from the view's left
    * edge; dividing it by pixelsPerSample gives a sample index.
    */
   private float        handleRadius, handleCircleOffset, handleX;
   public  int          selectedTrack;
   int                  maxSample;
   boolean              looping;
   float                loopStartX;
   Rect                 loopRect;
   private Rect         selectionRect;

   private float        density;
   private int          samplesOnScreen, secsPerScreen;
   public  int          currentSecond;
   public  int          lastSecond;
   private int          minutes;
   /**
    * Horizontal scale, recomputed from the width between the margins and samplesOnScreen once the
    * view has a size.
    */
   private float        pixelsPerSample = 1.0f;
   private int          samplesPerSec;
   private int          positionSample;
   private LoopInfo     loopInfo;
   public  long         lastPlayPos;
   private int          lengthMinutes;
   private int          lengthSecs;
   private long         touchDownTime;
   private boolean      touchCancelled;
   private float        dragStartX;
   private long         lastTimedUpdate;
   private long         lastDrawTime;
   int                  tickMultiplier;
   public int           tickStep;
   int                  tickSamples;
   public int           tickSpacing;
   float                tickWidth;
   boolean loopOpened;
   private boolean      enabled;
   private int          currentPosition;
   boolean              showTrackLines;
   boolean showLoopMarkers;
   private TrackLine[]  trackLines;
   Rect[]               trackRects;
   private boolean      drawHandle;
   boolean              autoScroll;
   private float        lineWidth;
   /**
    * Minimum milliseconds between two touch-downs; a second press sooner than this is refused in
    * onTouchEvent.
    */
   int tapSlop;
   long lastTapTime;
   long lastMoveTime;
   boolean refreshed;


   private Handler      handler;
   /**
    * Extra offset in interleaved samples, added to the restored playhead at the first setSize
    * after binding and then cleared.
    */
   int pendingOffset = 0;
   /**
    * Minimum milliseconds between redraws driven by onTrackProgress and setHandleTimed;
    * setDrawingMode changes it.
    */
   private long redrawInterval = 30;
   
   /**
    * Static, so every instance shares the last playhead x; bind, bindWithLength and the first
    * setSize copy it back into handleX.
    */
   static float sharedHandleX;
   
   /**
    * Static buffers reused by updateTimeText across all instances, so the clock text is rebuilt
    * without building a new string each second.
    */
   static final char[] timeChars = new char[100];
   static final StringBuilder timeBuilder = new StringBuilder(100);
   String lengthText;
   
   
   
   public TrackLengthDisplay(Context context, AttributeSet attrs) {
      super(context, attrs);

      tapSlop = 500;
      autoScroll = false;
      lineWidth = 4;
      density = context.getResources().getDisplayMetrics().density;
      enabled = true;
      drawHandle = true;

      gridPaint = new Paint();
      gridPaint.setAntiAlias(true);

      trackPaint = new Paint();
      trackPaint.setAntiAlias(true);

      trackColors = new int[4];
      for (int i = 0; i < trackColors.length; i++) {
        trackColors[i] = getResources().getColor(trackColorIds[i]);
      }
      firstTrackColor = getResources().getColor(R.color.track1_dark);

      trackColorsDark = new int[4];
      for (int i = 0; i < trackColorsDark.length; i++) {
        trackColorsDark[i] = getResources().getColor(trackColorDarkIds[i]);
      }

      playheadColor = getResources().getColor(R.color.orange);
      loopColor = getResources().getColor(R.color.loopcolor);
      loopColorDark = getResources().getColor(R.color.loopcolor_dark);
      loopBackgroundColor = getResources().getColor(R.color.loopcolortrackdisplay);

      loopRect = new Rect(0,0,0,0);
      selectionRect = new Rect(0,0,0,0);

      // Zero-length placeholder lines give onDraw an entry for every row before applyLoopRegion
      // fills in real regions.
      trackLines = new TrackLine[4];
      for (int i = 0; i < 4; i++) {
         trackLines[i] = new TrackLine(this, 0, 0, 0, 0);
      }
      trackRects = new Rect[4];
      for (int i = 0; i < 4; i++) {
         trackRects[i] = new Rect(0,0,0,0);
      }

      handler = new TrackHandler(this);

   }
   
   /**
    * Example: a 1000 px view with 24 px of margins showing 1,323,000 samples gives 952 / 1,323,000
    * ≈ 0.00072 px per sample.
    */
   private static float pixelsPerSampleFor(int samplesPerScreen, int displayWidth, float leftMargin, float rightMargin) {
      // Pixels per sample for the width between the margins.
      float graphLength  = (float)displayWidth - (leftMargin + rightMargin);
      return graphLength/(float)samplesPerScreen;
   }

   /**
    * Applies a zoom of samplesOnScreen samples, keeps the playhead on the same sample under the
    * new scale, and picks how many base ticks lie between grid lines. It returns early before
    * binding, because the scale needs the sample rate.
    */
   private void recomputeZoom(int samplesOnScreen) {
      if (timeline == null) {
        return;
      }
      
      try {

         this.samplesOnScreen = samplesOnScreen;

         secsPerScreen = this.samplesOnScreen / (timeline.sampleRate);

         // The playhead is turned into a sample using pixelsPerSample divided by channels, then
         // back again with the new scale, so after a zoom it sits where that sample now lies.
         int oldSample = (int) (this.handleX / (this.pixelsPerSample / (float)(timeline.channels)));
         // Before layout the width is zero, so the old scale is kept.
         if ((getWidth() > 0) && (getHeight() > 0)) {
        	this.pixelsPerSample = pixelsPerSampleFor(this.samplesOnScreen, getWidth(), this.leftMargin, this.rightMargin);
        	
         }
         this.handleX = (oldSample * (this.pixelsPerSample / (float)(timeline.channels)));
         TrackLengthDisplay.sharedHandleX = this.handleX;

         this.tickMultiplier = this.trackSet.timing.getTickMultiplier();
         this.tickSamples = this.trackSet.timing.sampleInfo.tickSamples;

         this.tickWidth = (this.tickSamples * this.pixelsPerSample);
         this.tickStep = 0;
         float tickWidthStep = this.tickWidth;

         int graphLength = (int) (this.getWidth() - ((this.leftMargin + this.rightMargin)));

         // Grow the tick step while 44 ticks still fit in the graph.
         {
        	 // tickStep runs 2, 4, 8, 12 and onward, and one overshooting step is taken back.
        	 // Example: a 952 px graph with 5 px base ticks gives step 2 → 10 px (440 px), step 4
        	 // → 20 px (880 px), then step 8 → 40 px (1760 px, too wide), so tickStep ends at 4.
        	 while ((this.tickWidth > 0) && (((this.tickWidth * 44)) < graphLength)) {
        		 if ((this.tickStep == 0) || (this.tickStep == 2)) {
        			 this.tickStep += 2;
        		 } else {
        			 this.tickStep += 4;
        		 }
        		 this.tickWidth = (this.tickStep * tickWidthStep);
        		 if ((this.tickWidth * 44) > (this.getWidth() - ((this.leftMargin + this.rightMargin)))) {
        			 if (this.tickStep <= 4) {
        				 this.tickStep -= 2;
        			 } else {
        				 this.tickStep -= 4;
        			 }
        			 break;
        		 }
        	 }
         }

         // Samples between drawn grid lines: the base tick alone when tickStep is 0, otherwise
         // tickSamples × tickStep × tickMultiplier, e.g. 11025 × 4 × 1 = 44100.
         this.tickSpacing = this.tickSamples;
         if (this.tickStep > 0) {
        	 this.tickSpacing = this.tickSpacing * (this.tickStep * this.tickMultiplier);
         }

         this.gridPaint.setStyle(Paint.Style.STROKE);
         this.gridPaint.setStrokeWidth(2);

         post(new RecomputeZoomTask(this));

      } catch (NullPointerException nulexc) {
    	  nulexc.printStackTrace();
      }
   }
   
   /**
    * Shades six seconds of audio from the mixer's selectionStart over the full height, offset by
    * leftMargin; at 44100 Hz that is 264,600 samples. The long cast keeps the start plus that span
    * from overflowing int before it is scaled.
    */
   private void updateSelectionRect() {
      selectionRect = new Rect((int)(leftMargin + (long)trackSet.selectionStart * pixelsPerSample), 0,
          (int)(leftMargin + ((long)trackSet.selectionStart + (timeline.sampleRate * 6)) * pixelsPerSample),
          getHeight());
   }
      
   /**
    * Rebuilds the "/ MM:SS" total-length label only when Track.getTotalLength() differs from
    * lastPlayPos, then hands it to lengthView through a posted task. Example: 5,292,000 samples at
    * 44100 Hz is 120 s, giving "/ 02:00"; beyond 99 minutes the minutes simply take three digits.
    */
   private void updateLengthText() {
      if (Track.getTotalLength() != lastPlayPos) {
        lengthText = "/ ";
        lastPlayPos = Track.getTotalLength();
        // A non-positive sample rate is replaced by 1 so the integer division cannot throw.
        int sampleRate = timeline.sampleRate>0? timeline.sampleRate : 1 ;
        lengthSecs = (int) (lastPlayPos / sampleRate);
        lengthMinutes = lengthSecs / 60;
        
        if (lengthMinutes < 10) lengthText += "0";
        lengthText += lengthMinutes;
        lengthText +=":";

        int secs = lengthSecs % 60;
        if (secs < 10) lengthText += "0";

        lengthText += secs;


        if (lengthView != null) lengthView.post(new LengthTextTask(this));
      }
   }
   
   /**
    * Turns the playhead into an "MM:SS" clock and posts it to timeView only when the whole second
    * changes, with lastSecond holding the last total second shown. Example: handleX 200 px at
    * 0.001 px/sample is sample 200,000, which is second 4 at 44100 Hz and gives "00:04"; 3725 s
    * would give "62:05".
    */
   public final void updateTimeText() {
      samplesPerSec = timeline.sampleRate> 0? timeline.sampleRate : 1 ;
      int currentSample = (int) (handleX / (pixelsPerSample));
      // Reaching sample 0 clears the cache, so a rewind always rebuilds "00:00".
      if (currentSample == 0) lastSecond = -1;
      currentSecond = currentSample / samplesPerSec;

      if (currentSecond != lastSecond ) {
        lastSecond = currentSecond;
        minutes = currentSecond / 60;
        
        timeBuilder.setLength(0);
        if (minutes < 10) timeBuilder.append(0);
	     timeBuilder.append(minutes);
	     timeBuilder.append(":");
        // From here on currentSecond holds only the 0–59 part while lastSecond keeps the total;
        // the check below compares that 0–59 value with lengthSecs.
        currentSecond = currentSecond % 60;
        if (currentSecond < 10) timeBuilder.append(0);
	     timeBuilder.append(currentSecond);
	     
	     timeBuilder.getChars(0, timeBuilder.length(), timeChars, 0);
        if (timeView != null)
           timeView.post(new TimeTextTask(this));
        
        if (currentSecond > lengthSecs && lengthView != null)
           lengthView.post(new LengthCountTask(this));
        
      }

   }
   
   /**
    * Jumps the playhead straight to a sample; it is ignored before binding. Resetting lastSecond
    * forces the clock to rebuild, and postInvalidate lets this run off the UI thread.
    */
   public final void setPositionSample(final int position) {
	   if (timeline != null) {
	      positionSample = position;
	      lastSecond = -1;
	      currentPosition = positionSample;
	
	      handleX = (position * pixelsPerSample);
	
	      updateTimeText();
	      
	      postInvalidate();
	   }
   }

   /**
    * Progress callback for track i. It is skipped until setSize has made the view ready and
    * throttled to one update per redrawInterval ms. updateZoomFor(true) first resets maxSample to
    * the total length, so the check after it can only raise it further. The playhead moves only
    * for positive positions, after which message 1 goes to the handler.
    */
   @Override
   public final void onTrackProgress(int i, final int handlePos, final long sample) {
      if (!ready) return;

      long currentTime = System.currentTimeMillis();
      if (currentTime > lastDrawTime + redrawInterval) {
         lastDrawTime = System.currentTimeMillis();
         updateZoomFor(true);
         if (sample > trackLevel[i])
            trackLevel[i] = (int) sample;
         if (maxSample < sample) maxSample = (int) sample;
         if (handlePos > 0) {
            setHandlePosition(handlePos);
            handler.sendEmptyMessage(1);
         }
      }
   }
   
   /**
    * Sets track i's level directly, even downward, with no ready check or throttle, and posts a
    * redraw onto the UI thread.
    */
   @Override
   public final void onTrackSample(int i, long sample) {
	  this.updateZoomFor(true);
	  this.trackLevel[i] = (int) sample;
      if (this.maxSample < sample) {
         this.maxSample = (int) sample;
      }
      TrackLengthDisplay.this.post(new RedrawTask(this));
   }



   /**
    * Binds like bind and also takes the total-length label; the last argument is stored as
    * samplesOnScreen and used as a sample count.
    */
   public final void bindWithLength(TextView charView, TextView lengthView, TrackMixer trackSet, int defaultSecondsOnScreen) {
      ready = false;
      this.timeView = charView;
      
      this.trackSet = trackSet;
      trackSet.attachDisplay(this);
      timeline = trackSet.audioSettings;
      
      loopInfo = trackSet.loopInfo;
      loopInfo.lengthDisplay = this;
      
            
      this.lastPlayPos = Track.getTotalLength();

      this.looping = loopInfo.enabled;
      this.samplesOnScreen = defaultSecondsOnScreen;

      if ((getWidth() > 0) && (getHeight() > 0)) {
         pixelsPerSample = pixelsPerSampleFor(samplesOnScreen, getWidth(), leftMargin, rightMargin);
      }

         handleX = TrackLengthDisplay.sharedHandleX;

      // Zeroing lastPlayPos after reading the real length makes updateLengthText see a change and
      // build the label whenever the total length is non-zero; with a zero length the label is not
      // rebuilt.
      this.lastPlayPos = 0;
      this.lengthView = lengthView;
      updateLengthText();

   }
   
   /**
    * Attaches this view to the mixer and clears ready, so progress callbacks wait for the next
    * setSize. The scale is recomputed here only if the view already has a size, and the playhead
    * resumes from the shared static x.
    */
   public final void bind(TextView timeView, TrackMixer trackSet,
         int samplesOnScreen) {
      
      ready = false;
      this.timeView = timeView;
      
      this.trackSet = trackSet;
      trackSet.attachDisplay(this);
      timeline = trackSet.audioSettings;
      
      loopInfo = trackSet.loopInfo;
      loopInfo.lengthDisplay = this;
      
      this.looping = loopInfo.enabled;
      this.samplesOnScreen = samplesOnScreen;
      
      if ((getWidth() > 0) && (getHeight() > 0)) {
         pixelsPerSample = pixelsPerSampleFor(samplesOnScreen, getWidth(), leftMargin, rightMargin);
      }
      handleX = TrackLengthDisplay.sharedHandleX;
   }

   /**
    * Update callback for track i, throttled to 100 ms regardless of redrawInterval. It also
    * refreshes the length label through updateZoomFor(false), takes the level from
    * track.currentSample rather than the sample argument, and moves the playhead even for position
    * 0.
    */
   @Override
   public final void onTrackUpdate(Track track, int i, final long sample, final int handlePos) {
	   if (!ready) {
		   return;
	   }

	   long currentTime = System.currentTimeMillis();
	   if (currentTime > lastDrawTime + 100) {
		   lastDrawTime = System.currentTimeMillis();
		   updateZoomFor(false);
		   trackLevel[i] = (int) track.currentSample;

		   if ( maxSample < sample) maxSample = (int) sample;

		   setHandlePosition(handlePos);
		   handler.sendEmptyMessage(1);
	   }
   }

   /**
    * Fits the zoom to whole 30-second segments, so the screen always extends past the end of the
    * audio. Example at 44100 Hz: 2,000,000 samples gives 2,000,000 / 1,323,000 + 1 = 2 segments,
    * or 2,646,000 samples (60 s) on screen; exactly 1,323,000 samples also gives 2. maxSample is
    * reset to the total length on every call. A zero length leaves the zoom unchanged, and
    * recomputeZoom runs only when the size would change.
    */
   public final void updateZoomFor(boolean postUpdate) {
	   if (!postUpdate) {
		   updateLengthText();
	   }

	   secsPerScreen = 30;
	   int trackSetLength = (int) Track.getTotalLength();
	   this.maxSample = trackSetLength;

	   if (trackSetLength > 0) {
		   int sampleRate = timeline.sampleRate > 0 ? timeline.sampleRate : 1;
		   int segments = (int) (trackSetLength / (sampleRate * secsPerScreen)) + 1;
		   int shouldBeOnScreen = segments * sampleRate * secsPerScreen;

		   if (shouldBeOnScreen != this.samplesOnScreen) {
			   recomputeZoom(shouldBeOnScreen);
		   }
	   }

   }

   /**
    * Converts the loop and the track regions from samples to pixels. loopRect is rebuilt only
    * while loops are enabled; onDraw skips it otherwise. Each visible track gets a line on its row
    * from regionStart to regionEnd, and hidden tracks keep their previous line.
    */
   public final void applyLoopRegion() {

	   if (loopInfo != null) {

	      looping = loopInfo.enabled;

	      if (loopInfo.enabled) {
	        if (looping) {
	           loopStartX = loopInfo.startPos * pixelsPerSample;
	        } else {
	           loopStartX = 0;
	        }
	        loopRect = new Rect((int)(leftMargin + loopInfo.startPos * pixelsPerSample), 0, (int) (leftMargin + loopInfo.endPos * pixelsPerSample), getHeight());
	      }

	      for (int i = 0; i < trackSet.tracks.length; i++) {
	        if (trackSet.tracks[i].visible) {
	          trackLines[i] = new TrackLine(this, (leftMargin + (trackSet.tracks[i].regionStart * pixelsPerSample)), trackY[i] , (leftMargin + (trackSet.tracks[i].regionEnd * pixelsPerSample)) , trackY[i]);
	        }
	      }
	   }
   }

   /**
    * Last sample given to setHandlePosition, setHandleTimed or setPositionSample.
    */
   @Override
   public  int getPosition() {
      return currentPosition;
   }

   public float getTimetrackerX() {
      return handleX;
   }

   public int getTotalSamplesFitOnScreen() {
      return samplesOnScreen;
   }
   
   public int getTotalSecsOnDisplay() {
      return secsPerScreen;
   }
   
   
   /**
    * Draws in layers, each over the last. First the grid. Then, clipped to the margins, come
    * baselines, level lines and markers, loop shading, region lines with loop ticks, selection
    * shading and the playhead. Finally the selected-track dot is drawn outside the clip.
    */
   @Override
   public void onDraw(Canvas canvas) {
      

      canvas.save();
      canvas.translate(leftMargin, 0f);

      
      
      // Grid lines sit every tickSpacing samples from the left margin; they are skipped while
      // ticks are under a pixel wide or before the scale is known.
      if ((tickWidth >= 1) && (pixelsPerSample > 0)) {
    	  int tickCount = (int) (getWidth() / (tickSpacing * pixelsPerSample));
    	  int trackHeight = getHeight();

    	  gridPaint.setStyle(Paint.Style.STROKE);
    	  gridPaint.setStrokeWidth(2);

    	  gridPaint.setColor(Color.LTGRAY);
    	  for (int i = 0; i <= tickCount; i++) {
    		  int offset = (int) ((int) (tickSpacing * i * pixelsPerSample) - (0));
    		  if (offset >= -1) {
    			  // A line is drawn when tickStep is positive or the tick falls on a multiple of
    			  // tickSamples × tickMultiplier; the other branches only set the paint. Example:
    			  // tickStep 0 with multiplier 4 draws every fourth tick.
    			  if ((tickStep > 0) || ((tickSpacing * i) % (tickSamples * tickMultiplier)) == 0) {
    				  gridPaint.setColor(Color.LTGRAY);
    				  gridPaint.setAlpha(80);

    				  canvas.drawLine(offset, 0, offset, trackHeight, gridPaint);
    			  } else if (((tickSpacing * i) % (tickSamples * tickMultiplier)) == 0) {
    				  gridPaint.setColor(Color.LTGRAY);
    				  gridPaint.setAlpha(110);
    			  } else {
    				  gridPaint.setColor(Color.LTGRAY);
    				  gridPaint.setAlpha(80);
    			  }
    		  }
    		  if (offset > getWidth()) {
    			  break;
    		  }

    	  }
      
      }
      canvas.restore();

      canvas.save();

      // Everything until the matching restore is clipped to the graph between the margins.
      canvas.clipRect((float) leftMargin, 0f, (float) (getWidth() - rightMargin), (float) getHeight());
      trackPaint.setStrokeWidth(lineWidth);
      
      if (showTrackLines) {
    	  trackPaint.setColor(Color.DKGRAY);
    	  trackPaint.setAlpha(85);
          for (int i=0; i<trackLevel.length; i++) {
              canvas.drawLine(leftMargin, trackY[i], (float) (getWidth() - rightMargin), trackY[i], trackPaint);
          }

      }
      
      trackPaint.setAlpha(255);

      for (int i=0; i<trackLevel.length; i++) {
         trackPaint.setColor(trackColors[i]);
         if (trackSet.tracks[i].muted) {
            trackPaint.setColor(Color.GRAY);
         }


         canvas.drawLine(leftMargin, trackY[i], leftMargin + 
          (trackLevel[i] * pixelsPerSample), trackY[i], trackPaint);
         // An enabled marker draws a red segment on the row from the marker sample to the
         // playhead, in whichever direction they lie.
         if (trackSet.tracks[i].markerEnabled) {
            int markerLine = (int) (trackSet.tracks[i].markerSample * pixelsPerSample);
            trackPaint.setColor(Color.RED);
            canvas.drawLine((leftMargin + markerLine), trackY[i],
                  handleX + leftMargin, trackY[i], trackPaint);
         }
      }

      trackPaint.setColor(loopBackgroundColor);
      trackPaint.setStyle(Paint.Style.FILL);

      // The loop shading is filled after the level lines and so covers them.
      if (loopInfo.enabled) {
         canvas.drawRect(loopRect, trackPaint);
      }

 
      
      trackPaint.setStrokeWidth(lineWidth);
      for (int i=0; i<trackSet.tracks.length; i++) {
         if (trackSet.tracks[i].visible) {
            
            if (trackSet.tracks[i].muted) {
               trackPaint.setColor(Color.DKGRAY);
            } else {
          	   // Track 0's region line uses the dark first-track colour and the others use white
          	   // at alpha 100; setColor resets alpha, so only the white line is translucent.
          	   if (i == 0) {
          		   trackPaint.setColor(firstTrackColor);
          	   } else {
          		   trackPaint.setColor(Color.WHITE);
          		   trackPaint.setAlpha(100);
          	   }
               
            }
            
            canvas.drawLine(trackLines[i].startX, trackLines[i].startY, trackLines[i].endX, trackLines[i].endY, trackPaint);

            if (showLoopMarkers) {
               Track t = trackSet.tracks[i];
               trackPaint.setStyle(Paint.Style.STROKE);
               trackPaint.setStrokeWidth(lineWidth );
               trackPaint.setColor(Color.YELLOW);
            
               if (t.muted) {
              	 trackPaint.setAlpha(50);
               } else {
              	 trackPaint.setAlpha(200);
               }
               
               int startPixels = (int) (t.regionStart * pixelsPerSample);
               int pos = 0;
               try {
                  // Playback latency in interleaved samples: 50 ms at 44100 Hz stereo gives 2 ×
                  // 2205 = 4410. Subtracting it and taking the remainder over the region length in
                  // interleaved samples wraps the position into the region. A negative result is
                  // clamped to 0, and a zero-length region throws ArithmeticException, which also
                  // yields 0.
                  int micromillis = timeline.channels * (int) (trackSet.playbackMillis / 1000f * timeline.sampleRate);
                  pos = (currentPosition - micromillis ) % ( (t.regionEnd - t.regionStart) * timeline.channels );
                  if (pos < 0) pos = 0;
               } catch (java.lang.ArithmeticException exc) {
                  pos = 0;
               }

               // Interleaved positions are divided back by channels to become pixels; the tick is
               // a vertical stroke one lineWidth tall, centred on the row of the track's
               // lineIndex.
               float unit = pixelsPerSample / timeline.channels;
               float offset = pos * (unit);

               canvas.drawLine(leftMargin + offset + startPixels, trackLines[t.lineIndex].startY - (lineWidth / 2), startPixels + (offset + leftMargin), trackLines[t.lineIndex].startY + (lineWidth / 2), trackPaint);
            }
         }
      }
      
      // The STROKE settings are overridden by FILL, so the selection is a solid rectangle in the
      // loop background colour.
      if (showSelection) {
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(2);
        trackPaint.setColor(loopBackgroundColor);
        trackPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(selectionRect, trackPaint);
      }

      trackPaint.setStyle(Paint.Style.STROKE);

      trackPaint.setStrokeWidth(2);
      trackPaint.setColor(playheadColor);
      trackPaint.setAlpha(200);
      
      // The playhead is drawn last inside the clip, so it lies over every other layer.
      canvas.drawLine(leftMargin + handleX, 0f, leftMargin + handleX, getHeight(), trackPaint);

      canvas.restore();
      

      // drawHandle is forced true each frame, so a dot is drawn for selectedTrack, left of the
      // margin by handleCircleOffset; a selectedTrack outside 0–3 draws no dot.
      drawHandle = true;
      
      
      if (drawHandle) {   // draw circle for selected track

         trackPaint.setStyle(Paint.Style.FILL);
         for (int i = 0; i < trackLevel.length; i++) {
            if (i == selectedTrack) {
               trackPaint.setColor(trackColors[selectedTrack]);
               canvas.drawCircle((float) (leftMargin - handleCircleOffset), trackY[selectedTrack], handleRadius, trackPaint);
            }
         }
      } 
      
   }

   @Override
   public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight);
      // Every size change reruns the row, margin and zoom layout.
      setSize(width, height);
   }

   @Override
   public boolean onTouchEvent(MotionEvent evt)  {
      // While the host blocks touch, the event is consumed and nothing moves.
      if (host != null && host.isTouchBlocked())
         return true;
      
      float mx = evt.getX();

      if (evt.getAction() == MotionEvent.ACTION_DOWN) {

        // A press within tapSlop ms of the previous one returns false, so Android sends no further
        // events of that gesture to this view.
        if ((System.currentTimeMillis() - lastTapTime) < tapSlop) {
            evt.getX();
            return false;
        }
        lastTapTime = System.currentTimeMillis();

         touchCancelled = false;
         // A press within 60 dp of handleX starts a playhead drag; otherwise the press time is
         // kept to tell a tap from a hold. mx is in view coordinates while handleX counts from
         // leftMargin, so the hit zone sits one margin left of the drawn line.
         if (Math.abs(mx - handleX) < 60 * getResources().getDisplayMetrics().density) {
           draggingHandle = true;
         } else {
           touchDownTime = System.currentTimeMillis();
         }
         dragStartX = mx;
         // Stops a scrolling parent from taking over the gesture.
         getParent().requestDisallowInterceptTouchEvent(true);
      }

      else if (evt.getAction() == MotionEvent.ACTION_MOVE) {
         if (touchCancelled)
            return true;
         
         // Movement is applied in whole pixels; because dragStartX advances only when dx is
         // non-zero, sub-pixel motion accumulates until it reaches a pixel.
         int dx = (int)(mx - dragStartX);

         if ((Math.abs(dx) > 0) && (draggingHandle)) {
            dragStartX = mx;

            float oldX = handleX;
            handleX += dx;
            
            if (handleX < 0 ) handleX = 0;
            if (handleX > getWidth() ) handleX = getWidth() ;
            sharedHandleX = handleX;

            // The selection slides by the same amount as the playhead.
            if (showSelection) {
                selectionRect.offset((int)(handleX - oldX), 0);
            }
            
            // During a drag the clock text is refreshed at most every 50 ms.
            if (System.currentTimeMillis() > lastMoveTime + 50) {
              lastMoveTime = System.currentTimeMillis();
              updateTimeText();
            }

            invalidate((int) leftMargin, 0, (int) (getWidth() - rightMargin), getHeight());
         }
      }

      else if (evt.getAction() == MotionEvent.ACTION_UP || evt.getAction() == MotionEvent.ACTION_CANCEL) {
         if (draggingHandle) {
          // On release after a drag the playhead snaps to a whole sample and the mixer seeks
          // there. Example: 100.4 px at 0.0007 px/sample is sample 143,428, redrawn at 100.3996
          // px. The selection is then rebuilt from the mixer's selectionStart.
          if (pixelsPerSample > 0) {

            lastSecond = -1;
            int position = (int) (handleX / (pixelsPerSample));
            handleX = position * pixelsPerSample;
            trackSet.seekTo(position, true);
            if (showSelection) {
                updateSelectionRect();
            }
            updateTimeText();
          }
         } else {
            if (touchCancelled)
               return true;
            // Without a drag, a press released within 500 ms and outside the rightmost 70 dp opens
            // LoopActivity with "selectedTrack" set to 4, after copying the activity's audio
            // engine into TrackMixer's static field; ACTION_CANCEL takes the same path.
            long holdTime = System.currentTimeMillis() - touchDownTime;
            if (holdTime < 500) {

               if ( evt.getX() < getWidth() - (70 * density) && host != null) {

                  loopOpened = false;
                  MultiTrackerActivity activity = host.activity;
                  Intent editLoopIntent;
                  TrackMixer.audioEngine = activity.audioEngine;
                  
                  editLoopIntent = new Intent(activity, LoopActivity.class);
                  editLoopIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                  editLoopIntent.putExtra("selectedTrack", 4);
                  activity.startActivity(editLoopIntent);
               }

            }
         }
         invalidate((int) leftMargin, 0, (int) (getWidth() - rightMargin), getHeight());

         // The drag flag is cleared on both UP and CANCEL.
         draggingHandle = false;

      }
      
      return true;
   }
   

   /**
    * 15 ms for mode 0 and 25 ms otherwise, plus 150 ms when screenFrameRate is 0 or 75 ms when it
    * is 1; e.g. mode 1 at rate 0 gives 175 ms.
    */
   public void setDrawingMode(int mode) {
	   if (mode == 0) {
		   redrawInterval = 15;
	   } else {
		   redrawInterval = 25;
	   }
	   if (MultiTrackerActivity.screenFrameRate == 0) {
		   redrawInterval += 150;
	   } else if (MultiTrackerActivity.screenFrameRate == 1) {
		   redrawInterval += 75;
	   }
   }
   /**
    * Only the local flag changes and super is not called; the flag stops playback callbacks from
    * moving the playhead.
    */
   @Override
   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }
   /**
    * Records the position and moves the playhead there unless a drag is in progress, the view is
    * disabled, or the current playhead has reached maxSample, the end of content; a handle-move
    * task is posted on every call.
    */
   public void setHandlePosition(final int position) {
	   currentPosition = position;
	   float tmpX = (position * (pixelsPerSample));

	   if (draggingHandle == false && enabled && (handleX < (maxSample * pixelsPerSample)) ) {
		   handleX = tmpX;
		   sharedHandleX = handleX;
	   }
		 post(new HandleMoveTask(this));
   }
   
   /**
    * Like setHandlePosition, except that while looping the end check is skipped and the UI task is
    * posted at most once per redrawInterval ms.
    */
   public void setHandleTimed(final int position) {
      currentPosition = position;
         
         if (draggingHandle == false && enabled)  {
           if (looping || handleX <= (maxSample * pixelsPerSample)) {
            handleX = (position * (pixelsPerSample));
            sharedHandleX = handleX;
           }

           long time = System.currentTimeMillis();
           if (time > lastTimedUpdate + redrawInterval) {
             lastTimedUpdate = time;
             post(new HandleTimedTask(this));
           }
         }
   }

   /**
    * Keeps loopStartX at the loop start in pixels, or 0 when not looping.
    */
   public void setLooping(boolean looping) {
      this.looping = looping;
      if (this.looping) {
        loopStartX = this.loopInfo.startPos * pixelsPerSample;
      } else {
        loopStartX = 0;
      }
   }

   @Override
   public void setRecording(boolean recording) {
      this.recording = recording;
   }
   
   
   public void setRefreshed(boolean refreshed) {
      this.refreshed = false; 
   }

   /**
    * Lays out rows and margins and completes binding; it returns early until bind has supplied
    * settings. Rows are a quarter of the height apart, starting half a row down: a height of 200
    * gives y 25, 75, 125 and 175.
    */
   public void setSize(int width, int trackdisplayHeight) {

     if (timeline == null) {
       return;
     }

    int midpoint = trackdisplayHeight / 4;

    trackY[0] = midpoint / 2;
    trackY[0] += 0;
    trackY[1] = trackY[0] + midpoint;
    trackY[2] = trackY[1] + midpoint;
    trackY[3] = trackY[2] + midpoint;

    // 12 dp margins; the handle radius is 3 dp plus 0.5, and the dot centre sits 2.5 radii left of
    // the margin.
    leftMargin = 12 * density;
    rightMargin = leftMargin;

    handleRadius = 3 * density + 0.5f;
    handleCircleOffset = handleRadius * 2.5f;


    recomputeZoom(samplesOnScreen);
    try {
       // On the first sizing after bind, the playhead is restored from the shared x plus
       // pendingOffset, converted with pixelsPerSample per channel. The offset is then cleared and
       // ready set, so the progress callbacks start to take effect.
       if (!ready) {
          handleX = TrackLengthDisplay.sharedHandleX;
          handleX += pendingOffset * (pixelsPerSample / (float)(timeline.channels));
          sharedHandleX = handleX;
          pendingOffset = 0;
       }
       ready = true;
       
    } catch (NullPointerException nulexc) {
       nulexc.printStackTrace();
    }
        

    // Runs again after the restore, mapping the restored playhead to the same sample under the
    // current scale.
    recomputeZoom(samplesOnScreen);
    
    if (showSelection) {
     updateSelectionRect();
    }
    
    // The loop rectangle and track lines are rebuilt for the new scale; a null pointer there is
    // printed and ignored.
    try {
       applyLoopRegion();
    } catch (NullPointerException nullExc) {
      nullExc.printStackTrace();
    }
   }

}
