package com.renvonix.multitracker.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.renvonix.multitracker.MultiTrackerActivity;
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
	LiveMixController mix;
	AudioEngine engine;

	/** Plays the first blocks from the start and gives the level AudioTrack got most often. */
	int mix() throws Exception
	{
		engine.rewindTo(0);
		ShadowAudioOut.take();
		mix.lastActivityTime = 0;
		mix.display.getPlayButton().performClick();
		RecordTrackTest.until(() -> engine.playbackPosition > 4000);
		mix.lastActivityTime = 0;
		mix.display.getPlayButton().performClick();
		RecordTrackTest.stopped(engine);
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
		MultiTrackerActivity activity = RecordTrackTest.launch();
		mix = activity.mainPanel;
		engine = activity.audioEngine;
		engine.metroVolumeControl.setValue(0, 0);
		PlaybackTest.fill(engine, 0, (short) 10000, 200000);
		PlaybackTest.fill(engine, 1, (short) 1000, 200000);
	}

	@Test
	public void muteAndSoloDecideWhichTracksAreHeard() throws Exception
	{
		start();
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
		RecordTrackTest.until(() -> mix.trackViews[0].fader.progress > 0);
		mix.lastActivityTime = 0;
		mix.display.getPlayButton().performClick();
		RecordTrackTest.stopped(engine);
		FaderView fader = mix.display.getFader(0);
		float y = fader.thumbTop + 2;
		fader.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		for (int i = 1; i <= 10; i++)
			fader.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, y + 100 * i, 0));
		fader.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y + 1000, 0));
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
		int[][] expected = { { 50, 8000, 8000 }, { 25, 8000, 4000 }, { 0, 8000, 0 }, { 75, 4000, 8000 }, { 100, 0, 8000 } };
		for (int[] e : expected)
		{
			pan.setValue(0, e[0]);
			short[] buffer = new short[8];
			assertEquals(8, pan.render(buffer, 8));
			assertEquals(e[1], buffer[0]);
			assertEquals(e[2], buffer[1]);
		}
	}
}
