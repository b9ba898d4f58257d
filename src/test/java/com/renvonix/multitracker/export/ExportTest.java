/*
 * Checks WAV and MP3 export end to end from the main screen. Each test opens the export screen
 * from a menu, sets it up through its views and presses OK, then hands the result back to the main
 * activity, which writes the files. AsyncTask work runs inline, so the files exist once returnTo
 * comes back. Two tracks are filled before each test, and the output is checked at fixed WAV
 * header offsets or decoded with JLayer.
 */
package com.renvonix.multitracker.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.renvonix.multitracker.TestTools.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.OptionDialog;
import com.renvonix.multitracker.file.ShowFileActivity;
import com.renvonix.multitracker.main.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.Consumer;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Export from the main screen: TrackMenu/menu page -> ExportActivity -> result 14 -> ExportStarter -> the tasks. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest
{
	/**
	 * Sample rate of the test audio; with 16-bit mono output one second is RATE * 2 bytes.
	 */
	static final int RATE = 44100;
	/**
	 * Kept so returnTo can pause and resume the main activity around the result.
	 */
	ActivityController<? extends MultiTrackerActivity> controller;
	MultiTrackerActivity app;

	@Before
	public void launch() throws Exception
	{
		// Runs every AsyncTask on the calling thread, so export tasks finish inside the call that
		// starts them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller = AppLauncher.launch();
		app = controller.get();
		closeWelcome(app);
		// Track 1: one second of 1000, track 2: half a second of 300; tracks 3 and 4 stay empty.
		fill(app.audioEngine, 0, level(RATE, 1000));
		fill(app.audioEngine, 1, level(RATE / 2, 300));
	}

	/**
	 * Opens the export screen from the menu page's "Create WAV/MP3" (track -2) or a track menu's
	 * export (track 0..3), lets the test set it up, presses OK.
	 */
	ExportActivity openExport(int track, Consumer<ExportActivity> setup)
	{
		// For a track menu, mainPanel.addView builds the menu into a new LinearLayout and the
		// export entry is found there. The menu page's entry is found on the main window itself.
		if (track < 0)
			find(app.getWindow().getDecorView(), app.getString(R.string.secondscreen_createwavmp3)).performClick();
		else
		{
			android.widget.LinearLayout menu = new android.widget.LinearLayout(app);
			app.mainPanel.addView(track, menu);
			find(menu, app.getString(R.string.secondscreen_export)).performClick();
		}
		// The export screen is built from the intent the main screen started for a result, so it
		// gets the same extras. OK either finishes the screen or, as the overwrite test shows,
		// asks first.
		Intent intent = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(ExportActivity.class.getName(), intent.getComponent().getClassName());
		ExportActivity screen = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
		setup.accept(screen);
		screen.findViewById(R.id.okbutton).performClick();
		return screen;
	}

	/** Hands the export screen's result back to the main activity as Android does (pause, result, resume). */
	Intent returnTo(ExportActivity screen)
	{
		// The screen must already have finished with a result. The result is delivered while the
		// main activity is paused, then it resumes. The request is matched through an intent
		// naming ExportActivity.
		assertTrue(screen.isFinishing());
		controller.pause();
		shadowOf(app).receiveResult(new Intent(app, ExportActivity.class), shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		controller.resume();
		idle();
		// Returns the screen's result intent so tests can read completepath or dirname.
		return shadowOf(screen).getResultIntent();
	}

	static ByteBuffer wav(File f) throws IOException
	{
		// Checks a 44-byte PCM header in little-endian order: the RIFF and WAVE tags, the RIFF
		// size as file length minus 8, format 1 at byte 20, 16 bits at 34, and at 40 a data size
		// covering everything after the header. Channels at 22 and rate at 24 are left to the
		// caller.
		ByteBuffer w = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(w.array(), 0, 4));
		assertEquals("WAVE", new String(w.array(), 8, 4));
		assertEquals(w.capacity() - 8, w.getInt(4));
		assertEquals(1, w.getShort(20));
		assertEquals(16, w.getShort(34));
		assertEquals(w.capacity() - 44, w.getInt(40));
		return w;
	}

	/** Decodes an MP3 with JLayer; returns { sample rate, channels, samples per channel }. */
	static int[] decodeMp3(File f) throws Exception
	{
		try (FileInputStream in = new FileInputStream(f))
		{
			Bitstream stream = new Bitstream(in);
			Decoder decoder = new Decoder();
			int[] result = new int[3];
			Header h;
			// Rate and channels are taken from the last frame decoded; the count adds each frame's
			// samples per channel. A file with no frames gives all zeros.
			while ((h = stream.readFrame()) != null)
			{
				SampleBuffer out = (SampleBuffer) decoder.decodeFrame(h, stream);
				result[0] = out.getSampleFrequency();
				result[1] = out.getChannelCount();
				result[2] += out.getBufferLength() / out.getChannelCount();
				stream.closeFrame();
			}
			return result;
		}
	}

	@Test
	public void mixToWavHoldsTheMixedSamples() throws Exception
	{
		// formatbutton1 picks WAV. The completepath extra has no extension, so .wav is added to
		// reach the file.
		Intent result = returnTo(openExport(-2, s -> s.findViewById(R.id.formatbutton1).performClick()));
		File out = new File(result.getStringExtra("completepath") + ".wav");
		assertEquals(AppSettings.getMediaPath() + "/mysession", result.getStringExtra("completepath"));
		ByteBuffer w = wav(out);
		assertEquals(1, w.getShort(22));
		assertEquals(RATE, w.getInt(24));
		// As long as the longest track; both tracks at the default volume 70 (0.7).
		assertEquals(RATE * 2, w.getInt(40));
		// Where both tracks play, each sample is 1000 * 0.7 + 300 * 0.7 = 910. From sample RATE /
		// 2 on only track 1 remains, at 700. Sample n sits at byte 44 + 2n.
		assertEquals(700 + 210, w.getShort(44));
		assertEquals(700 + 210, w.getShort(44 + (RATE / 2 - 1) * 2));
		assertEquals(700, w.getShort(44 + RATE / 2 * 2));
		assertEquals(700, w.getShort(44 + (RATE - 1) * 2));
		// The result dialog offers "show file", which opens the exported file's folder.
		OptionDialog done = (OptionDialog) ShadowDialog.getLatestDialog();
		assertTrue(done.isShowing());
		// The done dialog's right button starts ShowFileActivity with the file's folder as root
		// and its name as file.
		done.findViewById(R.id.rightbutton).performClick();
		Intent show = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowFileActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(out.getParent(), show.getStringExtra("root"));
		assertEquals(out.getName(), show.getStringExtra("file"));
	}

	@Test
	public void mixToMp3DecodesToTheMixLengthAndRate() throws Exception
	{
		Intent result = returnTo(openExport(-2, s -> s.findViewById(R.id.formatbutton2).performClick()));
		File out = new File(result.getStringExtra("completepath") + ".mp3");
		// Mono at 44100 Hz. The length bound allows the input second plus at most three frames of
		// 1152 samples each.
		int[] decoded = decodeMp3(out);
		assertEquals(RATE, decoded[0]);
		assertEquals(1, decoded[1]);
		// LAME adds its encoder delay and pads the last frame: at most a few frames more.
		assertTrue("decoded " + decoded[2], decoded[2] >= RATE && decoded[2] <= RATE + 3 * 1152);
	}

	@Test
	public void separateTracksWriteOneFilePerNonEmptyTrack() throws Exception
	{
		Consumer<ExportActivity> separate = s -> {
			// Opening the advanced part shows container2, where the separated choice is.
			s.findViewById(R.id.advanced_pointer).performClick();
			assertEquals(View.VISIBLE, s.findViewById(R.id.container2).getVisibility());
			s.findViewById(R.id.separatedbutton).performClick();
		};
		Intent result = returnTo(openExport(-2, s -> {
			separate.accept(s);
			((android.widget.EditText) s.findViewById(R.id.enternamefield)).setText("song");
			s.findViewById(R.id.formatbutton1).performClick();
		}));
		// Separate export writes files named name_Track_N into dirname. Track 1 holds one second
		// (RATE * 2 bytes) of 700, track 2 half a second of 300 * 0.7 = 210, and empty tracks get
		// no file.
		String dir = result.getStringExtra("dirname");
		ByteBuffer t1 = wav(new File(dir, "song_Track_1.wav"));
		ByteBuffer t2 = wav(new File(dir, "song_Track_2.wav"));
		assertEquals(RATE * 2, t1.getInt(40));
		assertEquals(RATE, t2.getInt(40));
		assertEquals(700, t1.getShort(44));
		assertEquals(210, t2.getShort(44));
		assertFalse(new File(dir, "song_Track_3.wav").exists());

		// The first export's result dialog is dismissed before the second run.
		ShadowDialog.getLatestDialog().dismiss();
		result = returnTo(openExport(-2, s -> {
			separate.accept(s);
			((android.widget.EditText) s.findViewById(R.id.enternamefield)).setText("tune");
			s.findViewById(R.id.formatbutton2).performClick();
		}));
		int[] one = decodeMp3(new File(dir, "tune_Track_1.mp3"));
		int[] two = decodeMp3(new File(dir, "tune_Track_2.mp3"));
		// Each file is tagged with its own name.
		assertEquals("tune_Track_2", new org.farng.mp3.MP3File(new File(dir, "tune_Track_2.mp3")).getID3v2Tag().getSongTitle());
		assertEquals(RATE, one[0]);
		assertTrue(one[2] >= RATE && one[2] <= RATE + 3 * 1152);
		// Track 2's MP3 must hold at least its half second, and at most three frames more.
		assertTrue(two[2] >= RATE / 2 && two[2] <= RATE / 2 + 3 * 1152);
		assertFalse(new File(dir, "tune_Track_3.mp3").exists());
	}

	@Test
	public void existingNameAsksBeforeOverwriting() throws Exception
	{
		File media = new File(AppSettings.getMediaPath());
		media.mkdirs();
		// An empty file with the chosen name makes OK ask before writing.
		assertTrue(new File(media, "taken.wav").createNewFile());
		Consumer<ExportActivity> named = s -> ((android.widget.EditText) s.findViewById(R.id.enternamefield)).setText("taken");

		// Cancel keeps the export screen open and writes nothing.
		ExportActivity screen = openExport(-2, named);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.dialog_overwrite_text2), shadowOf(ask).getMessage().toString());
		// Cancel leaves the screen unfinished and the file at its zero length.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(screen.isFinishing());
		assertEquals(0, new File(media, "taken.wav").length());

		// OK exports over the old file.
		screen = openExport(-2, named);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		returnTo(screen);
		// After OK the file is replaced by the full one-second mix: 44 header bytes plus RATE * 2
		// data bytes.
		assertEquals(44 + RATE * 2, new File(media, "taken.wav").length());
	}

	@Test
	public void folderSwitchExportsIntoTheChosenFolder() throws Exception
	{
		File chosen = new File(AppSettings.getAppFolder(), "chosen");
		assertTrue(chosen.mkdirs());
		// Opened from track 1's menu, index 0.
		Intent result = returnTo(openExport(0, s -> {
			// One track chosen from the track menu: only its box is checked.
			assertTrue(s.checkedTracks[0]);
			assertFalse(s.checkedTracks[1]);
			s.findViewById(R.id.advanced_pointer).performClick();
			s.findViewById(R.id.browsebutton).performClick();
			Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
			assertEquals(com.renvonix.multitracker.file.SwitchFolderActivity.class.getName(), pick.getComponent().getClassName());
			// "Device storage" opens the export browser; the user opens the folder and selects it.
			com.renvonix.multitracker.file.SwitchFolderActivity choose = Robolectric.buildActivity(
					com.renvonix.multitracker.file.SwitchFolderActivity.class, pick).setup().get();
			// Choice 1 starts the export browser for a result. Its selection of the opened folder
			// is handed back by hand, from browser to chooser and from chooser to export screen,
			// each with its own request intent.
			choose.onChoiceSelected(1);
			Intent browse = shadowOf(choose).getNextStartedActivityForResult().intent;
			FileExportBrowserActivity browser = Robolectric.buildActivity(FileExportBrowserActivity.class, browse).setup().get();
			browser.openEntry(chosen);
			browser.findViewById(R.id.leftbutton).performClick();
			shadowOf(choose).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
			shadowOf(s).receiveResult(pick, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
			s.findViewById(R.id.formatbutton1).performClick();
		}));
		// The chosen folder comes back as dirname with a trailing slash, and exactly one file is
		// written there.
		assertEquals(chosen.getPath() + "/", result.getStringExtra("dirname"));
		File[] written = chosen.listFiles();
		assertEquals(1, written.length);
		ByteBuffer w = wav(written[0]);
		// Track 1 alone, without track 2 mixed in.
		assertEquals(RATE * 2, w.getInt(40));
		assertEquals(700, w.getShort(44));
	}
}
