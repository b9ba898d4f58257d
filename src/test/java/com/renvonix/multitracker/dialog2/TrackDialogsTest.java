/*
 * Covers three track-menu dialogs: lyrics typed into LyricsDialog are written to text.txt in the
 * session folder when its back button is pressed, copy writes the active track's samples into the
 * chosen track's file, and an overwrite paste cancelled before its queued task runs leaves the
 * target's samples unchanged.
 */
package com.renvonix.multitracker.dialog2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.renvonix.multitracker.TestTools.*;

import android.widget.EditText;
import android.widget.RadioButton;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TrackDialogsTest
{
	@Test
	public void lyricsAreSavedWithTheSession() throws Exception
	{
		MultiTrackerActivity a = AppLauncher.launch().get();
		clickMenu(a, R.string.secondscreen_lyrics);
		LyricsDialog lyrics = (LyricsDialog) ShadowDialog.getLatestDialog();
		((EditText) lyrics.findViewById(R.id.lyrictext)).setText("la la la");
		lyrics.findViewById(R.id.backbutton).performClick();
		File text = new File(a.audioEngine.recorder.getFolderPath(), "text.txt");
		assertEquals("la la la", new String(Files.readAllBytes(text.toPath())).trim());
	}

	@Test
	public void copyTrackFromTheTrackMenuPastesItsSamples() throws Exception
	{
		MultiTrackerActivity a = AppLauncher.launch().get();
		final short[] pcm = level(1000, 1234);
		fill(a.audioEngine, 1, pcm);
		// Makes the second track, filled above, the copy source.
		a.mainPanel.setActiveTrack(1);
		idle();
		clickMenu(a, R.string.secondscreen_copy);
		PasteTrackDialog paste = (PasteTrackDialog) ShadowDialog.getLatestDialog();
		((RadioButton) paste.findViewById(R.id.trackchoice3)).setChecked(true);
		paste.onFooterButtonClicked(0);
		final File dest = new File(a.audioEngine.recorder.getFolderPath(), "Track03");
		// The copy runs in the background; at 2 bytes per 16-bit sample the wait ends once the
		// whole source fits, and only that prefix is compared.
		until(() -> dest.length() >= 2 * pcm.length);
		assertArrayEquals(pcm, java.util.Arrays.copyOf(read(dest), pcm.length));
	}

	@Test
	public void pasteOverwriteStoppedAtOnceKeepsTheTargetsSamples() throws Exception
	{
		MultiTrackerActivity a = AppLauncher.launch().get();
		fill(a.audioEngine, 1, level(1000, 1234));
		fill(a.audioEngine, 2, level(1000, 3000));
		a.mainPanel.setActiveTrack(1);
		idle();
		ArrayList<Runnable> held = new ArrayList<>();
		// AsyncTask work is held in the list instead of running, so the cancel below comes before
		// any copying.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		clickMenu(a, R.string.secondscreen_copy);
		PasteTrackDialog paste = (PasteTrackDialog) ShadowDialog.getLatestDialog();
		((RadioButton) paste.findViewById(R.id.trackchoice3)).setChecked(true);
		paste.onFooterButtonClicked(0);
		// Track03 already holds samples, so the paste asks whether to overwrite; OVERWRITE
		// confirms and queues the copy.
		assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OVERWRITE"));
		// the user stops it before the copy has started
		a.audioEngine.progressDialog.cancel();
		idle();
		// Running the held tasks after the cancel must leave Track03 with its original samples.
		held.forEach(Runnable::run);
		idle();
		assertArrayEquals(level(1000, 3000), read(new File(a.audioEngine.recorder.getFolderPath(), "Track03")));
	}
}
