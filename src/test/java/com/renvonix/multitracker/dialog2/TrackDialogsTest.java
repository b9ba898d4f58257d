package com.renvonix.multitracker.dialog2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog3.SessionsTest;
import com.renvonix.multitracker.playback.Track2;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackDialogsTest
{
	/** Gives a track 1000 frames of 16-bit samples and reopens its file. */
	public static byte[] fill(Track2 track, int value) throws Exception
	{
		byte[] pcm = new byte[2000];
		for (int i = 0; i < pcm.length; i += 2)
		{
			pcm[i] = (byte) value;
			pcm[i + 1] = (byte) (value >> 8);
		}
		Files.write(new File(track.basePath + "Track0" + (track.index + 1)).toPath(), pcm);
		track.prepareFile();
		return pcm;
	}

	public static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while (!done.call() && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void lyricsAreSavedWithTheSession() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MultiTrackerActivity a = AppLauncher.launch().get();
		SessionsTest.clickMenu(a, R.string.secondscreen_lyrics);
		LyricsDialog lyrics = (LyricsDialog) ShadowDialog.getLatestDialog();
		((EditText) lyrics.findViewById(R.id.lyrictext)).setText("la la la");
		lyrics.findViewById(R.id.backbutton).performClick();
		File text = new File(a.audioEngine.recorder.getFolderPath(), "text.txt");
		assertEquals("la la la", new String(Files.readAllBytes(text.toPath())).trim());
	}

	@Test
	public void copyTrackFromTheTrackMenuPastesItsSamples() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MultiTrackerActivity a = AppLauncher.launch().get();
		final byte[] pcm = fill(a.audioEngine.trackArray[1], 1234);
		a.mainPanel.setActiveTrack(1);
		shadowOf(Looper.getMainLooper()).idle();
		SessionsTest.clickMenu(a, R.string.secondscreen_copy);
		PasteTrackDialog paste = (PasteTrackDialog) ShadowDialog.getLatestDialog();
		((RadioButton) paste.findViewById(R.id.trackchoice3)).setChecked(true);
		paste.onFooterButtonClicked(0);
		final File dest = new File(a.audioEngine.recorder.getFolderPath(), "Track03");
		waitFor(() -> dest.length() >= pcm.length);
		assertArrayEquals(pcm, java.util.Arrays.copyOf(Files.readAllBytes(dest.toPath()), pcm.length));
	}
}
