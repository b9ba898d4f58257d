/*
 * Walks session management through the menus and the session list, with sessions as folders under
 * AppSettings.getSessionsPath: creating, renaming, copying, reopening and deleting; refusing
 * empty, unchanged or taken names; recreating the settings of a folder that has none; restoring a
 * track's pitch shifter with its session; and the start dialog offered to a returning user. The
 * helpers locate a dialog's EditText, a session's row in OpenProjectDialog and an entry of a row's
 * long-press menu. Later steps of the long test depend on the session state earlier steps leave.
 */
package com.renvonix.multitracker.dialog3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.renvonix.multitracker.TestTools.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.main.AppSettings;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SessionsTest
{
	public static EditText edit(Dialog d)
	{
		// Returns the EditText that find locates in the dialog's view tree, where the tests type
		// session names.
		return find(d.getWindow().getDecorView(), EditText.class, null);
	}

	static File dir(String name)
	{
		return new File(AppSettings.getSessionsPath(), name);
	}

	static OpenProjectDialog openList(MultiTrackerActivity a)
	{
		clickMenu(a, R.string.secondscreen_open);
		return (OpenProjectDialog) ShadowDialog.getLatestDialog();
	}

	static int row(OpenProjectDialog list, String name)
	{
		// Names must match exactly; a session not listed fails the test instead of yielding an
		// index.
		for (int i = 0; i < list.sessions.size(); i++)
			if (list.sessions.get(i).name.equals(name))
				return i;
		throw new AssertionError(name + " not listed");
	}

	/** Long press on a row, then picks an option (rename or delete) from the menu it shows. */
	static void option(OpenProjectDialog list, String name, int labelId, int liveLabelId)
	{
		list.listView.getOnItemLongClickListener().onItemLongClick(list.listView, null, row(list, name), 0);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		java.util.List<String> labels = java.util.Arrays.asList(list.optionLabels);
		// The option carries one of two labels depending on the row, so both are looked up;
		// indexOf gives -1 for the absent one, and max keeps the index of the one present.
		int item = Math.max(labels.indexOf(list.getContext().getString(labelId)), labels.indexOf(list.getContext().getString(liveLabelId)));
		shadowOf(menu).clickOnItem(item);
		idle();
	}

	@Test
	public void createRenameCopyDeleteAndReopen() throws Exception
	{
		MultiTrackerActivity a = AppLauncher.launch().get();
		// The session open at launch, used later to switch away and back.
		String first = a.audioEngine.recorder.folderName;

		// New: SaveProjectDialog suggests untitled-N and makes the folder the open session
		clickMenu(a, R.string.secondscreen_new);
		SaveProjectDialog save = (SaveProjectDialog) ShadowDialog.getLatestDialog();
		String name = edit(save).getText().toString();
		assertTrue(name.startsWith("untitled-"));
		save.findViewById(R.id.leftbutton).performClick();
		idle();
		assertEquals(name, a.audioEngine.recorder.folderName);
		assertTrue(new File(dir(name), "properties.txt").isFile());
		// Naming a track now lets the later reopen show that track names are saved with the
		// session.
		a.audioEngine.trackArray[1].renameTrack("Bass", true, a);

		// Rename the open session: folder moved, tracks re-pointed
		OpenProjectDialog list = openList(a);
		option(list, name, R.string.sessionoptions_rename, R.string.dialog_options_rename);
		RenameSessionDialog rename = (RenameSessionDialog) ShadowDialog.getLatestDialog();
		edit(rename).setText("song");
		rename.onFooterButtonClicked(0);
		idle();
		assertFalse(dir(name).exists());
		assertTrue(dir("song").isDirectory());
		assertEquals("song", a.audioEngine.recorder.folderName);
		// The rename must also move track 1's base path into the new folder.
		assertEquals(dir("song").getPath(), new File(a.audioEngine.trackArray[0].basePath).getPath());
		list.dismiss();

		// Copy as (the row's save option, hasLiveExport): CopySessionDialog -> CopySessionTask copies the folder
		list = openList(a);
		option(list, "song", R.string.secondscreen_save, R.string.secondscreen_save);
		CopySessionDialog copy = (CopySessionDialog) ShadowDialog.getLatestDialog();
		edit(copy).setText("songcopy");
		copy.findViewById(R.id.leftbutton).performClick();
		// The copy runs as CopySessionTask; the test waits until a ButtonDialog is the latest
		// dialog and dismisses it before checking the copied properties.txt.
		until(() -> ShadowDialog.getLatestDialog() instanceof com.renvonix.multitracker.dialog2.ButtonDialog);
		ShadowDialog.getLatestDialog().dismiss();
		assertTrue(new File(dir("songcopy"), "properties.txt").isFile());

		// Open another session, then reopen the first: tracks' names come back
		list = openList(a);
		// Opening another session and then the renamed one makes Bass come back from the saved
		// session rather than from memory.
		list.listView.performItemClick(null, row(list, first), 0);
		idle();
		assertEquals(first, a.audioEngine.recorder.folderName);
		list = openList(a);
		list.listView.performItemClick(null, row(list, "song"), 0);
		idle();
		assertEquals("song", a.audioEngine.recorder.folderName);
		assertEquals("Bass", a.audioEngine.trackArray[1].trackName);

		// Delete the open session: confirmed, folder gone, the newest other one opens
		list = openList(a);
		option(list, "song", R.string.sessionoptions_delete, R.string.dialog_options_delete);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dir("song").exists());
		assertFalse("song".equals(a.audioEngine.recorder.folderName));
		// After the open session is deleted, another existing folder must be the open session.
		assertTrue(dir(a.audioEngine.recorder.folderName).isDirectory());
	}

	static String alertTitle()
	{
		// Takes the last dialog shown, which must be an AlertDialog, to read the warning title
		// raised over the name dialog that is still open.
		java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
		return shadowOf((AlertDialog) shown.get(shown.size() - 1)).getTitle().toString();
	}

	@Test
	public void emptySameOrTakenNamesAreRefused() throws Exception
	{
		MultiTrackerActivity a = AppLauncher.launch().get();
		String open = a.audioEngine.recorder.folderName;
		int sessions = OpenProjectDialog.listSessionNames().size();

		// new session: a name of only spaces is trimmed to empty and refused
		clickMenu(a, R.string.secondscreen_new);
		SaveProjectDialog save = (SaveProjectDialog) ShadowDialog.getLatestDialog();
		edit(save).setText("   ");
		save.findViewById(R.id.leftbutton).performClick();
		assertEquals(a.getString(R.string.dialog_tooshortname_title), alertTitle());
		// a taken name asks to overwrite
		edit(save).setText(open);
		save.findViewById(R.id.leftbutton).performClick();
		assertEquals(a.getString(R.string.dialog_overwrite_title), alertTitle());
		assertEquals(open, a.audioEngine.recorder.folderName);
		// Neither refused name may add a session folder.
		assertEquals(sessions, OpenProjectDialog.listSessionNames().size());
		save.dismiss();

		// copy as: empty and unchanged names are refused
		OpenProjectDialog list = openList(a);
		option(list, open, R.string.secondscreen_save, R.string.secondscreen_save);
		CopySessionDialog copy = (CopySessionDialog) ShadowDialog.getLatestDialog();
		edit(copy).setText("");
		copy.findViewById(R.id.leftbutton).performClick();
		assertEquals(a.getString(R.string.dialog_tooshortname_title), alertTitle());
		edit(copy).setText(open);
		copy.findViewById(R.id.leftbutton).performClick();
		assertEquals(a.getString(R.string.dialog_samename_title), alertTitle());
		// The refused copy names may not add one either.
		assertEquals(sessions, OpenProjectDialog.listSessionNames().size());
	}

	@Test
	public void sessionWithoutSettingsOffersToRecreateThem() throws Exception
	{
		MultiTrackerActivity a = AppLauncher.launch().get();
		// A folder with a 4000-byte Track01 but no properties.txt fails to load.
		dir("broken").mkdirs();
		java.nio.file.Files.write(new File(dir("broken"), "Track01").toPath(), new byte[4000]);

		OpenProjectDialog list = openList(a);
		list.listView.performItemClick(null, row(list, "broken"), 0);
		idle();
		java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
		AlertDialog error = (AlertDialog) shown.get(shown.size() - 1);
		assertEquals("Session failed to load", shadowOf(error).getTitle().toString());
		// The neutral button recreates the settings; only the first character of the new
		// properties.txt is checked.
		error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(new String(java.nio.file.Files.readAllBytes(new File(dir("broken"), "properties.txt").toPath())).startsWith("P"));
	}

	@Test
	public void pitchShifterComesBackWithItsSession() throws Exception
	{
		MultiTrackerActivity a = AppLauncher.launch().get();
		String first = a.audioEngine.recorder.folderName;
		short[] sine = new short[32768];
		for (int i = 0; i < sine.length; i++)
			sine[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100));
		com.renvonix.multitracker.playback.Track2 track = fill(a.audioEngine, 0, sine);
		// track 1's FX rack: the pitch shifter, its semitones knob to 12
		a.mainPanel.showFxRack(track);
		idle();
		assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.edit_function_pitchshifter)));
		track.getInsertByType(5).setValue(0, 100);

		// another session (New), then the first one again from the list: the shifter and its knob are back
		clickMenu(a, R.string.secondscreen_new);
		ShadowDialog.getLatestDialog().findViewById(R.id.leftbutton).performClick();
		idle();
		// The new session starts without the shifter on track 1, so its return below comes from
		// reopening the first session.
		assertFalse(track.getInsertByType(5).isEnabled());
		OpenProjectDialog list = openList(a);
		list.listView.performItemClick(null, row(list, first), 0);
		idle();
		assertTrue(track.getInsertByType(5).isEnabled());
		assertEquals(100, track.getInsertByType(5).getValue(0));
		// and the 440 Hz sine plays an octave up: about 245 upward zero crossings in 12288 samples
		track.prepareFile();
		short[] out = new short[16384], block = new short[128];
		for (int at = 0; at < out.length; at += 128)
		{
			// The return value is ignored here, and every block is copied whole.
			a.audioEngine.monoTracks[0].parent.render(block, 128);
			System.arraycopy(block, 0, out, at, 128);
		}
		int up = 0;
		// The first 4096 samples are skipped; 12 semitones doubles 440 Hz to 880 Hz, and 12288 ×
		// 880 / 44100 ≈ 245.2 periods remain, one upward crossing each.
		for (int i = 4097; i < out.length; i++)
			if (out[i - 1] < 0 && out[i] >= 0) up++;
		assertEquals(245, up, 5);
	}

	@Test
	public void startSessionDialogNewLatestArchive() throws Exception
	{
		// a user who has seen this version's notes: the first resume offers New / Latest / Archive
		returningUser();
		org.robolectric.android.controller.ActivityController<? extends MultiTrackerActivity> c = AppLauncher.launch();
		MultiTrackerActivity a = c.get();
		String open = a.audioEngine.recorder.folderName;
		StartSessionDialog start = (StartSessionDialog) ShadowDialog.getLatestDialog();
		assertTrue(start.isShowing());
		// The label is the recent-session string, a newline, then the open session's name between
		// dashes.
		assertEquals(a.getString(R.string.dialog_startsession_recent) + "\n-" + open + "-", ((android.widget.Button) start.findViewById(R.id.latestbutton)).getText().toString());

		// Latest keeps the open session and is not offered again on the next resume
		start.findViewById(R.id.latestbutton).performClick();
		assertFalse(start.isShowing());
		c.pause().resume();
		idle();
		// The latest dialog after pause and resume is still the same StartSessionDialog, so no new
		// one was shown.
		assertEquals(start, ShadowDialog.getLatestDialog());
		assertEquals(open, a.audioEngine.recorder.folderName);

		// New opens SaveProjectDialog, Archive the session list
		start = (StartSessionDialog) com.renvonix.multitracker.dialog2.Dialogs.showStartSessionDialog(a);
		start.findViewById(R.id.newbutton).performClick();
		assertFalse(start.isShowing());
		Dialog next = ShadowDialog.getLatestDialog();
		assertTrue(next instanceof SaveProjectDialog && next.isShowing());
		next.dismiss();
		start = (StartSessionDialog) com.renvonix.multitracker.dialog2.Dialogs.showStartSessionDialog(a);
		start.findViewById(R.id.archivebutton).performClick();
		assertFalse(start.isShowing());
		next = ShadowDialog.getLatestDialog();
		assertTrue(next instanceof OpenProjectDialog && next.isShowing());
	}
}
