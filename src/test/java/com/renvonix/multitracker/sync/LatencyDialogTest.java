/*
 * Opens the latency setting from the settings screen, moves its value with the seek bar and with
 * the up, down and long-pressed buttons, and checks what OK and Cancel save. The value is shown in
 * hundredths of a second and saved in milliseconds; a stereo mic, set on the input level screen,
 * stores it as "offset_stereo". recordTrack1 then records from a fake microphone whose samples
 * carry their own input position over 8. The first recorded sample therefore tells how many input
 * frames the saved offset left out.
 */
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
import com.renvonix.multitracker.main.InputLevelActivity;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;

import java.io.File;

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

/** The latency setting (Settings -> LatencyDialog) saves "offset" ("offset_stereo" for a stereo mic), and the next recording starts that much later in the mic's input. */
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
		// 13 is the starting value, shown as 0.13 s.
		assertEquals(13, bar.getProgress());
		bar.setProgress(40);
		// The listener is called by hand with 40, as a user's drag would call it, and the up
		// button then adds one step to reach 41 and "0.41s".
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 40, true);
		dialog.findViewById(R.id.offsetupbutton).performClick();
		assertEquals("0.41s", ((TextView) dialog.findViewById(R.id.offsettext)).getText().toString());
		assertEquals(41, bar.getProgress());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		// Cancel leaves no "offset" preference, and the dialog opens at 0.13 again below.
		assertFalse(prefs.contains("offset"));

		((SyncOffsetPreference) settings.findPreference("offset")).onClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView text = (TextView) dialog.findViewById(R.id.offsettext);
		assertEquals("0.13s", text.getText().toString());
		Button up = (Button) dialog.findViewById(R.id.offsetupbutton), down = (Button) dialog.findViewById(R.id.offsetdownbutton);
		for (int i = 0; i < 3; i++)
			up.performClick();
		down.performClick();
		// Three steps up and one down from 0.13 give 0.15.
		assertEquals("0.15s", text.getText().toString());
		// a long press repeats until the button is let go
		up.setPressed(true);
		up.performLongClick();
		// The button stays pressed for 300 ms so the repeat runs several steps, and 100 ms more
		// pass after release before the value is read. It must have gone past 0.16 but not beyond
		// 2.0.
		Thread.sleep(300);
		up.setPressed(false);
		Thread.sleep(100);
		idle();
		float shown = Float.parseFloat(text.getText().toString().replace("s", ""));
		assertTrue(shown > 0.16f && shown <= 2.0f);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		int offset = prefs.getInt("offset", -1);
		// Hundredths times 10 give milliseconds, so 0.27 s is saved as 270; Math.round keeps a
		// parsed float such as 0.27 from truncating below 27.
		assertEquals(Math.round(shown * 100) * 10, offset);

		// back on the main screen, a recording leaves out the mic's first "offset" milliseconds
		settings.finish();
		// The main screen is paused and resumed after the settings close and before recording.
		controller.pause().resume();
		// The mic sample at input frame f is f / 8, so the first kept sample equals the skipped
		// frames over 8. For example, 270 ms at 44100 Hz skips 270 * 44100 / 1000 = 11907 frames,
		// and 11907 / 8 reads as 1488.
		assertEquals(offset * main.audioEngine.settings.sampleRate / 1000 / 8, recordTrack1(main)[0]);
	}

	@Test
	public void stereoMicOffsetShiftsNextStereoRecording() throws Exception
	{
		ActivityController<? extends MultiTrackerActivity> controller = AppLauncher.launch();
		MultiTrackerActivity main = controller.get();
		// the input level screen's mono/stereo button makes the mic a stereo one
		ActivityController<InputLevelActivity> level = Robolectric.buildActivity(InputLevelActivity.class).setup();
		level.get().findViewById(R.id.stereomono).performClick();
		level.pause();
		// the latency dialog keeps a stereo mic's offset as "offset_stereo": 0.13 s down to 0.08 s
		main.openSettings();
		PreferenceActivity settings = (PreferenceActivity) AppLauncher.started(main);
		((SyncOffsetPreference) settings.findPreference("offset")).onClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < 5; i++)
			dialog.findViewById(R.id.offsetdownbutton).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Five steps down from 0.13 s give 0.08 s, saved as 80 ms.
		assertEquals(80, PreferenceManager.getDefaultSharedPreferences(main).getInt("offset_stereo", -1));
		// the next stereo recording leaves out the mic's first 80 ms
		settings.finish();
		controller.pause().resume();
		assertEquals(80 * main.audioEngine.settings.sampleRate / 1000 / 8, recordTrack1(main)[0]);
	}

	/** Records half a second on track 1 from a mic whose every frame carries its place in the track's input, over 8. */
	static short[] recordTrack1(MultiTrackerActivity main) throws Exception
	{
		final AudioEngine engine = main.audioEngine;
		final Track2 track = engine.trackArray[0];
		// bufferMultiplier is taken as the channel count, so one frame spans that many interleaved
		// samples.
		final int channels = engine.settings.bufferMultiplier;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] buf, int off, int size, boolean blocking)
			{
				try { Thread.sleep(5); } catch (InterruptedException e) { }
				// The chunk's input position is the frames still held in the track's buffer
				// (bufferBytes over 2 bytes over channels) plus bytesPending.
				int pos = FixSyncActivityTest.field(track, "bufferBytes") / 2 / channels + FixSyncActivityTest.field(track, "bytesPending");
				for (int i = 0; i < size / 2; i++)
				{
					// i / channels gives every channel of a frame the same value, and dividing by
					// 8 keeps positions up to 262143 within a short.
					short s = (short) ((pos + i / channels) / 8);
					buf[off + 2 * i] = (byte) s;
					buf[off + 2 * i + 1] = (byte) (s >> 8);
				}
				return size;
			}
		});
		main.mainPanel.display.getRecordButton(0).performClick();
		((RecordStartDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.rightbutton).performClick();
		// Half a second is reached once bytesPending passes sampleRate / 2.
		until(() -> FixSyncActivityTest.field(track, "bytesPending") > engine.settings.sampleRate / 2);
		// Play pressed during recording stops it; the wait below lets the writer finish before the
		// file is read.
		main.mainPanel.display.getPlayButton().performClick();
		until(() -> engine.mode == 0 && !engine.threadRunning);
		short[] recorded = read(new File(track.getPath()));
		assertTrue(recorded.length > 1000);
		return recorded;
	}
}
