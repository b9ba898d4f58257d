/*
 * Checks that choosing where the app folder lives survives a restart. The tests reach the location
 * list through settings, use the folder browser to create or choose the app folder, and relaunch
 * the app. They then compare the session manager's root path with the folder that was chosen. A
 * custom shadow for the Android context reports a second storage volume, which stands in for an SD
 * card. With it, the EXTERNAL SD-CARD row moves the sessions onto that volume and ON DEVICE moves
 * them back.
 */
package com.renvonix.multitracker.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.renvonix.multitracker.TestTools.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.main.SettingsActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppFolderTest
{
	/** Taps the browser's row that shows the folder's name. */
	private static void open(FileAppFolderBrowserActivity browser, String name)
	{
		// Uses the first row whose name contains the text, not one that equals it, and clicks it
		// as a list tap would; fails the test when no row matches.
		for (int i = 0; i < browser.entries.size(); i++)
			if (browser.entries.get(i).name.contains(name))
			{
				browser.onListItemClick(browser.getListView(), null, i, i);
				return;
			}
		throw new AssertionError("no " + name);
	}

	@Test
	public void chosenFolderHoldsTheSessionsAfterARestart() throws Exception
	{
		MultiTrackerActivity app = AppLauncher.launch().get();
		File root = Environment.getExternalStorageDirectory();
		File chosen = new File(root, "Music");
		chosen.mkdirs();

		// settings -> "folder" row -> the location list, which opens on a phone without an SD card;
		// cancelling it closes it
		clickMenu(app, R.string.secondscreen_settings);
		SettingsActivity settings = (SettingsActivity) AppLauncher.started(app);
		Intent row = settings.findPreference("folder").getIntent();
		AppFolderLocationActivity location = Robolectric.buildActivity(AppFolderLocationActivity.class, row).setup().get();
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		// Two rows are offered even without the SdCard shadow, and cancelling the list finishes
		// the location activity.
		assertEquals(2, list.getListView().getAdapter().getCount());
		list.cancel();
		idle();
		assertTrue(location.isFinishing());

		// the folder browser (nothing in the app starts it) opens above the app folder;
		// "Create folder" makes the app folder in the open folder, OK takes the open folder
		FileAppFolderBrowserActivity browser = Robolectric.buildActivity(FileAppFolderBrowserActivity.class).setup().get();
		// The browser starts at the external storage root, which is one level above the default
		// app folder.
		assertEquals(root, browser.currentDir);
		open(browser, "Music");
		// Create folder makes J4TMultiTracker inside the folder that is open, so it appears under
		// Music.
		assertTrue(clickText(browser.getWindow().getDecorView(), "Create folder"));
		assertTrue(new File(chosen, "J4TMultiTracker").isDirectory());
		// A new browser opens so that the choice is made from a fresh listing, which now contains
		// the created folder.
		browser = Robolectric.buildActivity(FileAppFolderBrowserActivity.class).setup().get();
		open(browser, "Music");
		assertTrue(clickText(browser.getWindow().getDecorView(), app.getString(R.string.exportbrowser_selectcurrentfolder)));
		assertTrue(browser.isFinishing());

		// the next start keeps its sessions there
		app = AppLauncher.launch().get();
		File sessions = new File(chosen, "J4TMultiTracker/SESSIONS");
		assertTrue(sessions.isDirectory());
		// After the relaunch the session root is J4TMultiTracker/SESSIONS under the chosen folder,
		// and the open session's directory is created there.
		assertEquals(sessions.getPath(), app.sessionManager.rootPath);
		assertTrue(new File(app.sessionManager.getSessionDir()).isDirectory());
	}

	@Test
	public void appFolderItselfChosenKeepsTheSessionsAfterARestart() throws Exception
	{
		MultiTrackerActivity app = AppLauncher.launch().get();
		String sessions = app.sessionManager.rootPath;
		// the browser opens above the app folder; the user goes into it and takes it
		FileAppFolderBrowserActivity browser = Robolectric.buildActivity(FileAppFolderBrowserActivity.class).setup().get();
		// Going into J4TMultiTracker and taking it must give the same session root as before, with
		// no second J4TMultiTracker nested inside.
		open(browser, "J4TMultiTracker");
		assertTrue(clickText(browser.getWindow().getDecorView(), app.getString(R.string.exportbrowser_selectcurrentfolder)));
		app = AppLauncher.launch().get();
		assertEquals(sessions, app.sessionManager.rootPath);
	}

	/** A phone with an SD card: getExternalFilesDirs lists a second volume under root (Robolectric's lists only the first). */
	@Implements(className = "android.app.ContextImpl")
	public static class SdCard extends ShadowContextImpl
	{
		/**
		 * Static, because the shadow is created by Robolectric and the test can only hand it the
		 * volume's location before launching.
		 */
		static File root;

		@Implementation
		protected File[] getExternalFilesDirs(String type)
		{
			File sd = new File(root, "Android/data/com.renvonix.multitracker/files/" + type);
			sd.mkdirs();
			// The first entry stays the normal external files dir and the second lies under root,
			// so a second volume is seen.
			return new File[] { getExternalFilesDir(type), sd };
		}
	}

	/** Settings -> "folder" row -> the location list, and a tap on its row (0 ON DEVICE, 1 EXTERNAL SD-CARD). */
	static void chooseLocation(MultiTrackerActivity app, int row) throws Exception
	{
		clickMenu(app, R.string.secondscreen_settings);
		Intent intent = ((SettingsActivity) AppLauncher.started(app)).findPreference("folder").getIntent();
		Robolectric.buildActivity(AppFolderLocationActivity.class, intent).setup();
		// The row is clicked on the latest dialog, which is the list that
		// AppFolderLocationActivity shows on setup.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(row);
		idle();
	}

	@Test
	@Config(shadows = SdCard.class)
	public void sdCardChoiceHoldsTheSessionsAfterARestartAndOnDeviceBringsThemBack() throws Exception
	{
		// The fake card sits next to the emulated storage directory, so its paths never overlap
		// the device's app folder.
		SdCard.root = new File(Environment.getExternalStorageDirectory().getParentFile(), "sdcard1");
		// EXTERNAL SD-CARD: the next start keeps its sessions on the card
		chooseLocation(AppLauncher.launch().get(), 1);
		MultiTrackerActivity app = AppLauncher.launch().get();
		// The session root now lies under the card's root and not under the device storage.
		assertEquals(new File(SdCard.root, "J4TMultiTracker/SESSIONS").getPath(), app.sessionManager.rootPath);
		assertTrue(new File(app.sessionManager.getSessionDir()).isDirectory());

		// ON DEVICE: the next start has them back in the device's app folder
		chooseLocation(app, 0);
		app = AppLauncher.launch().get();
		assertEquals(new File(Environment.getExternalStorageDirectory(), "J4TMultiTracker/SESSIONS").getPath(), app.sessionManager.rootPath);
	}
}
