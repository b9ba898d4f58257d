/*
 * Robolectric tests of app startup. With permissions granted, the launcher must reach the main
 * activity with its panel, play and scroll views, four tracks and a recording folder on disk. When
 * the microphone permission is refused, StartActivity must show PermissionFailedDialog.
 */
package com.renvonix.multitracker.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.PermissionFailedDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest
{
	@Test
	public void launchWithPermissionsReachesTheMainScreen() throws Exception
	{
		MultiTrackerActivity activity = AppLauncher.launch().get();
		assertNotNull(activity.mainPanel);
		assertNotNull(activity.findViewById(R.id.play));
		assertNotNull(activity.findViewById(R.id.scrollview));
		// The engine is expected to hold exactly four tracks.
		assertEquals(4, activity.audioEngine.trackArray.length);
		// The recorder's folder must already exist as a directory after launch.
		assertTrue(new java.io.File(activity.audioEngine.recorder.getFolderPath()).isDirectory());
	}

	@Test
	public void refusedMicrophoneShowsPermissionFailedDialog()
	{
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// With the rationale flag set for RECORD_AUDIO, the denial below is one the app may ask
		// about again.
		shadowOf(start.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
		// The result is fed straight into the callback with request code 1 and RECORD_AUDIO
		// denied.
		start.onRequestPermissionsResult(1, new String[] { Manifest.permission.RECORD_AUDIO },
				new int[] { PackageManager.PERMISSION_DENIED });
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown instanceof PermissionFailedDialog);
	}
}
