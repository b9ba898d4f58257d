/*
 * A SeekBar that also reports double taps to a listener while still seeking normally. The gesture
 * detector exists only after setDoubleTapListener is called, and each call replaces it.
 */
package com.renvonix.multitracker.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VolumeSeekBar extends SeekBar {

	public interface DoubleTapListener{
		void onDoubleTap2(VolumeSeekBar v);
	}
	DoubleTapListener doubleTapListener;
    private GestureDetector gestureDetector;
    boolean doubleTapped;
	
	public VolumeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}
	public VolumeSeekBar(Context context) {
		super(context);		
	}
	
	public void setDoubleTapListener(DoubleTapListener l)
	{
		doubleTapListener = l;
        gestureDetector = new GestureDetector(getContext(),new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {  
                return true;
            }
            @Override
            public boolean onDoubleTap(MotionEvent e) {
            	// Marks that a double tap happened, then hands this seek bar to the listener.
            	doubleTapped = true;
                doubleTapListener.onDoubleTap2(VolumeSeekBar.this);
                return false;
            }
        });
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(gestureDetector != null)
		{
			// The detector's result is ignored. super.onTouchEvent still handles every event, so
			// the bar moves even during a double tap.
			gestureDetector.onTouchEvent(event);
		}

		boolean b = super.onTouchEvent(event);
		return b;
	}	
	
	
}
