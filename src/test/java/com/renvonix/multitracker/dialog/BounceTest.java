/*
 * Drives the bounce flow through the real menus under Robolectric: SelectTracksDialog picks the
 * source tracks, BounceToTrackDialog picks the target, and the render writes the mix into the
 * target track's file in the session folder. The second test holds background tasks instead of
 * running them, so the progress dialog can be cancelled before the render starts, and then checks
 * that the target keeps its samples.
 */
package com.renvonix.multitracker.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static com.renvonix.multitracker.TestTools.*;

import android.widget.RadioButton;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BounceTest
{
	@Test
	public void twoTracksBounceOntoAThird() throws Exception
	{
		MultiTrackerActivity a = AppLauncher.launch().get();
		// fill takes a zero-based track index; trackchoice4 below selects index 3, whose file is
		// Track04.
		fill(a.audioEngine, 0, level(1000, 1000));
		fill(a.audioEngine, 1, level(1000, 2000));
		clickMenu(a, R.string.secondscreen_bouncetracks);
		SelectTracksDialog select = (SelectTracksDialog) ShadowDialog.getLatestDialog();
		select.checkBoxes[0].setChecked(true);
		select.checkBoxes[1].setChecked(true);
		select.onFooterButtonClicked(0);
		BounceToTrackDialog bounce = (BounceToTrackDialog) ShadowDialog.getLatestDialog();
		((RadioButton) bounce.findViewById(R.id.trackchoice4)).setChecked(true);
		bounce.onFooterButtonClicked(0);
		final File dest = new File(a.audioEngine.recorder.getFolderPath(), "Track04");
		// The render runs off the test thread, so the test waits for the target file to reach 2000
		// bytes before reading it.
		until(() -> dest.length() >= 2000);
		// Byte offset 200 is the little-endian 16-bit sample at index 100.
		short first = ByteBuffer.wrap(Files.readAllBytes(dest.toPath())).order(ByteOrder.LITTLE_ENDIAN).getShort(200);
		// both sources reach the mix: louder than the louder one alone
		assertTrue(first > 2000);
	}

	@Test
	public void bounceStoppedAtOnceKeepsTheTargetsSamples() throws Exception
	{
		MultiTrackerActivity a = AppLauncher.launch().get();
		fill(a.audioEngine, 0, level(1000, 1000));
		fill(a.audioEngine, 3, level(1000, 3000));
		ArrayList<Runnable> held = new ArrayList<>();
		// Work handed to the AsyncTask executor is kept in held and not run, so the cancel below
		// comes before any rendering.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		clickMenu(a, R.string.secondscreen_bouncetracks);
		SelectTracksDialog select = (SelectTracksDialog) ShadowDialog.getLatestDialog();
		select.checkBoxes[0].setChecked(true);
		select.onFooterButtonClicked(0);
		BounceToTrackDialog bounce = (BounceToTrackDialog) ShadowDialog.getLatestDialog();
		((RadioButton) bounce.findViewById(R.id.trackchoice4)).setChecked(true);
		bounce.onFooterButtonClicked(0);
		// the user stops it before the render has written anything
		a.audioEngine.progressDialog.cancel();
		idle();
		// Running the held tasks only after the cancel and idle reproduces a stop that arrives
		// first; Track04 must still hold the samples written into it above.
		held.forEach(Runnable::run);
		idle();
		assertArrayEquals(level(1000, 3000), read(new File(a.audioEngine.recorder.getFolderPath(), "Track04")));
	}
}
