package com.renvonix.multitracker.undo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.RecordStartDialog;
import com.renvonix.multitracker.edit.EditJobsTest;
import com.renvonix.multitracker.playback.Track2;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EditJobsTest.AudioOut.class)
public class UndoRedoTest
{
	static void run(long ms) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
	}

	/** The track menu's Undo/Redo button, then OK in its question. */
	static void undoRedo(MultiTrackerActivity main, int label) throws Exception
	{
		main.mainPanel.setActiveTrack(1);
		run(100);
		assertTrue(EditJobsTest.clickText(main.getWindow().getDecorView(), main.getString(label)));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(1000);
	}

	@Test
	public void trackMenuUndoesAndRedoesARecording() throws Exception
	{
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
		MultiTrackerActivity main = AppLauncher.launch().get();
		Track2 track = main.audioEngine.trackArray[1];
		File file = new File(track.getPath());
		short[] before = EditJobsTest.level(100000, 500);
		EditJobsTest.write(file, before);
		track.prepareFile();
		main.audioEngine.updateTimer();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
			{
				for (int i = offset; i + 1 < offset + size; i += 2)
				{
					data[i] = (byte) 1000;
					data[i + 1] = (byte) (1000 >> 8);
				}
				try { Thread.sleep(5); } catch (InterruptedException e) { }
				return size;
			}
		});
		main.mainPanel.display.getRecordButton(1).performClick();
		((RecordStartDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.rightbutton).performClick();
		run(500);
		main.mainPanel.display.getPlayButton().performClick();
		run(500);
		short[] recorded = EditJobsTest.read(file);
		assertEquals(1000, recorded[100]);

		undoRedo(main, R.string.undo);
		assertArrayEquals(before, EditJobsTest.read(file));

		undoRedo(main, R.string.redo);
		assertArrayEquals(recorded, EditJobsTest.read(file));
	}
}
