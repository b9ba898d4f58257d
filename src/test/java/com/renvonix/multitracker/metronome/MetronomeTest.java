/*
 * Robolectric tests of the metronome, with ShadowAudioOut capturing what the engine writes to
 * AudioTrack. Tapping the right part of the metronome button switches the click off and on, and
 * playback must be loud or silent to match. The dialog opened from the left part must keep the
 * tempo within 20..220 BPM and save its settings. A third test compares clicks that start inside
 * an output buffer sample by sample. The play helper clears earlier output, rewinds and waits out
 * the play button's 400 ms guard before measuring.
 */
package com.renvonix.multitracker.metronome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.ShadowAudioOut;
import com.renvonix.multitracker.TestTools;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioOut.class)
public class MetronomeTest
{
	/** Taps the metronome button at a fraction of its width, as a finger lifted there. */
	private static void tap(View view, float fraction)
	{
		// The tap lands at the given fraction of the width, halfway down the view.
		TestTools.tap(view, view.getWidth() * fraction, view.getHeight() / 2f);
		TestTools.idle();
	}

	/** Plays for a moment from the start and returns the loudest sample AudioTrack got. */
	private static int play(MultiTrackerActivity activity) throws InterruptedException
	{
		// This first take() throws away output left from earlier playback.
		ShadowAudioOut.take();
		activity.audioEngine.rewindTo(0);
		Thread.sleep(450); // the play button ignores taps within 400 ms of the last one
		activity.findViewById(R.id.play).performClick();
		Thread.sleep(300);
		// After 300 ms of playback, it waits up to 2000 ms for the engine thread, then idles the
		// looper before reading the output.
		activity.audioEngine.waitForThread(2000);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAudioOut.loudest(ShadowAudioOut.take());
	}

	@Test
	public void clickIsHeardInPlaybackUntilTheButtonSwitchesItOff() throws Exception
	{
		ActivityController<? extends MultiTrackerActivity> app = AppLauncher.launch();
		MultiTrackerActivity activity = app.get();
		View button = activity.findViewById(R.id.metronomedisplayview);
		assertTrue(button.getWidth() > 0);

		// Any peak above 1000 counts as a heard click. With the click off, the peak must be
		// exactly 0.
		assertTrue("click heard", play(activity) > 1000);

		tap(button, 0.9f); // right part: click off
		// selected is true while the click is switched off.
		assertTrue(activity.audioEngine.metronome.selected);
		assertEquals("silent with the click off", 0, play(activity));

		tap(button, 0.9f); // and on again
		assertTrue(play(activity) > 1000);
		// Pause and stop make the activity write selected, which is false after the second tap
		// turned the click back on.
		app.pause().stop(); // the activity saves the switch
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertFalse(prefs.getBoolean("selected", true));
	}

	@Test
	public void dialogKeepsTempoWithin20And220AndSavesTheSettings() throws Exception
	{
		MultiTrackerActivity activity = AppLauncher.launch().get();
		tap(activity.findViewById(R.id.metronomedisplayview), 0.2f); // left part: the dialog
		MetronomeDialog dialog = (MetronomeDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Metronome metronome = activity.audioEngine.metronome;

		// The range spans 200 steps of one BPM, so 250 taps reach the top from any start and then
		// the bottom from the top.
		for (int i = 0; i < 250; i++)
			dialog.findViewById(R.id.bpmupbutton).performClick();
		assertEquals(220, metronome.getValue(0));
		for (int i = 0; i < 250; i++)
			dialog.findViewById(R.id.bpmdownbutton).performClick();
		assertEquals(20, metronome.getValue(0));
		// One step up from 20 gives 21, which is saved as 21 - 20 = 1.
		dialog.findViewById(R.id.bpmupbutton).performClick();

		int beats = metronome.beatsPerBar; // meter cycles 2/4..5/4
		dialog.findViewById(R.id.meterbutton).performClick();
		// The meter advances by one beat and wraps from 5 back to 2.
		assertEquals(beats < 5 ? beats + 1 : 2, metronome.beatsPerBar);
		// clickEnabled is toggled by the downbeat button and saved under metronomeAccentOn, so the
		// saved value must be the opposite of this one.
		boolean accent = metronome.clickEnabled;
		dialog.findViewById(R.id.downbeatbutton).performClick();
		dialog.findViewById(R.id.countoffbutton).performClick(); // off -> one bar
		dialog.findViewById(R.id.okbutton).performClick();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals(1, prefs.getInt("metronomeSpeed", -1)); // stored as BPM - 20
		assertEquals(metronome.beatsPerBar, prefs.getInt("metronomeBeatsPerBar", -1));
		assertEquals(!accent, prefs.getBoolean("metronomeAccentOn", accent));
		assertEquals(1, prefs.getInt("metronomeIntroNrOfMeasures", -1));
		// The volume was not touched and is saved as 50.
		assertEquals(50, prefs.getInt("metroVolume", -1));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void clicksOffTheBufferGridSoundWhole() throws Exception
	{
		MultiTrackerActivity activity = AppLauncher.launch().get();
		ShadowAudioOut.take();
		activity.audioEngine.rewindTo(0);
		Thread.sleep(450);
		activity.findViewById(R.id.play).performClick();
		// The wait ends once more than 44100 + 600 samples have been captured, so both windows
		// compared below exist.
		TestTools.until(() -> ShadowAudioOut.count > 44100 + 600);
		activity.audioEngine.waitForThread(2000);
		short[] out = ShadowAudioOut.take();
		// 120 bpm: the 2nd and 3rd beats fall at 22050 and 44100, inside a buffer; both are the normal click
		assertTrue(out[22050] != 0);
		// The 600-sample windows at both beats must match exactly, which shows a click starting
		// inside a buffer is neither cut off nor restarted. At 120 bpm and 44100 Hz, one beat is
		// 60 / 120 × 44100 = 22050 samples.
		assertArrayEquals(Arrays.copyOfRange(out, 22050, 22050 + 600), Arrays.copyOfRange(out, 44100, 44100 + 600));
	}
}
