/*
 * Walks the transport through one launched app: play, rewind while playing, stop, rewind while
 * stopped, a seek made by dragging the timeline cursor, and a loop. Each step is driven from the
 * mix screen or the engine and confirmed by the engine's mode and playback position. Mode 1 is
 * playing and mode 0 is stopped. ShadowAudioOut collects what was played, so the level and the
 * amount of output can be checked.
 */
package com.renvonix.multitracker.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.renvonix.multitracker.TestTools.*;

import android.view.MotionEvent;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.ShadowAudioOut;
import com.renvonix.multitracker.secondscreen.LiveMixController;
import com.renvonix.multitracker.ui.TrackDisplay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioOut.class)
public class PlaybackTest
{
	@Test
	public void playStopRewindSeekAndLoopThroughTheMixer() throws Exception
	{
		MultiTrackerActivity activity = AppLauncher.launch().get();
		LiveMixController mix = activity.mainPanel;
		AudioEngine engine = activity.audioEngine;
		fill(engine, 0, level(200000, 10000));
		// The click is the metronome helper's part: kept out of this mix by its volume.
		engine.metroVolumeControl.setValue(0, 0);
		ShadowAudioOut.take();

		mix.display.getPlayButton().performClick();
		until(() -> engine.playbackPosition > 10000);
		assertEquals(1, engine.mode);
		int position = engine.playbackPosition;
		assertTrue(position > 0);
		assertTrue(mix.mainView.cursor > 0);
		// The track at the default fader (70) and centre pan.
		short[] out = ShadowAudioOut.take();
		assertTrue(out.length > 0);
		// A single track at 10000, heard at the default fader of 70, comes out at 7000.
		assertEquals(7000, ShadowAudioOut.loudest(out));

		// Rewind while playing: back to the start, and it plays on.
		mix.lastActivityTime = 0;
		mix.lastSyncTime = 0;
		mix.display.getRewButton().performClick();
		// The position falling below the one taken while playing shows that the rewind landed;
		// mode still being 1 after 200 more steps shows that playback went on.
		until(() -> engine.playbackPosition < position);
		run(200);
		assertEquals(1, engine.mode);

		RecordTrackTest.stop(mix);
		assertEquals(0, engine.mode);
		int stopped = engine.playbackPosition;
		// Once stopped, the position must not move.
		run(100);
		assertEquals(stopped, engine.playbackPosition);

		// Stopped: rewind goes to 0.
		mix.lastActivityTime = 0;
		mix.display.getRewButton().performClick();
		assertEquals(0, engine.playbackPosition);

		// Drag the cursor on the timeline: the engine seeks where it was dropped.
		TrackDisplay display = mix.mainView;
		// The target below divides by zoom, so the view has to be laid out first.
		until(() -> display.zoom > 0);
		display.lastTouchTime = 0;
		touch(display.display, MotionEvent.ACTION_DOWN, display.position, 10);
		touch(display.display, MotionEvent.ACTION_MOVE, display.position + 20, 10);
		// This is the frame under the cursor's pixel: a cursor at pixel 300 with zoom 0.01 gives
		// frame 30000. After the 20-pixel move the finger is dropped back at that pixel.
		int target = (int) (display.position / display.zoom);
		assertTrue(target > 0);
		touch(display.display, MotionEvent.ACTION_UP, display.position, 10);
		run(100);
		assertEquals(target, engine.playbackPosition);
		// The track's own read position has to follow the engine's seek.
		assertEquals(engine.playbackPosition, engine.trackArray[0].getPosition());

		// Loop: playback wraps from loopEnd back to loopStart.
		engine.loopStart = 1000;
		engine.loopEnd = 5000;
		engine.setLooping(true);
		engine.seekTo(1000, true);
		mix.lastActivityTime = 0;
		mix.display.getPlayButton().performClick();
		// Output beyond four times the loop's 4000 frames can only come from wrapping back to
		// loopStart.
		until(() -> ShadowAudioOut.count > 4 * 4000);
		assertTrue(engine.playbackPosition >= 1000 && engine.playbackPosition < 5000);
		RecordTrackTest.stop(mix);
		short[] looped = ShadowAudioOut.take();
		assertTrue(looped.length > 4 * 4000);
	}
}
