/*
 * Exercises the media folder screen that the options dialog opens. open launches the app, seeds
 * the media folder with files and follows the options click into ShowMediaFolderActivity. choose
 * taps a file's row and then a label in the options dialog this opens. The tests check the intents
 * that PLAY and SHARE start, renaming and deleting on disk, MP3 tags read back through the jid3
 * library, and switching the listed folder through the folder chooser and export browser results.
 */
package com.renvonix.multitracker.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.renvonix.multitracker.TestTools.*;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.TestTools;
import com.renvonix.multitracker.dialog3.OptionsDialog;
import com.renvonix.multitracker.main.AppSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.farng.mp3.MP3File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaFolderTest
{
	private ShowMediaFolderActivity folder;
	private org.robolectric.android.controller.ActivityController<ShowMediaFolderActivity> controller;

	private static void click(Dialog d, String text)
	{
		// Only visible views whose text is exactly the label are clicked, so hidden buttons with
		// the same text are skipped; the first match wins.
		for (TextView t : all(d.getWindow().getDecorView(), TextView.class))
			if (t.getVisibility() == View.VISIBLE && text.contentEquals(t.getText()))
			{
				t.performClick();
				return;
			}
		throw new AssertionError("no " + text);
	}

	/** Options menu -> "Media folder" -> ShowMediaFolderActivity listing the media folder with the given files. */
	private void open(String... names) throws Exception
	{
		MultiTrackerActivity app = AppLauncher.launch().get();
		File media = new File(AppSettings.getMediaPath());
		media.mkdirs();
		for (String n : names)
			Files.write(new File(media, n).toPath(), n.endsWith(".mp3") ? mp3() : new byte[300]);
		OptionsDialog options = new OptionsDialog(app);
		options.show();
		click(options, app.getString(R.string.secondscreen_mediafolder));
		Intent i = shadowOf(app).getNextStartedActivity();
		// The controller is kept so that a test can pause and resume the activity to make it
		// reread its folder.
		controller = Robolectric.buildActivity(ShowMediaFolderActivity.class, i).setup();
		folder = controller.get();
	}

	/** Taps the file's row and picks an entry of the options list. */
	private void choose(String name, String option)
	{
		int row = -1;
		// The last row with that exact name wins; when none matches, row stays -1 and the click
		// goes to that invalid position.
		for (int i = 0; i < folder.items.size(); i++)
			if (folder.items.get(i).name.equals(name))
				row = i;
		folder.onListItemClick(folder.getListView(), null, row, row);
		click(ShadowDialog.getLatestDialog(), option);
		idle();
	}

	private static byte[] mp3()
	{
		// One second of a sine wave at 44100 Hz, with amplitude 5000 and one channel, since the
		// right channel is null.
		short[] pcm = new short[44100];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (short) (5000 * Math.sin(i / 10.0));
		return TestTools.mp3(44100, pcm, null);
	}

	@Test
	public void playShareRenameDelete() throws Exception
	{
		open("a.wav", "b.wav");
		assertEquals(2, folder.items.size());

		choose("a.wav", "PLAY");
		Intent play = shadowOf(folder).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("audio/x-wav", play.getType());
		assertEquals("content", play.getData().getScheme());
		// PLAY hands the file out as a content URI through the app's file provider, with the WAV
		// MIME type, not as a file path.
		assertEquals("com.renvonix.multitracker.provider", play.getData().getAuthority());

		choose("a.wav", "SHARE");
		// SHARE starts a chooser, so the ACTION_SEND intent is read from the chooser's
		// EXTRA_INTENT.
		Intent send = shadowOf(folder).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("a.wav", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

		File media = new File(AppSettings.getMediaPath());
		choose("a.wav", "RENAME");
		Dialog rename = ShadowDialog.getLatestDialog();
		EditText name = all(rename.getWindow().getDecorView(), EditText.class).get(0);
		// The typed name has no extension; "b" clashes with b.wav, so the extension is kept on
		// rename.
		name.setText("b");
		click(rename, "OK");
		assertEquals(folder.getString(R.string.toast_name_exists), ShadowToast.getTextOfLatestToast());
		// A name that already exists only shows the toast and leaves a.wav in place, and the same
		// dialog is used for the second try.
		assertTrue(new File(media, "a.wav").exists());
		name.setText("c");
		click(rename, "OK");
		assertFalse(new File(media, "a.wav").exists());
		assertTrue(new File(media, "c.wav").exists());

		choose("b.wav", "DELETE");
		click(ShadowDialog.getLatestDialog(), "OK");
		assertFalse(new File(media, "b.wav").exists());
		// Two rows at first, with a.wav renamed to c.wav and b.wav deleted, so one row remains.
		assertEquals(1, folder.items.size());
	}

	@Test
	public void mp3TagsWrittenAreReadBack() throws Exception
	{
		open("song.mp3");
		choose("song.mp3", "MP3 ARTIST/SONG");
		Dialog tags = ShadowDialog.getLatestDialog();
		List<EditText> fields = all(tags.getWindow().getDecorView(), EditText.class);
		fields.get(0).setText("The Band");
		fields.get(1).setText("First Take");
		// The first field is the artist and the second the song title, which is shown by the
		// getters read back below.
		click(tags, "Save");

		File media = new File(AppSettings.getMediaPath());
		MP3File back = new MP3File(new File(media, "song.mp3"));
		assertEquals("The Band", back.getID3v2Tag().getLeadArtist());
		assertEquals("First Take", back.getID3v2Tag().getSongTitle());
	}

	@Test
	public void folderButtonSwitchesTheListedFolder() throws Exception
	{
		open("a.wav");
		folder.findViewById(R.id.browsebutton).performClick();
		Intent toSwitch = shadowOf(folder).getNextStartedActivityForResult().intent;
		SwitchFolderActivity chooser = Robolectric.buildActivity(SwitchFolderActivity.class, toSwitch).setup().get();
		for (TextView b : all(chooser.findViewById(R.id.folderchoices), TextView.class))
			if ("DEVICE STORAGE".contentEquals(b.getText()))
				b.performClick();
		Intent toBrowser = shadowOf(chooser).getNextStartedActivity();
		com.renvonix.multitracker.export.FileExportBrowserActivity browser = Robolectric
				.buildActivity(com.renvonix.multitracker.export.FileExportBrowserActivity.class, toBrowser).setup().get();
		browser.findViewById(R.id.leftbutton).performClick();
		// Request code 1 passes the browser's result into the chooser, which in turn builds the
		// result that the media folder receives.
		chooser.onActivityResult(1, android.app.Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		shadowOf(folder).receiveResult(toSwitch, android.app.Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		// The media folder applies the new folder on resume, so the pause and resume are needed
		// before currentDir changes.
		controller.pause().resume();
		File root = android.os.Environment.getExternalStorageDirectory();
		assertEquals(root.getAbsolutePath(), folder.currentDir.getAbsolutePath());
		// The button label must end with the storage root's path with "emulated/" taken out.
		assertTrue(((TextView) folder.findViewById(R.id.browsebutton)).getText().toString().endsWith(root.getAbsolutePath().replace("emulated/", "")));
	}
}
