/*
 * A Robolectric test of preferences changed in SettingsActivity. The punch-recording checkbox must
 * reach the engine once the main activity pauses and resumes. Five quick status bar toggles reveal
 * the fixedOrientation option, and changing it makes Back start OrientationActivity.
 */
package com.renvonix.multitracker.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.renvonix.multitracker.TestTools.*;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	@Test
	public void settingChangedInSettingsIsReadByTheEngine() throws Exception
	{
		ActivityController<? extends MultiTrackerActivity> main = AppLauncher.launch();
		MultiTrackerActivity a = main.get();
		// Punch recording starts off, so seeing it true later proves the change was read.
		assertFalse(a.audioEngine.punchRecording);
		clickMenu(a, R.string.secondscreen_settings);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		((CheckBoxPreference) settings.findPreference("mPunchRecording")).setChecked(true);
		// The engine's value changes only after the main activity goes through pause and resume.
		main.pause().resume();
		assertTrue(a.audioEngine.punchRecording);

		// five quick status bar changes reveal the orientation option; leaving after changing it
		// restarts through OrientationActivity
		CheckBoxPreference statusBar = (CheckBoxPreference) settings.findPreference("statusbar");
		for (int i = 0; i < 5; i++)
		{
			// Idling after each toggle lets every change be handled in turn. Five toggles leave
			// the checkbox opposite to where it started.
			statusBar.setChecked(!statusBar.isChecked());
			idle();
		}
		((ListPreference) settings.findPreference("fixedOrientation")).setValue("1");
		// Back after the orientation change must start OrientationActivity instead of only closing
		// the screen.
		settings.onBackPressed();
		assertEquals(OrientationActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}
}
