/*
 * Records over part of an existing take, checks that the overwritten samples were kept as an undo
 * entry, then runs UndoTask and compares the file with its bytes from before the recording. The
 * index passed to UndoFiles.findUndoFile tells the entries apart: 0 is the backup written by the
 * recording, and 1 appears once the undo has run.
 */
package com.renvonix.multitracker.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.renvonix.multitracker.TestTools.*;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.ShadowAudioOut;
import com.renvonix.multitracker.secondscreen.LiveMixController;
import com.renvonix.multitracker.undo.UndoTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioOut.class)
public class RecordUndoTest
{
	@Test
	public void recordingOverATrackCanBeUndone() throws Exception
	{
		MultiTrackerActivity activity = AppLauncher.launch().get();
		LiveMixController mix = activity.mainPanel;
		AudioEngine engine = activity.audioEngine;
		assertTrue(engine.undoEnabled);
		Track2 track = engine.trackArray[1];
		fill(engine, 1, level(40000, 500));
		File file = new File(track.getPath());
		byte[] before = Files.readAllBytes(file.toPath());

		// Record from frame 10000 over the old take.
		engine.seekTo(10000, true);
		feedMic(1000, 1000);
		RecordTrackTest.record(mix, 1);
		RecordTrackTest.stop(mix);
		assertEquals(0, engine.mode);
		byte[] after = Files.readAllBytes(file.toPath());
		// Frame 10000 starts at byte 20000, at two bytes per frame, and holds the take's 1000,
		// while frame 9999 at byte 19998 still holds the old 500. Both values are positive, so no
		// cast to short is needed.
		assertEquals(1000, after[20000] & 0xff | after[20001] << 8);
		assertEquals(500, after[19998] & 0xff | after[19999] << 8);

		// The backup holds what the take overwrote, named for a recording at frame 10000.
		UndoEntry undo = UndoFiles.findUndoFile(0, track);
		assertNotNull(undo);
		assertEquals("recording", undo.describe());
		// page holds the recording's start frame, and position holds the file's old byte length:
		// 80000 for the 40000-frame take.
		assertEquals(10000, undo.page);
		assertEquals(before.length, undo.position);

		new UndoTask(activity, track, undo).execute(new Integer[0]);
		// The undo runs in the background; the second entry appearing shows it has run, and 300
		// more steps pass before the file is read.
		until(() -> UndoFiles.findUndoFile(1, track) != null);
		run(300);
		assertArrayEquals(before, Files.readAllBytes(file.toPath()));
		assertEquals(40000, track.getDuration(true));
		assertNotNull(UndoFiles.findUndoFile(1, track));
	}
}
