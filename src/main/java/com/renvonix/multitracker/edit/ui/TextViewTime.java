/*
 * Shows a time readout drawn from its own char buffer instead of TextView text. setFormat picks
 * the buffer size for a format, and layoutText fits the text size to a sample string for that
 * format and centres it. setValue fills the buffer: format 2 writes bar and beat, with a fraction
 * part when the position falls between beats, and every other format writes minutes, seconds and,
 * in buffers longer than five, milliseconds. onDraw draws slots from startIndex up to length. The
 * static helpers convert sample counts to milliseconds, bars and beats.
 */
package com.renvonix.multitracker.edit.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renvonix.multitracker.main.ViewUtils;

public class TextViewTime extends TextView {
    private TextPaint paint;
    public int format = 0; 
    public int startIndex = 0;
    public int length;
    public char[] digits;
    private int textWidth;
    private int textHeight;
    private int centerOffset; 
    private int drawX;
    private int drawY;
    public final class BarPosition {
        public int quarters;
        public int subdivision;
    }
    
    float indent;
    float charWidth;
    boolean trackDisplay;

    public TextViewTime(Context context) {
        super(context);
        initPaint();
    }

    public TextViewTime(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        initPaint();
    }

    public TextViewTime(Context context, AttributeSet attributeset, int i) {
        super(context, attributeset, i);
        initPaint();
    }

    private void initPaint() {
        paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        setFormat(format);
    }
    
    /**
     * In format 2, bar and beat are offset by the view's start bar and start beat; a null
     * BarPosition means no fraction part.
     */
    public final void setValue(int ticks, int sampleRate, EditWindow editwindow) {
        if (format == 2) {
            int bar = ticksToBar(ticks,
                    editwindow.getStartPosition(), editwindow.beatWidth,
                    editwindow.getViewStartBar());
            int beat = ticksToBeat(ticks,
                    editwindow.getStartPosition(), editwindow.beatWidth,
                    editwindow.getViewStartBeat());
            BarPosition barposition = getBarPosition(ticks, editwindow);
            if (barposition != null) {
                formatBarPosition(bar, beat, barposition);
            } else {
                setSimpleTime(bar, beat);
            }
        } else {
            setTime(ticks, sampleRate);
        }
    }

    /**
     * For example, 100000 ticks at 44100 give 2 s and 2267 ms, which keeps 267, so the buffer
     * reads 00, 02, 267. A sampleRate of 0 throws on the first division; only index errors are
     * caught below.
     */
    public final void setTime(int ticks, int sampleRate) {
        try {
            int tSeconds = ticks / sampleRate;
            int fMillis = (int) ((float) ticks / (float) sampleRate * 1000F) % 1000;
            int tMinutes = tSeconds / 60;
            tSeconds %= 60;
            // Fills nine slots as minutes, separator, seconds, separator, millis; format 4's
            // five-slot buffer takes minutes and seconds only.
            digits[0] = TimeRuler.DIGITS[tMinutes / 10];
            digits[1] = TimeRuler.DIGITS[tMinutes % 10];
            digits[2] = TimeRuler.DIGITS[10];
            digits[3] = TimeRuler.DIGITS[tSeconds / 10];
            digits[4] = TimeRuler.DIGITS[tSeconds % 10];
            if (digits.length > 5) {
                digits[5] = TimeRuler.DIGITS[10];
                digits[6] = TimeRuler.DIGITS[fMillis / 100];
                digits[7] = TimeRuler.DIGITS[fMillis % 100 / 10];
                digits[8] = TimeRuler.DIGITS[fMillis % 10];
            }
            startIndex = 0;
            length = digits.length;
            postInvalidate();
        } catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception) {
            arrayindexoutofboundsexception.printStackTrace();
        }
    }

    public final BarPosition getBarPosition(int ticks, EditWindow editwindow) {
        return barPositionFor(ticks, editwindow.beatWidth);
    }

    /**
     * Takes the remainder of ticks within divisions. It returns null when the remainder is 0 or
     * less than a thirty-second of divisions. For example, divisions 3200 and ticks 7000 leave
     * 600, which is 6 thirty-seconds, so quarters is 1 and subdivision is 32.
     */
    public final BarPosition barPositionFor(int ticks, float divisions) {
        float quarternote = ticks % divisions;
        if (quarternote == 0) {
            return null;
        }
        int subdivision = (int) (quarternote / (divisions / 32));
        if (subdivision == 0) {
            return null;
        }
        BarPosition barposition = new BarPosition();
        barposition.quarters = subdivision / 4;
        barposition.subdivision = 32;
        return barposition;
    }

    /**
     * For example, bar 5, beat 3, one quarter: startIndex 2 skips the two leading zeros, and
     * length falls from 14 to 13, then 11, then 10. That fills slots 2 to 9 (bar, separator, beat,
     * separator, 1, separator, 32), and the 4 unused slots set indent to two characters. With no
     * quarters, length drops by 8 and only bar and beat remain.
     */
    public final void formatBarPosition(int bar, int beat, BarPosition barposition) {
        startIndex = 0;
        digits[0] = TimeRuler.DIGITS[bar / 100];
        digits[1] = TimeRuler.DIGITS[bar % 100 / 10];
        digits[2] = TimeRuler.DIGITS[bar % 10];
        if (bar < 100) {
            startIndex++;
        }
        if (bar < 10) {
            startIndex++;
        }
        length = 14;
        if (beat < 10) {
            length--;
        }
        digits[3] = TimeRuler.DIGITS[12];
        digits[4] = TimeRuler.DIGITS[beat / 10];
        digits[5] = TimeRuler.DIGITS[beat % 10];
        int i = 6;
        if (beat < 10) {
            // A one-digit beat is moved left one slot, so there is no gap after the separator.
            digits[4] = digits[5];
            i = 5;
        }
        if (barposition.quarters > 0) {
            digits[i] = TimeRuler.DIGITS[14];
            i++;
            if (barposition.quarters < 10) {
                length -= 2;
                digits[i] = TimeRuler.DIGITS[barposition.quarters];
            } else if (barposition.quarters < 100) {
                length--;
                digits[i] = TimeRuler.DIGITS[barposition.quarters / 10];
                i++;
                digits[i] = TimeRuler.DIGITS[barposition.quarters % 10];
            } else {
                digits[i] = TimeRuler.DIGITS[barposition.quarters / 100];
                i++;
                digits[i] = TimeRuler.DIGITS[barposition.quarters % 100 / 10];
                i++;
                digits[i] = TimeRuler.DIGITS[barposition.quarters % 10];
            }
            i++;
            digits[i] = TimeRuler.DIGITS[13];
            i++;
            if (barposition.subdivision < 10) {
                digits[i] = TimeRuler.DIGITS[barposition.subdivision];
                length -= 2;
            } else if (barposition.subdivision < 100) {
                length--;
                digits[i] = TimeRuler.DIGITS[barposition.subdivision / 10];
                digits[i+1] = TimeRuler.DIGITS[barposition.subdivision % 10];
            } else {
                digits[i] = TimeRuler.DIGITS[barposition.subdivision / 100];
                i++;
                digits[i] = TimeRuler.DIGITS[barposition.subdivision % 100 / 10];
                i++;
                digits[i] = TimeRuler.DIGITS[barposition.subdivision % 10];
            }
        } else {
            length -= 8;
        }
        int padding = 14 - length;
        if (padding < 0) {
            padding = 0;
        }
        indent = (padding * charWidth) / 2;
        postInvalidate();
    }

    /**
     * Writes bar and beat only: length 6, or 5 when the beat has one digit, with leading bar zeros
     * skipped through startIndex.
     */
    public final void setSimpleTime(int bar, int beat) {
        startIndex = 0;
        digits[0] = TimeRuler.DIGITS[bar / 100];
        digits[1] = TimeRuler.DIGITS[bar % 100 / 10];
        digits[2] = TimeRuler.DIGITS[bar % 10];
        if (bar < 100) {
            startIndex++;
        }
        if (bar < 10) {
            startIndex++;
        }
        length = 6;
        if (beat < 10) {
            length--;
        }
        digits[3] = TimeRuler.DIGITS[12];
        digits[4] = TimeRuler.DIGITS[beat / 10];
        digits[5] = TimeRuler.DIGITS[beat % 10];
        if (beat < 10) {
            digits[4] = digits[5];
        }
        postInvalidate();
    }

    /**
     * Counts from bar 0, not from the view's start bar.
     */
    public static int toBarCount(int samples, EditWindow editwindow) {
        return ticksToBar(samples,
                editwindow.getStartPosition(), editwindow.beatWidth, 0);
    }

    public static int toBeatCount(int samples, EditWindow editwindow) {
        return ticksToBeat(samples,
                editwindow.getStartPosition(), editwindow.beatWidth, 0);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (!trackDisplay) {
            canvas.drawColor(0xff000000);
        }
        canvas.drawText(digits, startIndex, length - startIndex, drawX, drawY, paint);
    }

    /**
     * Buffer sizes are 9, 5, 17, or 14 for every other format. A new buffer discards any earlier
     * digits, so setValue must run again before the readout shows a value.
     */
    public void setFormat(int i) {
        format = i;
        if (format == 0) {
            digits = new char[9];
        } else if (format == 4) {
            digits = new char[5];
        } else if (format == 5) {
            digits = new char[17];
        } else {
            digits = new char[14];
        }
        startIndex = 0;
        length = digits.length;
        layoutText();
    }
    /**
     * Same as setFormat, but also marks the view as a track display, which skips the black
     * background and lets layoutText set a width.
     */
    public void setFormatFromTrackdisplay(int i) {
        format = i;
        if (format == 0) {
            digits = new char[9];
        } else if (format == 4) {
            digits = new char[5];
        } else if (format == 5) {
            digits = new char[17];
        } else {
            digits = new char[14];
        }
        startIndex = 0;
        length = digits.length;
        trackDisplay = true;
        layoutText();
    }
    /**
     * Format 0 also falls into the first default, and its own check later replaces that string.
     * charWidth divides integer pixel widths, so it is truncated to whole pixels.
     */
    private int layoutText() {

        String formattedRightString = "00:00:000";
        if (format == 4) {
            formattedRightString = "00:00";
        } else if (format == 5) {
            formattedRightString = "0:00:00 / 0:00:00";
        }
        if (format == 0) {
            formattedRightString = "00:00.000";
        }
        if (format == 1) {
            formattedRightString = "00:00+00000";
        }
        if (format == 2) {
            formattedRightString = "000-00+5/32";
        }
        if (format == 3) {
            formattedRightString = "000-00+00000";
        }
        ViewUtils.fitTextSize(formattedRightString, this, 14.0f, this.getHeight(), this.getWidth());
        paint.setTextSize(this.getTextSize());

        textHeight = ViewUtils.measureTextHeight(formattedRightString, paint);
        textWidth = ViewUtils.measureTextWidth(formattedRightString, paint);

        Rect rtext = new Rect();
        paint.getTextBounds(formattedRightString, 0, formattedRightString.length(), rtext);

        float half_width = rtext.width() / 2f;
        centerOffset = (int) (half_width - rtext.left);
        // The baseline sits half a text height above the bottom edge.
        drawY = this.getHeight() - textHeight / 2;
        paint.setColor(this.getCurrentTextColor());
        charWidth = rtext.width() / formattedRightString.length();

        //center align
        drawX = getWidth() / 2 - (textWidth / 2);

        // A track display not yet given a width takes the sample string's measured width.
        if(trackDisplay && getWidth() == 0)
            setWidth(rtext.width());

        return rtext.width();
    }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
        layoutText();
    }

    /**
     * Truncates. For example, 882 samples at 44100 give 20.
     */
    public static int toMillis(int samples, int sampleRate) {
        return (int) ((float) samples / (float) sampleRate * 1000);
    }

    /**
     * Divides by bar * beat and truncates. For example, 5000 with 4 and 960 gives 5000 / 3840 = 1,
     * plus startAtBar.
     */
    public static int ticksToBar(int microtick, int bar, float beat, int startAtBar) {
        return startAtBar + (int) (microtick / (bar * beat));
    }

    /**
     * Takes the remainder within bar * beat and divides it by beat truncated to int. For example,
     * 5000 % 3840 = 1160, and 1160 / 960 = 1, plus startBeat. A beat below 1 makes that divisor 0
     * and throws.
     */
    public static int ticksToBeat(int microtick, int bar, float beat, int startBeat) {
        int tempBeat = (int) (microtick % (bar * beat));
        int tempBar = (int)beat;
        return startBeat + tempBeat / tempBar;
    }

}
