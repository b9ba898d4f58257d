/*
 * Checks the align screen by where a single click sound comes out of the speaker. clickTrack
 * writes one second with a short click into the first track, and clickFrame plays past it and
 * returns the first frame louder than 8000. openAlign starts AlignActivity and runs its queued
 * work. Each nudge shifts the track by a hundredth of a second. The tests compare the click's
 * frame, the file's length and the "showHome" preference after saving, discarding or taking back
 * nudges.
 */
package com.renvonix.multitracker.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.renvonix.multitracker.TestTools.*;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.ShadowAudioOut;
import com.renvonix.multitracker.playback.AudioEngine;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The align screen shifts a track: a nudge saved there moves where the track's samples play; leaving unchanged saves nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioOut.class)
public class AlignActivityTest
{
	/** One second of silence with a click at half a second, as track 1's file. */
	static byte[] clickTrack(MultiTrackerActivity main) throws Exception
	{
		int rate = main.audioEngine.settings.sampleRate;
		short[] pcm = new short[rate];
		// A 64-sample burst at 0x6000 sits in the middle of an otherwise silent buffer, so only
		// one spot crosses the loudness threshold.
		java.util.Arrays.fill(pcm, rate / 2, rate / 2 + 64, (short) 0x6000);
		return Files.readAllBytes(new File(fill(main.audioEngine, 0, pcm).getPath()).toPath());
	}

	/** Plays from the start past 0.9 s and returns the frame where the output first gets loud. */
	static int clickFrame(AudioEngine engine) throws Exception
	{
		ShadowAudioOut.firstLoudFrame(0);
		engine.seekTo(0, true);
		engine.play(0);
		// past the click, Play again stops
		until(() -> engine.playbackPosition > engine.settings.sampleRate * 9 / 10);
		engine.play(0);
		// Waiting for the thread to end makes the captured output complete before it is scanned.
		until(() -> engine.mode == 0 && !engine.threadRunning);
		return ShadowAudioOut.firstLoudFrame(8000);
	}

	static AlignActivity openAlign(MultiTrackerActivity main) throws Exception
	{
		main.startAlignment();
		AlignActivity align = (AlignActivity) AppLauncher.started(main);
		idle();
		return align;
	}

	static void click(android.app.Dialog dialog, String text)
	{
		Button b = find(dialog.getWindow().getDecorView(), Button.class, text);
		// The text doubles as the failure message, naming the button that was not found.
		assertNotNull(text, b);
		b.performClick();
	}

	@Test
	public void nudgeAndSaveShiftsWhereTrackPlays() throws Exception
	{
		MultiTrackerActivity main = AppLauncher.launch().get();
		byte[] before = clickTrack(main);
		AudioEngine engine = main.audioEngine;
		engine.metronome.selected = true; // metronome off, as its button leaves it
		int start = clickFrame(engine);
		assertTrue("the click plays", start >= 0);

		final AlignActivity align = openAlign(main);
		View slot = align.controller.layouts.sampleDisplayA;
		slot.findViewById(R.id.buttonup).performClick();
		slot.findViewById(R.id.buttonup).performClick();
		// Two nudges leave the track out of alignment, so Back then prompts for a save.
		assertFalse(align.controller.isAligned());
		align.onBackPressed();
		click(align.dialog, align.getString(R.string.savebutton));
		until(() -> align.isFinishing());

		// One nudge is sampleRate / 100 frames, 441 at 44100 Hz. Two nudges move the click by 882
		// frames and grow the mono 16-bit file by 2 * 2 * 441 = 1764 bytes.
		int step = engine.settings.sampleRate / 100;
		byte[] after = Files.readAllBytes(new File(engine.trackArray[0].getPath()).toPath());
		assertEquals(before.length + 2 * 2 * step, after.length);
		assertEquals(start + 2 * step, clickFrame(engine));
		// Saving sets "showHome"; the unchanged test checks that it stays false.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("showHome", false));
	}

	/** Played on the align screen before any save, a nudged track's click comes as much later as the nudge. */
	@Test
	public void nudgedTrackPlaysLaterBeforeSave() throws Exception
	{
		MultiTrackerActivity main = AppLauncher.launch().get();
		clickTrack(main);
		AudioEngine engine = main.audioEngine;
		engine.metronome.selected = true;
		int start = clickFrame(engine);

		AlignActivity align = openAlign(main);
		View slot = align.controller.layouts.sampleDisplayA;
		slot.findViewById(R.id.buttonup).performClick();
		slot.findViewById(R.id.buttonup).performClick();
		// The shift equals the one seen after saving, though the file has not been rewritten yet.
		assertEquals(start + 2 * (engine.settings.sampleRate / 100), clickFrame(engine));
	}

	@Test
	public void leavingUnchangedSavesNothing() throws Exception
	{
		MultiTrackerActivity main = AppLauncher.launch().get();
		byte[] before = clickTrack(main);
		AudioEngine engine = main.audioEngine;

		AlignActivity align = openAlign(main);
		align.onBackPressed();
		// Nothing changed, so Back finishes at once with no dialog.
		assertTrue("no save prompt without changes", align.isFinishing());

		// a nudge taken back by double tap also leaves the file as it was
		align = openAlign(main);
		View slot = align.controller.layouts.sampleDisplayA;
		slot.findViewById(R.id.buttonup).performClick();
		View wave = slot.findViewById(R.id.recordsampledisplayview);
		// A tap followed by a second touch at the same point is the double tap that takes the
		// nudge back, after which isAligned is true again.
		tap(wave, 10, 10);
		touch(wave, android.view.MotionEvent.ACTION_DOWN, 10, 10);
		assertTrue(align.controller.isAligned());
		align.onBackPressed();
		assertTrue(align.isFinishing());

		// a change left with Don't save
		align = openAlign(main);
		align.controller.layouts.sampleDisplayA.findViewById(R.id.buttondown).performClick();
		align.onBackPressed();
		click(align.dialog, align.getString(R.string.dontsavebutton));
		assertTrue(align.isFinishing());

		// None of the three ways of leaving changed the file or set "showHome".
		assertTrue(java.util.Arrays.equals(before, Files.readAllBytes(new File(engine.trackArray[0].getPath()).toPath())));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("showHome", false));
	}
}
