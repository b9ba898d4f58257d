/*
 * Drives the main screen's mixer through Robolectric and reads back what the shadowed audio output
 * received, so mute, solo, fader and pan are checked by the levels they produce. start launches
 * the app and loads two steady tracks of different loudness. mix plays a short stretch and reduces
 * the output to its most frequent sample value, and each test asserts that value after clicking
 * strip buttons or dragging a fader. The pan test instead feeds PanTrack from an anonymous Track
 * and inspects the interleaved left and right samples.
 */
package com.renvonix.multitracker.playback;

import static org.junit.Assert.assertEquals;
import static com.renvonix.multitracker.TestTools.*;

import android.view.MotionEvent;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.ShadowAudioOut;
import com.renvonix.multitracker.secondscreen.LiveMixController;
import com.renvonix.multitracker.ui.views.FaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioOut.class)
public class MixerTest
{
	/**
	 * The live mix screen whose display buttons the tests click; start must set it before mix can
	 * run.
	 */
	LiveMixController mix;
	AudioEngine engine;

	/** Plays the first blocks from the start and gives the level AudioTrack got most often. */
	int mix() throws Exception
	{
		// Rewinding and draining the captured output first makes each call measure only its own
		// pass.
		engine.rewindTo(0);
		ShadowAudioOut.take();
		mix.lastActivityTime = 0;
		mix.display.getPlayButton().performClick();
		until(() -> engine.playbackPosition > 4000);
		RecordTrackTest.stop(mix);
		// The most frequent value is used rather than the loudest, so samples written while
		// playback starts or stops are ignored. For output {0, 7700, 7700, 0, 7700} the loop
		// settles on 7700, because merge raises the count before the current leader's count is
		// read.
		short[] out = ShadowAudioOut.take();
		java.util.Map<Short, Integer> counts = new java.util.HashMap<>();
		short common = 0;
		for (short s : out)
			if (counts.merge(s, 1, Integer::sum) > counts.getOrDefault(common, 0))
				common = s;
		return common;
	}

	void start() throws Exception
	{
		MultiTrackerActivity activity = AppLauncher.launch().get();
		mix = activity.mainPanel;
		engine = activity.audioEngine;
		// A metronome volume of 0 keeps its click out of every measured level.
		engine.metroVolumeControl.setValue(0, 0);
		fill(engine, 0, level(200000, 10000));
		fill(engine, 1, level(200000, 1000));
	}

	@Test
	public void muteAndSoloDecideWhichTracksAreHeard() throws Exception
	{
		start();
		// With both tracks at the default fader, track 0 gives 7000 and track 1 gives 700, and the
		// mix is their sum.
		assertEquals(7000 + 700, mix());
		mix.display.getMute(0).performClick();
		assertEquals(700, mix());
		mix.display.getMute(0).performClick();
		assertEquals(7700, mix());

		// One solo at a time: soloing another track moves the solo.
		mix.display.getSolo(1).performClick();
		assertEquals(700, mix());
		mix.display.getSolo(0).performClick();
		assertEquals(7000, mix());
		// Muting the soloed track ends its solo: only the other one is heard.
		mix.display.getMute(0).performClick();
		assertEquals(700, mix());
		// Unmuted while another track is soloed, it stays silent.
		mix.display.getSolo(1).performClick();
		mix.display.getMute(0).performClick();
		assertEquals(700, mix());
		mix.display.getSolo(1).performClick();
		assertEquals(7700, mix());
	}

	@Test
	public void faderSetsTheTrackLevelAndTheMeterShowsIt() throws Exception
	{
		start();
		mix.display.getPlayButton().performClick();
		until(() -> mix.trackViews[0].fader.progress > 0);
		RecordTrackTest.stop(mix);
		FaderView fader = mix.display.getFader(0);
		// Grabbing two pixels below the thumb's top and dragging 1000 pixels down in ten steps
		// pulls the fader to its bottom, so the gain reads 0 and only track 1's 700 remains.
		float y = fader.thumbTop + 2;
		touch(fader, MotionEvent.ACTION_DOWN, 5, y);
		for (int i = 1; i <= 10; i++)
			touch(fader, MotionEvent.ACTION_MOVE, 5, y + 100 * i);
		touch(fader, MotionEvent.ACTION_UP, 5, y + 1000);
		assertEquals(0, engine.gainTracks[0].getValue(0));
		assertEquals(700, mix());
	}

	/** Pan law: each side keeps full level up to the centre and fades to silence beyond it. */
	@Test
	public void panLaw()
	{
		AudioConfig stereo = new AudioConfig(44100, 16);
		stereo.setChannelCount(2);
		PanTrack pan = new PanTrack(stereo);
		pan.setParent(new Track()
		{
			@Override
			public int render(short[] buffer, int samples)
			{
				java.util.Arrays.fill(buffer, 0, samples, (short) 8000);
				return samples;
			}
		});
		pan.updateMonoFlag();
		// Each row is pan value, expected left, expected right: at 25 the left side keeps 8000
		// while the right drops to half, 4000.
		int[][] expected = { { 50, 8000, 8000 }, { 25, 8000, 4000 }, { 0, 8000, 0 }, { 75, 4000, 8000 }, { 100, 0, 8000 } };
		for (int[] e : expected)
		{
			pan.setValue(0, e[0]);
			short[] buffer = new short[8];
			assertEquals(8, pan.render(buffer, 8));
			// Samples are interleaved, so index 0 is left and index 1 is right.
			assertEquals(e[1], buffer[0]);
			assertEquals(e[2], buffer[1]);
		}
	}
}
