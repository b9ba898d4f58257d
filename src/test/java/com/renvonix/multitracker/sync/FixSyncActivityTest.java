/*
 * Robolectric tests for the sync test screen: each launches the main activity, starts the sync
 * test and checks what the screen saves to the default preferences. feedEcho swaps the shadow
 * microphone for a source that plays back the rendered click track delayed by a chosen number of
 * milliseconds, keyed to how far the recording track has got, which it reads through reflection.
 * It must be set up before recordUntilAligned presses Record and polls until detection reports
 * success or failure.
 */
package com.renvonix.multitracker.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.renvonix.multitracker.TestTools.*;

import android.preference.PreferenceManager;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.ShadowAudioOut;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

/** The sync test measures how late the recorded clicks come back, and Done saves it as "offset". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioOut.class)
public class FixSyncActivityTest
{
	/**
	 * Delay fed in by the first test; the saved offset must land within 15 ms of it.
	 */
	static final int LATE_MS = 100;

	/** Mic input is the given samples shifted late by lateMs, written at the track's next recording position. */
	static void feedEcho(final AudioEngine engine, final Track2 track, final short[] played, final int lateMs)
	{
		// Converts the delay to samples, e.g. 100 ms at a sample rate of 44100 gives 4410.
		final int late = engine.settings.sampleRate * lateMs / 1000;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] buf, int off, int size, boolean blocking)
			{
				// Sleeps as long as the buffer takes to play, size/2 samples over sampleRate
				// seconds, e.g. 8820 bytes at 44100 Hz is 100 ms, so the fake mic does not run
				// ahead of playback.
				java.util.concurrent.locks.LockSupport.parkNanos(size * 500000000L / engine.settings.sampleRate);
				// Read on every call so each buffer starts where the recording currently stands.
				int pos = field(track, "bytesPending");
				for (int i = 0; i < size / 2; i++)
				{
					int k = pos + i - late;
					// Indexes before the delay or past the end of the clicks give silence, e.g.
					// with pos 0 and late 4410 the first 4410 samples are zero.
					short s = k >= 0 && k < played.length ? played[k] : 0;
					// Writes 16-bit little-endian PCM, low byte first.
					buf[off + 2 * i] = (byte) s;
					buf[off + 2 * i + 1] = (byte) (s >> 8);
				}
				return size;
			}
		});
	}

	/** A Track2 int field the tests can't reach (bytesPending: samples recorded so far). */
	static int field(Track2 track, String name)
	{
		try
		{
			// getDeclaredField finds only fields declared on Track2 itself; any reflection failure
			// is rethrown unchecked so the test fails.
			java.lang.reflect.Field f = Track2.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.getInt(track);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static FixSyncActivity startSyncTest(MultiTrackerActivity main) throws Exception
	{
		main.runSyncTest();
		return (FixSyncActivity) AppLauncher.started(main);
	}

	/** Presses Record and waits for the detection to end, which must line the recording up. */
	static void recordUntilAligned(final FixSyncActivity sync) throws Exception
	{
		sync.findViewById(R.id.recbutton).performClick();
		until(() -> sync.mode == 1);
		final String aligned = sync.getString(R.string.dialog_fixsync_recdone_text3new), failed = sync.getString(R.string.dialog_fixsync_recdone_text6);
		// Waiting on either text means a failed detection ends the wait and then fails the
		// assertion below instead of hanging.
		until(() -> sync.stepTwoText.getText().toString().equals(aligned) || sync.stepTwoText.getText().toString().equals(failed));
		assertEquals(aligned, sync.stepTwoText.getText().toString());
	}

	@Test
	public void detectsLateClicksAndDoneSavesOffset() throws Exception
	{
		MultiTrackerActivity main = AppLauncher.launch().get();
		final FixSyncActivity sync = startSyncTest(main);
		final AudioEngine engine = sync.syncEngine;
		assertTrue(engine.trackArray[0].getPath().contains("SyncTest"));
		short[] clicks = read(new File(engine.trackArray[0].getPath()));
		// More samples than sampleRate means over one second of audio.
		assertTrue("the metronome was rendered to the SyncTest track", clicks.length > engine.settings.sampleRate);
		feedEcho(engine, engine.trackArray[1], clicks, LATE_MS);

		recordUntilAligned(sync);
		// Help shows its dialog; Back with the detected change asks to save first
		sync.findViewById(R.id.helpbutton).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof com.renvonix.multitracker.dialog2.ButtonDialog);
		sync.onBackPressed();
		assertTrue(ShadowDialog.getLatestDialog() instanceof com.renvonix.multitracker.dialog2.OptionDialog);
		assertFalse(sync.isFinishing());
		// Closes the save prompt without choosing, so the Done button is what saves.
		ShadowDialog.getLatestDialog().dismiss();
		sync.findViewById(R.id.okbutton).performClick();

		int saved = PreferenceManager.getDefaultSharedPreferences(sync).getInt("offset", -1);
		// Allows 15 ms either way.
		assertEquals(LATE_MS, saved, 15);
		assertTrue(sync.isFinishing());
	}

	@Test
	public void echoLaterThanOneSecondIsSavedAsTheSecondTheViewShows() throws Exception
	{
		MultiTrackerActivity main = AppLauncher.launch().get();
		final FixSyncActivity sync = startSyncTest(main);
		final AudioEngine engine = sync.syncEngine;
		// A 1300 ms echo, past the one-second limit.
		feedEcho(engine, engine.trackArray[1], read(new File(engine.trackArray[0].getPath())), 1300);
		recordUntilAligned(sync);
		sync.findViewById(R.id.okbutton).performClick();
		// The recording is shifted one second at most, and Done saves that shift
		assertEquals(1000, PreferenceManager.getDefaultSharedPreferences(sync).getInt("offset", -1), 15);
	}

	@Test
	public void backWithoutChangesSavesNothingAndReleasesTracks() throws Exception
	{
		MultiTrackerActivity main = AppLauncher.launch().get();
		FixSyncActivity sync = startSyncTest(main);
		sync.onBackPressed();
		assertTrue(sync.isFinishing());
		// Paused by hand after Back, then checked that no offset was stored and that each track's
		// engine3 is a TrackWriter.
		sync.onPause();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("offset"));
		for (Track2 track : sync.syncEngine.trackArray)
			assertEquals(com.renvonix.multitracker.playback.TrackWriter.class, track.engine3.getClass());
	}
}
