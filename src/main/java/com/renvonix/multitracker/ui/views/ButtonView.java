/*
 * Presents the h base class as a ButtonControl. onDraw, setText and setOnLongClickListener pass
 * straight to the superclass. Every other ButtonControl method has an empty body, so sizes,
 * images, selection, pressed state and control-button listeners have no effect here. The three
 * touch callbacks return false, reporting each touch as not consumed.
 */
package com.renvonix.multitracker.ui.views;

import a.b.e.i.h;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.studio.core.ui.controls.ButtonControl;
import app.studio.core.ui.controls.ButtonEvents;

public class ButtonView extends h implements ButtonControl
{
	public ButtonView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	@Override
	public void setOnLongClickListener(View.OnLongClickListener longClickListener)
	{
		super.setOnLongClickListener(longClickListener);
	}

	@Override
	public void setText(String text)
	{
		super.setText(text);
	}

	public ButtonView(Context context)
	{
		super(context);
	}

	@Override
	public void setSize(int width, int height) {

	}

	@Override
	public boolean onTouchDown(MotionEvent event)
	{
		return false;
	}

	@Override
	public boolean onTouchMove(MotionEvent event)
	{
		return false;
	}

	@Override
	public boolean onTouchUp(MotionEvent event)
	{
		return false;
	}

	@Override
	public void setContentDescription(String description) {

	}

	@Override
	public void setImage(int resId) {

	}

	@Override
	public void setIsSelected(boolean selected) {

	}

	@Override
	public void setIsPressed(boolean pressed) {

	}

	/**
	 * Listeners passed to this method and the long-click variant are dropped and never stored.
	 */
	@Override
	public void setOnControlButtonClickListener(ButtonEvents.ButtonListener listener) {

	}

	@Override
	public void setOnControlButtonLongClickListener(ButtonEvents.ButtonListener listener) {

	}

	@Override
	public void setSelectedImage(int resId) {

	}
}
