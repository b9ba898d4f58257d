/*
 * Static helpers that read app preferences and apply them: status bar and orientation on an
 * Activity, the stereo or mono choice on an AudioConfig, default sample rate and frame rate on
 * MultiTrackerActivity, and cleanup of leftover edit state. The class also sets up the storage
 * layout. selectStorageFolder picks storageRoot and creates the app, SESSIONS and media folders,
 * and the path getters build on that static root, so they depend on it having run first.
 * mediaNewLayout and storageReady are shared static flags that selectStorageFolder resets and that
 * the media-path and readiness helpers read.
 */
package com.renvonix.multitracker.main;

import com.renvonix.multitracker.MultiTrackerActivity;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog3.Session;
import com.renvonix.multitracker.edit.AudioClip;
import com.renvonix.multitracker.edit.EditSegment;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.file.FileUtils2;
import com.renvonix.multitracker.playback.AudioConfig;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.AudioSupport;
import com.renvonix.multitracker.playback.Track2;

import java.io.File;

public final class AppSettings
{

	public static int orientationSetting;
	public static int storageVersion = 1;

	/**
	 * These strings are the names under which values are saved in SharedPreferences; changing one
	 * loses access to values saved under the old name.
	 */
	public static String currentFolderCompletePathKey = "currentFolderCompletePath";
	public static String lastSuccessfulParentPathKey = "lastSuccesfulParentPath";
	public static String currentFolderStorageKey = "currentFolderStorage";
	public static String customParentFolderKey = "customParentFolder";
	public static String folderStorageKey = "folderStorage";
	public static String storageChoiceKey = "storageChoice";
	public static String sdCardUri1Key = "sdCardUri1";
	public static String sdCardUri2Key = "sdCardUri2";

	/**
	 * Set by selectStorageFolder and null before that, so paths built on it earlier start with the
	 * text "null".
	 */
	private static String storageRoot;
	/**
	 * Set by selectStorageFolder when MEDIA could not be made but MEDIA_NEW could; it switches
	 * getMediaFolderName and the legacy-path redirect.
	 */
	protected static boolean mediaNewLayout = false;
	/**
	 * Reset to true by selectStorageFolder; isStorageReady skips the mount check while it is
	 * false.
	 */
	public static boolean storageReady = true;

	/**
	 * Reads the "statusbar" preference, where the default true means shown, and applies it to the
	 * window; the returned state is what callers later pass to updateStatusBar.
	 */
	public static boolean applyStatusBarSetting(Activity activity)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean statusBar = prefs.getBoolean("statusbar", true);
		setStatusBarFlags(statusBar, activity);
		return statusBar;
	}

	/**
	 * Window flags are touched only when the preference differs from the state the caller reports
	 * as active; the returned value is the state now in effect.
	 */
	public static boolean updateStatusBar(Activity activity, boolean statusBarIsActive)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean statusBar = prefs.getBoolean("statusbar", true);
		if(statusBar == statusBarIsActive)
		{
			return statusBarIsActive;
		}
		setStatusBarFlags(statusBar, activity);
		return statusBar;
	}

	/**
	 * Each branch clears the flag the other branch adds, so switching back and forth leaves only
	 * one of the two set.
	 */
	private static void setStatusBarFlags(boolean statusBar, Activity activity)
	{
		if(statusBar)
		{
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else
		{
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}

	/**
	 * Returns false when stereo is wanted but a two-channel format is not supported for playback
	 * (the format goes back to one channel), or when an exception occurs; otherwise it returns
	 * true. A null format only performs the preference migration.
	 */
	public static boolean ensureStereoSetting(SharedPreferences sharedPref, AudioConfig format)
	{
		try
		{
			boolean configIsStereo;
			String isStereoSetting = sharedPref.getString("isStereoSet", "notset");

			// On first run the old boolean "isStereo" (default true) is copied once into the
			// string key "isStereoSet" as "1" or "0". Later calls read only the string, so a later
			// change to "isStereo" has no effect here.
			if(isStereoSetting.equals("notset"))
			{
				configIsStereo = sharedPref.getBoolean("isStereo", true);
				SharedPreferences.Editor preffixeditor = sharedPref.edit();
				preffixeditor.putString("isStereoSet", configIsStereo ? "1" : "0");
				preffixeditor.commit();
			}
			else
			{
				configIsStereo = (isStereoSetting.equals("1") ? true : false);
			}

			if(format == null)
			{
				return true;
			}

			// Example: stereo is configured and the format has 1 channel, so it is set to 2. If
			// AudioSupport rejects that, it goes back to 1 and the method returns false. A format
			// already at 2 channels skips the check and returns true.
			if(configIsStereo && format.channelCount != 2)
			{
				format.setChannelCount(2);
				if(!AudioSupport.isPlaybackFormatSupported(format))
				{
					format.setChannelCount(1);
					return false;
				}
				return true;
			}
			else if(!configIsStereo)
			{
				// When mono is configured, one channel is forced whatever the format's current
				// count.
				format.setChannelCount(1);
				return true;
			}
			return true;
		}
		catch(Exception e2)
		{
			e2.printStackTrace();
		}

		// reached only after an exception
		return false;
	}

	/**
	 * The default is the current value as text, so a missing key leaves defaultSampleRate as it
	 * was, and a non-numeric stored value is dropped by the empty catch.
	 */
	public static void loadDefaultSampleRate(SharedPreferences sharedPref)
	{
		try
		{
			String test = sharedPref.getString("defsamplerate", "" + MultiTrackerActivity.defaultSampleRate);
			MultiTrackerActivity.defaultSampleRate = Integer.parseInt(test);
		}
		catch(Exception e)
		{
		}
	}

	public static void loadScreenFrameRate(SharedPreferences sharedPref)
	{
		try
		{
			// Stored as a string preference with the default "2"; a parse failure leaves
			// screenFrameRate unchanged.
			MultiTrackerActivity.screenFrameRate = Integer.parseInt(sharedPref.getString("screenFrameRate", "2"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Runs only when "editingClosedByUser" is false. The flag is written as true before any
	 * cleanup, so a cleanup that stops partway is not started again by the next call.
	 */
	public static void clearEditingState(Session session, AudioEngine engine, Context context, SharedPreferences sharedPref)
	{
		boolean isClosed = sharedPref.getBoolean("editingClosedByUser", true);
		if(isClosed == true)
			return;

		SharedPreferences.Editor preffixeditor = sharedPref.edit();
		preffixeditor.putBoolean("editingClosedByUser", true);
		preffixeditor.commit();

		// Tracks without edits call restoreFromTemp. Tracks with edits have five keys removed for
		// each segment (name plus _start, _end, _type, _orgfilestart, _orgfilelen), then edits is
		// cleared and commitTempFile is called.
		for(Track2 track : engine.trackArray)
		{
			if(track.edits == null)
			{
				track.restoreFromTemp(context);
				continue;
			}
			for(EditSegment segment : track.edits)
			{
				String sid = segment.getName() + "_start";
				preffixeditor.remove(sid);

				sid = segment.getName() + "_end";
				preffixeditor.remove(sid);

				sid = segment.getName() + "_type";
				preffixeditor.remove(sid);

				sid = segment.getName() + "_orgfilestart";
				preffixeditor.remove(sid);

				sid = segment.getName() + "_orgfilelen";
				preffixeditor.remove(sid);

			}
			// Committed per track, so the removals for earlier tracks stay saved even if a later
			// track throws.
			preffixeditor.commit();
			track.edits = null;
			track.commitTempFile(context);
		}
		try
		{
			// The clips folder sits under the session folder. It is deleted recursively when it
			// exists, and any exception is only printed.
			String clipsFolderPath = null;
			if(session.getFolderPath() != null)
			{
				clipsFolderPath = session.getFolderPath() + AudioClip.clipsFolder;
			}
			File clipsFolder = FileUtils.existingFile(clipsFolderPath);
			if(clipsFolder != null)
			{
				FileUtils.deleteRecursive(clipsFolder);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Like every path built on getAppFolderPath, this follows the storageRoot that
	 * selectStorageFolder last chose.
	 */
	public static String getExportPath()
	{
		return getAppFolderPath() + "/" + "Export";
	}

	/**
	 * Built from primary external storage directly, not from storageRoot; returns null if the
	 * lookup throws.
	 */
	public static String getExternalAppPath()
	{
		try
		{
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getAppName();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static String getMediaFolderName()
	{
		if(mediaNewLayout) return "MEDIA_NEW";
		return "MEDIA";
	}

	public static String getAppFolder()
	{
		return getAppFolderPath();
	}

	public static String getAppName()
	{
		return "J4TMultiTracker";
	}

	public static String getSessionsName()
	{
		return "SESSIONS";
	}

	public static String getStorageRoot()
	{
		return storageRoot;
	}

	public static String getAppFolderPath()
	{
		return storageRoot + "/J4TMultiTracker";
	}

	public static String getSessionsPath()
	{
		return getAppFolderPath() + "/SESSIONS";
	}

	public static String getMediaPath()
	{
		return getAppFolderPath() + "/" + getMediaFolderName();
	}

	private static String getLegacyMediaPath()
	{
		return getAppFolderPath() + "/MEDIA";
	}

	/**
	 * Picks storageRoot from the saved preference (default: primary external storage), creates
	 * J4TMultiTracker, SESSIONS and a media folder under it, and saves the root back. It returns
	 * true only when SESSIONS was made and is writable. The root is saved even on a false result,
	 * except on the early return below.
	 */
	public static boolean selectStorageFolder(SharedPreferences sharedPref)
	{
		boolean fullSuccess = false;
		
		// Reset first so that getMediaFolderName below gives "MEDIA" for the first attempt.
		mediaNewLayout = false;
		storageReady = true;
		
		String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		String candidate = sharedPref.getString(currentFolderStorageKey, externalRoot);

		storageRoot = candidate;

		// A saved root that no longer exists falls back to external storage. If that is missing
		// too, this returns at once: no folders are created and the root is not saved. storageRoot
		// is already switched.
		if(!FileUtils.dirExists(storageRoot) && !storageRoot.equals(externalRoot))
		{
			storageRoot = externalRoot;
			if(!FileUtils.dirExists(storageRoot))
			{
				return false;
			}
			
		}

		String appPath = storageRoot + "/J4TMultiTracker";
		if(FileUtils.makeDirs(appPath))
		{
			String sessionsPath = appPath + "/SESSIONS";
			if(FileUtils.makeDirs(sessionsPath))
			{
				String mediaPathA = appPath + "/" + getMediaFolderName();
				// If MEDIA cannot be made but MEDIA_NEW can, the new layout is used and
				// getMediaPath returns MEDIA_NEW from then on. A failure of both does not change
				// fullSuccess.
				if(!FileUtils.makeDirs(mediaPathA) && FileUtils.makeDirs(appPath + "/MEDIA_NEW"))
				{
					mediaNewLayout = true;
				}
				// Success is judged only by SESSIONS existing and being writable.
				File probe = FileUtils.existingDir(sessionsPath);
				if(probe != null && probe.canWrite())
				{
					fullSuccess = true;
					
				}
			}
		}

		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(currentFolderStorageKey, storageRoot);
		editor.commit();
		return (fullSuccess);
	}

	/**
	 * Returns the saved complete folder path, or J4TMultiTracker under primary external storage
	 * when none is saved; storageRoot is not consulted.
	 */
	public static String getCurrentFolderPath(SharedPreferences sharedPref)
	{
		String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		String fullPathKey = AppSettings.currentFolderCompletePathKey;
		String path = sharedPref.getString(fullPathKey, defaultPath + "/J4TMultiTracker");
		return path;
	}

	public static String getDefaultAppPath()
	{
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();

		return path + "/J4TMultiTracker";
	}

	/**
	 * True if any directory from FileUtils2.getExternalStorageDirs passes FileUtils2.isReadable;
	 * every candidate is checked, with no early exit.
	 */
	public static boolean hasWritableStorage(Activity context)
	{
		boolean hasSecondaryFolder = false;
		String[] candidates = FileUtils2.getExternalStorageDirs(context);

		for(int i = 0; i < candidates.length; i++)
		{
			String extraDirPath = candidates[i];

			File extraDir = new File(extraDirPath);
			if(FileUtils2.isReadable(extraDir))
			{
				hasSecondaryFolder = true;
			}
		}
		return hasSecondaryFolder;
	}

	/**
	 * True if any candidate passes FileUtils2.isWritable; this loop also runs through every
	 * candidate.
	 */
	public static boolean hasReadableStorage(Activity context)
	{
		boolean readable = false;
		String[] candidates = FileUtils2.getExternalStorageDirs(context);

		File readProbe = null;
		for(int i = 0; i < candidates.length; i++)
		{
			readProbe = new File(candidates[i]);
			if(FileUtils2.isWritable(readProbe))
			{
				readable = true;
			}
		}
		return readable;
	}

	/**
	 * Stops at the first candidate that exists on disk.
	 */
	public static boolean hasExistingStorage(Activity context)
	{
		boolean exists = false;
		String[] candidates = FileUtils2.getExternalStorageDirs(context);

		File existProbe = null;
		for(int i = 0; i < candidates.length; i++)
		{
			existProbe = new File(candidates[i]);
			if(existProbe.exists())
			{
				exists = true;
				break;
			}
		}
		return exists;
	}

	/**
	 * Returns the first candidate that passes FileUtils2.isReadable, or null if none does or the
	 * list is empty.
	 */
	public static File findWritableStorage(Activity context)
	{
		File result = null;
		String[] candidates = FileUtils2.getExternalStorageDirs(context);
		for(int i = 0; i < candidates.length; i++)
		{
			File probe = new File(candidates[i]);
			if(FileUtils2.isReadable(probe))
			{
				result = probe;
				break;
			}
		}
		return result;
	}

	/**
	 * Maps exactly the legacy .../MEDIA path to the current media path, and only while the
	 * MEDIA_NEW layout is active; any other path, or null, comes back unchanged.
	 */
	public static String redirectMediaPath(String path)
	{
		if(path != null && path.equals(getLegacyMediaPath()) && mediaNewLayout)
		{
			return getMediaPath();
		}
		return path;
	}

	public static boolean isLegacyMediaPath(String path)
	{
		return path != null && path.equals(getLegacyMediaPath()) && mediaNewLayout;
	}
	
	/**
	 * While storageReady is false this returns true without checking; otherwise it reports whether
	 * external storage is mounted.
	 */
	public static boolean isStorageReady()
	{
		if (!storageReady) return true;
		return ViewUtils.isExternalStorageMounted();
	}

	/**
	 * Reads "fixedOrientation", normalizes it to the values this device allows, saves the
	 * normalized value, requests the matching orientation and returns the number.
	 */
	public static int applyOrientation(Activity act)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);

		int optionsResourceId = act.getResources().getInteger(com.renvonix.multitracker.R.integer.screen);
		int optionsResourceId2 = act.getResources().getInteger(com.renvonix.multitracker.R.integer.screen_default);

		int optionsResourceLandcapeId = act.getResources().getInteger(com.renvonix.multitracker.R.integer.screen_landscape);

		boolean isOnlyVertical = false;
		// When the "screen" resource value matches neither screen_default nor screen_landscape,
		// the device is treated as portrait-only, which changes how unset values are mapped below.
		if((optionsResourceId == optionsResourceId2) || (optionsResourceId == optionsResourceLandcapeId))
		{
			isOnlyVertical = false;
		}
		else
		{
			isOnlyVertical = true;
		}

		// This local string shadows the static orientationSetting field, which stays untouched. A
		// stored value that is not a number makes parseInt throw.
		String orientationSetting = prefs.getString("fixedOrientation", "999");
		int orientationSettingInt = Integer.parseInt(orientationSetting);

		// -1 returns at once, so setRequestedOrientation is not called.
		if(orientationSettingInt == -1) return orientationSettingInt;
		if(!isOnlyVertical)
		{
			// Example: an unset value ("999") becomes "0" (portrait) on a device that is not
			// portrait-only, and "2" (no sensor) on a portrait-only one. 3 is folded into 2 in
			// both cases.
			if(orientationSettingInt == 999 || orientationSettingInt == 0)
			{
				SharedPreferences.Editor preffixeditor = prefs.edit();
				preffixeditor.putString("fixedOrientation", "0");
				preffixeditor.commit();
				orientationSettingInt = 0;
			}
			else if(orientationSettingInt == 2 || orientationSettingInt == 3)
			{
				SharedPreferences.Editor preffixeditor = prefs.edit();
				preffixeditor.putString("fixedOrientation", "2");
				preffixeditor.commit();
				orientationSettingInt = 2;
			}
		}
		else
		{
			if(orientationSettingInt == 2 || orientationSettingInt == 3)
			{
				SharedPreferences.Editor preffixeditor = prefs.edit();
				preffixeditor.putString("fixedOrientation", "2");
				preffixeditor.commit();
				orientationSettingInt = 2;
			}
			else if(orientationSettingInt == 999)
			{
				SharedPreferences.Editor preffixeditor = prefs.edit();
				preffixeditor.putString("fixedOrientation", "2");
				preffixeditor.commit();
				orientationSettingInt = 2;
			}
		}

		// 1 maps to landscape and 2 to no sensor; every other value, such as 0, falls through to
		// portrait.
		int screenSetting = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		switch (orientationSettingInt)
		{
			case 1:
				screenSetting = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case 2:
				screenSetting = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
				break;
		}
		act.setRequestedOrientation(screenSetting);
		return orientationSettingInt;
	}

}
