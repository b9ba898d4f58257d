/*
 * Drives the end of a live mix through the UI and checks what lands on disk. The setup arms a live
 * mix through the menu page, so that the audio engine is exporting. Each test then writes raw
 * samples to the engine's export file or fills the action lists, and opens the end-of-mix dialog
 * through afterLiveMix. It presses a button and follows the dialogs that button opens. The checks
 * read back the WAV header and samples, the MP3 decode counts, the saved mix files and the
 * reloaded action lists.
 */
package com.renvonix.multitracker.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.renvonix.multitracker.TestTools.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.ExportDialog;
import com.renvonix.multitracker.dialog2.LiveExportDialog;
import com.renvonix.multitracker.main.AppSettings;
import com.renvonix.multitracker.playback.ActionHandler;
import com.renvonix.multitracker.playback.ValueQuintet;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** After a live mix: LiveExportDialog's EXPORT MIX (dialog2/ExportDialog) and SAVE AS, and the saved mixes list. */
@RunWith(RobolectricTestRunner.class)
public class LiveMixExportTest
{
	/**
	 * Rebuilt for every test by launch, so each test starts from a freshly launched activity with
	 * the live mix already armed.
	 */
	MultiTrackerActivity app;

	@Before
	public void launch() throws Exception
	{
		// Makes AsyncTasks run at once on the calling thread, so a click that starts background
		// work has finished by the next statement.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = AppLauncher.launch().get();
		closeWelcome(app);
		// The menu page's live export, NEW MIX: the live mix is armed (at least 2 MB free needed).
		app.openLiveExport();
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "NEW MIX").performClick();
		// The export flag shows that NEW MIX really armed the recorder; every later test relies on
		// audioEngine.exportFile being the live mix's target.
		assertTrue(app.audioEngine.exporting);
	}

	/** Shows the dialog the live mix ends with, as LiveMixController's message 7 does, and presses one of its buttons. */
	Dialog afterLiveMix(String button)
	{
		// A new dialog is built on each call, so a test can come back to the end-of-mix choices
		// several times after earlier dialogs have closed.
		LiveExportDialog menu = new LiveExportDialog(app, app.mainPanel);
		menu.show();
		find(menu.getWindow().getDecorView(), button).performClick();
		// Runs pending main-looper work so that the dialog opened by the click is the latest one
		// when it is returned.
		idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void exportMixCopiesTheRecordedMixToWavAndMp3() throws Exception
	{
		// The raw mix the live export recorded: one second of mono 16-bit samples.
		ByteBuffer pcm = ByteBuffer.allocate(2 * 44100).order(ByteOrder.LITTLE_ENDIAN);
		// The values cycle from -1000 to 999, so neighbouring samples differ and a shifted or
		// truncated copy fails the spot checks below.
		for (int i = 0; i < 44100; i++)
			pcm.putShort((short) (i % 2000 - 1000));
		write(app.audioEngine.exportFile, pcm.array());

		ExportDialog wavDialog = (ExportDialog) afterLiveMix("EXPORT MIX");
		assertEquals(SaveMixDialog.MIX_NAME, ((EditText) wavDialog.findViewById(R.id.enternamefield)).getText().toString());
		wavDialog.findViewById(R.id.formatbutton1).performClick();
		wavDialog.findViewById(R.id.okbutton).performClick();
		idle();
		ByteBuffer wav = ExportTest.wav(new File(AppSettings.getMediaPath(), "MIX.wav"));
		// Standard WAV header offsets: 22 holds the channel count, 24 the sample rate, 40 the data
		// size (2 * 44100 = 88200 bytes here), and samples start at byte 44.
		assertEquals(1, wav.getShort(22));
		assertEquals(44100, wav.getInt(24));
		assertEquals(pcm.capacity(), wav.getInt(40));
		// Spot-checks every 997th sample instead of all 44100, comparing byte i*2 of the raw data
		// with byte 44 + i*2 of the file.
		for (int i = 0; i < 44100; i += 997)
			assertEquals(pcm.getShort(i * 2), wav.getShort(44 + i * 2));
		// Closes whatever the export left on top, so that the next afterLiveMix result is the new
		// dialog.
		ShadowDialog.getLatestDialog().dismiss();

		ExportDialog mp3Dialog = (ExportDialog) afterLiveMix("EXPORT MIX");
		((EditText) mp3Dialog.findViewById(R.id.enternamefield)).setText("live");
		mp3Dialog.findViewById(R.id.formatbutton2).performClick();
		mp3Dialog.findViewById(R.id.okbutton).performClick();
		idle();
		int[] decoded = ExportTest.decodeMp3(new File(AppSettings.getMediaPath(), "live.mp3"));
		assertEquals(44100, decoded[0]);
		assertEquals(1, decoded[1]);
		// An MP3 layer III frame holds 1152 samples, so the decoded length may exceed the 44100
		// input by up to three frames of padding.
		assertTrue("decoded " + decoded[2], decoded[2] >= 44100 && decoded[2] <= 44100 + 3 * 1152);
	}

	@Test
	public void exportMixGoesToTheLastUsedExportFolder() throws Exception
	{
		// The folder last chosen for exports gets the mix; the media folder's own MIX.wav stays.
		File chosen = new File(AppSettings.getMediaPath(), "chosen");
		chosen.mkdirs();
		// commit() writes synchronously, so the export dialog sees the folder when it is built.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lastUsedExportFolder", chosen.getPath()).commit();
		// A 100-byte decoy in the media folder: its length is unchanged afterwards only if the
		// export wrote elsewhere.
		File earlier = write(new File(AppSettings.getMediaPath(), "MIX.wav"), new byte[100]);
		write(app.audioEngine.exportFile, new byte[2 * 44100]);

		ExportDialog dialog = (ExportDialog) afterLiveMix("EXPORT MIX");
		dialog.findViewById(R.id.formatbutton1).performClick();
		dialog.findViewById(R.id.okbutton).performClick();
		idle();
		// 2 * 44100 zero bytes were recorded, so the data size at offset 40 proves that the copy
		// in the chosen folder is the full mix.
		assertEquals(2 * 44100, ExportTest.wav(new File(chosen, "MIX.wav")).getInt(40));
		assertEquals(100, earlier.length());
	}

	@Test
	public void savedMixesAreSavedListedLoadedAndDeleted() throws Exception
	{
		ActionHandler actions = app.audioEngine.actionHandler;
		actions.track1SavedActions.add(new ValueQuintet(1000, 0, 2, 55, 0));
		actions.track2SavedActions.add(new ValueQuintet(2000, 1, 9, 0, 30)); // moves on tracks 1 and 2

		Dialog save = afterLiveMix("SAVE AS");
		((SaveMixDialog) save).nameField.setText("take");
		// The left button saves under the typed name into the session directory's live-mix folder
		// and closes the dialog when no question is needed.
		save.findViewById(R.id.leftbutton).performClick();
		File mix = new File(app.audioEngine.recorder.getSessionDir() + "/" + SaveMixDialog.LIVE_MIX_FOLDER, "take");
		assertTrue(mix.isFile());
		assertFalse(save.isShowing());

		// Saving under the mix's own name is refused; another name is saved.
		save = afterLiveMix("SAVE AS");
		((SaveMixDialog) save).nameField.setText("take");
		save.findViewById(R.id.leftbutton).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.dialog_samename_text), shadowOf(ask).getMessage().toString());
		// The positive button only dismisses the warning; the save dialog stays open, so a new
		// name can be typed and saved.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((SaveMixDialog) save).nameField.setText("take2");
		save.findViewById(R.id.leftbutton).performClick();
		File other = new File(mix.getParent(), "take2");
		assertTrue(other.isFile());

		// An existing mix's name asks first; its OK goes back to the name field.
		save = afterLiveMix("SAVE AS");
		((SaveMixDialog) save).nameField.setText("take");
		// The same name "take" now gets the overwrite message and not the same-name one, after the
		// save under take2.
		save.findViewById(R.id.leftbutton).performClick();
		ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.dialog_overwrite_text), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(save.isShowing());
		save.dismiss();
		// Removing take2 leaves only "take" in the folder, which the OPEN MIX list below must
		// count as exactly one row.
		other.delete();

		// The menu page's live export offers OPEN MIX: the saved mixes; a tap loads one.
		actions.track1SavedActions = new ArrayList<>();
		actions.track2SavedActions = new ArrayList<>();
		app.openLiveExport();
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OPEN MIX").performClick();
		SavedMixesDialog saved = (SavedMixesDialog) ShadowDialog.getLatestDialog();
		ListView list = saved.findViewById(R.id.savedprojectslistview);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertFalse(saved.isShowing());
		assertEquals(1, actions.track1SavedActions.size());
		assertEquals(55, actions.track1SavedActions.get(0).fourth);
		// The mix saved from track 2 round-trips exactly, in ValueQuintet's bracketed,
		// semicolon-separated form.
		assertEquals("[2000;1;9;0;30]", actions.track2SavedActions.toString());
		// Loading also rebuilds initialTrack2 from track 2's current data, so its size matches a
		// fresh buildActions of trackArray[1].
		assertEquals(ActionHandler.buildActions(app.audioEngine.trackArray[1]).size(), actions.initialTrack2.size());

		// Its menu's delete asks, then removes the file and the row.
		saved = new SavedMixesDialog(app, app.mainPanel);
		saved.show();
		list = saved.findViewById(R.id.savedprojectslistview);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Row 2 of the long-press menu is the delete entry; it opens a confirmation, not the
		// deletion itself.
		shadowOf(menu).clickOnItem(2);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(mix.exists());
		assertEquals(0, list.getAdapter().getCount());
	}
}
