/*
 * A View that shows a short label, by default the solo string, passes clicks to a MuteSoloCallback
 * and colours its text from that callback's muted state. In normal mode it draws its own
 * background drawable over the lower third and fits a bold label to the view width in
 * onSizeChanged. In compact mode it leaves drawing to View and swaps its background resource in
 * refreshState. The label also becomes the accessibility node text. setMuteSoloDisplay must be
 * called before a click or a compact refreshState.
 */
package com.renvonix.multitracker.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.ui.MuteSoloCallback;

public class MuteButton extends View implements View.OnClickListener {

    public MuteSoloCallback muteSoloDisplay;

    protected TextPaint textPaint = new TextPaint();
    protected float textSize;
    protected Drawable background;
    protected String displayText = ""; // also used for accessibility
    /**
     * Still false while the constructors run applyTextStyle, so the compact background and padding
     * apply only if applyTextStyle is called again after this is set.
     */
    public boolean compactMode = false;

    protected float textX;
    protected int textY;

    private final Rect textBounds = new Rect();

    public MuteButton(Context context) {
        super(context);
        displayText = getResources().getString(R.string.solo);
        setOnClickListener(this);
        setupAccessibility();
        applyTextStyle();
    }

    public MuteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        displayText = getResources().getString(R.string.solo);
        setOnClickListener(this);
        setupAccessibility();
        applyTextStyle();
    }

    // DisplayText is also used for accessibility
    public void setDisplayText(String s)
    {
        // Does not remeasure or redraw; the fitted size from the last onSizeChanged stays in use.
        this.displayText = s;
    }

    private void setupAccessibility() {
        ViewCompat.setAccessibilityDelegate(this, new AccessibilityDelegateCompat() {
            @Override
            public final void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);
            }

            @Override
            public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Read each time node info is built, so accessibility services get the latest
                // setDisplayText value.
                info.setText(MuteButton.this.displayText);
            }
        });
    }

    public String getText() {
        return displayText;
    }

    public final void applyTextStyle() {

        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textSize = getResources().getDimension(R.dimen.font_size_micro8);
        textSize = getResources().getDimension(R.dimen.font_size_micro);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);

        background =  ContextCompat.getDrawable(getContext(), R.drawable.optionsbutton);

        if(compactMode)
        {
            textSize = textSize/2;
            setBackgroundResource(R.drawable.optionsbutton);
            setPadding(0, 0, 0, 0);
        }

    }

    /**
     * Lowers the size one pixel at a time until the text's bounds are no wider than maxSize,
     * measuring with a fresh default-typeface paint. Empty text has width 0 and returns
     * maxTextSize unchanged.
     */
    private static float fitTextSize(String key, float maxTextSize, int maxSize) {
        // Shrink the text size step by step until the measured text fits into maxSize
        TextPaint textPaint = new TextPaint();

        // Initialize to the incoming maximum text size
        float textSize = maxTextSize;

        textPaint.setTextSize(textSize);

        // Measure the text with this text size
        Rect bounds = new Rect();
        textPaint.getTextBounds(key, 0, key.length(), bounds);

        while (bounds.width() > maxSize) {
            // Reduce the text size by 1 and re-measure
            textSize--;
            textPaint.setTextSize(textSize);
            textPaint.getTextBounds(key, 0, key.length(), bounds);
        }

        return textSize;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!compactMode) {
            // Get text dimensions
            final Rect bounds = new Rect(); // Text bounding
            textPaint.getTextBounds(displayText, 0, 1, bounds);
            // Centre alignment lets onDraw pass half the width as x.
            textPaint.setTextAlign(Paint.Align.CENTER);

            // Initial bounds of background
            background.setBounds(0, 2 * h / 3, w, h);

            // Fitting starts from the current textSize, so after a shrink the size never grows
            // back on a later, wider size change.
            textSize = fitTextSize(displayText, textSize, w);
            textPaint.setTextSize(textSize);
            textX = (getWidth() / 2) - (textPaint.measureText(displayText) / 2);
            // ascent is negative, so this centres the text in the upper two-thirds: for h 90 and
            // ascent −12, (60 + 12) / 2 = 36.
            textY = (int) ((h - h / 3 - textPaint.ascent()) / 2);
        }
    }

    public void onDraw(Canvas canvas) {
        if (compactMode) {
            super.onDraw(canvas);
        } else {
            // Muted shows computergreen text, otherwise trackbutton_text; a null callback counts
            // as not muted.
            if (muteSoloDisplay != null && muteSoloDisplay.isMuted()) {
                textPaint.setColor(ContextCompat.getColor(getContext(), R.color.computergreen));
            } else {

                textPaint.setColor(ContextCompat.getColor(getContext(), R.color.trackbutton_text));
            }
            background.draw(canvas);
            canvas.drawText(displayText, getWidth() / 2, textY, textPaint);
        }
    }

    public void refreshState()
    {
        // Posting runs the update on the UI thread, so callers off that thread can use it.
        post(new Runnable(){
            @Override
            public void run() {
                if(compactMode)
                {
                    if(muteSoloDisplay.isMuted())
                        setBackgroundResource(R.drawable.optionsbutton_action);
                    else
                        setBackgroundResource(R.drawable.optionsbutton);
                }
                invalidate();
            }
        });
    }

    public void onClick(View v) {
        muteSoloDisplay.onMuteClicked(this);
    }

    public void setMuteSoloDisplay(MuteSoloCallback display) {
        muteSoloDisplay = display;
    }

}
