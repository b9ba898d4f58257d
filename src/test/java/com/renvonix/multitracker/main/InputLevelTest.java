/*
 * Robolectric tests of the input level screen, driven by a fake AudioRecord source. They check
 * that the meter follows the fed samples and that the gain slider maps to a gain and is saved on
 * pause. They also check that the chosen mic source and channel count are used by the screen's own
 * recorder and by the engine's next recording. Private fields are read by reflection through the
 * field helper. Values written on pause are read back from the default SharedPreferences.
 */
package com.renvonix.multitracker.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static com.renvonix.multitracker.TestTools.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.Button;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.MicSourceDialog;
import com.renvonix.multitracker.playback.AudioEngine;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InputLevelTest
{
	@Test
	public void meterFollowsFedSamplesAndGainIsSaved() throws Exception
	{
		// Every read is filled with 12000 and -8000 in turn, so 12000 is the largest value the
		// recorder can see.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking)
			{
				for (int i = 0; i < size; i++)
					data[offset + i] = (short) (i % 2 == 0 ? 12000 : -8000);
				return size;
			}
		});
		MultiTrackerActivity a = AppLauncher.launch().get();
		// action bar: Options, then its Microphone row
		a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_options));
		((com.renvonix.multitracker.dialog3.OptionsDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).onRowButtonClicked(1);
		// Row 1 of the Options dialog is expected to start InputLevelActivity, which the class
		// name check confirms.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(InputLevelActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<InputLevelActivity> c = Robolectric.buildActivity(InputLevelActivity.class, intent).setup();
		InputLevelActivity level = c.get();
		// the screen records at the rate the engine stored under its own prefix
		assertEquals(a.audioEngine.settings.sampleRate, level.recorder.config.sampleRate);
		// The recorder reads on its own thread. The test waits up to 2000 ms for a nonzero level,
		// then advances the main looper 100 ms so the meter can take the value up.
		long end = System.currentTimeMillis() + 2000;
		while (level.recorder.level == 0 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The expected level, 12000, is the largest sample the fake source writes.
		assertEquals(12000, level.recorder.level);
		// levelValue is private, so it is read by reflection. Any positive value shows that the
		// meter moved.
		java.lang.reflect.Field meter = InputLevelActivity.class.getDeclaredField("levelValue");
		meter.setAccessible(true);
		assertTrue(meter.getFloat(level) > 0f);

		// Progress 150 is reported as a user change. Pausing saves it as the float under
		// "miclevel", checked with zero tolerance.
		level.onProgressChanged(null, 150, true);
		c.pause();
		assertEquals(150f, PreferenceManager.getDefaultSharedPreferences(level).getFloat("miclevel", 0f), 0f);
	}

	@Test
	public void reopenedScreenMapsTheSavedSliderAsItWasSet() throws Exception
	{
		AppLauncher.launch();
		ActivityController<InputLevelActivity> c = Robolectric.buildActivity(InputLevelActivity.class).setup();
		((android.widget.SeekBar) c.get().findViewById(R.id.inputlevel)).setProgress(150);
		// Slider position 150 maps to a gain of exactly 3.5.
		assertEquals(3.5f, c.get().levelGain, 0f);
		// Pausing writes the slider value, so the fresh instance below starts from 150.
		c.pause();
		// opened again, the saved 150 gives the same gain (the engine's Track2.setGain maps it so too)
		assertEquals(3.5f, Robolectric.buildActivity(InputLevelActivity.class).setup().get().levelGain, 0f);
	}

	/**
	 * Looks up the field only among the fields declared by the object's own runtime class. An
	 * inherited field makes getDeclaredField throw NoSuchFieldException. setAccessible lets
	 * private fields be read.
	 */
	static Object field(Object o, String name) throws ReflectiveOperationException
	{
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void chosenMicSourceAndStereoOpenTheNextRecording() throws Exception
	{
		// Each read sleeps 5 ms and reports the full requested size without writing any data, so
		// the recording threads run slowly instead of spinning. The short-array read reuses this
		// path with a null array, which is never touched.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
			{
				try { Thread.sleep(5); } catch (InterruptedException e) { }
				return size;
			}

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking)
			{
				return readInByteArray(null, 0, size, blocking);
			}
		});
		ActivityController<? extends MultiTrackerActivity> main = AppLauncher.launch();
		MultiTrackerActivity a = main.get();
		ActivityController<InputLevelActivity> c = Robolectric.buildActivity(InputLevelActivity.class).setup();
		InputLevelActivity level = c.get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);

		// MicSourceDialog: a tap on the Camcorder row saves it and reopens the meter's mic with it
		level.findViewById(R.id.choosemic).performClick();
		MicSourceDialog dialog = (MicSourceDialog) ShadowDialog.getLatestDialog();
		// The row's label is matched in upper case, and Locale.US keeps that conversion
		// independent of the device locale.
		String camcorder = a.getString(R.string.mic_camcorder).toUpperCase(java.util.Locale.US);
		((View) find(dialog.getWindow().getDecorView(), Button.class, camcorder).getParent()).performClick();
		// A tap on the row's parent view picks the source and also closes the dialog.
		assertFalse(dialog.isShowing());
		assertEquals(MediaRecorder.AudioSource.CAMCORDER, prefs.getInt("micSource", -1));
		// The recorder's private audioRecord is read to prove the mic was reopened with the new
		// source.
		assertEquals(MediaRecorder.AudioSource.CAMCORDER, ((AudioRecord) field(level.recorder, "audioRecord")).getAudioSource());

		// stereo/mono toggles the channel count, saved when the screen pauses
		Button stereo = (Button) level.findViewById(R.id.stereomono);
		assertEquals(View.VISIBLE, stereo.getVisibility());
		// The button shows Mono before the tap and Stereo after it. The channel count of 2 is
		// saved only when the screen pauses.
		assertEquals(a.getString(R.string.mono), stereo.getText().toString());
		stereo.performClick();
		assertEquals(a.getString(R.string.stereo), stereo.getText().toString());
		c.pause();
		assertEquals(2, prefs.getInt("micNrOfChannels", -1));

		// back on the main screen, a recording opens the mic that way
		main.pause().resume();
		// The main activity was paused and resumed just before this, so it has been through a
		// resume since the new values were saved.
		AudioEngine engine = a.audioEngine;
		// Record on track 0, then the dialog's right button starts it. The engine's micCapture and
		// its AudioRecord are then reached by reflection.
		a.mainPanel.display.getRecordButton(0).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rightbutton).performClick();
		AudioRecord mic = (AudioRecord) field(field(engine, "micCapture"), "record");
		assertEquals(MediaRecorder.AudioSource.CAMCORDER, mic.getAudioSource());
		assertEquals(2, mic.getChannelCount());
		// Recording runs for 500 ms. The play tap and the wait for mode 0 with no engine thread
		// running leave the engine idle when the test ends.
		run(500);
		a.mainPanel.display.getPlayButton().performClick();
		until(() -> engine.mode == 0 && !engine.threadRunning);
	}
}
