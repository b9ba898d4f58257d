package com.renvonix.multitracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import net.sourceforge.lame.Lame;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

/** What the tests share besides AppLauncher: samples and files, views found by text, touches, the looper. */
public final class TestTools
{
	public static short[] level(int n, int v)
	{
		short[] s = new short[n];
		Arrays.fill(s, (short) v);
		return s;
	}

	/** 1, 2, 3 ... n. */
	public static short[] ramp(int n)
	{
		short[] s = new short[n];
		for (int i = 0; i < n; i++) s[i] = (short) (i + 1);
		return s;
	}

	public static File write(File f, byte[] bytes) throws IOException
	{
		Files.write(f.toPath(), bytes);
		return f;
	}

	/** Writes the samples as 16-bit little-endian PCM. */
	public static File write(File f, short[] s) throws IOException
	{
		ByteBuffer b = ByteBuffer.allocate(s.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.asShortBuffer().put(s);
		return write(f, b.array());
	}

	/** The file's 16-bit little-endian samples. */
	public static short[] read(File f) throws IOException
	{
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		short[] s = new short[b.remaining() / 2];
		b.asShortBuffer().get(s);
		return s;
	}

	/** Writes the samples as the track's file, opens it again and updates the session's length. */
	public static Track2 fill(AudioEngine engine, int index, short[] samples) throws IOException
	{
		Track2 track = engine.trackArray[index];
		write(new File(track.getPath()), samples);
		track.prepareFile();
		engine.updateTimer();
		return track;
	}

	/** A RIFF/WAVE file's bytes: the fmt and data chunks. */
	public static byte[] wav(int format, int channels, int rate, int bits, byte[] data)
	{
		ByteBuffer b = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(16).putShort((short) format).putShort((short) channels).putInt(rate)
				.putInt(rate * channels * bits / 8).putShort((short) (channels * bits / 8)).putShort((short) bits);
		b.put("data".getBytes()).putInt(data.length).put(data);
		return b.array();
	}

	/** LAME's MP3 of the samples, mono where right is null. */
	public static byte[] mp3(int rate, short[] left, short[] right)
	{
		byte[] buf = new byte[left.length * 2 + 7200];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Lame.initializeEncoder(rate, right == null ? 1 : 2);
		out.write(buf, 0, Lame.encode(left, right == null ? left : right, left.length, buf, buf.length));
		out.write(buf, 0, Lame.flushEncoder(buf, buf.length));
		Lame.closeEncoder();
		return out.toByteArray();
	}

	/** The microphone: every read gives left and right in turn (a mono one takes them as samples), at about real time. */
	public static void feedMic(final int left, final int right)
	{
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
			{
				for (int i = offset; i + 1 < offset + size; i += 2)
				{
					int value = (i - offset) % 4 == 0 ? left : right;
					data[i] = (byte) value;
					data[i + 1] = (byte) (value >> 8);
				}
				try { Thread.sleep(5); } catch (InterruptedException e) { }
				return size;
			}
		});
	}

	/** The views of the type in the tree under v, in layout order. */
	public static <T extends View> List<T> all(View v, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		if (type.isInstance(v))
			found.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				found.addAll(all(((ViewGroup) v).getChildAt(i), type));
		return found;
	}

	/** The first view of the type under v that shows the text (any, where text is null), or null. */
	public static <T extends View> T find(View v, Class<T> type, CharSequence text)
	{
		for (T t : all(v, type))
			if (text == null || text.toString().contentEquals(((TextView) t).getText()))
				return t;
		return null;
	}

	public static TextView find(View v, CharSequence text)
	{
		return find(v, TextView.class, text);
	}

	/** Clicks the first button under v that shows the text; false where there is none or nothing listens. */
	public static boolean clickText(View v, CharSequence text)
	{
		Button b = find(v, Button.class, text);
		return b != null && b.performClick();
	}

	/** Clicks the button of the activity's screen (a menu page row, a track menu button) that carries the label. */
	public static void clickMenu(Activity a, int label)
	{
		assertTrue(a.getString(label), clickText(a.getWindow().getDecorView(), a.getString(label)));
		idle();
	}

	/** A new user's first start shows the welcome dialog: closing it ends the start dialogs. */
	public static void closeWelcome(MultiTrackerActivity app)
	{
		Dialog welcome = ShadowDialog.getLatestDialog();
		app.handleActionResult(7);
		welcome.dismiss();
	}

	public static boolean touch(View v, int action, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		return v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** A finger put down and lifted at x, y. */
	public static void tap(View v, float x, float y)
	{
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper and its clock for about ms milliseconds while the app's threads go on. */
	public static void run(long ms) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	/** A returning user: this version's welcome notes were shown before, so the first resume skips them. */
	public static void returningUser() throws Exception
	{
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("versionCode" + version, true).commit();
	}

	/** Runs the main looper until done holds (the audio threads are real threads); fails after 30 s. */
	public static void until(Callable<Boolean> done) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (!done.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			run(10);
		}
	}
}
