/*
 * Drives the sample rate dialog and the engine's rate change: choosing 22kHz and closing must
 * leave the engine at 22050 Hz with the metronome retimed, while a rate that AudioSupport reports
 * as unsupported for recording must keep the current rate and name the refused rate in a toast.
 */
package com.renvonix.multitracker.dialog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.renvonix.multitracker.TestTools.*;

import android.view.View;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.playback.AudioSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SampleRateDialogTest
{
	@Test
	public void menuRowReopensTheEngineAtTheChosenRate() throws Exception
	{
		MultiTrackerActivity activity = AppLauncher.launch().get();
		clickMenu(activity, R.string.secondscreen_samplerate);
		SampleRateDialog dialog = (SampleRateDialog) ShadowDialog.getLatestDialog();
		View root = dialog.getWindow().getDecorView();

		find(root, "22kHz").performClick();
		find(root, activity.getString(R.string.closebutton)).performClick();
		idle();

		assertEquals(22050, activity.audioEngine.settings.sampleRate);
		// the click follows the new rate: 120 BPM is half a second of 22050 frames
		activity.audioEngine.metronome.setValue(0, 120);
		assertEquals(11025f, activity.audioEngine.metronome.clicker.period, 0.5f);
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void refusedRateKeepsTheEngineAndSaysWhy() throws Exception
	{
		MultiTrackerActivity activity = AppLauncher.launch().get();
		int before = activity.audioEngine.settings.sampleRate;
		// 48000 Hz with 2 channels passes the same check, so the refusal below depends on the 1000
		// Hz rate and not on the check failing for every rate.
		assertTrue(AudioSupport.isRecordRateSupported(48000, 2));
		assertTrue(!AudioSupport.isRecordRateSupported(1000, 2)); // AudioRecord refuses it

		activity.audioEngine.setSampleRate(1000, true);
		assertEquals(before, activity.audioEngine.settings.sampleRate);
		// The toast is the error string, a space, then the refused rate.
		assertEquals(activity.getString(R.string.toast_samplerate_error) + " 1000", ShadowToast.getTextOfLatestToast());
	}
}
