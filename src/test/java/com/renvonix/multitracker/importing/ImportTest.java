/*
 * Imports audio files and session tracks into tracks through the real activity chain, then checks
 * the samples stored. pick opens a track's IMPORT menu and goes through ImportActivity and the
 * file browser. It keeps the intents and activities in pending, and finishImport later passes the
 * results back in order. finishImport resumes the main screen and waits until the progress dialog
 * closes. The tests cover 8/16-bit WAV, MP3, a sample-rate switch, copying a session track and
 * importing at the play position with undo. They also cover the database upgrade and the 24-bit,
 * 32-bit and mu-law readers.
 */
package com.renvonix.multitracker.importing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.renvonix.multitracker.TestTools.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.ImportTrackDialog;
import com.renvonix.multitracker.main.AppSettings;
import com.renvonix.multitracker.main.StudioDatabase;
import com.renvonix.multitracker.playback.Track2;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ImportTest
{
	private ActivityController<? extends MultiTrackerActivity> controller;
	private MultiTrackerActivity app;

	private File put(String name, byte[] bytes) throws IOException
	{
		// Files go into the app folder, because pick always opens the browser through the
		// chooser's first folder button.
		return write(new File(AppSettings.getAppFolderPath(), name), bytes);
	}

	private static void clickLeft(Dialog d)
	{
		d.findViewById(R.id.leftbutton).performClick();
	}

	private FileImportBrowserActivity pick(File file) throws Exception
	{
		return pick(0, file.getName());
	}

	/** Track menu IMPORT on a track (with the import option on: TO CURRENT POSITION) -> ImportActivity (app folder) -> browser rows down to the file; returns the browser. */
	private FileImportBrowserActivity pick(int track, String... rows) throws Exception
	{
		LinearLayout menu = new LinearLayout(app);
		// addView fills the menu layout with the given track's buttons; only IMPORT is then looked
		// up and clicked.
		app.mainPanel.addView(track, menu);
		find(menu, Button.class, app.getString(R.string.secondscreen_import)).performClick();
		idle();
		Dialog where = ShadowDialog.getLatestDialog();
		// The position dialog appears only when the import option is on; TO CURRENT POSITION is
		// then pressed.
		if (where instanceof ImportTrackDialog && where.isShowing())
			where.findViewById(R.id.track2).performClick();
		Intent toImport = shadowOf(app).peekNextStartedActivityForResult().intent;
		// Peek reads the intent without taking it and get then takes it, so each later pick finds
		// its own new request; the request code must be 12.
		assertEquals(12, shadowOf(app).getNextStartedActivityForResult().requestCode);

		ImportActivity chooser = Robolectric.buildActivity(ImportActivity.class, toImport).setup().get();
		chooser.folderButtons[0].performClick();
		Intent toBrowser = shadowOf(chooser).getNextStartedActivity();
		FileImportBrowserActivity browser = Robolectric.buildActivity(FileImportBrowserActivity.class, toBrowser).setup().get();
		for (String name : rows)
		{
			// The last row with an equal name is tapped; rows are walked in order, so a path such
			// as sessions, session, track opens folders one by one.
			int row = -1;
			for (int i = 0; i < browser.entries.size(); i++)
				if (browser.entries.get(i).name.equals(name))
					row = i;
			browser.onListItemClick(browser.getListView(), null, row, row);
		}
		// Presses the confirming left button of the dialog the last row opened, which sets the
		// browser's result.
		clickLeft(ShadowDialog.getLatestDialog());
		// Saved in launch order: the main screen's request intent, the chooser, then the browser;
		// finishImport depends on this order.
		pending = new Object[] { toImport, chooser, browser };
		return browser;
	}

	private Object[] pending;

	/** Hands the browser's result through the chooser to the main screen, resumes it and waits for the import task. */
	private Track2 finishImport(int track) throws Exception
	{
		FileImportBrowserActivity browser = (FileImportBrowserActivity) pending[2];
		ImportActivity chooser = (ImportActivity) pending[1];
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		// Request code 2 brings the browser's result into the chooser, whose own result then goes
		// back to the main screen's request.
		chooser.onActivityResult(2, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		shadowOf(app).receiveResult((Intent) pending[0], Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		// The import starts when the main screen resumes; until then waits for its progress dialog
		// to close.
		controller.pause().resume();
		until(() -> !app.audioEngine.progressDialog.isShowing());
		return app.audioEngine.trackArray[track];
	}

	@Test
	public void wav16BitStereoAnd8BitMonoLandInTheTrack() throws Exception
	{
		launchOnly();
		int rate = app.audioEngine.settings.sampleRate;
		ByteBuffer pcm = ByteBuffer.allocate(4000 * 4).order(ByteOrder.LITTLE_ENDIAN);
		// 4000 stereo frames give 8000 samples: frame 3999 is left 7 * 3999 = 27993 and right
		// -3999, checked at the last two indexes.
		for (int i = 0; i < 4000; i++)
			pcm.putShort((short) (i * 7)).putShort((short) -i);
		pick(put("stereo.wav", wav(1, 2, rate, 16, pcm.array())));
		Track2 t = finishImport(0);
		assertEquals(2, t.getChannels());
		short[] s = read(new File(t.getPath()));
		assertEquals(8000, s.length);
		assertEquals(7 * 3999, s[7998]);
		assertEquals(-3999, s[7999]);

		byte[] pcm8 = new byte[3000];
		for (int i = 0; i < pcm8.length; i++)
			pcm8[i] = (byte) (i % 3 == 0 ? 0x80 : i % 3 == 1 ? 0xFF : 0x00);
		pick(put("mono8.wav", wav(1, 1, rate, 8, pcm8)));
		t = finishImport(0);
		assertEquals(1, t.getChannels());
		s = read(new File(t.getPath()));
		assertEquals(3000, s.length);
		assertEquals(0, s[2997]);
		assertEquals(127 << 8, s[2998]);
		assertEquals(-32768, s[2999]);
	}

	@Test
	public void mp3IsDecodedIntoTheTrack() throws Exception
	{
		launchOnly();
		int rate = app.audioEngine.settings.sampleRate, n = rate;
		short[] l = new short[n], r = new short[n];
		for (int i = 0; i < n; i++)
		{
			// A 440 Hz tone of amplitude 8000, with the right channel the negation of the left, so
			// a channel mix-up shows.
			l[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
			r[i] = (short) -l[i];
		}
		pick(put("tone.mp3", mp3(rate, l, r)));
		Track2 t = finishImport(0);
		assertEquals(2, t.getChannels());
		short[] s = read(new File(t.getPath()));
		// The decoded length may run up to eight 1152-sample MP3 frames past the input.
		assertTrue(s.length >= 2 * n && s.length < 2 * n + 8 * 1152);
		int peakL = 0, opposite = 0;
		for (int i = 0; i + 1 < s.length; i += 2)
		{
			peakL = Math.max(peakL, s[i]);
			// Only samples above 2000 in size are counted, so values near zero, where the sign is
			// noise, are left out; over half the frames must have opposite signs.
			if (Math.abs(s[i]) > 2000 && Integer.signum(s[i]) == -Integer.signum(s[i + 1]))
				opposite++;
		}
		assertTrue("peak " + peakL, peakL > 7000 && peakL < 9000);
		assertTrue(opposite > n / 2);
	}

	@Test
	public void otherSampleRateAsksFirstThenSwitchesTheSession() throws Exception
	{
		launchOnly();
		// A rate unlike the session's, so the browser must ask before importing.
		int rate = app.audioEngine.settings.sampleRate == 22050 ? 44100 : 22050;
		File f = put("other.wav", wav(1, 1, rate, 16, new byte[2000]));
		FileImportBrowserActivity browser = pick(f);
		Dialog question = ShadowDialog.getLatestDialog();
		assertTrue(question.isShowing());
		question.findViewById(R.id.rightbutton).performClick();
		// The right button declines: the browser sets no result and nothing is imported.
		assertNull(shadowOf(browser).getResultIntent());

		browser = pick(f);
		clickLeft(ShadowDialog.getLatestDialog());
		// Accepting puts the file's rate into the result, and finishing the import switches the
		// session's sample rate to it.
		assertEquals(rate, shadowOf(browser).getResultIntent().getIntExtra("sampleRate", 0));
		finishImport(0);
		assertEquals(rate, app.audioEngine.settings.sampleRate);
	}

	@Test
	public void sessionTrackIsCopiedWithItsChannelCount() throws Exception
	{
		launchOnly();
		ByteBuffer pcm = ByteBuffer.allocate(2000 * 4).order(ByteOrder.LITTLE_ENDIAN);
		// 4000 values from -2000 to 1999 fill 2000 stereo frames.
		for (int i = 0; i < 4000; i++)
			pcm.putShort((short) (i - 2000));
		pick(put("st.wav", wav(1, 2, app.audioEngine.settings.sampleRate, 16, pcm.array())));
		Track2 from = finishImport(0);
		File session = new File(from.basePath);
		// The rows open the sessions folder, then the session and then the track file that the
		// first import wrote.
		pick(1, AppSettings.getSessionsName(), session.getName(), from.getFileName());
		// Type 2 is the result the browser gives for a session track, in contrast to an outside
		// file.
		assertEquals(2, shadowOf((Activity) pending[2]).getResultIntent().getIntExtra("type", -1));
		Track2 t = finishImport(1);
		assertEquals(2, t.getChannels());
		assertEquals(java.util.Arrays.toString(read(new File(from.getPath()))), java.util.Arrays.toString(read(new File(t.getPath()))));
	}

	/** With the import option on, mono files go into a stereo track at the play position, and a stereo file into a mono one. */
	@Test
	public void importAtThePlayPositionKeepsTheTrackAndIsUndoneWhole() throws Exception
	{
		launchOnly();
		// commit() stores the option at once, so the next IMPORT shows the position dialog.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("importOptionOne", "1").commit();
		int rate = app.audioEngine.settings.sampleRate;
		ByteBuffer pcm = ByteBuffer.allocate(8000 * 4).order(ByteOrder.LITTLE_ENDIAN);
		// Values 1 to 16000 are all non-zero, so any imported silence shows up as a changed
		// sample.
		for (int i = 0; i < 16000; i++)
			pcm.putShort((short) (i + 1));
		pick(put("stereo.wav", wav(1, 2, rate, 16, pcm.array())));
		File file = new File(finishImport(0).getPath());
		short[] before = read(file);
		// a 16-bit file is copied raw, an 8-bit one and an MP3 decoded; each writes 3000 frames or more from frame 1000
		for (File mono : new File[] { put("mono16.wav", wav(1, 1, rate, 16, new byte[6000])),
				put("mono8.wav", wav(1, 1, rate, 8, new byte[3000])), put("mono.mp3", mp3(rate, new short[3000], null)) })
		{
			// Each mono file holds 3000 zero frames written from frame 1000, covering frames 1000
			// to 3999; frame 3999's left sample at index 2 * 3999 must change.
			app.audioEngine.seekTo(1000, true);
			pick(mono);
			finishImport(0);
			// Importing at the position overwrites in place, so the track keeps its length.
			assertEquals(before.length, read(file).length);
			assertTrue(before[2 * 3999] != read(file)[2 * 3999]);
			app.mainPanel.setActiveTrack(0);
			// Advances the main looper 100 time units so the undo button appears for the active
			// track before it is clicked.
			run(100);
			assertTrue(clickText(app.getWindow().getDecorView(), app.getString(R.string.undo)));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			until(() -> !ShadowDialog.getLatestDialog().isShowing());
			// One undo brings back the whole track as it was before, so the next file starts from
			// the same data.
			assertArrayEquals(before, read(file));
		}

		// a mono track of 1500 frames (not a whole number of 2048-byte reads) is made stereo first
		pick(1, put("mono.wav", wav(1, 1, rate, 16, java.util.Arrays.copyOf(pcm.array(), 3000))).getName());
		short[] mono = read(new File(finishImport(1).getPath()));
		app.audioEngine.seekTo(100, true);
		// 400 bytes are 100 stereo frames, written at frames 100 to 199 of the track once it has
		// been made stereo.
		pick(1, put("short.wav", wav(1, 2, rate, 16, new byte[400])).getName());
		short[] stereo = read(new File(finishImport(1).getPath()));
		assertEquals(3000, stereo.length);
		// Frame 1499 lies past the import, so both its channels keep the mono value, which proves
		// each mono sample was copied to both channels.
		assertEquals(mono[1499], stereo[2999]);
		assertEquals(mono[1499], stereo[2998]);
	}

	/** An app update finds the import screen's folder database at an earlier version, with its tables. */
	@Test
	public void importScreenOpensOnTheDatabaseOfAnEarlierVersion() throws Exception
	{
		launchOnly();
		app.getDatabasePath("studio").getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("studio"), null);
		new StudioDatabase.StudioOpenHelper(app).onCreate(db);
		// An earlier version number on a database that already has its tables makes opening it run
		// the upgrade path.
		db.setVersion(2);
		db.close();
		ImportActivity chooser = Robolectric.buildActivity(ImportActivity.class).setup().get();
		// Opening ImportActivity must bring the database to version 3 without failing on the
		// tables that exist.
		assertEquals(3, chooser.database.database.getVersion());
	}

	/** The decoding readers behind a non-16-bit import: 24 and 32-bit keep the top 16 bits, mu-law follows G.711. */
	@Test
	public void decodedFormatsGiveSixteenBitSamples() throws Exception
	{
		File dir = Files.createTempDirectory("imp").toFile();
		// Pairs of the WAVE format code and bit depth: code 1 is PCM at 24 and 32 bits, and code 7
		// is mu-law at 8 bits.
		int[][] cases = { { 1, 24 }, { 1, 32 }, { 7, 8 } };
		byte[][] data = { { 0x56, 0x34, 0x12, (byte) 0xBA, (byte) 0xDC, (byte) 0xFE },
				{ 0x78, 0x56, 0x34, 0x12, (byte) 0x98, (byte) 0xBA, (byte) 0xDC, (byte) 0xFE },
				{ (byte) 0xFF, (byte) 0x80, 0x00, 0x7F } };
		// Little-endian 56 34 12 is 0x123456, whose top 16 bits are 0x1234; 78 56 34 12 gives the
		// same top half. The mu-law bytes 0xFF, 0x80, 0x00 and 0x7F map to 0, 32124, -32124 and 0.
		short[][] expected = { { 0x1234, (short) 0xFEDC }, { 0x1234, (short) 0xFEDC }, { 0, 32124, -32124, 0 } };
		for (int c = 0; c < cases.length; c++)
		{
			File f = new File(dir, c + ".wav");
			Files.write(f.toPath(), wav(cases[c][0], 1, 44100, cases[c][1], data[c]));
			ImportSource source = new ImportSource(f, null);
			assertTrue(source.open());
			short[] out = new short[1024];
			// readSamples returns how many samples it filled, which must equal the number of
			// encoded samples, with no padding.
			assertEquals(expected[c].length, source.readSamples(out));
			for (int i = 0; i < expected[c].length; i++)
				assertEquals("case " + c + " sample " + i, expected[c][i], out[i]);
		}
	}

	private void launchOnly() throws Exception
	{
		controller = AppLauncher.launch();
		app = controller.get();
		// Closing the welcome dialog first means pick's first latest-dialog lookup cannot find it.
		closeWelcome(app);
		assertNotNull(app.audioEngine);
	}
}
