/*
 * A text view that paints a black background and then draws the characters of a three-char buffer
 * from startIndex up to endIndex with its own paint. On each size change it resets the buffer and
 * shrinks the view's text size in 1 dip steps from 14 until "000" fits. It then copies that size
 * and the current text colour into the paint, measures "000" to centre the text horizontally and
 * to set the baseline, and asks the size listener's owner to refresh.
 */
package com.renvonix.multitracker.metronome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import b.b.q.y;

import core.base.app.main.ui.SizeChangedCallback;
import shared.util.text.measure.TextMeasure;

public class TextViewTimeSimple extends y {

    public interface OnSizeChangedListener {
    }

    public char[] buffer;
    public TextPaint paint;
    public int endIndex;
    public int startIndex;
    public int digitWidth;
    public int digitHeight;
    public int textX;
    public int textY;
    public OnSizeChangedListener sizeChangedListener;

    public TextViewTimeSimple(Context context) {
        super(context);
        // endIndex stays 0 here, so onDraw draws no characters until endIndex is set.
        this.startIndex = 0;
        initPaint();
    }

    public TextViewTimeSimple(Context context, AttributeSet set) {
        super(context, set);
        this.startIndex = 0;
        initPaint();
    }

    public TextViewTimeSimple(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        this.startIndex = 0;
        initPaint();
    }

    public final void initPaint() {
        paint = new TextPaint();
        paint.setTextAlign(Paint.Align.LEFT);
        buffer = new char[3];
    }

    private void initTextSize() {
        String testString = "000";
        int heightLimit = getHeight();
        int widthLimit = getWidth();
        // A view with zero width or height keeps its current text size.
        if (heightLimit >= 1 && widthLimit >= 1) {
            // At density 2, 14 dip is 28 px. Suppose 28 px does not fit but 26 px does. The first
            // pass sets 13 dip but still tests 28 px, and the next sets 12 dip and tests 26 px,
            // which fits. The view therefore ends at 12 dip, one step below the first fitting
            // size.
            float testTextSize = 14f;
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, testTextSize);
            float pixelTextSize = getTextSize();
            TextPaint testPaint = new TextPaint();
            testPaint.setTextSize(pixelTextSize);
            Rect bounds = new Rect();
            testPaint.getTextBounds(testString, 0, testString.length(), bounds);
            // Shrinks the text until "000" fits the view; the test paint uses the size of the previous step.
            while (testPaint.getFontSpacing() > (float) heightLimit || bounds.width() > widthLimit) {
                --testTextSize;
                this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, testTextSize);
                testPaint.setTextSize(pixelTextSize);
                pixelTextSize = this.getTextSize();
                testPaint.getTextBounds(testString, 0, testString.length(), bounds);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(-16777216);
        canvas.drawText(this.buffer, (int) startIndex, (int) (endIndex - startIndex), (float) this.textX, (float) this.textY, this.paint);
    }

    @Override
    public void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        // Each size change starts from a fresh buffer, so afterwards it holds only zero chars.
        this.buffer = new char[3];
        initTextSize();

        // The drawing paint is separate from the view's own, so the fitted size must be copied
        // before measuring.
        paint.setTextSize(getTextSize());

        digitHeight = TextMeasure.measureHeight("000", this.paint);
        digitWidth = TextMeasure.measureWidth("000", this.paint);

        Rect bounds = new Rect();
        paint.getTextBounds("000", 0, 3, bounds);
        bounds.width();
        // The baseline sits half a digit height above the bottom; for example, height 100 and
        // digitHeight 40 give textY 80.
        textY = getHeight() - digitHeight / 2;

        paint.setColor(getCurrentTextColor());
        int unused = bounds.width() / 3;
        // Centres "000" horizontally; for example, width 200 and digitWidth 90 give textX 55.
        textX = getWidth() / 2 - this.digitWidth / 2;

        // The listener must be a SizeChangedCallback, since the cast fails for any other
        // implementation.
        if (sizeChangedListener != null) {
            ((SizeChangedCallback) sizeChangedListener).owner.refresh();
        }

        int unused2 = bounds.width();
    }

    public void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener) {
        sizeChangedListener = onSizeChangedListener;
    }
}
