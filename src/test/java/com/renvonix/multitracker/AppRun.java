package com.renvonix.multitracker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app in its host, Robolectric, from the launcher to the main screen,
 * prints what it reached and saves a screenshot to target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun
{
	@Test
	public void start() throws Exception
	{
		MultiTrackerActivity activity = AppLauncher.launch().get();
		System.out.println("Reached " + activity.getClass().getName() + ", session \""
				+ activity.audioEngine.recorder.folderName + "\" in " + activity.audioEngine.recorder.getFolderPath());
		System.out.println("Tracks: " + activity.audioEngine.trackArray.length + ", screen controller: "
				+ activity.mainPanel.getClass().getSimpleName() + ", transport: "
				+ (activity.findViewById(R.id.play) != null ? "shown" : "missing"));
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
