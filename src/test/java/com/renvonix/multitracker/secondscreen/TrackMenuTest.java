/*
 * Opens a track strip's menu on the main screen to rename track 2 and then to clear it. The rename
 * goes through the title's TextInputDialog with its checkbox ticked. It then shows up on the
 * strip, on the Track2, in the "trackname02" preference and in the recording folder's
 * properties.txt. The clear is confirmed in an OptionDialog and leaves the track's data file
 * empty.
 */
package com.renvonix.multitracker.secondscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.renvonix.multitracker.TestTools.*;

import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.TextInputDialog;
import com.renvonix.multitracker.dialog2.OptionDialog;
import com.renvonix.multitracker.dialog3.SessionsTest;
import com.renvonix.multitracker.playback.Track2;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest
{
	@Test
	public void renameAndClearFromTheTrackMenu() throws Exception
	{
		MultiTrackerActivity a = AppLauncher.launch().get();
		// Index 1 is the strip labelled "TRACK 2" and the data file "Track02".
		Track2 track = a.audioEngine.trackArray[1];
		String folder = a.audioEngine.recorder.getFolderPath();

		// rename: the strip's name button opens the menu; tap its title, type a name, keep it as the default name
		Button strip = find(a.getWindow().getDecorView(), Button.class, "TRACK 2");
		assertTrue(strip.performClick());
		idle();
		a.findViewById(R.id.trackmenutitleid).performClick();
		TextInputDialog input = (TextInputDialog) ShadowDialog.getLatestDialog();
		SessionsTest.edit(input).setText("Bass");
		find(input.getWindow().getDecorView(), CheckBox.class, null).setChecked(true);
		input.onFooterButtonClicked(0);
		idle();
		assertEquals("Bass", strip.getText().toString());
		assertEquals("Bass", track.trackName);
		assertEquals("Bass", PreferenceManager.getDefaultSharedPreferences(a).getString("trackname02", null));
		assertTrue(new String(Files.readAllBytes(new File(folder, "properties.txt").toPath())).contains("Bass"));

		// clear: confirmed, the track's data is gone (its file is reopened empty)
		File data = new File(folder, "Track02");
		// 4096 zero bytes make the file non-empty, so a zero length afterwards can only come from
		// the clear.
		Files.write(data.toPath(), new byte[4096]);
		a.mainPanel.setActiveTrack(1);
		idle();
		clickMenu(a, R.string.secondscreen_clear);
		OptionDialog confirm = (OptionDialog) ShadowDialog.getLatestDialog();
		// The confirming choice is the dialog's left button.
		confirm.findViewById(R.id.leftbutton).performClick();
		idle();
		assertEquals(0, data.length());
	}
}
