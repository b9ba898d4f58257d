package com.renvonix.multitracker.ui.views;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ToggleButton;

import com.renvonix.multitracker.R;

/**
 * Text-free toggle drawn only by its background drawable. Every touch goes through
 * gestureDetector.
 */
public final class DelayToggleButton extends ToggleButton {

	public DelayToggleButton(Context context)
	{
		super(context);

		
		this.setTextOn("");
		this.setTextOff("");
		this.setText("");
		this.setButtonDrawable(R.color.transparent);
		this.setBackgroundResource(R.drawable.btn_fx_delaytoggle);
		
		this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			

			@Override
			public boolean onDown(MotionEvent paramMotionEvent){
				// moved is reset on each down, so a vertical swipe can toggle at most once per
				// gesture.
				DelayToggleButton.this .moved = false;
				return true;
			}

			@Override
			public boolean onFling(MotionEvent paramMotionEvent1,
					MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2) {
				
				// A fling only marks the gesture as moved and never toggles.
				if(!DelayToggleButton.this .moved)
				{
					if( Math.abs(paramMotionEvent1.getY() - paramMotionEvent2.getY()) > DelayToggleButton.this .getContext().getResources().getDisplayMetrics().density * 20.0F){
						DelayToggleButton.this.moved = true ;
					}
				}
				return true;
			}

	
			@Override 
			public boolean onScroll(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2) {
								
				// Once a scroll has moved more than 20dp vertically it toggles once. Later scroll
				// events in the same gesture are skipped.
				if(!DelayToggleButton.this .moved)
				{
					if( Math.abs(paramMotionEvent1.getY() - paramMotionEvent2.getY()) > DelayToggleButton.this.getContext().getResources().getDisplayMetrics().density * 20.0F){
						DelayToggleButton.this.moved = true ;
						boolean bool = DelayToggleButton.this.performClick();
						return bool;
					}
				}
				return true;
			}

	
			@Override
			public boolean onSingleTapUp(MotionEvent paramMotionEvent){
				boolean bool = DelayToggleButton.this.performClick();
				return bool;
			}

			@Override 
			public void onLongPress(MotionEvent paramMotionEvent) {
				return;
			}

			// Double taps are consumed without any action.
			@Override
			public boolean onDoubleTap(MotionEvent paramMotionEvent){
				return true;
			}
		});	
		
	}
	
	
	
	
    GestureDetector gestureDetector;
    boolean moved;
	

	@Override
	public final boolean onTouchEvent(MotionEvent paramMotionEvent){
		return this.gestureDetector.onTouchEvent(paramMotionEvent);
	}
}
