package com.renvonix.multitracker.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;
import static com.renvonix.multitracker.TestTools.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.ShadowAudioOut;
import com.renvonix.multitracker.dialog2.RecordStartDialog;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

/** The latency setting (Settings -> LatencyDialog) saves "offset", and the next recording starts that much later in the mic's input. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioOut.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LatencyDialogTest
{
	@Test
	public void savedOffsetShiftsNextRecording() throws Exception
	{
		ActivityController<? extends MultiTrackerActivity> controller = AppLauncher.launch();
		MultiTrackerActivity main = controller.get();
		main.openSettings();
		PreferenceActivity settings = (PreferenceActivity) AppLauncher.started(main);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// the seek bar shows the offset and moves it; CANCEL closes and saves nothing
		((SyncOffsetPreference) settings.findPreference("offset")).onClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.offsetbar);
		assertEquals(13, bar.getProgress());
		bar.setProgress(40);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 40, true);
		dialog.findViewById(R.id.offsetupbutton).performClick();
		assertEquals("0.41s", ((TextView) dialog.findViewById(R.id.offsettext)).getText().toString());
		assertEquals(41, bar.getProgress());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(prefs.contains("offset"));

		((SyncOffsetPreference) settings.findPreference("offset")).onClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView text = (TextView) dialog.findViewById(R.id.offsettext);
		assertEquals("0.13s", text.getText().toString());
		Button up = (Button) dialog.findViewById(R.id.offsetupbutton), down = (Button) dialog.findViewById(R.id.offsetdownbutton);
		for (int i = 0; i < 3; i++)
			up.performClick();
		down.performClick();
		assertEquals("0.15s", text.getText().toString());
		// a long press repeats until the button is let go
		up.setPressed(true);
		up.performLongClick();
		Thread.sleep(300);
		up.setPressed(false);
		Thread.sleep(100);
		idle();
		float shown = Float.parseFloat(text.getText().toString().replace("s", ""));
		assertTrue(shown > 0.16f && shown <= 2.0f);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		int offset = prefs.getInt("offset", -1);
		assertEquals(Math.round(shown * 100) * 10, offset);

		// back on the main screen, a recording leaves out the mic's first "offset" milliseconds
		settings.finish();
		controller.pause().resume();
		final AudioEngine engine = main.audioEngine;
		final Track2 track = engine.trackArray[0];
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] buf, int off, int size, boolean blocking)
			{
				try { Thread.sleep(5); } catch (InterruptedException e) { }
				// each mic sample carries its place in the input, over 8
				int pos = FixSyncActivityTest.field(track, "bufferBytes") / 2 + FixSyncActivityTest.field(track, "bytesPending");
				for (int i = 0; i < size / 2; i++)
				{
					short s = (short) ((pos + i) / 8);
					buf[off + 2 * i] = (byte) s;
					buf[off + 2 * i + 1] = (byte) (s >> 8);
				}
				return size;
			}
		});
		main.mainPanel.display.getRecordButton(0).performClick();
		((RecordStartDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.rightbutton).performClick();
		until(() -> FixSyncActivityTest.field(track, "bytesPending") > engine.settings.sampleRate / 2);
		main.mainPanel.display.getPlayButton().performClick();
		until(() -> engine.mode == 0 && !engine.threadRunning);

		short[] recorded = read(new File(track.getPath()));
		assertTrue(recorded.length > 1000);
		assertEquals(offset * engine.settings.sampleRate / 1000 / 8, recorded[0]);
	}
}
