/*
 * A solo toggle built on MuteButton's fields and drawing, with its state read from
 * muteSoloDisplay.isSoloed(). In compact mode it swaps between two background resources and lets
 * MuteButton draw. Otherwise it draws its own background and text, coloured by solo state. Clicks
 * go to muteSoloDisplay.onMuteClicked with the button itself as the argument.
 */
package com.renvonix.multitracker.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.renvonix.multitracker.R;

public class SoloButton extends MuteButton {


    public SoloButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SoloButton(Context context) {
        super(context);
    }

    @Override
    public final void refreshState() {
        // post defers the background change and redraw to the view's UI thread message queue.
        post(new Runnable() {
            @Override
            public void run() {
                if(compactMode) {
                    if (muteSoloDisplay.isSoloed()) {
                        setBackgroundResource(R.drawable.optionsbutton_action);
                    } else {
                        setBackgroundResource(R.drawable.optionsbutton);
                    }
                }
                invalidate();
            }
        });
    }

    @Override
    public void onClick(View v) {
        muteSoloDisplay.onMuteClicked(this);
    }

    @Override
    public void onDraw(Canvas c) {
        if(compactMode) {
            super.onDraw(c);
        } else {
            // When no controller is set, the text keeps the normal track button colour.
            if(muteSoloDisplay != null && muteSoloDisplay.isSoloed()) {
                textPaint.setColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.computergreen));
            } else {
                textPaint.setColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.trackbutton_text));
            }
            background.draw(c);
            c.drawText(displayText, getWidth() / 2, textY, textPaint);
        }
    }
}
