/*
 * Runs a whole batch export across two sessions and checks each WAV it writes. One session is the
 * open one, at 44100 Hz with mono tracks. The other is written by hand, with a properties file
 * giving 22050 Hz and a stereo first track. The test walks from the export screen to the batch
 * selection and batch activities, and picks an output folder through the folder-switch result. It
 * then checks the headers and first samples of the files, and the closing dialog.
 */
package com.renvonix.multitracker.export.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.renvonix.multitracker.TestTools.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.export.BatchExportActivity;
import com.renvonix.multitracker.export.BatchExportSelectActivity;
import com.renvonix.multitracker.export.ExportActivity;
import com.renvonix.multitracker.file.SwitchFolderActivity;
import com.renvonix.multitracker.main.AppSettings;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Export screen "BATCH_EXPORT" -> BatchExportSelectActivity -> BatchExportActivity -> BatchExportTask. */
@RunWith(RobolectricTestRunner.class)
public class BatchExportTest
{
	@Test
	public void batchWritesOneWavPerTrackWithTheSessionsFormat() throws Exception
	{
		// AsyncTasks run inline, so the batch task has written every file before the assertions
		// run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<? extends MultiTrackerActivity> controller = AppLauncher.launch();
		MultiTrackerActivity app = controller.get();
		// The open session (44100 Hz, mono tracks) gets 100 samples on track 1.
		byte[] mono = new byte[200];
		// Only even bytes get a value: sample k of the little-endian data is 2k & 0xFF, so sample
		// 0 is 0 and sample 1 is 2.
		for (int i = 0; i < mono.length; i += 2)
			mono[i] = (byte) i;
		write(new File(app.audioEngine.trackArray[0].basePath + "Track01"), mono);
		// A second session at 22050 Hz with a stereo first track, as properties.txt records them.
		File other = new File(AppSettings.getSessionsPath(), "other");
		other.mkdirs();
		write(new File(other, "properties.txt"), "P;22050;0\n2;0\n1;0\n1;0\n1;0\n".getBytes());
		byte[] stereo = new byte[400];
		stereo[0] = 7;
		write(new File(other, "Track01"), stereo);
		// Tracks 2 to 4 of the second session are empty, yet a WAV is still expected for each of
		// them.
		for (int t = 2; t <= 4; t++)
			write(new File(other, "Track0" + t), new byte[0]);
		// Pausing the main activity before opening the export screen lets it release the open
		// session's tracks first.
		controller.pause();

		app.openExport(-2);
		ExportActivity export = Robolectric.buildActivity(ExportActivity.class,
				shadowOf(app).getNextStartedActivityForResult().intent).setup().get();
		export.findViewById(R.id.batchexport).performClick();
		Activity select = AppLauncher.started(export);
		assertTrue(select instanceof BatchExportSelectActivity);
		select.findViewById(R.id.rightbutton).performClick();
		BatchExportActivity batch = (BatchExportActivity) AppLauncher.started(select);

		// "change folder" picks the folder the batch goes into.
		File target = new File(AppSettings.getAppFolder(), "out");
		target.mkdirs();
		batch.findViewById(R.id.browsebutton).performClick();
		Intent pick = shadowOf(batch).getNextStartedActivityForResult().intent;
		assertEquals(SwitchFolderActivity.class.getName(), pick.getComponent().getClassName());
		// Feeds back a picked path as the folder activity's result; the label then shows the path
		// with "/Batch" appended, where output goes.
		shadowOf(batch).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("filepath", target.getPath()));
		assertEquals("Create in folder:\n" + target.getPath() + "/Batch",
				((TextView) batch.findViewById(R.id.export_to_text)).getText().toString());

		batch.findViewById(R.id.rightbutton).performClick();
		idle();

		File out = new File(target, "Batch");
		for (String session : new String[] { "mysession", "other" })
			for (int t = 1; t <= 4; t++)
				assertTrue(session + " " + t, new File(out, session + "/TRACK_" + t + ".wav").isFile());
		ByteBuffer a = ByteBuffer.wrap(Files.readAllBytes(new File(out, "mysession/TRACK_1.wav").toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(a.array(), 0, 4));
		assertEquals(1, a.getShort(22));
		assertEquals(44100, a.getInt(24));
		// 200 bytes of track data. The RIFF size at offset 4 is 36 + 200 = 236, which is the data
		// plus the rest of the 44-byte header.
		assertEquals(200, a.getInt(40));
		assertEquals(236, a.getInt(4));
		// Offset 46 is the second sample; bytes 2 and 0 of the mono data read little-endian as 2,
		// so the samples are copied unchanged.
		assertEquals(2, a.getShort(46));
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(out, "other/TRACK_1.wav").toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(2, b.getShort(22));
		assertEquals(22050, b.getInt(24));
		// The byte rate at offset 28 is rate * channels * 2 bytes = 22050 * 2 * 2, which proves
		// the stereo count from the properties file was used.
		assertEquals(22050 * 4, b.getInt(28));
		assertEquals(400, b.getInt(40));
		// stereo[0] = 7 and stereo[1] = 0, so the first data sample at offset 44 reads as 7.
		assertEquals(7, b.getShort(44));

		Dialog done = ShadowDialog.getLatestDialog();
		// The count names both sessions, so the batch covered every session folder and not only
		// the open one.
		assertEquals("Exported 2 sessions", ((TextView) done.findViewById(R.id.text1)).getText().toString());
		done.findViewById(R.id.leftbutton).performClick();
		assertTrue(batch.isFinishing());
	}
}
