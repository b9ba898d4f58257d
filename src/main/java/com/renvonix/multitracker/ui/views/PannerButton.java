/*
 * A rotary pan knob that keeps an angle in degrees between 0 and maxRotation, which is 178 after
 * init, and draws an indicator drawable rotated by that angle. Dragging turns the angle by how far
 * the touch has moved around the view's center, using the angle helpers in RotaryKnobView. A
 * double tap moves it back to the middle. Changes from touch or setTurnbuttonRotation go to the
 * PannerController through sendPan, while setTurnbuttonRotationFromDevice and setPosition only
 * redraw. onSizeChanged sets the center point and the drawable bounds that drawing and drag math
 * use.
 */
package com.renvonix.multitracker.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.ui.PannerController;

public class PannerButton extends View {
    protected Context context;
    protected float angle;
    protected float centerX;
    protected float centerY;
    protected float startX;
    protected float startY;
    protected Drawable activeIndicator;
    protected Drawable background;
    /**
     * Turns angle back into the value passed to sendPan. It is set only in setPosition, to 100 /
     * maxRotation.
     */
    protected float degreesPerPercent;
    protected boolean pressed;
    protected int touchSlop = 2;
    protected float maxRotation = 270;
    protected int index = 0;
    protected int angleOffset = -135;
    /**
     * Static, so all knobs share it. It is recomputed in every onSizeChanged.
     */
    protected static float deadZone;
    protected boolean wasTouched;
    float startAngle;
    PannerController pannerDisplay;

    Drawable indicatorOn;
    Drawable indicatorOff;

    public PannerButton(Context context) {
        super(context);
        init(context);

    }

    public PannerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    private void init(Context context) {
        this.context = context;
        indicatorOff = android.support.v4.content.ContextCompat.getDrawable(this.context, R.drawable.pannerbutton_indicator_off);
        indicatorOn = android.support.v4.content.ContextCompat.getDrawable(this.context, R.drawable.pannerbutton_indicator);
        activeIndicator = indicatorOn;

	    // With these values, angle 0 draws the indicator at -90 degrees, angle 89 at -1 and angle
	    // 178 at 88.
	    angleOffset = -90;
	    maxRotation = 178;
	
	    wasTouched = false;

        android.support.v4.view.ViewCompat.setAccessibilityDelegate((View)this, new android.support.v4.view.AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);
            }
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, android.support.v4.view.accessibility.AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setText((CharSequence)PannerButton.this.getContext().getString(R.string.panner));
            }
        });
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The radius comes from the width only, and the integer division happens before the
        // conversion to float. For w = 101 the radius is 50 and centerX is 50.5, so the drawables
        // fill a square set by the width and centered vertically.
        final float radius = w / 2;
        centerX = radius + 0.5f;
        centerY = (h / 2) + 0.5f;
        indicatorOn.setBounds((int) (centerX - radius), (int) (centerY - radius), (int) (centerX + radius),
            (int) (centerY + radius));
        indicatorOff.setBounds((int) (centerX - radius), (int) (centerY - radius), (int) (centerX + radius),
            (int) (centerY + radius));
	    if(background != null)
		    background.setBounds((int) (centerX - radius), (int) (centerY - radius), (int) (centerX + radius),
		    (int) (centerY + radius));

        // Converts 2 dp to pixels, for example 6 px at density 3.
        touchSlop = (int) (2.0f * getResources().getDisplayMetrics().density);

	    deadZone = (0.0f) * getResources().getDisplayMetrics().density;

        activeIndicator = indicatorOn;

    }

    public void setTurnbuttonRotation(float angle) {
        // The input is a percentage. With maxRotation 178, 50 gives 89 degrees. Only values above
        // the top are clamped.
        this.angle = maxRotation * (angle / 100);
        if(this.angle > maxRotation) this.angle = maxRotation;
        if (pannerDisplay != null)
		    pannerDisplay.sendPan(index,(int) (this.angle * degreesPerPercent));

        postInvalidate();
    }
	
	/**
	 * Same mapping as setTurnbuttonRotation, but it only redraws the knob and does not call
	 * sendPan, so a value that came from the track is not written back to it.
	 */
	public void setTurnbuttonRotationFromDevice(float angle) {
		this.angle = maxRotation * (angle / 100);
		if(this.angle > maxRotation) this.angle = maxRotation;

		postInvalidate();
	}

    public final boolean isTouched() {
        return pressed;
    }

    long touchDownTime;
    public boolean dragged;
    public boolean disallowIntercept;
    int doubleTapTimeout = 300;
    int clickThreshold = 100;

    boolean moving;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            moving = false;
            dragged = false;
            touchDownTime = System.currentTimeMillis();
            if(disallowIntercept && getParent() != null)			
			getParent().requestDisallowInterceptTouchEvent(true);
			
            pressed = true;
            startX = event.getX();
            startY = event.getY();
            // Stored so that each move can add only the angle swept since the last applied event.
            startAngle = RotaryKnobView.angleFromCenter(startX, startY, centerX, centerY);
            // A double tap resets the panner to the center
            if(System.currentTimeMillis() - lastTapTime < doubleTapTimeout) {
                setTurnbuttonRotation(50);
                return false;
            }
            lastTapTime = System.currentTimeMillis();

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if(getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            dragged = true;
            moving = true;
            // With deadZone at 0, this only turns false when the touch lies exactly on the
            // center's x or y line.
            boolean inDeadZone = true;
            if ((Math.abs(event.getX() - centerX) <= deadZone) ||
                (Math.abs(event.getY() - centerY) <= deadZone)) {
                inDeadZone = false;
            }

            boolean pastTouchSlop = false;
            if ((Math.abs(event.getX() - startX) > touchSlop) ||
                (Math.abs(event.getY() - startY) > touchSlop)) {
                pastTouchSlop = true;
            }

            if (pressed && inDeadZone && pastTouchSlop) {
                // The reference point moves to each applied event, so touchSlop is measured from
                // the last applied position, not from the original touch down.
                startY = event.getY();
                startX = event.getX();

                final float currentAngle = RotaryKnobView.angleFromCenter(startX, startY, centerX, centerY);
                final int delta = RotaryKnobView.angleDelta(startAngle, currentAngle);
                angle += delta;

                startAngle = currentAngle;

                // The knob does not wrap. Deltas past either end are lost instead of stored.
                if (angle < 0) {
                    angle = 0;
                } else if (angle > maxRotation) {
                    angle = maxRotation;
                }

                if (pannerDisplay != null)
                    pannerDisplay.sendPan(index,(int) (angle * degreesPerPercent));
                invalidate();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            pressed = false;
			invalidate();
            // Gives scrolling parents back control of touch once the finger lifts or the gesture
            // is cancelled.
            if(getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        }

        return true;
    }

    @Override
    public void onDraw(Canvas c) {
        if (background == null) {
            super.onDraw(c);
        } else {
            background.draw(c);
        }
        c.save();
        // In stepped mode only the drawing snaps, and the stored angle stays the same. For
        // stepCount 4 the step is (int)(178 / 4) = 44, so angle 100 is drawn at 88.
        if(stepCount <= 0) {
            c.rotate(angle + angleOffset, centerX, centerY);
        } else {
            int borkedAngle = (int) (maxRotation / stepCount);
            int goodAngle = borkedAngle * ((int)angle / borkedAngle);
            c.rotate(goodAngle + angleOffset, centerX, centerY);
        }
        activeIndicator.draw(c);
        c.restore();
    }

    public void setPannerDisplay(PannerController pannerDisplay) {
        this.pannerDisplay = pannerDisplay;
    }

    public final void setPosition(int val) {
	    index = 0;
        // Must run before any sendPan, because until then degreesPerPercent is 0.
        degreesPerPercent = 100 / maxRotation;
        this.angle = maxRotation * (val/100f);
        postInvalidate();
    }

    private int stepCount;
    long lastTapTime;

    public void setLimitedValues(int stepCount) {
        // Stores the number of intervals, not the number of positions. Passing 5 gives 4. Passing
        // 1 or less leaves stepCount at 0 or below, which keeps drawing continuous.
        this.stepCount = stepCount - 1;
    }
}
