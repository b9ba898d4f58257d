package com.renvonix.multitracker.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.RecordStartDialog;
import com.renvonix.multitracker.main.SettingsActivity;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The latency setting (Settings -> LatencyDialog) saves "offset", and the next recording starts that much later in the mic's input. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeOut.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LatencyDialogTest
{
	@After
	public void tearDown()
	{
		ShadowAudioRecord.clearSource();
	}

	static int field(Track2 track, String name) throws Exception
	{
		java.lang.reflect.Field f = Track2.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(track);
	}

	@Test
	public void savedOffsetShiftsNextRecording() throws Exception
	{
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		ActivityController<? extends MultiTrackerActivity> controller = AppLauncher.launch();
		MultiTrackerActivity main = controller.get();
		main.openSettings();
		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((SyncOffsetPreference) settings.findPreference("offset")).onClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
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
		FixSyncActivityTest.sleepMs(300);
		up.setPressed(false);
		FixSyncActivityTest.sleepMs(100);
		shadowOf(Looper.getMainLooper()).idle();
		float shown = Float.parseFloat(text.getText().toString().replace("s", ""));
		assertTrue(shown > 0.16f && shown <= 2.0f);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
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
				FixSyncActivityTest.sleepMs(5);
				try
				{
					// each mic sample carries its place in the input, over 8
					int pos = field(track, "bufferBytes") / 2 + field(track, "bytesPending");
					for (int i = 0; i < size / 2; i++)
					{
						short s = (short) ((pos + i) / 8);
						buf[off + 2 * i] = (byte) s;
						buf[off + 2 * i + 1] = (byte) (s >> 8);
					}
				}
				catch (Exception e)
				{
					throw new IllegalStateException(e);
				}
				return size;
			}
		});
		main.mainPanel.display.getRecordButton(0).performClick();
		((RecordStartDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.rightbutton).performClick();
		FixSyncActivityTest.await(() -> field(track, "bytesPending") > engine.settings.sampleRate / 2);
		main.mainPanel.display.getPlayButton().performClick();
		FixSyncActivityTest.await(() -> engine.mode == 0 && !engine.threadRunning);

		short[] recorded = FixSyncActivityTest.samplesOf(new File(track.getPath()));
		assertTrue(recorded.length > 1000);
		assertEquals(offset * engine.settings.sampleRate / 1000 / 8, recorded[0]);
	}
}
