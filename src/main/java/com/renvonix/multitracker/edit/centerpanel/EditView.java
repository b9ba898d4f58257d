/*
 * Draws an EditPanel once the view has a real size and turns touch events into drag, tap,
 * double-tap, release and long-press calls on a TouchHandler. onSizeChanged records the size and
 * sets initialized only when a panel is already attached, and onDraw draws only after that.
 * onTouchEvent tracks horizontal movement itself for drags, then passes every event to the
 * GestureDetector that setEditPanel builds. The detector's onDown posts a LongPressTask holding a
 * shared PressState, which drags, releases and newer downs mark cancelled. touchHandler is used
 * without null checks, so setTouchHandler is expected before any touch arrives.
 */
package com.renvonix.multitracker.edit.centerpanel;

import a.b.d.b.a_2;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.studio.core.edit.panel.EditPanel;
import app.studio.core.edit.panel.EditSurface;
import app.studio.core.edit.panel.LongPressTask;
import app.studio.core.edit.panel.TouchHandler;

import com.renvonix.multitracker.R;

public class EditView extends View implements EditSurface
{
	public EditPanel editPanel;
	public TouchHandler touchHandler;
	public GestureDetector gestureDetector;

	public long downTime;
	/**
	 * X position of the down or of the last drag step that fired; movement is measured from here,
	 * so small moves add up until one crosses the threshold.
	 */
	public float lastX;
	public boolean dragging;
	/** True after both width and height have been set via onSizeChanged, then you're ready to draw. */
	public boolean initialized;
	public float viewWidth, viewHeight;
	/**
	 * Long press waiting for the current touch, or null when none is pending.
	 */
	public PressState pendingPress;

	public EditView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void layoutForScale(float scale)
	{
		int buttonHeight = (int)(scale*3);
		int usableHeight = (int) (viewHeight - 0 - buttonHeight);
		int panelHeight = usableHeight / 2;
		int buttonExtra = usableHeight / 4;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		if(initialized && (editPanel != null))
			editPanel.draw(canvas);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// this might get called on 0 size if it isn't laid
		// out yet, but there is no point in computing anything
		if((w > 0) && (h > 0) && (editPanel != null))
		{
			viewWidth = w;
			viewHeight = h;
			editPanel.setSize(viewWidth, viewHeight);
			initialized = true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean released = ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP));
		if(event.getAction() == MotionEvent.ACTION_MOVE)
		{
			float x = event.getX();
			float dx = lastX - x;
			// Only horizontal distance counts; vertical motion never starts or advances a drag.
			float squared = Math.abs(dx);

			// Thresholds scale with density: with density 3 a drag starts past 7.5 px, and each
			// later step needs more than 6 px.
			if(dragging && (squared > (editPanel.density * 2)))
			{
				// -dx equals x - lastX, so it is positive when the finger moves right.
				touchHandler.onDrag(x, -dx);

				lastX = x;
			}
			else if(!dragging && (squared > (editPanel.density * 2.5F)))
			{
				dragging = true;
				if(pendingPress != null)
				{
					pendingPress.cancelled = true;
					pendingPress = null;
				}
				if(dragging)
				{
					touchHandler.onDrag(x, -dx);
					lastX = x;
				}
			}
		}
		if(gestureDetector != null)
		{
			// Cancels the waiting long press before the detector sees the release.
			if(released && (pendingPress != null))
			{
				pendingPress.cancelled = true;
				pendingPress = null;
			}
			boolean handled = gestureDetector.onTouchEvent(event);
			// onSingleTapUp returns false, so a single tap reaches both onSingleTap and onRelease.
			if(released && !handled)
				touchHandler.onRelease();
			return handled;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void setEditPanel(EditPanel editpanel)
	{
		Context context = getContext();

		this.editPanel = editpanel;
		setBackgroundColor(a_2.a(context, R.color.black));
		setKeepScreenOn(true);
		// Rebuilt on every setEditPanel call, so touches before the first call fall through to the
		// superclass.
		initGestureDetector();
	}

	@Override
	public void setInitialized(boolean initialized)
	{
		this.initialized = initialized;
	}

	@Override
	public void setTouchHandler(TouchHandler h)
	{
		touchHandler = h;
	}

	public void initGestureDetector()
	{
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				touchHandler.onDoubleTap();
				return true;
			}

			@Override
			public boolean onDown(MotionEvent e)
			{
				// Keeps the parent from taking over this gesture, for example to scroll.
				getParent().requestDisallowInterceptTouchEvent(true);
				downTime = System.currentTimeMillis();
				lastX = e.getX();
				dragging = false;
				touchHandler.onDown(e);
				if(touchHandler.wantsLongPress())
				{
					long downTimeLocal = downTime;

					// A newer down cancels any older press still waiting.
					if(pendingPress != null)
						pendingPress.cancelled = true;
					pendingPress = new PressState();
					pendingPress.startTime = downTimeLocal;
					// The task holds the same PressState object, so flags set here after posting
					// remain visible to it.
					postDelayed(new LongPressTask(pendingPress), 500);
				}
				// Returning true from onDown is what makes the detector keep delivering the rest
				// of the gesture.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				touchHandler.onSingleTap();
				return false;
			}
		});

		// The detector's own long press is off; the posted LongPressTask takes its place, and only
		// when wantsLongPress asks for it.
		gestureDetector.setIsLongpressEnabled(false);
	}

	/**
	 * Shared between this view and the posted LongPressTask. cancelled is set when a drag starts,
	 * the touch is released or a newer down arrives.
	 */
	public class PressState
	{
		public boolean cancelled;
		public long startTime;
	}
}
