/*
 * A vertical fader for one band of an equalizer bank: dragging the thumb turns its y position into
 * a value from 0 to 100, with the top of the travel meaning 100, and writes it to a bound Track
 * parameter. bind must run before dragging, since it supplies the parameter and the range used by
 * the drag math. setValue keeps the thumb and the value in step and redraws through
 * postInvalidate. onValueChanged lets outside changes move the thumb without writing back. A quick
 * second tap resets every band of the bank to 50.
 */
package com.renvonix.multitracker.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.effects2.EqualizerEffect;
import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.playback.Track;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.playback.ValueQuintet;

public final class FaderView2 extends ImageView implements Track.ChangeListener {
	/**
	 * Shared by every fader and loaded once, on the first size change.
	 */
	private static Drawable trackDrawable;
	private static Drawable thumbDrawable;
	private float thumbX;
	private float thumbY;
	public int value;
	private float minY;
	private float touchStartY;
	public int parameterIndex;
	int thumbOffset;
	private int max;

	public FaderView2(Context context, EqualizerEffect bank) {
		super(context);
		this.faderBank = bank;
		
	}

	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		minY = (3 * getResources().getDisplayMetrics().density);
		minY = 0;

		// The thumb may travel this far past the bottom edge; at density 2.0 that is 26 px, and it
		// is added to every travel calculation.
		thumbOffset = (int) (13 * getResources().getDisplayMetrics().density);

		if (trackDrawable == null) {
			trackDrawable = ContextCompat.getDrawable(getContext(), R.drawable.fx_eq_fadersleuf2);
		}		
		if (thumbDrawable == null) {
			thumbDrawable = ContextCompat.getDrawable(getContext(), R.drawable.fx_eq_fader);
		}

		thumbX = 0;
		thumbY = 0;
		thumbWidth = thumbDrawable.getIntrinsicWidth();
		thumbHeight = thumbDrawable.getIntrinsicHeight();
		thumbY = ((float) value / getMax()) * (getHeight() - thumbHeight);
		thumbX = 0;
		thumbX = (0 + getWidth() / 2) - thumbWidth / 2; 
		
		// Replaces the rough thumbY above with the inverted mapping used by dragging whenever the
		// two disagree about the value.
		setValue(value, false);
	}

	
	Track2 track;
	public final void setTrack(Track2 t) {
		track = t;
	}

	@Override
	public final void onDraw(Canvas canvas) {
		trackDrawable.setBounds(0, 0, getWidth(), getHeight());

		
		trackDrawable.draw(canvas);
		ViewUtils.setBoundsFromTopLeft(thumbDrawable, this.thumbX, this.thumbY, this.thumbWidth, this.thumbHeight);

		thumbDrawable.draw(canvas);
	}

	private float thumbWidth;

	private float thumbHeight;

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
				// a double tap resets every fader of the bank to the middle
				if(System.currentTimeMillis() - lastTapTime < doubleTapTimeout)
				{
					EqualizerEffect fb = faderBank;
					for(int i = 0 ; i < fb.bands.length ; ++i)
					{
						if(fb.bands[i]!=null)
						{
							fb.bands[i].setValue(50, false);
							fb.bands[i].parameter.setValue(fb.bands[i].parameterIndex, fb.bands[i].value);
						}
					}					
						// Returning false for a down ends this gesture for the view, so the second
						// tap never starts a drag.
						result = false;
						break;
				}
				lastTapTime = System.currentTimeMillis();

				// A drag starts only when the down lands vertically inside the thumb. The parent
				// is asked not to intercept, so a scrolling container cannot take over the drag.
				if (event.getY() > this.thumbY
						&& event.getY() < this.thumbY + this.thumbHeight) {
					
					this.touchStartY = event.getY();
					this.dragging = true;
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}

				}
					break;
			case MotionEvent.ACTION_UP:
					this.dragging = false;
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(false);
					}

					invalidate();
					break;
			case MotionEvent.ACTION_MOVE: {
				if (this.dragging) {
					float delta = event.getY() - this.touchStartY;
					// Moves under one pixel are skipped and touchStartY is left alone, so small
					// moves add up until they reach a pixel.
					if (Math.abs(delta) >= 1.0F) {
						this.thumbY = delta + this.thumbY;

						this.thumbX = ((0 + this.getWidth()
								/ 2) - this.thumbWidth / 2.0F);
						if (this.thumbY < this.minY){
							this.thumbY = this.minY;
						}
						else if (this.thumbY + this.thumbHeight > this.getHeight()+thumbOffset){
							this.thumbY = (this.getHeight() - this.thumbHeight+thumbOffset);
						}
						// Example: height 200, thumb height 40 and offset 26 give a travel of 186;
						// thumbY 93 then gives fraction 0.5 and value 50.
						float travel = this.getHeight() - this.thumbHeight + thumbOffset;

						float fraction = 1.0f - this.thumbY / travel;
						if (fraction < 0.0f)
							fraction = 0.0f;
						if (fraction > 1.0f)
							fraction = 1.0f;
						// Passing true skips repositioning, since the finger has already placed
						// the thumb.
						setValue((int) (fraction * this.max), true);

						this.parameter.setValue(this.parameterIndex,
								this.value);

						// While the engine exports, each change is also recorded as a timed action
						// at the current playback position.
						if( this.parameter.getEngine().exporting)
						{
							ValueQuintet action = new ValueQuintet(this.parameter.getEngine().playbackPosition, 
									this.parameter.getLevel(), 
									this.parameter.slot, this.parameterIndex,
									this.value);
							
							this.parameter.getEngine().addAction(action);
						}

						// Resetting the start point makes each delta relative to the previous move
						// event.
						this.touchStartY = event.getY();
					}
				}
			}
					break;
			case MotionEvent.ACTION_CANCEL:
					this.dragging = false;
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(false);
					}

				break;
			default:
				break;
		}
		return result;
	}

	public boolean dragging;
	
	protected final void setMax(int m) {
		// max is always 100 whatever m is, which matches the clamp in setValue.
		this.max = 100;
	}

	public final void setValue(int v, boolean updateVisuals) {
		
		if (v < 0)
			v = 0;
		if (v > 100)
			v = 100;
		this.value = v;

		// The thumb moves only when its current position maps to a different value, so rounding
		// does not make it jump. Example: value 50 with a travel of 186 puts thumbY at 93.
		if (!updateVisuals && thumbDrawable != null) {
			float travel = getHeight() - this.thumbHeight + thumbOffset;
			float fraction = 1.0f - this.thumbY / travel;
			if (fraction < 0.0f)
				fraction = 0.0f;
			if (fraction > 1.0f)
				fraction = 1.0f;
			int testValue = (int) (fraction * getMax());
			
			if (testValue != this.value) {
				this.thumbY = (float) (getMax() - v)
						/ getMax() * travel;
				if (this.thumbY < this.minY){
					this.thumbY = this.minY;
				}
				else if (this.thumbY > travel){
					this.thumbY = travel;
				}
			}
		}
		// postInvalidate allows calls from threads other than the UI thread.
		postInvalidate();
	}

	private int getMax() {
		return this.max;
	}

	int doubleTapTimeout = 300;
	long lastTapTime;
	public Track parameter;
	private EqualizerEffect faderBank;
	
	
	public final void bind(Track param, int button_no) {
		this.parameter = param;
		this.parameterIndex = button_no;
		int value = param.getValue(button_no);

		setMax(100);
		this.value = value;
		setValue(value, false);
	}

	@Override
	public final void onValueChanged(int value) {
		// false repositions the thumb from the value; nothing is written back to the parameter.
		setValue(value, false);
	}
}
