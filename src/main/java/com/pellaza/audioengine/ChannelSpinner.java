/*
 * A spinner backed by a SimpleOptionAdapter that is created empty and starts at position 0. Each
 * of the five constructors runs setup after its super call. Callers fill the options through the
 * public adapter field, and the selection is read through the usual spinner methods.
 */
package com.pellaza.audioengine;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

import app.audio.widget.SimpleOptionAdapter;

public class ChannelSpinner extends AppCompatSpinner {
    public SimpleOptionAdapter adapter;

    private void setup(Context context) {
        this.adapter = new SimpleOptionAdapter(context);
        setAdapter(this.adapter);
        setSelection(0);
    }

    public ChannelSpinner(Context context) {
        super(context);
        setup(context);
    }

    public ChannelSpinner(Context context, int mode) {
        super(context, mode);
        setup(context);
    }

    public ChannelSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public ChannelSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    public ChannelSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
        setup(context);
    }
}
