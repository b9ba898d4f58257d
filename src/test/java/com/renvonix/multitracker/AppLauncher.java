package com.renvonix.multitracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.renvonix.multitracker.main.OrientationActivity;
import com.renvonix.multitracker.main.StartActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Starts the app the way the launcher does: StartActivity, OrientationActivity, then the main activity it picks. */
public final class AppLauncher
{
	public static ActivityController<? extends MultiTrackerActivity> launch() throws ReflectiveOperationException
	{
		// the engine is a process-wide singleton: each test's app starts with a new one, as a new process does
		java.lang.reflect.Field engine = com.renvonix.multitracker.playback.AudioEngine.class.getDeclaredField("instance");
		engine.setAccessible(true);
		engine.set(null, null);
		ShadowAudioOut.take(); // drops what the last test's app played
		// a phone with its storage mounted and 20 GB free (Robolectric reports none, which leaves no recording time)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000000, 5000000, 5000000);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent orientation = shadowOf(start).getNextStartedActivity();
		assertEquals(OrientationActivity.class.getName(), orientation.getComponent().getClassName());
		OrientationActivity chooser = Robolectric.buildActivity(OrientationActivity.class, orientation).setup().get();
		Intent main = shadowOf(chooser).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends MultiTrackerActivity> type = (Class<? extends MultiTrackerActivity>) Class.forName(main.getComponent().getClassName());
		ActivityController<? extends MultiTrackerActivity> controller = Robolectric.buildActivity(type, main).setup();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return controller;
	}

	/** The activity that from started last (for a result or not), built and set up. */
	public static Activity started(Activity from) throws ClassNotFoundException
	{
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			next = shadowOf(from).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
	}
}
