package com.renvonix.multitracker.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.renvonix.multitracker.TestTools.*;

import android.app.Dialog;
import android.view.MotionEvent;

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

	/** Drags track 1's fader from its thumb down to the bottom (level 0). */
	private static void faderDown(LiveMixController mix)
	{
		FaderView fader = mix.trackViews[0].fader;
		float x = fader.getWidth() / 2f, y = fader.thumbTop + fader.thumbHeight / 2;
		touch(fader, MotionEvent.ACTION_DOWN, x, y);
		touch(fader, MotionEvent.ACTION_MOVE, x, y + 5000);
		touch(fader, MotionEvent.ACTION_MOVE, x, y + 10000);
		touch(fader, MotionEvent.ACTION_UP, x, y + 10000);
	}

	/** Taps play, moves the fader down after a while (or not), and returns the exported samples. */
	private static short[] exportRun(LiveMixController mix, boolean move) throws Exception
	{
		AudioEngine engine = mix.engine;
		mix.lastActivityTime = 0;
		mix.display.getPlayButton().performClick();
		Thread.sleep(150);
		if (move)
			faderDown(mix);
		for (int i = 0; i < 100 && (engine.threadRunning || engine.exporting); i++)
			Thread.sleep(50);
		idle();
		return read(new File(engine.recorder.getFolderPath(), "live_export_temp"));
	}

	/** The first sample of the run, and that the run ends in silence after the fader move. */
	private static void assertPlayedThenSilenced(short[] out)
	{
		assertTrue(out.length > 20000);
		assertEquals(7000, out[0]); // 10000 at fader 70
		assertEquals(0, out[out.length - 1]);
	}

	@Test
	public void faderMoveIsExportedSavedAndReplayed() throws Exception
	{
		MultiTrackerActivity activity = AppLauncher.launch().get();
		AudioEngine engine = activity.audioEngine;
		LiveMixController mix = activity.mainPanel;
		engine.metronome.selected = true; // click off: the run ends with the track
		Track2 track = fill(engine, 0, level(40000, 10000));

		// Record: NEW MIX arms the export, play runs it, the fader move is recorded at its position.
		liveExport(activity, "NEW MIX");
		assertTrue(engine.exporting);
		assertPlayedThenSilenced(exportRun(mix, true));
		assertEquals(0, track.getLevelControl().getValue(0));
		assertTrue(ShadowDialog.getLatestDialog() instanceof LiveExportDialog);
		click(ShadowDialog.getLatestDialog(), "SAVE");
		String saved = new String(Files.readAllBytes(new File(engine.recorder.getFolderPath() + "/LIVEMIX/MIX").toPath()));
		ValueQuintet move = engine.actionHandler.track1SavedActions.get(engine.actionHandler.track1SavedActions.size() - 1);
		assertEquals(9, move.third);
		assertEquals(0, move.fifth);
		assertTrue(move.first > 0);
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
	public void liveExportRefusedWithoutFreeSpace() throws Exception
	{
		MultiTrackerActivity activity = AppLauncher.launch().get();
		ShadowStatFs.registerStats(AppSettings.getStorageRoot(), 100, 100, 100); // 400 kB
		liveExport(activity, "NEW MIX");
		assertFalse(activity.audioEngine.exporting);
		assertEquals("Could not initialize live mix", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowToast.showedToast("Not enough storage available"));
	}
}
