package com.renvonix.multitracker.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

/** The sync test measures how late the recorded clicks come back, and Done saves it as "offset". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeOut.class)
public class FixSyncActivityTest
{
	static final int LATE_MS = 100;

	@After
	public void tearDown()
	{
		ShadowAudioRecord.clearSource();
	}

	/** Mic input is the given samples shifted late by lateMs, written at the track's next recording position. */
	static void feedEcho(final AudioEngine engine, final Track2 track, final short[] played, final int lateMs)
	{
		final int late = engine.settings.sampleRate * lateMs / 1000;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] buf, int off, int size, boolean blocking)
			{
				java.util.concurrent.locks.LockSupport.parkNanos(size * 500000000L / engine.settings.sampleRate);
				int pos = recorded(track);
				for (int i = 0; i < size / 2; i++)
				{
					int k = pos + i - late;
					short s = k >= 0 && k < played.length ? played[k] : 0;
					buf[off + 2 * i] = (byte) s;
					buf[off + 2 * i + 1] = (byte) (s >> 8);
				}
				return size;
			}
		});
	}

	/** Samples the track has recorded so far (Track2.bytesPending). */
	static int recorded(Track2 track)
	{
		try
		{
			java.lang.reflect.Field f = Track2.class.getDeclaredField("bytesPending");
			f.setAccessible(true);
			return f.getInt(track);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static short[] samplesOf(File file) throws Exception
	{
		byte[] b = Files.readAllBytes(file.toPath());
		short[] s = new short[b.length / 2];
		for (int i = 0; i < s.length; i++)
			s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
		return s;
	}

	static void sleepMs(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	static void await(Callable<Boolean> done) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (!done.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleepMs(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		}
	}

	/** The app on a phone with free storage (Robolectric reports none, which leaves no recording time). */
	static MultiTrackerActivity launch() throws Exception
	{
		org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		return AppLauncher.launch().get();
	}

	static FixSyncActivity startSyncTest(MultiTrackerActivity main)
	{
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		main.runSyncTest();
		return (FixSyncActivity) Robolectric.buildActivity(FixSyncPortrait.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void detectsLateClicksAndDoneSavesOffset() throws Exception
	{
		MultiTrackerActivity main = launch();
		final FixSyncActivity sync = startSyncTest(main);
		final AudioEngine engine = sync.syncEngine;
		assertTrue(engine.trackArray[0].getPath().contains("SyncTest"));
		short[] clicks = samplesOf(new File(engine.trackArray[0].getPath()));
		assertTrue("the metronome was rendered to the SyncTest track", clicks.length > engine.settings.sampleRate);
		feedEcho(engine, engine.trackArray[1], clicks, LATE_MS);

		sync.findViewById(R.id.recbutton).performClick();
		await(() -> sync.mode == 1);
		final String aligned = sync.getString(R.string.dialog_fixsync_recdone_text3new), failed = sync.getString(R.string.dialog_fixsync_recdone_text6);
		await(() -> sync.stepTwoText.getText().toString().equals(aligned) || sync.stepTwoText.getText().toString().equals(failed));
		assertEquals(aligned, sync.stepTwoText.getText().toString());
		// Help shows its dialog; Back with the detected change asks to save first
		sync.findViewById(R.id.helpbutton).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof com.renvonix.multitracker.dialog2.ButtonDialog);
		sync.onBackPressed();
		assertTrue(ShadowDialog.getLatestDialog() instanceof com.renvonix.multitracker.dialog2.OptionDialog);
		assertFalse(sync.isFinishing());
		ShadowDialog.getLatestDialog().dismiss();
		sync.findViewById(R.id.okbutton).performClick();

		int saved = PreferenceManager.getDefaultSharedPreferences(sync).getInt("offset", -1);
		assertEquals(LATE_MS, saved, 15);
		assertTrue(sync.isFinishing());
	}

	@Test
	public void backWithoutChangesSavesNothingAndReleasesTracks() throws Exception
	{
		MultiTrackerActivity main = launch();
		FixSyncActivity sync = startSyncTest(main);
		sync.onBackPressed();
		assertTrue(sync.isFinishing());
		sync.onPause();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("offset"));
		for (Track2 track : sync.syncEngine.trackArray)
			assertEquals(com.renvonix.multitracker.playback.TrackWriter.class, track.engine3.getClass());
	}
}
