package com.renvonix.multitracker.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.widget.Button;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.RecordStartDialog;
import com.renvonix.multitracker.secondscreen.LiveMixController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioOut.class)
public class RecordTrackTest
{
	/** The microphone: every read gives one sample value, at about real time. */
	static void feedMic(final short value)
	{
		feedMic(value, value);
	}

	/** A stereo microphone gives left and right in turn (a mono one takes them as samples). */
	static void feedMic(final short left, final short right)
	{
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
			{
				for (int i = offset; i + 1 < offset + size; i += 2)
				{
					short value = (i - offset) % 4 == 0 ? left : right;
					data[i] = (byte) value;
					data[i + 1] = (byte) (value >> 8);
				}
				try { Thread.sleep(5); } catch (InterruptedException e) { }
				return size;
			}
		});
	}

	/** Room for a long recording: the engine's record limit follows the free space. */
	static MultiTrackerActivity launch() throws Exception
	{
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
		return AppLauncher.launch().get();
	}

	/** Runs the main looper until done holds (the audio threads are real threads), at most 10 s. */
	static void until(java.util.function.BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < end);
			run(10);
		}
	}

	/** Waits for the engine's threads to end and the UI to take the news. */
	static void stopped(AudioEngine engine) throws InterruptedException
	{
		until(() -> engine.mode == 0 && !engine.threadRunning && !engine.finishing);
		run(100);
	}

	static void run(long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void recordButtonRecordsTheMicIntoTheTrackFile() throws Exception
	{
		MultiTrackerActivity activity = launch();
		LiveMixController mix = activity.mainPanel;
		AudioEngine engine = activity.audioEngine;
		Track2 track = engine.trackArray[1];
		feedMic((short) 1000);

		Button record = mix.display.getRecordButton(1);
		record.performClick();
		RecordStartDialog dialog = (RecordStartDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.rightbutton).performClick();
		until(() -> track.bytesPending > 20000);
		assertEquals(2, engine.mode);
		assertTrue(track.recording);
		mix.lastActivityTime = 0;
		mix.display.getPlayButton().performClick();
		stopped(engine);

		assertEquals(0, engine.mode);
		File file = new File(track.getPath());
		assertTrue(file.length() > 2000);
		RandomAccessFile in = new RandomAccessFile(file, "r");
		byte[] last = new byte[2];
		in.seek(file.length() - 2);
		in.readFully(last);
		in.close();
		assertEquals(1000, (short) ((last[0] & 0xff) | (last[1] << 8)));
		assertEquals(file.length() / 2, track.getDuration(true));
		assertEquals(track.getDuration(true), mix.mainView.trackTimes[1]);
	}

	/** With "micNrOfChannels" 2 the microphone opens in stereo and an empty track records both sides. */
	@Test
	public void stereoMicRecordsAStereoTrack() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("micNrOfChannels", 2).commit();
		MultiTrackerActivity activity = launch();
		LiveMixController mix = activity.mainPanel;
		AudioEngine engine = activity.audioEngine;
		Track2 track = engine.trackArray[2];
		feedMic((short) 1000, (short) -1000);

		mix.display.getRecordButton(2).performClick();
		((RecordStartDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.rightbutton).performClick();
		until(() -> track.bytesPending > 20000);
		mix.lastActivityTime = 0;
		mix.display.getPlayButton().performClick();
		stopped(engine);

		assertEquals(2, track.getRootId());
		byte[] bytes = java.nio.file.Files.readAllBytes(new File(track.getPath()).toPath());
		assertTrue(bytes.length > 2000);
		int n = bytes.length - 4;
		assertEquals(1000, (short) ((bytes[n] & 0xff) | (bytes[n + 1] << 8)));
		assertEquals(-1000, (short) ((bytes[n + 2] & 0xff) | (bytes[n + 3] << 8)));
		assertEquals(bytes.length / 4, track.getDuration(true));
	}

	/** Punch-in ("mPunchRecording"): play, then the record button and its dialog drop the mic into the playing track. */
	@Test
	public void punchInRecordsIntoThePlayingTrack() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("mPunchRecording", true).commit();
		MultiTrackerActivity activity = launch();
		LiveMixController mix = activity.mainPanel;
		AudioEngine engine = activity.audioEngine;
		engine.metroVolumeControl.setValue(0, 0);
		Track2 track = engine.trackArray[0];
		PlaybackTest.fill(engine, 0, (short) 500, 400000);
		feedMic((short) 1000);

		mix.display.getPlayButton().performClick();
		until(() -> engine.punchTrack.bytesPending > 10000);
		assertEquals(1, engine.mode);
		mix.lastActivityTime = 0;
		mix.display.getRecordButton(0).performClick();
		((RecordStartDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.rightbutton).performClick();
		until(() -> engine.punchTrack.bytesPending > 40000);
		assertEquals(2, engine.mode);
		mix.lastActivityTime = 0;
		mix.display.getPlayButton().performClick();
		stopped(engine);

		byte[] bytes = java.nio.file.Files.readAllBytes(new File(track.getPath()).toPath());
		int ones = 0, fives = 0;
		for (int i = 0; i + 1 < bytes.length; i += 2)
		{
			short v = (short) ((bytes[i] & 0xff) | (bytes[i + 1] << 8));
			if (v == 1000) ones++;
			if (v == 500) fives++;
		}
		assertEquals(0, engine.mode);
		assertEquals(400000, track.getDuration(true));
		assertEquals(500, (short) ((bytes[0] & 0xff) | (bytes[1] << 8)));
		assertTrue(ones > 0);
		assertTrue(fives > 0);
	}
}
