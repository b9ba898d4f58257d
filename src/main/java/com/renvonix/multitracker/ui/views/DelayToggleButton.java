/*
 * A toggle button with no text or check mark, drawn only by its background, that toggles through
 * performClick from its own gesture detector rather than from the button's normal touch handling.
 * A single tap toggles it, and so does a vertical drag past 20 dp. The moved flag is cleared on
 * each down and limits a drag to one toggle.
 */
package com.renvonix.multitracker.ui.views;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ToggleButton;

import com.renvonix.multitracker.R;

public final class DelayToggleButton extends ToggleButton {

	public DelayToggleButton(Context context)
	{
		super(context);

		
		// Blank on and off labels leave only the background drawable visible.
		this.setTextOn("");
		this.setTextOff("");
		this.setText("");
		this.setButtonDrawable(R.color.transparent);
		this.setBackgroundResource(R.drawable.btn_fx_delaytoggle);
		
		this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			

			@Override
			public boolean onDown(MotionEvent e){
				DelayToggleButton.this .moved = false;
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1,
					MotionEvent e2, float velocityX, float velocityY) {
				
				if(!DelayToggleButton.this .moved)
				{
					// A fling only marks the gesture as moved and does not toggle. The threshold
					// scales with density, so at density 2.0 the finger must travel more than 40
					// px vertically.
					if( Math.abs(e1.getY() - e2.getY()) > DelayToggleButton.this .getContext().getResources().getDisplayMetrics().density * 20.0F){
						DelayToggleButton.this.moved = true ;
					}
				}
				return true;
			}

	
			@Override 
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
								
				if(!DelayToggleButton.this .moved)
				{
					if( Math.abs(e1.getY() - e2.getY()) > DelayToggleButton.this.getContext().getResources().getDisplayMetrics().density * 20.0F){
						DelayToggleButton.this.moved = true ;
						// Toggles once, when the vertical distance from the down point first
						// passes 20 dp; later scroll events see moved set and do nothing.
						return DelayToggleButton.this.performClick();
					}
				}
				return true;
			}

	
			@Override
			public boolean onSingleTapUp(MotionEvent e){
				return DelayToggleButton.this.performClick();
			}

			@Override 
			public void onLongPress(MotionEvent e) {
				return;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e){
				return true;
			}
		});	
		
	}
	
	
	
	
    GestureDetector gestureDetector;
    boolean moved;
	

	@Override
	public final boolean onTouchEvent(MotionEvent event){
		// Every event goes to the detector and its result is returned, so ToggleButton's own touch
		// handling is not called from here.
		return this.gestureDetector.onTouchEvent(event);
	}
}
