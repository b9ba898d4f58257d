/*
 * Records the fed microphone signal into tracks and checks the resulting files byte by byte.
 * record presses a track's record button, confirms the start dialog and waits until bytesPending
 * shows data arriving. stop presses Play again and waits for the engine's threads to finish; the
 * other test classes reuse both helpers. Mode 2 means recording, 1 playing and 0 stopped. Files
 * hold little-endian 16-bit samples, decoded by masking the low byte and shifting the high one, so
 * bytes E8 03 read as 1000.
 */
package com.renvonix.multitracker.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.renvonix.multitracker.TestTools.*;

import android.preference.PreferenceManager;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.ShadowAudioOut;
import com.renvonix.multitracker.dialog2.RecordStartDialog;
import com.renvonix.multitracker.secondscreen.LiveMixController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioOut.class)
public class RecordTrackTest
{
	/** Play pressed again stops: waits for the engine's threads to end and the UI to take the news. */
	static void stop(LiveMixController mix) throws Exception
	{
		mix.lastActivityTime = 0;
		mix.display.getPlayButton().performClick();
		AudioEngine engine = mix.engine;
		// Waiting on mode, threadRunning and finishing together means the files are read only
		// after the engine reports stopped, no thread running and nothing finishing.
		until(() -> engine.mode == 0 && !engine.threadRunning && !engine.finishing);
		// A further 100 steps let the UI take in the stopped state, which the later view checks
		// read.
		run(100);
	}

	/** The track's record button, then the start dialog's: the track, once the mic's first chunks are in it. */
	static Track2 record(LiveMixController mix, int index) throws Exception
	{
		Track2 track = mix.engine.trackArray[index];
		mix.display.getRecordButton(index).performClick();
		((RecordStartDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.rightbutton).performClick();
		// More than 20000 pending samples means the mic's first chunks have reached the track, so
		// recording is under way when this returns.
		until(() -> track.bytesPending > 20000);
		return track;
	}

	@Test
	public void recordButtonRecordsTheMicIntoTheTrackFile() throws Exception
	{
		MultiTrackerActivity activity = AppLauncher.launch().get();
		LiveMixController mix = activity.mainPanel;
		AudioEngine engine = activity.audioEngine;
		feedMic(1000, 1000);

		Track2 track = record(mix, 1);
		assertEquals(2, engine.mode);
		assertTrue(track.recording);
		stop(mix);

		assertEquals(0, engine.mode);
		File file = new File(track.getPath());
		assertTrue(file.length() > 2000);
		RandomAccessFile in = new RandomAccessFile(file, "r");
		byte[] last = new byte[2];
		in.seek(file.length() - 2);
		in.readFully(last);
		in.close();
		// The file's last sample is the mic's steady 1000.
		assertEquals(1000, (short) ((last[0] & 0xff) | (last[1] << 8)));
		// Mono 16-bit uses two bytes per frame, so a 4000-byte file is 2000 frames long.
		assertEquals(file.length() / 2, track.getDuration(true));
		// The main view's length for the track must match the track's own duration.
		assertEquals(track.getDuration(true), mix.mainView.trackTimes[1]);
	}

	/** The welcome dialog's pause and resume of the main screen (detachMixer) while the mic records: the recording goes on. */
	@Test
	public void pausingTheMainScreenKeepsTheRecordingGoing() throws Exception
	{
		MultiTrackerActivity activity = AppLauncher.launch().get();
		LiveMixController mix = activity.mainPanel;
		feedMic(1000, 1000);

		Track2 track = record(mix, 1);
		activity.pauseLiveMix();
		int at = track.bytesPending;
		// The wait ends as soon as recording ends or 20000 more samples arrive, so a recording
		// halted by the pause fails the next assertion instead of hanging.
		until(() -> !track.recording || track.bytesPending > at + 20000);
		assertTrue(track.recording);
		activity.resumeLiveMix();
		stop(mix);
	}

	/** With "micNrOfChannels" 2 the microphone opens in stereo and an empty track records both sides. */
	@Test
	public void stereoMicRecordsAStereoTrack() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("micNrOfChannels", 2).commit();
		MultiTrackerActivity activity = AppLauncher.launch().get();
		LiveMixController mix = activity.mainPanel;
		feedMic(1000, -1000);

		Track2 track = record(mix, 2);
		stop(mix);

		assertEquals(2, track.getRootId());
		byte[] bytes = java.nio.file.Files.readAllBytes(new File(track.getPath()).toPath());
		assertTrue(bytes.length > 2000);
		// n is the start of the last four-byte stereo frame: the left sample, then the right.
		int n = bytes.length - 4;
		assertEquals(1000, (short) ((bytes[n] & 0xff) | (bytes[n + 1] << 8)));
		assertEquals(-1000, (short) ((bytes[n + 2] & 0xff) | (bytes[n + 3] << 8)));
		// A stereo frame takes four bytes, so the duration is a quarter of the file length.
		assertEquals(bytes.length / 4, track.getDuration(true));
	}

	/** Punch-in ("mPunchRecording"): play, then the record button and its dialog drop the mic into the playing track. */
	@Test
	public void punchInRecordsIntoThePlayingTrack() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("mPunchRecording", true).commit();
		MultiTrackerActivity activity = AppLauncher.launch().get();
		LiveMixController mix = activity.mainPanel;
		AudioEngine engine = activity.audioEngine;
		engine.metroVolumeControl.setValue(0, 0);
		Track2 track = engine.trackArray[0];
		fill(engine, 0, level(400000, 500));
		feedMic(1000, 1000);

		mix.display.getPlayButton().performClick();
		// The punch track's bytesPending already grows in play mode, before any record button is
		// pressed.
		until(() -> engine.punchTrack.bytesPending > 10000);
		assertEquals(1, engine.mode);
		mix.lastActivityTime = 0;
		mix.display.getRecordButton(0).performClick();
		((RecordStartDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.rightbutton).performClick();
		// A count of 40000 leaves room for the punched take beyond the 10000 seen while only
		// playing.
		until(() -> engine.punchTrack.bytesPending > 40000);
		assertEquals(2, engine.mode);
		stop(mix);

		byte[] bytes = java.nio.file.Files.readAllBytes(new File(track.getPath()).toPath());
		int ones = 0, fives = 0;
		for (int i = 0; i + 1 < bytes.length; i += 2)
		{
			short v = (short) ((bytes[i] & 0xff) | (bytes[i + 1] << 8));
			if (v == 1000) ones++;
			if (v == 500) fives++;
		}
		assertEquals(0, engine.mode);
		// The punch overwrote part of the 400000-frame take without lengthening it. The first
		// sample still holds the old 500, and both values appear in the file.
		assertEquals(400000, track.getDuration(true));
		assertEquals(500, (short) ((bytes[0] & 0xff) | (bytes[1] << 8)));
		assertTrue(ones > 0);
		assertTrue(fives > 0);
	}
}
