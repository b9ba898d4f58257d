/*
 * A SeekBar that, once setListener has run, also passes each touch event to a GestureDetector
 * built on VolumeGestureListener; the normal SeekBar handling still runs and decides the return
 * value.
 */
package com.renvonix.multitracker.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VolumeSeekBar extends SeekBar {
   VolumeSeekBarListener listener;
   boolean dragging;
   private GestureDetector gestureDetector;

   public VolumeSeekBar(Context context, AttributeSet attrs) {
      super(context, attrs);
   }
   public VolumeSeekBar(Context context) {
      super(context);
   }

   public final void setListener(VolumeSeekBarListener listener) {
      this.listener = listener;
      // Each call builds a fresh detector.
      gestureDetector = new GestureDetector(getContext(), new VolumeGestureListener(this));
   }

   @Override
   public boolean onTouchEvent(MotionEvent motionEvent) {
     // Before setListener there is no detector, so only the SeekBar sees touches.
     if (gestureDetector != null) {
        gestureDetector.onTouchEvent(motionEvent);
     }
     return super.onTouchEvent(motionEvent);
   }
}
