/*
 * Robolectric tests of live mixing. Fader moves made during playback are recorded as timed
 * actions, saved to LIVEMIX/MIX, replayed by PLAY/EDIT MIX and exported. Tracks are filled with
 * constant-level samples, so the output captured by ShadowAudioOut, or the live_export_temp file,
 * shows each fader level at each position. Helpers drive the menu's Live export page
 * (LiveExportDialog2), the end dialog (LiveExportDialog), fader drags and play taps, with
 * lastActivityTime zeroed before each transport tap. Positions are in frames, and output indices
 * are frames times the channel count.
 */
package com.renvonix.multitracker.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.renvonix.multitracker.TestTools.*;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.ShadowAudioOut;
import com.renvonix.multitracker.dialog2.LiveExportDialog;
import com.renvonix.multitracker.dialog2.LiveExportDialog2;
import com.renvonix.multitracker.main.AppSettings;
import com.renvonix.multitracker.secondscreen.LiveMixController;
import com.renvonix.multitracker.ui.views.FaderView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioOut.class)
public class LiveMixTest
{
	/**
	 * Finds the view with this text anywhere in the dialog's window, taps it and idles.
	 */
	private static void click(Dialog dialog, String text)
	{
		find(dialog.getWindow().getDecorView(), text).performClick();
		idle();
	}

	/** Menu row "Live export", then a choice of LiveExportDialog2. */
	private static void liveExport(MultiTrackerActivity activity, String choice)
	{
		clickMenu(activity, R.string.secondscreen_live_export);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof LiveExportDialog2);
		click(dialog, choice);
	}

	/** Drags the track's fader from its thumb down to the bottom (level 0), or up to the top (100) where dy < 0. */
	private static void fader(LiveMixController mix, int track, int dy)
	{
		FaderView fader = mix.trackViews[track].fader;
		// The drag starts at the thumb's vertical centre and moves in two steps. A dy of ±10000
		// goes far past either end, so the level settles at 0 or 100.
		float x = fader.getWidth() / 2f, y = fader.thumbTop + fader.thumbHeight / 2;
		touch(fader, MotionEvent.ACTION_DOWN, x, y);
		touch(fader, MotionEvent.ACTION_MOVE, x, y + dy / 2);
		touch(fader, MotionEvent.ACTION_MOVE, x, y + dy);
		touch(fader, MotionEvent.ACTION_UP, x, y + dy);
	}

	private static void tapPlay(LiveMixController mix)
	{
		mix.lastActivityTime = 0;
		mix.display.getPlayButton().performClick();
	}

	private static void reach(AudioEngine engine, int pos) throws Exception
	{
		// Polls until the engine's playback position reaches pos.
		until(() -> engine.playbackPosition >= pos);
	}

	/** Ends the running mix as the menu page's Live export does (requestStop): {the menu it opens, the dialog the mix ends with}. */
	private static Dialog[] endMix(MultiTrackerActivity activity) throws Exception
	{
		// Live export during a running mix opens the LiveExportDialog2 page and ends the mix with
		// a LiveExportDialog. Because the latest dialog is then the end dialog, the loop keeps the
		// last shown LiveExportDialog2 as the menu.
		clickMenu(activity, R.string.secondscreen_live_export);
		until(() -> ShadowDialog.getLatestDialog() instanceof LiveExportDialog);
		Dialog menu = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			menu = d instanceof LiveExportDialog2 ? d : menu;
		return new Dialog[] { menu, ShadowDialog.getLatestDialog() };
	}

	/** Rewinds, puts the fader up, arms the replay with the dialog's PLAY/EDIT MIX and plays it up to pos: the output. */
	private static short[] replay(LiveMixController mix, Dialog dialog, int pos) throws Exception
	{
		// Rewinds and puts fader 0 up before arming, so lower levels in the output can only come
		// from the replayed moves.
		mix.lastActivityTime = 0;
		mix.display.getRewButton().performClick();
		fader(mix, 0, -10000);
		click(dialog, "PLAY/EDIT MIX");
		// Earlier output is cleared here, so the returned samples start with the replay.
		ShadowAudioOut.take();
		tapPlay(mix);
		reach(mix.engine, pos);
		return ShadowAudioOut.take();
	}

	/**
	 * A mix of tracks 1 and 2 that ends with them (click off), both faders down after 1 s, saved,
	 * then both put up by hand (a replay's start levels): the dialog the mix ended with.
	 */
	private static Dialog savedMix(MultiTrackerActivity activity, int[] moves) throws Exception
	{
		AudioEngine engine = activity.audioEngine;
		LiveMixController mix = activity.mainPanel;
		int rate = engine.settings.sampleRate;
		// The click is off, so the mix ends when the 3 s of 10000-level audio on tracks 0 and 1
		// runs out.
		engine.metronome.selected = true;
		fill(engine, 0, level(3 * rate, 10000));
		fill(engine, 1, level(3 * rate, 10000));
		liveExport(activity, "NEW MIX");
		tapPlay(mix);
		reach(engine, rate);
		// moves[0] and moves[1] hold the positions just before and just after both faders are
		// pulled down, one second in.
		moves[0] = engine.playbackPosition;
		fader(mix, 0, 10000);
		fader(mix, 1, 10000);
		moves[1] = engine.playbackPosition;
		// The end dialog appears by itself once the tracks end.
		until(() -> ShadowDialog.getLatestDialog() instanceof LiveExportDialog);
		Dialog ended = ShadowDialog.getLatestDialog();
		click(ended, "SAVE");
		fader(mix, 0, -10000);
		fader(mix, 1, -10000);
		return ended;
	}

	/** Waits for the replay's end dialog: the output is at faders 100 before the moves, silent after them. */
	private static void assertReplayed(MultiTrackerActivity activity, Dialog before, int[] moves) throws Exception
	{
		AudioEngine engine = activity.audioEngine;
		// m is a tenth of a second in frames. It is left out on each side of the moves so the
		// level change itself isn't counted.
		int ch = engine.settings.channelCount, m = engine.settings.sampleRate / 10;
		// A new end dialog must appear that is not the dialog passed in.
		until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof LiveExportDialog);
		short[] out = ShadowAudioOut.take();
		// Before the moves, both tracks play 10000 at fader 100, which sums to 20000. After both
		// faders go down the output must be 0.
		assertLevel(20000, out, ch, m, moves[0] - m);
		assertLevel(0, out, ch, moves[1] + m, out.length / ch - m);
		// The replay must also have written a non-empty live_export_temp file.
		assertTrue(new File(engine.recorder.getFolderPath(), "live_export_temp").length() > 0);
	}

	@Test
	public void endDialogReplayPlaysFromTheStartAndATapPlaysOn() throws Exception
	{
		MultiTrackerActivity activity = AppLauncher.launch().get();
		LiveMixController mix = activity.mainPanel;
		int[] moves = new int[2];
		Dialog ended = savedMix(activity, moves);
		// Playback is past the second move position, so the mix went on after the moves until the
		// tracks ended.
		assertTrue(mix.engine.playbackPosition > moves[1]); // the mix ended with the tracks
		click(ended, "PLAY/EDIT MIX");
		ShadowAudioOut.take();
		tapPlay(mix);
		// A second tap a quarter second after the moves must leave the replay running to its end
		// dialog.
		reach(mix.engine, moves[1] + mix.engine.settings.sampleRate / 4);
		tapPlay(mix);
		assertReplayed(activity, ended, moves);
	}

	@Test
	public void rewindWhileAReplayIsArmedKeepsIt() throws Exception
	{
		MultiTrackerActivity activity = AppLauncher.launch().get();
		LiveMixController mix = activity.mainPanel;
		int[] moves = new int[2];
		Dialog ended = savedMix(activity, moves);
		// This time the replay is armed from the menu page, and the rewind that follows must not
		// disarm it.
		liveExport(activity, "PLAY/EDIT MIX");
		mix.lastActivityTime = 0;
		mix.display.getRewButton().performClick();
		ShadowAudioOut.take();
		tapPlay(mix);
		assertReplayed(activity, ended, moves);
	}

	/** The metronome dialog's OK asks the engine to seed the mix again: a seek past the moves of an armed replay then applies them. */
	@Test
	public void seekPastTheMovesOfAnArmedReplaySetsTheFaders() throws Exception
	{
		MultiTrackerActivity activity = AppLauncher.launch().get();
		AudioEngine engine = activity.audioEngine;
		int[] moves = new int[2];
		Dialog ended = savedMix(activity, moves);
		View metronome = activity.findViewById(R.id.metronomedisplayview);
		// A tap on the left fifth opens the metronome dialog. Its OK asks the engine to seed the
		// mix again.
		tap(metronome, metronome.getWidth() * 0.2f, metronome.getHeight() / 2f);
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
		click(ended, "PLAY/EDIT MIX");
		// A seek half a second past the last move with the replay armed must apply the saved
		// moves, leaving both levels at 0.
		engine.seekTo(moves[1] + engine.settings.sampleRate / 2, true);
		assertEquals(0, engine.trackArray[0].getLevelControl().getValue(0));
		assertEquals(0, engine.trackArray[1].getLevelControl().getValue(0));
	}

	/** Most frames of the output from..to (the clicks aside) are at the value. */
	private static void assertLevel(int value, short[] out, int channels, int from, int to)
	{
		// Only the first channel of each frame in from..to is checked, and more than three
		// quarters must equal the value so clicks don't fail it. For a 4410-frame window that
		// means at least 3308 hits.
		int hits = 0;
		for (int i = from; i < to; i++)
			if (out[i * channels] == value)
				hits++;
		assertTrue(value + " at " + from + ".." + to + ": " + hits, hits > (to - from) * 3 / 4);
	}

	/** Taps play, moves the fader down after a while (or not), and returns the exported samples. */
	private static short[] exportRun(LiveMixController mix, boolean move) throws Exception
	{
		AudioEngine engine = mix.engine;
		mix.lastActivityTime = 0;
		mix.display.getPlayButton().performClick();
		// Plays 150 ms before the optional fader move.
		Thread.sleep(150);
		if (move)
			fader(mix, 0, 10000);
		// Waits up to 100 × 50 ms = 5 s while the engine thread runs or the export is still on.
		for (int i = 0; i < 100 && (engine.threadRunning || engine.exporting); i++)
			Thread.sleep(50);
		idle();
		// The result is the samples read back from live_export_temp.
		return read(new File(engine.recorder.getFolderPath(), "live_export_temp"));
	}

	/** The first sample of the run, and that the run ends in silence after the fader move. */
	private static void assertPlayedThenSilenced(short[] out)
	{
		assertTrue(out.length > 20000);
		assertEquals(7000, out[0]); // 10000 at fader 70
		// The last exported sample must be 0, after the fader move.
		assertEquals(0, out[out.length - 1]);
	}

	@Test
	public void faderMoveIsExportedSavedAndReplayed() throws Exception
	{
		MultiTrackerActivity activity = AppLauncher.launch().get();
		AudioEngine engine = activity.audioEngine;
		LiveMixController mix = activity.mainPanel;
		engine.metronome.selected = true; // click off: the run ends with the track
		// Track 0 gets 40000 samples at level 10000.
		Track2 track = fill(engine, 0, level(40000, 10000));

		// Record: NEW MIX arms the export, play runs it, the fader move is recorded at its position.
		liveExport(activity, "NEW MIX");
		// NEW MIX alone turns exporting on, before play is tapped.
		assertTrue(engine.exporting);
		assertPlayedThenSilenced(exportRun(mix, true));
		assertEquals(0, track.getLevelControl().getValue(0));
		assertTrue(ShadowDialog.getLatestDialog() instanceof LiveExportDialog);
		click(ShadowDialog.getLatestDialog(), "SAVE");
		String saved = new String(Files.readAllBytes(new File(engine.recorder.getFolderPath() + "/LIVEMIX/MIX").toPath()));
		// The last saved action of track 1 is checked: third must be 9, fifth (the fader level)
		// must be 0, and first (its position) must be past the start.
		ValueQuintet move = engine.actionHandler.track1SavedActions.get(engine.actionHandler.track1SavedActions.size() - 1);
		assertEquals(9, move.third);
		assertEquals(0, move.fifth);
		assertTrue(move.first > 0);
		// The MIX file must contain that action in its toString form.
		assertTrue(saved.contains(move.toString()));

		// Replay: fader back up and rewound, PLAY/EDIT MIX plays the mix and the fader goes down by itself.
		engine.gainTracks[0].setValue(70, false);
		mix.lastActivityTime = 0;
		mix.display.getRewButton().performClick();
		liveExport(activity, "PLAY/EDIT MIX");
		assertPlayedThenSilenced(exportRun(mix, false));
		assertEquals(0, track.getLevelControl().getValue(0));
	}

	@Test
	public void playTapDuringMixKeepsItsLoopAndMoves() throws Exception
	{
		MultiTrackerActivity activity = AppLauncher.launch().get();
		AudioEngine engine = activity.audioEngine;
		LiveMixController mix = activity.mainPanel;
		int rate = engine.settings.sampleRate, ch = engine.settings.channelCount, m = rate / 10;
		fill(engine, 0, level(3 * rate, 10000)); // the metronome stays on: a menu page button ends the mix

		// NEW MIX, play, fader down and up, a play tap (the settings at its slot), fader down again.
		liveExport(activity, "NEW MIX");
		tapPlay(mix);
		reach(engine, rate / 2);
		int down = engine.playbackPosition;
		fader(mix, 0, 10000);
		int downEnd = engine.playbackPosition;
		reach(engine, rate);
		int up = engine.playbackPosition;
		fader(mix, 0, -10000);
		int upEnd = engine.playbackPosition;
		reach(engine, 3 * rate / 2);
		// tapTime and tapped mark the wall time and position of the play tap, for the speed check
		// below.
		long tapTime = System.nanoTime();
		int tapped = engine.playbackPosition;
		tapPlay(mix);
		reach(engine, 2 * rate);
		int last = engine.playbackPosition;
		fader(mix, 0, 10000);
		int lastEnd = engine.playbackPosition;
		reach(engine, 5 * rate / 2);
		int end = engine.playbackPosition;
		// Frames played since the tap must stay under 1.1 × elapsed seconds × rate + 1024, so the
		// tap cannot start a second pass running faster than real time. At 44100 Hz with 1 s
		// elapsed, the limit is 48510 + 1024 = 49534 frames.
		assertTrue("one loop at real speed", end - tapped < (System.nanoTime() - tapTime) * 1.1 * rate / 1e9 + 1024);

		// SAVE writes the moves from before the tap, the tap's setting and the move after it.
		Dialog[] ended = endMix(activity);
		click(ended[1], "SAVE");
		String saved = new String(Files.readAllBytes(new File(engine.recorder.getFolderPath() + "/LIVEMIX/MIX").toPath()));
		String moves = "";
		for (ValueQuintet a : engine.actionHandler.track1SavedActions)
		{
			assertTrue(saved.contains(a + "\n"));
			// Each saved action is labelled by the interval its position falls in: none before
			// down, d up to up, u up to tapped, t up to last, and d after that, followed by its
			// level. The regex demands moves to 0, then moves to 100, exactly one action at the
			// tap holding 100, then moves to 0, for example "d0 u100 t100 d0 ".
			moves += (a.first < down ? "" : a.first < up ? "d" : a.first < tapped ? "u" : a.first < last ? "t" : "d") + a.fifth + " ";
		}
		assertTrue(moves, moves.matches("(d0 )+(u100 )+t100 (d0 )+"));

		// PLAY/EDIT MIX of the menu, then of the dialog the replay ends with: the output follows the three moves.
		for (int i = 0; i < 2; i++)
		{
			// Each replay plays a quarter second plus the margin past the last move.
			short[] out = replay(mix, ended[i], lastEnd + rate / 4 + m);
			assertLevel(10000, out, ch, m, down - m);
			assertLevel(0, out, ch, downEnd + m, up - m);
			assertLevel(10000, out, ch, upEnd + m, last - m);
			assertLevel(0, out, ch, lastEnd + m, lastEnd + rate / 4);
			ended = endMix(activity);
		}

		// The menu's EXPORT MIX writes the mix as MIX.wav.
		click(ended[0], "EXPORT MIX");
		ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
		byte[] mixed = Files.readAllBytes(engine.exportFile.toPath());
		File wav = new File(AppSettings.getMediaPath(), "MIX.wav");
		until(() -> wav.length() == 44 + mixed.length);
		assertTrue(Arrays.equals(mixed, Arrays.copyOfRange(Files.readAllBytes(wav.toPath()), 44, 44 + mixed.length)));
	}

	@Test
	public void liveExportRefusedWithoutFreeSpace() throws Exception
	{
		MultiTrackerActivity activity = AppLauncher.launch().get();
		ShadowStatFs.registerStats(AppSettings.getStorageRoot(), 100, 100, 100); // 400 kB
		// With too little free space, NEW MIX must leave exporting off and show both refusal
		// toasts.
		liveExport(activity, "NEW MIX");
		assertFalse(activity.audioEngine.exporting);
		assertEquals("Could not initialize live mix", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowToast.showedToast("Not enough storage available"));
	}
}
