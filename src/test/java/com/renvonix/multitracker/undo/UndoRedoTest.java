/*
 * Records on track 1 through the app's own UI under Robolectric, with ShadowAudioOut registered,
 * and checks the track's file on disk each time. After recording, the file holds the new samples.
 * Undo from the track menu restores the array written by fill, and Redo brings back the recorded
 * array. The helper undoRedo clicks the menu text, confirms the question dialog with its positive
 * button, and calls run(1000) before the file is read again.
 */
package com.renvonix.multitracker.undo;

import static org.junit.Assert.*;
import static com.renvonix.multitracker.TestTools.*;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.ShadowAudioOut;
import com.renvonix.multitracker.dialog2.RecordStartDialog;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioOut.class)
public class UndoRedoTest
{
	/** The track menu's Undo/Redo button, then OK in its question. */
	static void undoRedo(MultiTrackerActivity main, int label) throws Exception
	{
		// Selects track 1, the track recorded in the test, before its menu text is looked up and
		// clicked.
		main.mainPanel.setActiveTrack(1);
		run(100);
		assertTrue(clickText(main.getWindow().getDecorView(), main.getString(label)));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(1000);
	}

	@Test
	public void trackMenuUndoesAndRedoesARecording() throws Exception
	{
		MultiTrackerActivity main = AppLauncher.launch().get();
		short[] before = level(100000, 500);
		File file = new File(fill(main.audioEngine, 1, before).getPath());
		feedMic(1000, 1000);
		main.mainPanel.display.getRecordButton(1).performClick();
		((RecordStartDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.rightbutton).performClick();
		run(500);
		main.mainPanel.display.getPlayButton().performClick();
		run(500);
		short[] recorded = read(file);
		// Sample 100 must read 1000, which shows the recording replaced the samples written by
		// fill.
		assertEquals(1000, recorded[100]);

		undoRedo(main, R.string.undo);
		assertArrayEquals(before, read(file));

		undoRedo(main, R.string.redo);
		assertArrayEquals(recorded, read(file));
	}
}
