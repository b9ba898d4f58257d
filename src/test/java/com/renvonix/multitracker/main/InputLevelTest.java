package com.renvonix.multitracker.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class InputLevelTest
{
	@Test
	public void meterFollowsFedSamplesAndGainIsSaved() throws Exception
	{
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
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(InputLevelActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<InputLevelActivity> c = Robolectric.buildActivity(InputLevelActivity.class, intent).setup();
		InputLevelActivity level = c.get();
		// the screen records at the rate the engine stored under its own prefix
		assertEquals(a.audioEngine.settings.sampleRate, level.recorder.config.sampleRate);
		long end = System.currentTimeMillis() + 2000;
		while (level.recorder.level == 0 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(12000, level.recorder.level);
		java.lang.reflect.Field meter = InputLevelActivity.class.getDeclaredField("levelValue");
		meter.setAccessible(true);
		assertTrue(meter.getFloat(level) > 0f);

		level.onProgressChanged(null, 150, true);
		c.pause();
		assertEquals(150f, PreferenceManager.getDefaultSharedPreferences(level).getFloat("miclevel", 0f), 0f);
	}
}
