/*
 * Shows a time readout by writing glyphs from TimeDigits.symbols into the char buffer digits and
 * drawing the slice textStart..textEnd with its own TextPaint. format decides the buffer length in
 * setFormat and the template string that measureText uses to size and centre the text; measuring
 * runs again on every size change. Callers push values through showPosition, showDuration,
 * showProgress or updateDisplay. FORMAT_PLAYHEAD routes to bar/beat readouts built from
 * offsetPosition, beatIndex and beatMarkAt, and the other formats route to minutes, seconds and
 * millis. Each writer sets the slice and calls postInvalidate; index errors are caught and
 * printed, leaving any digits already written in place.
 */
package com.renvonix.multitracker.ui.views;

import a.b.b.h.i.a_2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;

import app.studio.core.edit.panel.EditPanel;
import app.studio.core.edit.panel.timeline.TimeDigits;

public class TextViewTime extends TextControlView
{
	/**
	 * Codes for format. MARKERS and MARKERS_LOCKED change only the measuring template, while the
	 * other four also change buffer size or routing.
	 */
	private static final int FORMAT_TRACK_BEATS = 5;
	private static final int FORMAT_MILLIS = 4;
	private static final int FORMAT_PLAYHEAD = 2;
	private static final int FORMAT_MARKERS = 3;
	private static final int FORMAT_MARKERS_LOCKED = 1;
	private static final int FORMAT_MILLIS_MINUTES = 0;

	public float charWidth;
	/**
	 * Length is set by setFormat; writers fill it from index 0.
	 */
	public char[] digits;
	public TextPaint paint;
	public int format = 0;
	public int textX;
	public int textY;
	public int textHeight;
	public int textWidth;
	public int textStart = 0;
	public int textEnd;
	/**
	 * Set only by markMeasured; until then onDraw paints black first, and measureText never
	 * changes the width.
	 */
	public boolean measured;

	public TextViewTime(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// initPaint calls setFormat, so the buffer exists and the text is measured before any
		// writer runs.
		initPaint();
	}

	@Override
	public void showPosition(int frame, int frameRate, EditPanel editPanel)
	{
		// Under PLAYHEAD the first argument is a timeline position in marks; otherwise it is a
		// frame count at frameRate.
		if(format == FORMAT_PLAYHEAD)
		{
			showPlayhead(frame, editPanel);
			return;
		}
		showMillisMinutes(frame, frameRate);
	}

	public final void showMillisMinutes(int frame, int frameRate)
	{
		try
		{
			// Example: frame 4545 at 30 gives 151.5 s, so minutes 2, seconds 31, millis 500, and
			// the glyphs read 0 2 sep 3 1 sep 5 0 0. A frameRate of 0 throws ArithmeticException,
			// which this catch does not handle.
			int seconds = frame / frameRate;
			int millis = (int)(((float)frame / (float)frameRate) * 1000) % 1000;
			int minutes = seconds / 60;
			int remainingSeconds = seconds % 60;

			// show minutes
			digits[0] = TimeDigits.symbols[minutes / 10];
			digits[1] = TimeDigits.symbols[minutes % 10];
			digits[2] = TimeDigits.symbols[10];

			// show seconds
			digits[3] = TimeDigits.symbols[remainingSeconds / 10];
			digits[4] = TimeDigits.symbols[remainingSeconds % 10];
			digits[5] = TimeDigits.symbols[10];

			// show millis
			digits[6] = TimeDigits.symbols[millis / 100];
			digits[7] = TimeDigits.symbols[(millis % 100) / 10];
			digits[8] = TimeDigits.symbols[millis % 10];

			textStart = 0;
			textEnd = digits.length;
			postInvalidate();
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes the current time, a three-symbol separator, then the total; an hours symbol and
	 * separator are added only when hours are nonzero. Example: 3725 and 7200 give 1 sep 02 sep
	 * 05, the separator, 2 sep 00 sep 00, which is 17 glyphs and fills the TRACK_BEATS buffer.
	 */
	public void showProgress(int seconds, int maxSeconds)
	{
		// nothing to show for negative times
		if((seconds < 0) || (maxSeconds < 0))
			return;

		try
		{
			int position = 0;

			int currentMinutes = seconds / 60;
			int currentHours = currentMinutes / 60;

			if(currentHours > 0)
			{
				// Hours take a single symbol.
				digits[position++] = TimeDigits.symbols[currentHours];

				digits[position++] = TimeDigits.symbols[10];
			}

			seconds %= 60;
			currentMinutes %= 60;

			digits[position++] = TimeDigits.symbols[currentMinutes / 10];
			digits[position++] = TimeDigits.symbols[currentMinutes % 10];

			digits[position++] = TimeDigits.symbols[10];

			digits[position++] = TimeDigits.symbols[seconds / 10];
			digits[position++] = TimeDigits.symbols[seconds % 10];

			digits[position++] = TimeDigits.symbols[15];
			digits[position++] = TimeDigits.symbols[13];
			digits[position++] = TimeDigits.symbols[15];

			int totalMinutes = maxSeconds / 60;
			int totalHours = totalMinutes / 60;

			if(totalHours > 0)
			{
				digits[position++] = TimeDigits.symbols[totalHours];

				digits[position++] = TimeDigits.symbols[10];
			}

			maxSeconds %= 60;
			totalMinutes %= 60;

			digits[position++] = TimeDigits.symbols[totalMinutes / 10];
			digits[position++] = TimeDigits.symbols[totalMinutes % 10];

			digits[position++] = TimeDigits.symbols[10];

			digits[position++] = TimeDigits.symbols[maxSeconds / 10];
			digits[position++] = TimeDigits.symbols[maxSeconds % 10];

			textStart = 0;
			textEnd = position;

			if(textEnd > digits.length)
				textEnd = digits.length;

			postInvalidate();
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			e.printStackTrace();
			// The logged values may already be reduced modulo 60.
			Log.d("J4T", "sec:" + seconds + " max:" + maxSeconds);
		}
	}

	public final void initPaint()
	{
		paint = new TextPaint();
		paint.setTextAlign(Paint.Align.LEFT);

		setFormat(format);
	}

	public int measureText()
	{
		String requiredTextMax = "00:00:000";

		if(format == FORMAT_MILLIS)
			requiredTextMax = "00:00";
		else if(format == FORMAT_TRACK_BEATS)
			requiredTextMax = "0:00:00 / 0:00:00";

		if(format == FORMAT_MILLIS_MINUTES)
			requiredTextMax = "00:00.000";

		if(format == FORMAT_MARKERS_LOCKED)
			requiredTextMax = "00:00+00000";

		if(format == FORMAT_PLAYHEAD)
			requiredTextMax = "000-00+5/32";

		if(format == FORMAT_MARKERS)
			requiredTextMax = "000-00+00000";

		a_2.a(requiredTextMax, this, 14, getHeight(), getWidth());

		paint.setTextSize(getTextSize());

		textHeight = a_2.a(requiredTextMax, paint);
		textWidth = a_2.b(requiredTextMax, paint);

		Rect textBounds = new Rect();
		paint.getTextBounds(requiredTextMax, 0, requiredTextMax.length(), textBounds);

		int width = textBounds.width();
		int textLeftBearing = textBounds.left;

		// The baseline sits half a text height above the bottom edge.
		textY = getHeight() - (textHeight / 2);

		paint.setColor(getCurrentTextColor());

		// Integer division happens before the float conversion: a bounds width of 95 over 9
		// characters gives 10.0.
		charWidth = textBounds.width() / requiredTextMax.length();

		// Centred horizontally using textWidth, not the bounds width.
		textX = (getWidth() / 2) - (textWidth / 2);

		// Only in measured mode does a view with zero width take the template's bounds width.
		if(measured)
		{
			// without a laid out width, fall back to the measured text width
			final int rendererWidth = getWidth();
			if(rendererWidth == 0)
				setWidth(width);
		}

		return width;
	}

	public void markMeasured()
	{
		measured = true;

		measureText();
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// The slice length is textEnd - textStart.
		if(!measured)
			canvas.drawColor(0xFF000000);
		canvas.drawText(digits, textStart, textEnd - textStart, textX, textY, paint);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Measuring again keeps the text centred against the new size.
		measureText();
	}

	@Override
	public void setFormat(int newFormat)
	{
		format = newFormat;

		// The sizes fit each readout: 9, 5 or 17 glyphs, and 14 for the bar/beat layouts. A new
		// buffer replaces the shown value until the next writer runs.
		if(format == FORMAT_MILLIS_MINUTES)
			digits = new char[9];
		else if(format == FORMAT_MILLIS)
			digits = new char[5];
		else if(format == FORMAT_TRACK_BEATS)
			digits = new char[17];
		else
			digits = new char[14];

		textStart = 0;
		textEnd = digits.length;

		measureText();
	}

	public void setFormatFromTrackdisplay(int newFormat)
	{
		format = newFormat;

		if(format == FORMAT_MILLIS_MINUTES)
			digits = new char[9];
		else if(format == FORMAT_MILLIS)
			digits = new char[5];
		else if(format == FORMAT_TRACK_BEATS)
			digits = new char[17];
		else
			digits = new char[14];

		textStart = 0;
		textEnd = digits.length;

		// Same allocation as setFormat, but it also switches on measured mode.
		markMeasured();
	}

	/**
	 * The arguments change role by route: showRangeTrack and showRange receive offset as marks per
	 * bar and subdiv as marks per beat; showMillisMinutes receives maxWidth as frames and divider
	 * as rate. The mode-1 path divides by divider, so a divider of 0 throws.
	 */
	public void updateDisplay(int mode, int maxWidth, int divider, int offset, float subdiv, int rangeStartIndex, int rangeEndIndex)
	{
		if(mode == 1)
		{
			if(format == FORMAT_PLAYHEAD)
			{
				showRangeTrack(maxWidth, offset, subdiv, rangeStartIndex, rangeEndIndex);
				return;
			}
			showMinutesSeconds(maxWidth / divider);
		}
		else if(format == FORMAT_PLAYHEAD)
		{
			showRange(maxWidth, offset, subdiv, rangeStartIndex, rangeEndIndex);
			return;
		}
		showMillisMinutes(maxWidth, divider);
	}

	public TextViewTime(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initPaint();
	}

	public TextViewTime(Context context)
	{
		super(context);

		initPaint();
	}

	public void showMinutesSeconds(int seconds)
	{
		try
		{
			// Example: 125 gives minutes 2 and seconds 5, written as 0 2 sep 0 5.
			int minutes = seconds / 60;
			int remainingSeconds = seconds % 60;

			// show minutes
			digits[0] = TimeDigits.symbols[minutes / 10];
			digits[1] = TimeDigits.symbols[minutes % 10];
			digits[2] = TimeDigits.symbols[10];

			// show seconds
			digits[3] = TimeDigits.symbols[remainingSeconds / 10];
			digits[4] = TimeDigits.symbols[remainingSeconds % 10];

			textStart = 0;
			textEnd = digits.length;
			postInvalidate();
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}
	}

	public BeatMark beatMarkFor(int bar, int beat, int fullPosition, EditPanel editPanel)
	{
		// The result depends only on fullPosition and the song tempo's beatLength.
		float marksPerBeat = editPanel.controller.song.tempo.beatLength;
		return beatMarkAt(fullPosition, marksPerBeat);
	}

	@Override
	public void showDuration(int start, int end, int frameRate, EditPanel editPanel)
	{
		if(format == FORMAT_PLAYHEAD)
		{
			showRangeLocked(start, end, editPanel);
			return;
		}
		// Outside PLAYHEAD the range length is shown as frames at frameRate.
		int duration = end - start;
		showMillisMinutes(duration, frameRate);
	}

	public static int beatIndex(int timePosition, int markersPerBar, float marksPerBeat, int rangeStartIndex)
	{
		// Takes the position modulo one bar and divides by the truncated beat length. With 4 per
		// bar, 96 per beat and position 1000: 1000 % 384 = 232, and 232 / 96 = 2, added to
		// rangeStartIndex.
		int beatPositionWithinBar = (int)(timePosition % (markersPerBar * marksPerBeat));
		int indexWithinBar = beatPositionWithinBar / (int)marksPerBeat;

		return rangeStartIndex + indexWithinBar;
	}

	public final BeatMark beatMarkAt(int fullPosition, float marksPerMarker)
	{
		// Example with 96 per marker and position 1000: remainder 40, step 3, 13 whole steps, beat
		// 13 / 4 = 3. Steps 1 to 3 yield a mark with beat 0, which drawBeatTime shows as no mark.
		float positionWithinMarker = fullPosition % marksPerMarker;

		if(positionWithinMarker == 0)
		{
			// no micro beat, as we're perfect on a beat
			return null;
		}

		float renderMarksPerBeat = marksPerMarker / 32;
		int roundedMicroBeatValue = (int)(positionWithinMarker / renderMarksPerBeat);

		int actualMicroBeatSize = 32;

		if(roundedMicroBeatValue == 0)
		{
			// less than one 1/32 step past the beat
			return null;
		}

		BeatMark beatMark = new BeatMark();

		beatMark.beat = roundedMicroBeatValue / 4;
		beatMark.subdivision = actualMicroBeatSize;

		return beatMark;
	}

	public void showRangeTrack(int relativeStart, int renderMarksPerBar, float beatsPerBar, int startBarIndex, int startBeatIndex)
	{
		int barRelativePosition = relativeStart;
		// Here barIndex receives the beat within the bar and beatIndex the bar count, and drawTime
		// takes the bar count first.
		int barIndex = beatIndex(barRelativePosition, renderMarksPerBar, beatsPerBar, startBeatIndex);
		int beatIndex = offsetPosition(barRelativePosition, renderMarksPerBar, beatsPerBar, startBarIndex);

		drawTime(beatIndex, barIndex);
	}

	public final void drawBeatTime(int barIndex, int beatIndex, BeatMark beatMark)
	{
		try
		{
			// Layout: slots 0 to 2 hold the bar with leading zeros skipped through textStart, slot
			// 3 holds symbol 12, then the beat, then symbol 14, the mark's beat, symbol 13 and the
			// subdivision. textEnd starts at the 14-slot maximum and shrinks for each shorter
			// field. Example bar 5, beat 3, mark 3/32: textStart 2 and textEnd 10.
			textStart = 0;

			digits[0] = TimeDigits.symbols[barIndex / 100];
			digits[1] = TimeDigits.symbols[(barIndex % 100) / 10];
			digits[2] = TimeDigits.symbols[barIndex % 10];

			if(barIndex < 100)
				textStart++;
			if(barIndex < 10)
				textStart++;

			textEnd = 14;

			if(beatIndex < 10)
				textEnd--;

			digits[3] = TimeDigits.symbols[12];

			int symbolOffset = 4;
			digits[symbolOffset++] = TimeDigits.symbols[beatIndex / 10];
			digits[symbolOffset++] = TimeDigits.symbols[beatIndex % 10];

			if(beatIndex < 10)
			{
				// A one-digit beat moves its digit into slot 4 so the next field starts at slot 5.
				digits[4] = digits[5];
				symbolOffset--;
			}

			int beat = beatMark.beat;
			if(beatMark.beat > 0)
			{
				digits[symbolOffset++] = TimeDigits.symbols[14];

				if(beatMark.beat < 10)
				{
					textEnd--;
					textEnd--;
					digits[symbolOffset++] = TimeDigits.symbols[beatMark.beat];
				}
				else if(beatMark.beat < 100)
				{
					textEnd--;
					digits[symbolOffset++] = TimeDigits.symbols[beatMark.beat / 10];
					digits[symbolOffset++] = TimeDigits.symbols[beatMark.beat % 10];
				}
				else
				{
					digits[symbolOffset++] = TimeDigits.symbols[beatMark.beat / 100];
					digits[symbolOffset++] = TimeDigits.symbols[(beatMark.beat % 100) / 10];
					digits[symbolOffset++] = TimeDigits.symbols[beatMark.beat % 10];
				}

				digits[symbolOffset++] = TimeDigits.symbols[13];

				int subdivision = beatMark.subdivision;
				if(beatMark.subdivision < 10)
				{
					digits[symbolOffset++] = TimeDigits.symbols[subdivision];

					textEnd--;
					textEnd--;

				}
				else if(beatMark.subdivision < 100)
				{
					textEnd--;

					digits[symbolOffset++] = TimeDigits.symbols[subdivision / 10];
					digits[symbolOffset++] = TimeDigits.symbols[subdivision % 10];
				}
				else
				{
					digits[symbolOffset++] = TimeDigits.symbols[subdivision / 100];
					digits[symbolOffset++] = TimeDigits.symbols[(subdivision % 100) / 10];
					digits[symbolOffset++] = TimeDigits.symbols[subdivision % 10];
				}
			}
			else
			{
				// Without a mark the text ends after the beat, giving the same 6 or 5 slots as
				// drawTime.
				textEnd -= 8;
			}

			int prefix = 14 - textEnd;

			postInvalidate();
		}
		catch(Exception ex)
		{
			// Catches every exception, including negative indexes.
			ex.printStackTrace();
		}
	}

	public void showRangeLocked(int start, int end, EditPanel editPanel)
	{
		int markersPerBar = editPanel.getBeatsPerBar();
		float marksPerBeat = editPanel.controller.song.tempo.beatLength;

		// Example with 4 beats per bar and 96 per beat, start 300 and end 400: bars 0 and 1, beats
		// 3 and 0, so beatDiff -3 wraps to 1 and barDiff drops to 0.
		int barRelativeStart = offsetPosition(start, markersPerBar, marksPerBeat, 0);
		int barRelativeEnd = offsetPosition(end, editPanel.getBeatsPerBar(), editPanel.controller.song.tempo.beatLength, 0);
		int beatRelativeStart = beatIndex(start, editPanel.getBeatsPerBar(), editPanel.controller.song.tempo.beatLength, 0);
		int beatRelativeEnd = beatIndex(end, editPanel.getBeatsPerBar(), editPanel.controller.song.tempo.beatLength, 0);
		int barDiff = barRelativeEnd - barRelativeStart;
		int beatDiff = beatRelativeEnd - beatRelativeStart;

		if(beatDiff < 0)
		{
			// we've wrapped over the bar border
			beatDiff += editPanel.getBeatsPerBar();
			if(--barDiff < 0)
				barDiff = 0;
		}

		BeatMark startBeatMark = beatMarkFor(barRelativeStart, beatRelativeStart, start, editPanel);
		BeatMark endBeatMark = beatMarkFor(barRelativeEnd, beatRelativeEnd, end, editPanel);

		if((startBeatMark == null) && (endBeatMark == null))
		{
			// we are perfectly on beat, simply show integer range
			drawTime(barDiff, beatDiff);
			return;
		}
		else if(endBeatMark == null)
		{
			// invert beat
			startBeatMark.beat = 8 - startBeatMark.beat;

			if(--beatDiff < 0)
			{
				beatDiff = 0;
				if(--barDiff < 0)
					barDiff = 0;
			}

			drawBeatTime(barDiff, beatDiff, startBeatMark);
			return;
		}
		else if(startBeatMark == null)
		{
			drawBeatTime(barDiff, beatDiff, endBeatMark);
			return;
		}
		else
		{
			// subtract start from end if both marks exist
			BeatMark diffBeatMark = new BeatMark();
			// When the end mark is smaller, 8 is added and a beat borrowed; here a beatDiff that
			// reaches 0 also borrows from barDiff.
			diffBeatMark.beat = endBeatMark.beat - startBeatMark.beat;
			diffBeatMark.subdivision = 32;

			if(diffBeatMark.beat < 0)
			{
				diffBeatMark.beat += 8;
				if(--beatDiff < 1)
				{
					beatDiff = 0;
					if(--barDiff < 0)
						barDiff = 0;
				}
			}

			drawBeatTime(barDiff, beatDiff, diffBeatMark);
			return;
		}
	}

	public final void drawTime(int barIndex, int beatIndex)
	{
		try
		{
			textStart = 0;

			digits[0] = TimeDigits.symbols[barIndex / 100];
			digits[1] = TimeDigits.symbols[(barIndex % 100) / 10];
			digits[2] = TimeDigits.symbols[barIndex % 10];

			if(barIndex < 100)
				textStart++;
			if(barIndex < 10)
				textStart++;

			// Example bar 12, beat 3: textStart 1 and textEnd 5, drawing 1 2 sep 3.
			textEnd = 6;

			if(beatIndex < 10)
				textEnd--;

			digits[3] = TimeDigits.symbols[12];

			int symbolOffset = 4;
			digits[symbolOffset++] = TimeDigits.symbols[beatIndex / 10];
			digits[symbolOffset++] = TimeDigits.symbols[beatIndex % 10];

			if(beatIndex < 10)
			{
				digits[4] = digits[5];
				symbolOffset--;
			}

			postInvalidate();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void showRange(int timePosition, int markersPerBar, float marksPerBeat, int startBarIndex, int startBeatIndex)
	{
		// Same crossed assignment as showRangeTrack, plus a mark when the position is not on a
		// beat.
		int barIndex = beatIndex(timePosition, markersPerBar, marksPerBeat, startBeatIndex);
		int beatIndex = offsetPosition(timePosition, markersPerBar, marksPerBeat, startBarIndex);

		BeatMark beatMark = beatMarkAt(timePosition, marksPerBeat);

		if(beatMark != null)
		{
			drawBeatTime(beatIndex, barIndex, beatMark);
		}
		else
		{
			drawTime(beatIndex, barIndex);
		}
	}

	public void showPlayhead(int bar, EditPanel editPanel)
	{
		// The parameter named bar is a timeline position; the panel's bar and beat offsets shift
		// the shown numbers.
		int barIndex = offsetPosition(bar, editPanel.getBeatsPerBar(), editPanel.controller.song.tempo.beatLength, editPanel.getBarOffset());
		int beatIndex = beatIndex(bar, editPanel.getBeatsPerBar(), editPanel.controller.song.tempo.beatLength, editPanel.getBeatOffset());

		BeatMark beatMark = beatMarkFor(barIndex, beatIndex, bar, editPanel);

		if(beatMark == null)
		{
			drawTime(barIndex, beatIndex);
			return;
		}
		else
		{
			drawBeatTime(barIndex, beatIndex, beatMark);
			return;
		}
	}

	public static int offsetPosition(int timePosition, int markersPerBar, float marksPerBeat, int startBarIndex)
	{
		// Counts whole bars: 1000 / (4 × 96) = 2.6, truncated to 2, plus startBarIndex.
		return startBarIndex + (int)((float)timePosition / (markersPerBar * marksPerBeat));
	}

	public static int toMillis(int offset, int markerRate)
	{
		// Example: offset 45 at rate 30 gives 1.5, so 1500.
		float relativeOffset = (float)offset / (float)markerRate;
		return (int)(relativeOffset * 1000);
	}

	/**
	 *    Position within a beat, shown after the bar and beat numbers.
	 */
	public class BeatMark
	{
		/**
		 * The count of whole 1/32 steps divided by 4; showRangeLocked may rewrite it.
		 */
		public int beat;
		/**
		 * Set to 32 wherever this file creates a mark.
		 */
		public int subdivision;
	}
}
