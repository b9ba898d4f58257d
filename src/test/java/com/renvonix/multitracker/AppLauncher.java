package com.renvonix.multitracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.renvonix.multitracker.main.OrientationActivity;
import com.renvonix.multitracker.main.StartActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app the way the launcher does: StartActivity, OrientationActivity, then the main activity it picks. */
public final class AppLauncher
{
	public static ActivityController<? extends MultiTrackerActivity> launch() throws ReflectiveOperationException
	{
		// the engine is a process-wide singleton: each test's app starts with a new one, as a new process does
		java.lang.reflect.Field engine = com.renvonix.multitracker.playback.AudioEngine.class.getDeclaredField("instance");
		engine.setAccessible(true);
		engine.set(null, null);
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

	static Activity started(Activity from)
	{
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : Robolectric.buildActivity(classOf(next), next).setup().get();
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> classOf(Intent intent)
	{
		try
		{
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
