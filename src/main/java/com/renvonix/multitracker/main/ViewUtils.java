/*
 * Small static helpers for drawing and layout (drawable bounds, text measurement, shrink-to-fit
 * font size, hit testing), plus a mounted-storage check, a quiet sleep, loading an audio format
 * from preferences and creating a timestamp. They share no state.
 */
package com.renvonix.multitracker.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

import com.renvonix.multitracker.playback.AudioConfig;

import java.sql.Timestamp;

public final class ViewUtils
{
	public static boolean isExternalStorageMounted()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * The casts truncate each edge separately: left 10.7 and width 5.5 give bounds from 10 to 16,
	 * since 16.2 truncates to 16.
	 */
	public static void setBoundsFromTopLeft(Drawable drawable, float left, float top, float width, float height)
	{
		drawable.setBounds((int) left, (int) top, (int) (left + width), (int) (top + height));
	}

	/**
	 * Half sizes are subtracted from and added to the center: center 50 and width 21 give 39.5 and
	 * 60.5, truncated to 39 and 60.
	 */
	public static void setBoundsCentered(Drawable drawable, float centerX, float centerY, float width, float height)
	{
		width /= 2;
		height /= 2;

		drawable.setBounds((int) (centerX - width), (int) (centerY - height), (int) (centerX + width), (int) (centerY + height));
	}
	
		
	/**
	 * This is the height of the tight ink bounds of this exact text, not the font's line height,
	 * so "a" and "A" measure differently.
	 */
	public static int measureTextHeight(String text, TextPaint paint)
	{
		Rect bounds = new Rect();

		paint.getTextBounds(text, 0, text.length(), bounds);

		return bounds.height();
	}

	public static int measureTextWidth(String text, TextPaint paint)
	{
		Rect bounds = new Rect();

		paint.getTextBounds(text, 0, text.length(), bounds);

		return bounds.width();
	}

	/**
	 * An interrupt ends the sleep early and is only printed. Throwing InterruptedException clears
	 * the thread's interrupt flag, so callers cannot see it.
	 */
	public static void sleepQuietly(long milliseconds)
	{
		try
		{
			Thread.sleep(milliseconds);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The keys are prefix + "sampleRate" and prefix + "format"; a missing key gives -1, which is
	 * passed to AudioConfig as is.
	 */
	public static AudioConfig loadAudioFormat(Context content, String prefix)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(content);
		int sampleRate = prefs.getInt(prefix + "sampleRate", -1);
		int format = prefs.getInt(prefix + "format", -1);

		return new AudioConfig(sampleRate, format);
	}

	public static boolean isMono(int channelCount)
	{
		return channelCount == 1;
	}

	public static Timestamp createTimestamp(long milliseconds)
	{
		Timestamp timestamp = new Timestamp(milliseconds);
	
		return timestamp;
	}

	/**
	 * Starting at fontSizeDip, the size steps down one dip at a time until the font spacing fits
	 * canvasHeight and the text width fits blankWidth, and the dip size reached is returned. The
	 * TextView's size is changed along the way. Non-positive bounds return the start size without
	 * touching the view.
	 */
	public static float fitTextSize(String text, TextView view, float fontSizeDip, int canvasHeight, int blankWidth)
	{
		if(canvasHeight <= 0 || blankWidth <= 0) return fontSizeDip;
		
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeDip);
		float lastGoodSize = view.getTextSize();
		TextPaint measuringPaint = new TextPaint();
		measuringPaint.setTextSize(lastGoodSize);

		Rect textBounds = new Rect();
		measuringPaint.getTextBounds(text, 0, text.length(), textBounds);

		while(measuringPaint.getFontSpacing() > canvasHeight || textBounds.width() > blankWidth)
		{
			fontSizeDip--;
			view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeDip);
			// The paint takes the pixel size from the previous pass before lastGoodSize is
			// updated, so each measurement uses the size one step larger than the one just set on
			// the view.
			measuringPaint.setTextSize(lastGoodSize);
			lastGoodSize = view.getTextSize();
			measuringPaint.getTextBounds(text, 0, text.length(), textBounds);

		}
		return fontSizeDip;
	}
	
	/**
	 * The comparisons are strict, so edges count as outside: with left 0 and width 10, both x = 0
	 * and x = 10 fall outside.
	 */
	public static boolean isPointInRect(float x, float y, float left, float top, float width, float height)
	{
		return x > left && y > top && x < (left + width) && y < (top + height);		
	}
	

}
