/*
 * Presents the a0 base class as a TextControl. The constructors and setText pass to the
 * superclass, while showPosition, showDuration, setFormat and the click-listener setter have empty
 * bodies. A subclass such as TextViewTime supplies the actual time display.
 */
package com.renvonix.multitracker.ui.views;

import a.b.e.i.a0;

import android.content.Context;
import android.util.AttributeSet;

import app.studio.core.edit.panel.EditPanel;
import app.studio.core.ui.controls.TextControl;

public class TextControlView extends a0 implements TextControl
{
	public TextControlView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void showPosition(int position, int totalLength, EditPanel editPanel)
	{

	}

	@Override
	public void setText(String text)
	{
		super.setText(text);
	}

	public TextControlView(Context context)
	{
		super(context);
	}

	public TextControlView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setFormat(int newFormat)
	{

	}

	@Override
	public void setTextControlOnClickListener(TextControlListener listener) {

	}

	@Override
	public void showDuration(int start, int end, int frameRate, EditPanel panel) {

	}
}
