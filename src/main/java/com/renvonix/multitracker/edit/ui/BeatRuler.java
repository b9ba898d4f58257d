/*
 * Draws the bar ruler along the bottom strip of an EditView: a fixed label at the left, and for
 * each grid beat in view a tick line and a bar number, sometimes followed by a beat number.
 * updateScroll must run before either draw method, because it sets textY and labelWidth, which
 * both read. drawTicks converts the view's scrollOffset and samplesPerPixel into a range of
 * BeatGrid beat indices, builds each label digit by digit in labelBuffer from TimeRuler.DIGITS,
 * and remembers the offset it drew at in lastDrawOffset. drawTicks sets no colour of its own, so
 * ticks and numbers keep whatever colour drawLabel last put on the shared paint.
 */
package com.renvonix.multitracker.edit.ui;

import android.graphics.Canvas;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.main.ViewUtils;

public final class BeatRuler {
    private String label;
    protected float textY;
    float labelOffset;
    int labelWidth;
    float charWidth;
    float scrollPos;
    TextPaint paint;
    /**
     * Starting at -1 means a first draw at offset 0 differs by exactly 1 and is not treated as an
     * unchanged offset.
     */
    float lastDrawOffset = -1;
    int startBar = 1;
    int startBeat = 1;
    char[] labelBuffer;
    private BeatGrid grid;
    private EditWindow editWindow;
    private EditView view;
    
    public BeatRuler(EditView view, EditWindow editwindow, BeatGrid beatgrid) {
        label = "BARS";
        labelBuffer = new char[0];
        editWindow = editwindow;
        grid = beatgrid;
        this.view = view;
        paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setColor(0xffcccccc);
        paint.setTextSize(this.view.density * 11F + 0.5F);
    }

    public final void updateScroll(float scrollY) {
        scrollPos = scrollY;
        int textHeight = ViewUtils.measureTextHeight(label, paint);
        labelWidth = ViewUtils.measureTextWidth(label, paint);

        // The baseline sits one text height below the point viewHeight - scrollY, then 2 density
        // pixels lower. For example, viewHeight 200, scrollY 30, text height 12 and density 2 give
        // 182 + 4.5 = 186.5.
        textY = view.viewHeight - scrollY + textHeight;
        textY = textY + this.view.density * 2F + 0.5F;
    }

    public final void drawLabel(Canvas canvas) {
        // This colour stays on the shared paint, so the ticks drawn later use it too.
        if (editWindow.getEditMode() == 0) {
            paint.setColor(ContextCompat.getColor(view.getContext(), R.color.white2));
        } else {
            paint.setColor(ContextCompat.getColor(view.getContext(), R.color.computergreen));
        }
        canvas.drawText(label, 0, textY, paint);
    }
    
    public final void drawTicks(Canvas canvas) {
        // Both EditWindow flags must be set, or nothing is drawn and no save/restore happens.
        if (!editWindow.ready || !editWindow.started) {
            return; 
        }
        canvas.save();
        // While the ticks could reach under the label, the clip keeps them to the right of it.
        if (view.trailingOffset < labelWidth) {
            canvas.clipRect(labelWidth, 0, view.viewWidth, view.viewHeight);
        }
        
        float scrollOffset = view.scrollOffset;
        float samplesPerPixel = view.samplesPerPixel;
        // A scroll change of less than a pixel reuses the previous offset, so tick positions stay
        // put for sub-pixel moves.
        if (Math.abs(scrollOffset - lastDrawOffset) < 1) {
            scrollOffset = lastDrawOffset;
        }
        
        // First beat index: the pixel offset is truncated, then divided by the spacing. With
        // scrollOffset 1000, samplesPerPixel 2 and spacing 100, this gives 500 / 100 = 5. Since 5
        // * 100 * 2 is not below 1000, it stays 5, and a viewWidth of 800 adds 800 / 200 = 4,
        // giving a last index of 9.
        final int beatIndex = (int) ((int) (scrollOffset / samplesPerPixel) / grid.beatSpacing);
        int beatIndexL = beatIndex;
        if (beatIndexL * grid.beatSpacing * samplesPerPixel < scrollOffset) {
            beatIndexL++;
        }
        int beatIndexR = beatIndexL + (int) (view.viewWidth / (grid.beatSpacing * samplesPerPixel));

        lastDrawOffset = scrollOffset;
        int beatsPerBar = (int) (editWindow.beatWidth * editWindow.playhead);
        if (beatIndexL == 0 && grid.beatSpacing > editWindow.beatWidth) {
            labelBuffer[0] = TimeRuler.DIGITS[1];
        }
        for (; beatIndexL <= beatIndexR; beatIndexL++) {
            int beat = (int) (beatIndexL * grid.beatSpacing);
            // Integer division by beatsPerBar, so that product must be at least 1 or this throws
            // ArithmeticException.
            int barNumber = beat / beatsPerBar;
            float x = beat * samplesPerPixel - scrollOffset - labelOffset;
            int labelBufferIndex;
            int labelBufferEnd;
            // With 12 or fewer grid beats per bar, the label is bar plus beat (seven slots);
            // otherwise it is bar only (five slots). A beat is skipped only when every listed
            // condition fails together.
            if (grid.beatsPerBar <= 12) {
                labelBufferIndex = barNumber + startBar;
                labelBufferEnd = 7;
            } else if (grid.beatSpacing == beatsPerBar || (grid.subdivisionCount != 1 || barNumber + startBar != 0 || startBar != 1)) {
                labelBufferIndex = barNumber + startBar;
                labelBufferEnd = 5;
            } else {
                continue;
            }
            int firstDigit;
            // firstDigit is the first slot to draw, so leading zeros are dropped. For example, 42
            // starts at slot 3 and draws "42".
            if (labelBufferIndex >= 1000) {
                firstDigit = 1;
            } else if (labelBufferIndex >= 100) {
                firstDigit = 2;
            } else if (labelBufferIndex >= 10) {
                firstDigit = 3;
            } else {
                firstDigit = 4;
            }
            labelBuffer[0] = TimeRuler.DIGITS[labelBufferIndex / 10000 % 10];
            labelBuffer[1] = TimeRuler.DIGITS[labelBufferIndex / 1000 % 10];
            labelBuffer[2] = TimeRuler.DIGITS[labelBufferIndex / 100 % 10];
            labelBuffer[3] = TimeRuler.DIGITS[labelBufferIndex / 10 % 10];
            labelBuffer[4] = TimeRuler.DIGITS[labelBufferIndex % 10];
            if (labelBufferEnd > 5) {
                labelBuffer[5] = TimeRuler.DIGITS[12];
                // The beat digit is startBeat plus the beat index modulo editWindow.playhead, with
                // that remainder taken modulo 10.
                labelBufferIndex = startBeat + (beatIndexL % editWindow.playhead) % 10;
                labelBuffer[6] = TimeRuler.DIGITS[labelBufferIndex];
            }
            
            // Tick lines appear only in edit mode 0. Each runs from 2 density pixels above the
            // ruler's top edge down to that edge, at the unshifted x.
            if (editWindow.getEditMode() == 0) {
                canvas.drawLine(
                		x + labelOffset, 
                		view.viewHeight - (scrollPos + 2 * view.density), 
                		x + labelOffset, 
                		-0 * view.density + (view.viewHeight - scrollPos), 
                		paint);
            }
            
            // The text start moves left one charWidth for each character after the first. A
            // five-slot "42" (firstDigit 3) shifts by 1 * charWidth.
            x -= (labelBufferEnd - 1 - firstDigit) * charWidth;
            canvas.drawText(labelBuffer, firstDigit, labelBufferEnd - firstDigit, x, textY, paint);
        }
        canvas.restore();
    }

}
