package com.renvonix.multitracker.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.secondscreen.LiveMixController;
import com.renvonix.multitracker.ui.TrackDisplay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioOut.class)
public class PlaybackTest
{
	/** Writes frames of one value into a track's file and opens it again (a mono track). */
	static void fill(AudioEngine engine, int index, short value, int frames) throws Exception
	{
		Track2 track = engine.trackArray[index];
		byte[] bytes = new byte[frames * 2];
		for (int i = 0; i < bytes.length; i += 2)
		{
			bytes[i] = (byte) value;
			bytes[i + 1] = (byte) (value >> 8);
		}
		FileOutputStream out = new FileOutputStream(track.getPath());
		out.write(bytes);
		out.close();
		track.endPosition = 0;
		track.prepareFile();
		engine.updateTimer();
	}

	static short max(short[] samples)
	{
		short max = 0;
		for (short s : samples)
			max = (short) Math.max(max, Math.abs(s));
		return max;
	}

	static void touch(TrackDisplay display, int action, float x)
	{
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0);
		display.display.dispatchTouchEvent(event);
	}

	@Test
	public void playStopRewindSeekAndLoopThroughTheMixer() throws Exception
	{
		MultiTrackerActivity activity = RecordTrackTest.launch();
		LiveMixController mix = activity.mainPanel;
		AudioEngine engine = activity.audioEngine;
		fill(engine, 0, (short) 10000, 200000);
		// The click is the metronome helper's part: kept out of this mix by its volume.
		engine.metroVolumeControl.setValue(0, 0);
		ShadowAudioOut.take();

		mix.display.getPlayButton().performClick();
		RecordTrackTest.until(() -> engine.playbackPosition > 10000);
		assertEquals(1, engine.mode);
		int position = engine.playbackPosition;
		assertTrue(position > 0);
		assertTrue(mix.mainView.cursor > 0);
		// The track at the default fader (70) and centre pan.
		short[] out = ShadowAudioOut.take();
		assertTrue(out.length > 0);
		assertEquals(7000, max(out));

		// Rewind while playing: back to the start, and it plays on.
		mix.lastActivityTime = 0;
		mix.lastSyncTime = 0;
		mix.display.getRewButton().performClick();
		RecordTrackTest.until(() -> engine.playbackPosition < position);
		RecordTrackTest.run(200);
		assertEquals(1, engine.mode);

		mix.lastActivityTime = 0;
		mix.display.getPlayButton().performClick();
		RecordTrackTest.stopped(engine);
		assertEquals(0, engine.mode);
		int stopped = engine.playbackPosition;
		RecordTrackTest.run(100);
		assertEquals(stopped, engine.playbackPosition);

		// Stopped: rewind goes to 0.
		mix.lastActivityTime = 0;
		mix.display.getRewButton().performClick();
		assertEquals(0, engine.playbackPosition);

		// Drag the cursor on the timeline: the engine seeks where it was dropped.
		TrackDisplay display = mix.mainView;
		RecordTrackTest.until(() -> display.zoom > 0);
		display.lastTouchTime = 0;
		touch(display, MotionEvent.ACTION_DOWN, display.position);
		touch(display, MotionEvent.ACTION_MOVE, display.position + 20);
		int target = (int) (display.position / display.zoom);
		assertTrue(target > 0);
		touch(display, MotionEvent.ACTION_UP, display.position);
		RecordTrackTest.run(100);
		assertEquals(target, engine.playbackPosition);
		assertEquals(engine.playbackPosition, engine.trackArray[0].getPosition());

		// Loop: playback wraps from loopEnd back to loopStart.
		engine.loopStart = 1000;
		engine.loopEnd = 5000;
		engine.setLooping(true);
		engine.seekTo(1000, true);
		mix.lastActivityTime = 0;
		mix.display.getPlayButton().performClick();
		RecordTrackTest.until(() -> ShadowAudioOut.written.size() > 4 * 4000);
		assertTrue(engine.playbackPosition >= 1000 && engine.playbackPosition < 5000);
		mix.lastActivityTime = 0;
		mix.display.getPlayButton().performClick();
		RecordTrackTest.stopped(engine);
		short[] looped = ShadowAudioOut.take();
		assertTrue(looped.length > 4 * 4000);
	}
}
