/*
 * Draws a time ruler: updateScale turns the session zoom and the view's nudgeStep into tick
 * spacing in milliseconds and pixels, and drawTicks lays out mm:ss:mmm labels across the view
 * starting from its scroll offset. updateScale must run before drawTicks, since it sets tickMs,
 * msPerPixel and pixelsPerTick, which drawTicks divides by, and allocates the nine-character label
 * buffer, which is empty until then. drawTitle draws the fixed "TIME" heading, coloured by the
 * session's edit mode. baseY, textY, clipLeft and tickCount are read here but never assigned in
 * this class.
 */
package com.renvonix.multitracker.edit.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;

import com.renvonix.multitracker.R;

public final class TimeRuler {
    /**
     * Indexed by digit value, so entries 0 to 9 turn each label digit into its character.
     */
    public static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':', '.', '-', '/', '+', ' '};
    float baseY;
    int clipLeft;
    public int labelInterval;
    private float lastScrollX;
    private char[] labelBuffer = new char[0];
    private float labelOffset;
    private EditWindow session;
    Paint linePaint;
    int tickCount;
    protected double tickMs;
    protected double msPerPixel;
    protected double pixelsPerTick;
    EditView view;
    TextPaint textPaint;
    float textY;

    public TimeRuler(EditView view, EditWindow track) {
        this.session = track;
        this.view = view;
        textPaint = new TextPaint();
        // 11 scaled by screen density with 0.5 added; at density 2.0 the text size is 22.5.
        textPaint.setTextSize(view.getResources().getDisplayMetrics().density * 11.0f + 0.5f);
        textPaint.setAntiAlias(true);
        textPaint.setColor(ContextCompat.getColor(view.getContext(), R.color.white2));
        textPaint.setTextAlign(Paint.Align.LEFT);
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(ContextCompat.getColor(view.getContext(), R.color.white2));
    }

    public final void updateScale() {
        double zoom = session.zoom;
        // Zoom is treated as the seconds spanned by the view width: zoom 10 on a 1000 px view
        // gives 10 ms per pixel.
        this.msPerPixel = (zoom * 1000.0d) / this.view.getWidth();
        // Seconds between ticks for the current zoom level
        double tickSeconds = 5.0d;
        if (zoom == 3840.0d) {
            tickSeconds = 1200.0d;
            labelInterval = 120000;
        } else if (zoom == 1920.0d) {
            tickSeconds = 600.0d;
            labelInterval = 60000;
        } else if (zoom == 960.0d) {
            tickSeconds = 300.0d;
            labelInterval = 30000;
        } else if (zoom == 480.0d) {
            labelInterval = 20000;
            tickSeconds = 120.0d;
        } else if (zoom >= 240.0d) {
            labelInterval = 10000;
            tickSeconds = 60.0d;
        } else if (zoom == 120.0d) {
            labelInterval = 5000;
            tickSeconds = 30.0d;
        } else if (zoom == 60.0d) {
            labelInterval = 1000;
            tickSeconds = 10.0d;
        } else if (zoom == 30.0d) {
            labelInterval = 1000;
            tickSeconds = 10.0d;
        } else if (zoom == 20.0d) {
            labelInterval = 500;
        } else if (zoom == 10.0d) {
            labelInterval = 500;
        } else if (zoom > 1.0d) {
            labelInterval = 100;
            tickSeconds = 1.0d;
        } else if (zoom > 0.6f) {
            tickSeconds = 0.5d;
            labelInterval = 10;
        } else if (zoom > 0.2f) {
            tickSeconds = 0.1d;
            labelInterval = 5;
        } else if (zoom >= 0.1f) {
            labelInterval = 1;
            tickSeconds = 0.05d;
        } else if (zoom >= 0.05f) {
            tickSeconds = 0.01d;
        } else if (zoom >= 0.01f) {
            tickSeconds = 0.005d;
        } else if (zoom >= 0.001f) {
            tickSeconds = 0.001d;
        } else {
            tickSeconds = 1.0d;
        }
        // Zooms 2, 3 and 4 also passed the zoom > 1 branch; these checks replace the labelInterval
        // of 100 set there.
        if (this.session.zoom == 2.0f) {
            labelInterval = 10;
        }
        if (this.session.zoom == 3.0f) {
            labelInterval = 50;
        }
        if (this.session.zoom == 4.0f) {
            labelInterval = 50;
        }
        this.tickMs = tickSeconds * 1000.0d;
        Rect rect2 = new Rect();
        this.textPaint.getTextBounds("0", 0, "0".length(), rect2);
        // Half the width of a "0" glyph, corrected by its left bearing; drawTicks shifts each
        // label left by this amount once per character.
        this.labelOffset = (rect2.width() / 2.0f) - rect2.left;
        // nudgeStep acts as pixels per millisecond: a 5000 ms tick at a nudgeStep of 0.1 is 500 px
        // apart.
        this.pixelsPerTick = this.tickMs * this.view.nudgeStep;
        this.labelBuffer = new char[9];
        // These run after the zoom table, so a large nudgeStep overrides it: 5 or more forces
        // labelInterval to 1, and 20 or more forces it to 0.
        if (view.nudgeStep >= 5.0f) {
            this.labelInterval = 1;
        }
        if (view.nudgeStep >= 20.0f) {
            this.labelInterval = 0;
        }
    }

    public final void drawTitle(Canvas canvas) {
        // Edit mode 0 draws the heading green; every other mode draws it white.
        if (session.getEditMode() == 0) {
            textPaint.setColor(ContextCompat.getColor(view.getContext(), R.color.computergreen));
        }
        else{
            textPaint.setColor(ContextCompat.getColor(view.getContext(), R.color.white2));
        }
        canvas.drawText("TIME", 0, baseY, textPaint);
    }

    public final void drawTicks(Canvas canvas) {
        // Paired with the restore at the end, so the clip below does not leak into later drawing
        // on this canvas.
        canvas.save();
        // Clips away everything left of clipLeft only when trailingOffset is less than clipLeft.
        if (this.view.trailingOffset < clipLeft) {
            canvas.clipRect(clipLeft, 0.0f, this.view.viewWidth, this.view.viewHeight);
        }
        float offset = this.view.scrollOffset;
        double timeMs = offset * msPerPixel;
        int startTime = (int) timeMs;
        int firstTick = (int) (timeMs / tickMs);
        int tickOffset;
        // Find the pixel offset at which the next tick starts
        findOffset: {
            // Steps one pixel at a time, for at most tickCount pixels, until the time crosses into
            // the next tick; tickOffset is then that tick's pixel distance. Example: 10 ms per
            // pixel, tickMs 1000, offset 95 gives 950 ms, crossing at step 5, so tickOffset is 5
            // and startTime is 1000. If the offset is 0 or less, or no crossing is found,
            // tickOffset falls back to 0.
            if (offset > 0.0f) {
                for (tickOffset = 0; tickOffset < tickCount; tickOffset++) {
                    if ((int) (timeMs / tickMs) > firstTick) {
                        startTime = (int) timeMs;
                        break findOffset;
                    }
                    timeMs += msPerPixel;
                }
            }
            tickOffset = 0;
        }
        // While recording with small tick spacing only the first label is drawn
        boolean onlyFirstLabel;
        if (!this.session.isRecording()) {
            onlyFirstLabel = false;
        } else if (tickMs <= 10.0d) {
            onlyFirstLabel = true;
        } else if (tickMs <= 100.0d) {
            // With ticks between 10 and 100 ms, every label is drawn only when the scroll has
            // moved more than two tick widths (tickMs * 2 * nudgeStep px) from lastScrollX, and
            // lastScrollX then moves to the current offset.
            if (Math.abs(offset - this.lastScrollX) > tickMs * 2.0d * this.view.nudgeStep) {
                this.lastScrollX = offset;
                onlyFirstLabel = false;
            } else {
                onlyFirstLabel = true;
            }
        } else {
            onlyFirstLabel = false;
        }
        int tickIndex = (int) (startTime / tickMs);
        // Adds room for eight label offsets past the right edge, plus one, so a label that is
        // partly off screen still draws: a width of 1000, labelOffset of 5 and pixelsPerTick of
        // 500 give 1040 / 500 = 2, plus 1, for 3 labels.
        int labelCount = (int) ((this.view.getWidth() + this.labelOffset * 8.0f) / this.pixelsPerTick) + 1;
        for (int i = 0; i < labelCount; i++) {
            int labelTime = (int) (tickIndex * tickMs);
            float xPos = (float) (tickOffset + i * this.pixelsPerTick);
            tickIndex++;
            int totalSeconds = labelTime / 1000;
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            // Minutes wrap at 60 and hours are not shown, so 65 minutes displays as 05.
            int mm = minutes % 60;
            int mTens = mm / 10;
            int mUnits = mm % 10;
            int sTens = seconds % 60 / 10;
            int sUnits = seconds % 10;
            int millis = labelTime % 1000;
            int dHundreds = millis / 100;
            int dTens = (millis % 100) / 10;
            int dUnits = millis % 10;
            int labelStart;
            // Tested on total minutes rather than mm; under ten minutes the leading tens digit is
            // dropped.
            if (minutes < 10) {
                labelStart = 1;
            } else {
                labelStart = 0;
            }
            // Fills the buffer as mm:ss:mmm, with a colon before the milliseconds as well.
            labelBuffer[0] = DIGITS[mTens];
            labelBuffer[1] = DIGITS[mUnits];
            labelBuffer[2] = ':';
            labelBuffer[3] = DIGITS[sTens];
            labelBuffer[4] = DIGITS[sUnits];
            labelBuffer[5] = ':';
            labelBuffer[6] = DIGITS[dHundreds];
            labelBuffer[7] = DIGITS[dTens];
            labelBuffer[8] = DIGITS[dUnits];
            // Number of characters of "mm:ss:mmm" shown for this label
            int labelEnd = tickMs < 100.0d && dHundreds > 0 || dTens > 0 ? 8 : tickMs < 1000.0d && dHundreds > 0 ? 7 : 5;
            // Ticks under one second always show all nine characters, overriding the choice above.
            // Example with a 5000 ms tick at 65000 ms: labelEnd is 5 and labelStart is 1, so
            // "1:05" is drawn.
            if (tickMs < 1000.0d) {
                labelEnd = 9;
            }
            if (this.session.getEditMode() == 2) {
                // Edit mode 2 adds a short slanted mark ending at (xPos, textY), one density unit
                // to the left and two above its start.
                canvas.drawLine(xPos - (this.view.density * 1.0f), this.textY - (this.view.density * 2.0f), xPos, this.textY, this.linePaint);
            }
            // Moves the label left by half a digit width for each character up to labelEnd,
            // roughly centring the text on the tick.
            float textX = xPos - this.labelOffset * labelEnd;
            canvas.drawText(labelBuffer, labelStart, labelEnd - labelStart, textX, this.baseY, this.textPaint);
            // Stops after the first label when only the first label is to be drawn.
            if (onlyFirstLabel) {
                break;
            }
        }
        canvas.restore();
    }
}
