/*
 * A rotary knob that turns an on-screen angle into a track value. rotation is kept in degrees from
 * 0 to sweepAngle and is converted to a 0 to 100 value by multiplying with degreesPerUnit, which
 * bind sets. Touch moves add the signed change in angle around the view's center, and a double tap
 * restores the saved value. While the engine is exporting, each written value is also queued as a
 * ValueQuintet action at the playback position. onDraw paints the button image, the indicator
 * rotated to the current angle, and optional arcs whose geometry onSizeChanged prepares.
 */
package com.renvonix.multitracker.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.playback.Track;
import com.renvonix.multitracker.playback.ValueQuintet;

public class RotaryKnobView extends ImageView implements Track.ChangeListener {
    int shadowColor;
    int trackColor;
    int progressColor;
    RectF arcRect;
    RectF shadowRect;
    Paint arcPaint;
    public boolean blockParentIntercept;
    protected Context context;
    protected Drawable indicator;
    protected Drawable buttonDrawable;
    protected float density;
    protected Track controller;
    protected float rotation;
    protected float centerX;
    protected float centerY;
    protected int viewWidth;
    protected int viewHeight;

    public int pressedDrawableId;
    public int normalDrawableId;
    boolean dragging;
    public boolean hasMoved;
    protected boolean touching;
    protected float touchX;
    protected float touchY;
    /**
     * Minimum movement in pixels before a move event is processed; onSizeChanged resets it to 2
     * dp.
     */
    protected int touchTolerance = 2;
    
    /**
     * Total angle in degrees the knob can turn; drag updates clamp rotation to 0..sweepAngle.
     */
    protected float sweepAngle = 270;
    protected float degreesPerUnit;
    protected int channelIndex = 0;
    /**
     * Added to rotation when drawing, so rotation 0 draws the indicator turned 135 degrees
     * counter-clockwise and 270 draws it 135 degrees clockwise.
     */
    protected int startAngleOffset = -135;
    float startAngle;
    /**
     * Number of intervals the indicator snaps to when drawn; 0 or less means continuous rotation.
     */
    private int stepCount;
    /**
     * Static, so every instance shares the value most recently assigned in any instance's
     * onSizeChanged.
     */
    protected static float dragThreshold;
    long lastTapTime;
    int pendingIndex = -1;
    /**
     * Two down events closer together than this many milliseconds count as a double tap.
     */
    int doubleTapWindowMs = 300;
    protected boolean showArcs;
    int maxValue = 100;
    private int highlightColor;
    long touchDownTime;
	public RotaryKnobView(Context context) {
		super(context);
		this.context = context;
        sweepAngle = 270;
        showArcs = false;
                
		this.loadIndicatorDrawable();
	}

    public final boolean isTouching() {
        return touching;
    }

    protected void loadIndicatorDrawable() {
		this.indicator = ContextCompat.getDrawable(this.context, R.drawable.turnbutton3_indicator);
        
	}

    public final void showPressedState() {
        this.buttonDrawable = ContextCompat.getDrawable(this.context, this.pressedDrawableId);
        ViewUtils.setBoundsCentered(this.buttonDrawable, centerX, centerY, viewWidth, viewHeight);
        invalidate();
    }

    public final void showNormalState() {
        this.buttonDrawable = ContextCompat.getDrawable(this.context, this.normalDrawableId);
        ViewUtils.setBoundsCentered(this.buttonDrawable, centerX, centerY, viewWidth, viewHeight);
        invalidate();
    }

	public void bind(Track playbackEngine, int trackSlot) {
        channelIndex = trackSlot;
        // Value units per degree: 100/270 with the default sweep, so value 50 maps to rotation 135
        // and back.
        degreesPerUnit = 100.0f / sweepAngle;
        controller = playbackEngine;
        // Assigns the track's listener field, replacing whatever view was registered there before.
        controller.listener = this;
		rotation = sweepAngle * (playbackEngine.getValue(trackSlot)/100.0f);
		postInvalidate();
	}
	
	@Override
	public void onSizeChanged (int w, int h, int oldw, int oldh) {
	    super.onSizeChanged(w, h, oldw, oldh);
	    
	    centerX = w / 2.0f;
	    centerY = h / 2.0f;
	    viewWidth = w;
        viewHeight = h;
	    
	    ViewUtils.setBoundsCentered(buttonDrawable, centerX, centerY, viewWidth, viewHeight);
	    ViewUtils.setBoundsCentered(indicator, centerX, centerY, viewWidth, viewHeight);

        density = getResources().getDisplayMetrics().density;
        touchTolerance = (int)(2 * getResources().getDisplayMetrics().density);
        // Dead zone around the center within which dragging is ignored
        dragThreshold = 0 * getResources().getDisplayMetrics().density;

        // Initialize arc Paint + RectF if showArcs is enabled
        if (showArcs) {
            // The radius stays 4 dp inside the view edge, and the shadow copy is shifted 1 dp
            // (rounded) downward so it shows beneath the track arc.
            float radius = w / 2 - (int)(4 * getResources().getDisplayMetrics().density);
            float left = centerX - radius;
            float top = centerY - radius;
            float right = centerX + radius;
            float bottom = centerY + radius;
            arcRect = new RectF(left, top, right, bottom);
            shadowRect = new RectF(arcRect);
            shadowRect.offset(0, (int)(1 * getResources().getDisplayMetrics().density + 0.5f));
            arcPaint = new Paint();
            arcPaint.setAntiAlias(true);
            arcPaint.setDither(true);
            shadowColor = android.graphics.Color.argb(100, 255, 255, 255);
            trackColor = android.graphics.Color.parseColor("#3d3d3d");
            progressColor = android.graphics.Color.parseColor("#7dff8C00");
            progressColor = android.graphics.Color.parseColor("#802f00");
            highlightColor = android.graphics.Color.parseColor("#ffffA500");
        }

	}
    public void setTurnbuttonRotation(float percentage_rotation) {
    	rotation = sweepAngle * (percentage_rotation/100.0f);
    	
    	// Only values above the sweep are clamped here.
    	if (rotation > sweepAngle)
    		rotation = sweepAngle;

    	if (controller != null) {
            // The int cast truncates, so for non-negative rotation the written value is the floor
            // of rotation times degreesPerUnit.
            controller.setValue(channelIndex, (int)(rotation * degreesPerUnit));
        }
    	postInvalidate();
    }

    // Device-driven rotation: update UI only, do NOT propagate back to the device
    public void setTurnbuttonRotationFromDevice(float percentage_rotation) {
        rotation = sweepAngle * (percentage_rotation/100.0f);
        if (rotation > sweepAngle)
            rotation = sweepAngle;
        // Update indicator visually; no value write here
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A down records the start point and its angle, so later moves measure the change from
        // there.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragging = false;
            hasMoved = false;
            touchDownTime = System.currentTimeMillis();
            // With blockParentIntercept set, a scrolling parent cannot take the gesture from the
            // first touch; otherwise that lock is only requested once movement starts.
            if (blockParentIntercept && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            touching = true;
            touchX = event.getX();
            touchY = event.getY();
            startAngle = angleFromCenter(touchX, touchY, centerX, centerY);
            // Double tap resets the knob to its saved value
            if (System.currentTimeMillis() - lastTapTime < doubleTapWindowMs) {
                // When exporting, the saved value is shown without calling setValue and is instead
                // queued as an action at the current playback position. Otherwise
                // setTurnbuttonRotation writes it to the track directly.
                if (controller != null) {
                    if (controller.getEngine().exporting == true) {
                        setTurnbuttonRotationFromDevice((float) controller.getSavedValue(channelIndex));
                        final ValueQuintet valueQuintet = new ValueQuintet(
                                controller.getEngine().playbackPosition,
                                controller.getLevel(),
                                controller.slot,
                                channelIndex,
                                (int) (rotation * degreesPerUnit));
                        controller.getEngine().addAction(valueQuintet);
                    } else {
                        setTurnbuttonRotation(controller.getSavedValue(channelIndex));
                    }
                }
                // Returning false from a down stops Android from delivering the rest of this
                // gesture, so the second tap does not drag. lastTapTime also stays at the first
                // tap.
                return false;
            }
            lastTapTime = System.currentTimeMillis();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            hasMoved = true;
            dragging = true;
            // Dragging logic for touch movement
            boolean thresholdMetX = Math.abs(event.getX() - centerX) > dragThreshold;
            boolean thresholdMetY = Math.abs(event.getY() - centerY) > dragThreshold;
            boolean touchMoved = (Math.abs(event.getX() - touchX) > touchTolerance)
                    || (Math.abs(event.getY() - touchY) > touchTolerance);
            // touchX and touchY are updated only here, so small moves add up until together they
            // exceed touchTolerance from the last processed point.
            if (touching && thresholdMetX && thresholdMetY && touchMoved) {
                touchY = event.getY();
                touchX = event.getX();
                updateRotationFromTouch();
                if (controller != null) {
                    // accepts gates writes during moves; the final write on release is gated by
                    // hasFeature instead.
                    if (controller.accepts(channelIndex)) {
                        commitRotation();
                    }
                }
                invalidate();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Applies the release position as a last step, and only if a drag happened during this
            // gesture.
            if (controller != null && controller.hasFeature(channelIndex) && hasMoved && dragging && touching) {
                touchY = event.getY();
                touchX = event.getX();
                updateRotationFromTouch();
                commitRotationIfAttached();
                invalidate();
            }
            touching = false;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Cancel also clears touching and releases the parent lock, so an aborted gesture
            // leaves no lock behind.
            touching = false;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        return true;
    }

    // Commit rotation to the track value
    protected void commitRotation() {
        // Reached only after the null check in the move branch; unlike commitRotationIfAttached,
        // this assumes controller is set.
        controller.setValue(channelIndex, (int)(rotation * degreesPerUnit));
        if (controller.getEngine().exporting == true) {
            final ValueQuintet valueQuintet = new ValueQuintet(
                    controller.getEngine().playbackPosition,
                    controller.getLevel(),
                    controller.slot,
                    channelIndex,
                    (int) (rotation * degreesPerUnit));
            controller.getEngine().addAction(valueQuintet);
        }
    }

    // Commit rotation to the track value if attached to a track
    protected void commitRotationIfAttached() {
        if (controller != null) {
            controller.setValue(channelIndex, (int)(rotation * degreesPerUnit));
            if (controller.getEngine().exporting == true) {
                final ValueQuintet valueQuintet = new ValueQuintet(
                        controller.getEngine().playbackPosition,
                        controller.getLevel(),
                        controller.slot,
                        channelIndex,
                        (int) (rotation * degreesPerUnit));
                controller.getEngine().addAction(valueQuintet);
            }
        }
    }

    private void updateRotationFromTouch() {
        int endAngle = angleFromCenter(touchX, touchY, centerX, centerY);
        // Uses the shortest signed step between the last and the current angle, so crossing the
        // 0/360 line at the top adds a small change: going from 350 to 10 adds +20, not -340.
        float delta = angleDelta(startAngle, endAngle);
        rotation = rotation + delta;
        startAngle = endAngle;
        // Clamping happens after the change is accumulated, so dragging past either end stops at
        // the limit. startAngle still advances, so reversing direction moves the knob back at
        // once.
        if (rotation < 0) {
            rotation = 0;
        } else if (rotation > sweepAngle) {
            rotation = sweepAngle;
        }
    }

    /**
     * Returns whole degrees with 0 straight above the center, increasing clockwise on screen:
     * right of center gives 90, below gives 180, left gives 270, and the center itself gives 0.
     */
    public static int angleFromCenter(float x, float y, float centerX, float centerY) {
        double cx = x - centerX;
        double cy = y - centerY;
        if (cx == 0.0d && cy == 0.0d) {
            return 0;
        }
        double r = Math.sqrt(cx * cx + cy * cy);

        // Dividing by r leaves atan2's result unchanged. Adding pi shifts the range to positive
        // values, and the later minus 90 with a wrap moves zero to the top.
        double angle = Math.atan2(cy / r, cx / r) + Math.PI;

        angle = Math.toDegrees(angle);

        angle = angle - 90;

        if (angle < 0) {
            angle += 360;
        }

        return (int) angle;
    }

	@Override
	public void onDraw(Canvas canvas) {
        if (buttonDrawable == null) {
            super.onDraw(canvas);
        } else {
            buttonDrawable.draw(canvas);
        }

        //snapToStep and rotation
        canvas.save();
        // Only the drawing snaps; rotation and the written value stay continuous. Each step is
        // sweepAngle/stepCount whole degrees, and the angle is rounded down to a multiple of it:
        // setLimitedValues(5) gives 4 intervals of 67 degrees, so rotation 150 is drawn at 134.
        if(!(stepCount > 0)){
            canvas.rotate(rotation + startAngleOffset, centerX, centerY); // Full resolution
        }else {
            final int step = (int)(sweepAngle/stepCount);
            canvas.rotate((int)rotation/step * step + startAngleOffset, centerX, centerY); //<-- snap to steps if sweep has limited values
        }
        indicator.draw(canvas);
        canvas.restore();

        // Draw colored arc progress on top if enabled
        if (showArcs) {
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeWidth(5 * getResources().getDisplayMetrics().density);
            arcPaint.setColor(shadowColor);
            // drawArc measures angles clockwise from 3 o'clock, so starting at 135 and sweeping
            // 270 runs from lower left over the top to lower right.
            canvas.drawArc(shadowRect, -startAngleOffset, sweepAngle, false, arcPaint);
            // Draw track arc
            arcPaint.setColor(trackColor);
            canvas.drawArc(arcRect, -startAngleOffset, sweepAngle, false, arcPaint);
            // Draw value marker arc
            arcPaint.setColor(progressColor);
            arcPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
            arcPaint.setColor(highlightColor);
            float stripWidth = 2 * getResources().getDisplayMetrics().density;
            // The marker is a short arc that ends at the current rotation angle. Its length in
            // degrees is twice the density, e.g. 6 degrees at density 3.
            float highlightStart = -startAngleOffset + rotation - stripWidth;
            canvas.drawArc(arcRect, highlightStart, stripWidth, false, arcPaint);
        }
	}
	/**
	 * Sets the knob to the given value.
	 */
	@Override
	public final void onValueChanged(int changedValue) {
		// Unlike setTurnbuttonRotationFromDevice, this path also writes the value back through
		// controller.setValue when a controller is bound.
		setTurnbuttonRotation(changedValue);
	}

   /**
     * Set a limited amount of values to which the sweep can snap too
     */
    public void setLimitedValues(int numberOfValues){
		// Stores intervals rather than values: 5 selectable values give 4 intervals, and 1 value
		// gives 0, which draws continuously.
		stepCount = numberOfValues - 1;
    }

    /**
     * Computes the signed angle delta from start to end, wrapped to [-180, 180].
     */
    public static int angleDelta(float start, float end) {
        // Each angle is folded into 0..360 by at most one turn, then the difference is wrapped.
        // Start 10, end 350 gives 340, minus 360, so -20. Start 350, end 10 gives -340, plus 360,
        // so +20.
        if (start < 0) { start += 360; }
        if (end < 0) { end += 360; }
        if (start > 360) { start -= 360; }
        if (end > 360) { end -= 360; }
        float delta = -(start - end);
        if (end > start) {
            delta = end - start;
            if (delta > 180) {
                delta -= 360;
            }
        } else if (delta < -180) {
            delta += 360;
        }
        return (int)delta;
    }

	
    public void onValueChanged (Track playbackEngine, int channelIndex, int value) {

    }
}
