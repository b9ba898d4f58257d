/*
 * A layout whose text accessors delegate to editText. This class never assigns editText, so it
 * must be set before setText or getText is called.
 */
package com.renvonix.multitracker.ui.views;

import android.content.Context;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.renvonix.multitracker.MultiTrackerActivity;

public final class TextEntryLayout extends RelativeLayout {
    public EditText editText;
    MultiTrackerActivity activity;
	
	public final void setMain(MultiTrackerActivity main) {
		activity = main;
	}
	
	public final void setText(String s) {
		editText.setText(s);
	}
	
	public final String getText() {
		return editText.getText().toString();
	}

	protected TextEntryLayout(Context context) {
		super(context);
	}
}
